package dli.model.operationdata;

import dli.model.action.IActionRequest;
import dli.model.action.IActionRequestListener;

public interface IOperationData {
	public void executeAction(IActionRequest request);
	public void addActionRequestListener(IActionRequestListener listener);
}
