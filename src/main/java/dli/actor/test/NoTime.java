/*
 * A test actor that accepts only an OriginalRequest named SHOW_TOTAS, shows a short Toast with a
 * fixed message and logs it. execute returns false even after showing the Toast.
 */
package dli.actor.test;

import android.content.Context;
import android.widget.Toast;

import dli.actor.Actor;
import dli.actor.IActor;
import dli.log.RTILog;
import dli.model.action.IActionRequest;
import dli.model.action.OriginalRequest;
import dli.model.operationdata.IOperationData;

public class NoTime extends Actor implements IActor {
	private Context _context;
	public NoTime(Context context) {
		_context = context;
	}
	@Override
	public boolean execute(IActionRequest request, IOperationData data) {
		// The cast relies on canDo having already accepted the request as an OriginalRequest.
		if("SHOW_TOTAS".equals(((OriginalRequest)request).getActionName())){
			Toast.makeText(_context, "無時間限制的Actor", Toast.LENGTH_SHORT).show();
			RTILog.d("totas", "show totas");
		}
		
		return false;
	}

	@Override
	public boolean canDo(IActionRequest request) {
		if(request instanceof OriginalRequest)
			if("SHOW_TOTAS".equals(((OriginalRequest)request).getActionName())){
				return true;
			}
		return false;
	}
}
