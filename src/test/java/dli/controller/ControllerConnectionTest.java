/*
 * Binds a demo ControllerService through ControllerConnection and checks that the connection gets
 * the service's controller and hands operation data to the excerpt, whose requests then run on the
 * service's actors.
 */
package dli.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import dli.actor.test.NoTime;
import dli.actor.test.Time;
import dli.model.action.OriginalRequest;
import dli.model.operationdata.IOperationData;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControllerConnectionTest {
	/** A library user's service: its controller with the actors it serves. */
	public static class DemoService extends ControllerService {
		/**
		 * Built in onCreate, which Robolectric's setupService calls before the test binds.
		 */
		private Controller controller;

		@Override
		public void onCreate() {
			controller = new Controller();
			controller.addActor(new Time());
			controller.addActor(new NoTime(this));
		}

		@Override
		protected Controller getController() {
			return controller;
		}
	}

	@Test
	public void boundServiceHandsItsControllerToTheExcerpt() {
		Application app = RuntimeEnvironment.getApplication();
		DemoService service = Robolectric.setupService(DemoService.class);
		// Tells Robolectric to hand this service's binder to any bindService call for that
		// component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DemoService.class),
				service.onBind(null));
		// A one-element array lets the anonymous excerpt store what it is handed.
		final IOperationData[] handed = { null };
		ControllerConnection conn = new ControllerConnection(new IExcerpt() {
			@Override
			public void setOperationData(IOperationData data) {
				handed[0] = data;
			}
		});
		conn.bindController(app, DemoService.class);
		// The connection callback arrives on the main looper, so the looper runs before the
		// controller is read.
		ShadowLooper.idleMainLooper();
		assertEquals(service.getController(), conn.getController());

		// Both requests go to the handed operation data; the toast of the second shows only after
		// six seconds of looper time.
		handed[0].executeAction(new OriginalRequest("SHOW_LOGD"));
		handed[0].executeAction(new OriginalRequest("SHOW_TOTAS"));
		assertNull(ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals("無時間限制的Actor", ShadowToast.getTextOfLatestToast());
		conn.unbindController();
	}
}
