package dli.actor;

import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

/**
 * An actor does the work of the requests it can do. execute returns true when the actor took the
 * request and will report its completion later.
 */
public interface IActor {
	/**
	 * False means the request was not taken, and no completion report will follow for it.
	 */
	public boolean execute(IActionRequest request, IOperationData data);
	public boolean canDo(IActionRequest request);
	public void addActorListener(IActorListener listener);
}
