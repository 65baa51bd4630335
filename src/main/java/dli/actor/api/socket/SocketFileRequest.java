package dli.actor.api.socket;

import dli.actor.book.ActionRequest;

/**
 * Type 1 uploads a local file, type 2 downloads a file of the server.
 */
public class SocketFileRequest extends ActionRequest {
	public static final int ACTION_UPLOAD = 1;
	public static final int ACTION_DOWNLOAD = 2;
	private String filePath;

	public SocketFileRequest(int actionType, String filePath) {
		this.actionType = actionType;
		// filePath is a local file for an upload and a server file for a download.
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}
}
