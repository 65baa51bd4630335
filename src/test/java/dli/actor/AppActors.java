package dli.actor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dli.app.wowbwow.WowBwowService;
import dli.controller.IExcerpt;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.ActionService;
import dli.model.singleton.Singleton;

/**
 * Starts the app as a screen does (Singleton.addExcerpt): the START service (WowBwowService) builds
 * the operation data and registers the actors, and each request goes through ActionService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppActors {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected IOperationData op;

	@Before
	public void startApp() {
		Singleton.addExcerpt(app, new IExcerpt() {
			@Override
			public void setOperationData(IOperationData data) {
				op = data;
			}
		});
		runServices();
	}

	@After
	public void resetSingleton() {
		Singleton.reset();
	}

	private void runServices() {
		Intent intent;
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() == null)
				Robolectric.buildService(WowBwowService.class, intent).create().startCommand(0, 1);
			else if (ActionService.class.getName().equals(intent.getComponent().getClassName()))
				Robolectric.buildService(ActionService.class, intent).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void send(IActionRequest request) {
		op.executeAction(request);
		runServices();
	}
}
