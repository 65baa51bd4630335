/*
 * Queues two requests on a controller with a timed and an untimed actor and checks, by moving the
 * main looper's clock forward, that the second request's toast waits for the first.
 */
package dli.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import dli.actor.test.NoTime;
import dli.actor.test.Time;
import dli.model.action.OriginalRequest;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
	@Test
	public void queuedActorsRunOneAfterAnother() {
		Controller controller = new Controller();
		controller.addActor(new Time());
		controller.addActor(new NoTime(RuntimeEnvironment.getApplication()));
		controller.getOperationData().executeAction(new OriginalRequest("SHOW_LOGD"));
		controller.getOperationData().executeAction(new OriginalRequest("SHOW_TOTAS"));
		// Four seconds are not enough for the toast; two more, six in all, are, so the second
		// request runs only after the first has had its time.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertNull(ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("無時間限制的Actor", ShadowToast.getTextOfLatestToast());
	}
}
