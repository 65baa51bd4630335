package dli.model.operationdata;

import dli.model.action.IActionRequest;
import dli.model.action.IActionRequestListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every request on to its listeners, the controllers.
 */
public class OperationData implements IOperationData {
	private CopyOnWriteArrayList<IActionRequestListener> listeners = new CopyOnWriteArrayList<IActionRequestListener>();

	@Override
	public void executeAction(IActionRequest request) {
		for (IActionRequestListener l : listeners)
			l.onActionRequestSend(request);
	}

	@Override
	public void addActionRequestListener(IActionRequestListener listener) {
		listeners.addIfAbsent(listener);
	}
}
