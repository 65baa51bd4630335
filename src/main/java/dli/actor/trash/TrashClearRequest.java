package dli.actor.trash;

import dli.actor.book.ActionRequest;

/**
 * Clears the files inside a folder given relative to external storage (action 1).
 */
public class TrashClearRequest extends ActionRequest {
	private String path;

	public TrashClearRequest(int actionType, String path) {
		// Only type 1 makes TrashClearActor act; other types are refused.
		this.actionType = actionType;
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
