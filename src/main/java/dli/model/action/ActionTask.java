/*
 * Pairs an actor with a request and its operation data so the call can run later; execute logs a
 * trace line, then returns the actor's own result.
 */
package dli.model.action;

import dli.actor.IActor;
import dli.log.RTILog;
import dli.model.operationdata.IOperationData;

public class ActionTask {
	
	private IActor actor;
	private IActionRequest request;
	private IOperationData data;
	
	public ActionTask(IActor actor,IActionRequest request,IOperationData data)
	{
		this.actor=actor;
		this.request=request;
		this.data=data;
	}
	public boolean execute()
	{
		RTILog.d("trace","execute:"+actor.toString());
		return actor.execute(request,data);
	}
}
