package dli.model.action;

public interface IActionRequestListener {
	public void onActionRequestSend(IActionRequest request);
}
