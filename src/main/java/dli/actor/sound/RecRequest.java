package dli.actor.sound;

import dli.actor.book.ActionRequest;

import java.io.File;

/**
 * 0 records into a file, 1 stops, 2 records in low quality after the user accepted it, 3 stops
 * and discards the recording.
 */
public class RecRequest extends ActionRequest {
	public static final int ACTION_START = 0;
	public static final int ACTION_STOP = 1;
	public static final int ACTION_START_LOW = 2;
	public static final int ACTION_CANCEL = 3;
	private File file;

	/**
	 * Meant for stop and cancel; the start types read a file.
	 */
	public RecRequest(int actionType) {
		this.actionType = actionType;
	}

	public RecRequest(int actionType, File file) {
		this.actionType = actionType;
		this.file = file;
	}

	/**
	 * false stops and keeps the file; true cancels and deletes it.
	 */
	public RecRequest(boolean cancel) {
		this.actionType = cancel ? ACTION_CANCEL : ACTION_STOP;
	}

	public File getFile() {
		return file;
	}
}
