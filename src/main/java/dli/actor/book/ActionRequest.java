package dli.actor.book;

import dli.actor.IActor;
import dli.model.action.IActionRequest;

import java.util.ArrayList;

/**
 * Base of the requests: an action type and the actors still working on it.
 */
public abstract class ActionRequest implements IActionRequest {
	protected int actionType;
	/**
	 * keepWaiting stays true until every added actor has been removed. Adding the same actor twice
	 * counts once.
	 */
	private ArrayList<IActor> actors = new ArrayList<IActor>();

	@Override
	public int getActionType() {
		return actionType;
	}

	@Override
	public synchronized void addActor(IActor actor) {
		if (!actors.contains(actor))
			actors.add(actor);
	}

	@Override
	public synchronized void removeActor(IActor actor) {
		actors.remove(actor);
	}

	@Override
	public synchronized boolean keepWaiting() {
		return !actors.isEmpty();
	}
}
