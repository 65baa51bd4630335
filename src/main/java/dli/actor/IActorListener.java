/*
 * Callback through which an actor reports that a request has finished.
 */
package dli.actor;

import dli.model.action.IActionRequest;

public interface IActorListener {
	public void onActionComplete(IActor actor, IActionRequest request);
}
