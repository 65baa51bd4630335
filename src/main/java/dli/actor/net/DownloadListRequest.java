package dli.actor.net;

import dli.actor.book.ActionRequest;

/**
 * Runs the download task of the given id in the operation data's DownloadList.
 */
public class DownloadListRequest extends ActionRequest {
	private int id;

	/**
	 * When the DownloadList has no task for this id, DownloadListActor refuses the request.
	 */
	public DownloadListRequest(int id) {
		this.actionType = 0;
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
