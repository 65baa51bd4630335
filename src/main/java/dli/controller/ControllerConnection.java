/*
 * Binds to the controller service and attaches an excerpt to the Controller it exposes. On
 * connection the excerpt is added to the controller and given its operation data; on disconnection
 * it is removed again.
 */
package dli.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import dli.log.RTILog;

public class ControllerConnection implements ServiceConnection {

	private Context context;
	private Intent ctrlIntent;
	private Controller ctrl;
	private IExcerpt excerpt;

	// = Constructor =
	public ControllerConnection(IExcerpt excerpt) {
		this.excerpt = excerpt;
		ctrl = null;
		RTILog.d("trace", "new ControllerConnection");
	}

	// = onServiceConnected =
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		RTILog.d("trace", "onServiceConnected");
		// The binder must be a ControllerService.ControllerBinder, otherwise this cast throws.
		ctrl = ((ControllerService.ControllerBinder) service).getController();
		if (ctrl != null && excerpt != null) {
			ctrl.addExcerpt(excerpt);
			excerpt.setOperationData(ctrl.getOperationData());
		}
	}

	// = onServiceDisconnected =
	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (ctrl != null && excerpt != null)
			ctrl.removeExcerpt(excerpt);
		ctrl = null;
	}

	// = Bind Controller =
	public void bindController(Context context,
			Class<?> ControllerService) {
		this.context = context;
		if (ctrlIntent == null)
			ctrlIntent = new Intent(context, ControllerService);
		context.bindService(ctrlIntent, this, Context.BIND_AUTO_CREATE);
	}

	// = Unbind Controller =
	public void unbindController() {
		// Requires an earlier bindController call, since context is only set there.
		context.unbindService(this);
		context = null;
	}
	
	public Controller getController() {
		return ctrl;
	}

}
