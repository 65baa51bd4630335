package dli.controller;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A bound service holding a Controller; a subclass builds it with its operation data and actors.
 */
public abstract class ControllerService extends Service {
	private final IBinder binder = new ControllerBinder();

	protected abstract Controller getController();

	public class ControllerBinder extends Binder {
		/**
		 * Asks the subclass each time, so the binder returns whatever controller it holds at that
		 * moment.
		 */
		public Controller getController() {
			return ControllerService.this.getController();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
