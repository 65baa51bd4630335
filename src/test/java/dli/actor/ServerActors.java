package dli.actor;

import dli.actor.user.UserRequest;
import dli.app.wowbwow.AppHost;
import dli.controller.IExcerpt;
import dli.model.DrupalUserData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app started as a screen starts it, against the stand-in server: requests go out as a screen sends
 * them, and the listeners note what the models tell them in events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerActors {
	protected final List<String> events = new ArrayList<String>();
	protected AppHost host;
	protected IOperationData op;

	@Before
	public void startApp() throws Exception {
		host = new AppHost();
		// op is set only when the app hands its operation data to this excerpt. Every helper below
		// needs that to have happened.
		Singleton.addExcerpt(host.app, new IExcerpt() {
			@Override
			public void setOperationData(IOperationData data) {
				op = data;
			}
		});
		// Runs the app until it has handed over op.
		host.settle();
	}

	@After
	public void stopApp() {
		host.close();
	}

	protected void login(String name, String pass) {
		op.executeAction(new UserRequest(name, pass));
		// Waits until the user has a non-zero uid or 30 seconds pass. It does not fail on timeout,
		// so a failed login shows up in later assertions.
		long end = System.currentTimeMillis() + 30000;
		do
			host.settle();
		while (DrupalUserData.getData(op).getUid() == 0 && System.currentTimeMillis() < end);
	}

	/** Sends the request as a screen does and runs the app until nothing is pending. */
	protected void send(IActionRequest request) {
		op.executeAction(request);
		host.settle();
	}

	/** Sends the request as a screen does and runs the app until events holds that many entries. */
	protected void send(IActionRequest request, int count) {
		op.executeAction(request);
		// count is the running total of events since the test began, not the number this request
		// adds. A timeout does not fail here; the assertions that follow catch it.
		long end = System.currentTimeMillis() + 30000;
		do
			host.settle();
		while (events.size() < count && System.currentTimeMillis() < end);
	}
}
