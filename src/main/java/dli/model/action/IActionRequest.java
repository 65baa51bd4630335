package dli.model.action;

import dli.actor.IActor;

/**
 * A request sent through the operation data. It remembers the actors that took it and is kept
 * waiting until each of them has completed it.
 */
public interface IActionRequest {
	public int getActionType();
	public void addActor(IActor actor);
	public void removeActor(IActor actor);
	public boolean keepWaiting();
}
