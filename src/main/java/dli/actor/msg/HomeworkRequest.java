package dli.actor.msg;

import dli.actor.book.ActionRequest;

import java.io.File;

/**
 * Uploads a homework recording for a message: 0 as the signed-in user, 1 for the given uid.
 */
public class HomeworkRequest extends ActionRequest {
	private int msgID, uid;
	private File[] files;

	/**
	 * Called with no files, files is an empty array. uid stays 0 for type 0.
	 */
	public HomeworkRequest(int msgID, File... files) {
		this.actionType = 0;
		this.msgID = msgID;
		this.files = files;
	}

	public HomeworkRequest(int msgID, int uid, File... files) {
		this.actionType = 1;
		this.msgID = msgID;
		this.uid = uid;
		this.files = files;
	}

	public int getID() {
		return msgID;
	}

	public int getUid() {
		return uid;
	}

	public File[] getFiles() {
		return files;
	}
}
