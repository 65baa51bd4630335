/*
 * Carries the parameters for TapeActor, and each constructor chooses the action type. The (tapeID,
 * uid, isUpdata) form makes a load request and the (msgID, replyUID, files) form makes an upload
 * request. The sign and parent-sign forms take the action type from the caller. Constants 1 to 4
 * are the values TapeActor's switch matches.
 */
package dli.actor.tape;

import dli.actor.book.ActionRequest;

import java.io.File;

public class TapeRequest extends ActionRequest {
	public static final int ACTION_TAPE_LOAD = 1;
	public static final int ACTION_TAPE_UPLOAD = 2;
	public static final int ACTION_TAPE_SIGN = 3;
	public static final int ACTION_TAPE_PARENT_SIGN = 4;
	private int tapeID;
	private int uid;
	private int msgID;
	private boolean isUpdata;
	/**
	 * Stores the varargs array as given; TapeActor reads only element 0.
	 */
	private File files[];
	
	
	public TapeRequest(int tapeID, int uid, boolean isUpdata) {
		this.actionType = ACTION_TAPE_LOAD;
		this.uid = uid;
		this.tapeID = tapeID;
		this.isUpdata = isUpdata;
	}
	
	/**
	 * replyUID becomes uid, which submitTape sends as reply_uid when it is non-zero.
	 */
	public TapeRequest(int msgID, int replyUID, File... files) {
		this.actionType = ACTION_TAPE_UPLOAD;
		this.uid  =replyUID;
		this.msgID = msgID;
		this.files = files;
	}
	
	/**
	 * The action type is not checked here; callers pass ACTION_TAPE_SIGN or
	 * ACTION_TAPE_PARENT_SIGN.
	 */
	public TapeRequest(int actionType, int msgID) {
		this.actionType = actionType;
		this.msgID = msgID;
	}
	
	public TapeRequest(int actionType, int msgID, int uid) {
		this.actionType = actionType;
		this.msgID = msgID;
		this.uid = uid;
	}

	public int getTapeID() {
		return tapeID;
	}
	public void setTapeID(int tapeID) {
		this.tapeID = tapeID;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public int getMsgID() {
		return msgID;
	}
	public void setMsgID(int msgID) {
		this.msgID = msgID;
	}

	public File[] getFiles() {
		return files;
	}

	public void setFiles(File[] files) {
		this.files = files;
	}

	public boolean isUpdata() {
		return isUpdata;
	}

	public void setUpdata(boolean isUpdata) {
		this.isUpdata = isUpdata;
	}
}
