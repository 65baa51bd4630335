/*
 * Checks how ActionService hands a request to a Controller's actors and when it stops itself. send
 * puts the controller in Singleton, lets OperationData.executeAction start the service, and then
 * runs that very start intent through Robolectric. Completion is then driven by hand through
 * Waiter, and the stop is read from the application's shadow.
 */
package dli.model.singleton;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dli.actor.Actor;
import dli.model.action.IActionRequest;
import dli.model.action.OriginalRequest;
import dli.model.operationdata.IOperationData;
import dli.model.operationdata.OperationData;

@RunWith(RobolectricTestRunner.class)
public class ActionServiceTest {
	/**
	 * An actor that accepts only an OriginalRequest named "GO", records what it ran and answers
	 * execute with the given flag; done reports the recorded request complete.
	 */
	static class Waiter extends Actor {
		final boolean takes;
		IActionRequest got;
		Waiter(boolean takes) {
			this.takes = takes;
		}
		@Override
		public boolean canDo(IActionRequest request) {
			return request instanceof OriginalRequest && "GO".equals(((OriginalRequest) request).getActionName());
		}
		@Override
		public boolean execute(IActionRequest request, IOperationData data) {
			got = request;
			return takes;
		}
		void done() {
			actionComolete(got);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final OperationData op = new OperationData();
	private final Controller controller = new Controller(op, app);

	/**
	 * Singleton is static, so without this the controller set in send would carry into the next
	 * test.
	 */
	@After
	public void reset() {
		Singleton.reset();
	}

	private void send(IActionRequest request) {
		Singleton.setController(controller);
		op.executeAction(request);
		// setController comes first; getNextStartedService takes the intent that executeAction
		// started, and only here is the service built and run.
		Robolectric.buildService(ActionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	@Test
	public void requestReachesEveryActorAndPoolEmptiesWhenAllComplete() {
		Waiter first = new Waiter(true), second = new Waiter(true), other = new Waiter(true);
		controller.addActor(first);
		controller.addActor(second);
		OriginalRequest request = new OriginalRequest("GO");
		send(request);
		assertSame(request, first.got);
		assertSame(request, second.got);
		// other was never added to the controller, so it gets nothing even though its canDo
		// accepts "GO".
		assertNull(other.got);
		first.done();
		assertTrue(request.keepWaiting());
		// Only one of two actors is done, so the request still waits and no stop has been recorded
		// yet.
		assertNull(shadowOf(app).getNextStoppedService());
		second.done();
		assertFalse(request.keepWaiting());
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void actorReturningFalseLeavesNothingWaiting() {
		Waiter refuses = new Waiter(false);
		controller.addActor(refuses);
		OriginalRequest request = new OriginalRequest("GO");
		send(request);
		assertSame(request, refuses.got);
		// With execute returning false, nothing is left waiting and the service has already
		// stopped.
		assertFalse(request.keepWaiting());
		assertNotNull(shadowOf(app).getNextStoppedService());
	}
}
