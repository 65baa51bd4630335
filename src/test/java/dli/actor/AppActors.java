package dli.actor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dli.app.wowbwow.WowBwowOperationData;
import dli.controller.IExcerpt;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.ActionService;
import dli.model.singleton.Controller;
import dli.model.singleton.Singleton;

/**
 * The app's operation data and controller; requests go through ActionService as in the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppActors {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final WowBwowOperationData op = new WowBwowOperationData(app);
	protected final Controller controller = new Controller(op, app);

	@Before
	public void startSingleton() {
		Singleton.setController(controller);
		Singleton.addExcerpt(app, new IExcerpt() {
			@Override
			public void setOperationData(IOperationData data) {
			}
		});
	}

	@After
	public void resetSingleton() {
		Singleton.reset();
	}

	protected void send(IActionRequest request) {
		op.executeAction(request);
		Robolectric.buildService(ActionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
