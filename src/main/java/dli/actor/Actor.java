package dli.actor;

import dli.model.action.IActionRequest;

import java.util.ArrayList;

/**
 * Base of every actor: keeps its listeners and tells them when a request is done.
 */
public abstract class Actor implements IActor {
	private ArrayList<IActorListener> listeners = new ArrayList<IActorListener>();

	@Override
	public void addActorListener(IActorListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	/**
	 * Reports the request (which may be null) as done to every listener.
	 */
	protected void actionComolete(IActionRequest request) {
		ArrayList<IActorListener> copy;
		synchronized (listeners) {
			// Listeners are called on a copy outside the lock, so a listener that adds another
			// during the call neither blocks other threads nor breaks the loop.
			copy = new ArrayList<IActorListener>(listeners);
		}
		for (IActorListener l : copy)
			l.onActionComplete(this, request);
	}
}
