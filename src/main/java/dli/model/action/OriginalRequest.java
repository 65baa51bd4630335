package dli.model.action;

import dli.actor.book.ActionRequest;

/**
 * A request named by its action.
 */
public class OriginalRequest extends ActionRequest {
	private String actionName;

	public OriginalRequest(String actionName) {
		this.actionName = actionName;
	}

	public String getActionName() {
		return actionName;
	}
}
