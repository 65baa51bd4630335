/*
 * A test actor for an OriginalRequest named SHOW_LOGD. It starts a countdown that logs once per
 * second and calls actionComolete when the countdown finishes, so completion is reported later
 * even though execute returns true at once.
 */
package dli.actor.test;

import android.os.CountDownTimer;

import dli.actor.Actor;
import dli.actor.IActor;
import dli.log.RTILog;
import dli.model.action.IActionRequest;
import dli.model.action.OriginalRequest;
import dli.model.operationdata.IOperationData;

public class Time extends Actor implements IActor {

	@Override
	public boolean execute(IActionRequest request, IOperationData data) {
		if("SHOW_LOGD".equals(((OriginalRequest)request).getActionName())){
			timmer(request);
			return true;
		}
		return false;
	}

	@Override
	public boolean canDo(IActionRequest request) {
		if(request instanceof OriginalRequest)
			if("SHOW_LOGD".equals(((OriginalRequest)request).getActionName()))
				return true;
		return false;
	}
	
	private void timmer(IActionRequest request){
		// Runs for 5000 ms with a tick every 1000 ms.
		new Timer(5000, 1000, request).start();
	}
	
	private class Timer extends CountDownTimer{
		private IActionRequest request;
		public Timer(long millisInFuture, long countDownInterval,IActionRequest request) {
			super(millisInFuture, countDownInterval);
			this.request = request;
		}

		@Override
		public void onFinish() {
			RTILog.d("time", "run:end");
			actionComolete(request);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 4999 ms remaining is logged as "run:4".
			RTILog.d("time", "run:"+millisUntilFinished/1000);
			
		}
	}
}
