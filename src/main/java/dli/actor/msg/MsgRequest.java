/*
 * Carries the parameters of one message action: list, filter list, detail, book, sign, official
 * list, or parent share add and load. Each constructor fixes the inherited actionType and the
 * fields that action needs. setMsgFilterRequest can later turn any instance, including one from
 * the empty constructor, into a filter-list request. setMsgFilterUid and setMsgFilterGid then
 * narrow it further. Getters return 0, false or null for fields the chosen path never set.
 */
package dli.actor.msg;

import dli.actor.book.ActionRequest;

import org.json.JSONArray;

public class MsgRequest extends ActionRequest{
	/**
	 * Codes run 0 to 8. The list load is 0 and the filter list is 1.
	 */
	public static final int ACTION_MESSAGE_LOAD_FILTER_LIST = 1;
	public static final int ACTION_MESSAGE_LOAD_LIST = 0;
	public static final int ACTION_MESSAGE_LOAD_DETAIL = 2;
	public static final int ACTION_MESSAGE_LOAD_BOOK = 3;
	public static final int ACTION_MESSAGE_SIGN = 4;
	public static final int ACTION_OFFICIAL_MESSAGE_LOAD_LIST = 5;
	public static final int ACTION_MESSAGE_PARENT_SHARE_ADD = 6;
	public static final int ACTION_MESSAGE_PARENT_SHARE_LOAD_CONTENT = 7;
	public static final int ACTION_MESSAGE_SIGN_MESSAGE = 8;
	
	private String homeworkState;
	private long date;
	private JSONArray type;
	private boolean notify;
	private boolean reset;
	private int mid;
	private JSONArray uids;
	private String content;
	private int parentShareId;
	/**
	 * Only the group-list constructor with a reply state sets this to true.
	 */
	private boolean noPage = false;
	private String replyState;
	private int uid;
	private int groupID;
	private int assign_uid;
	private boolean isParent;
	
	/**
	 * Sets no fields. actionType keeps whatever ActionRequest gives it until setMsgFilterRequest
	 * is called.
	 */
	public MsgRequest(){
		
	}
	
	//load parent share content
	public MsgRequest(int groupID){
		this.actionType = MsgRequest.ACTION_MESSAGE_PARENT_SHARE_LOAD_CONTENT;
		this.groupID = groupID;
	}
	
	public MsgRequest(int actionType, int mid){
		this.actionType = actionType;
		this.mid = mid;
	}
	
	/**
	 * The uid argument is stored as assign_uid, not uid. getUid() only returns the value set by
	 * setMsgFilterUid.
	 */
	public MsgRequest(int actionType, int mid, int uid, boolean isParent){
		this.actionType = actionType;
		this.mid = mid;
		this.assign_uid = uid;
		this.isParent = isParent;
	}
	
	//mes list
	public MsgRequest(String homeworkState, long date, JSONArray type, boolean notify, boolean reset){
		this.actionType = MsgRequest.ACTION_MESSAGE_LOAD_LIST;
		this.homeworkState = homeworkState;
		this.date = date;
		this.type = type;
		this.notify = notify;
		this.reset = reset;
	}
	
	//mes list uids
	public MsgRequest(String homeworkState, long date, JSONArray type, boolean notify, boolean reset, JSONArray uids){
		this.actionType = MsgRequest.ACTION_MESSAGE_LOAD_LIST;
		this.homeworkState = homeworkState;
		this.date = date;
		this.type = type;
		this.notify = notify;
		this.reset = reset;
		this.uids = uids;
	}
	
	//filter message
	public void setMsgFilterRequest(String homeworkState, long date, JSONArray type, boolean notify, boolean reset, JSONArray uids){
		// Overwrites actionType and all six fields, even when the new values are null, so anything
		// set earlier by a constructor is replaced.
		this.actionType = MsgRequest.ACTION_MESSAGE_LOAD_FILTER_LIST;
		this.homeworkState = homeworkState;
		this.date = date;
		this.type = type;
		this.notify = notify;
		this.reset = reset;
		this.uids = uids;
	}
	
	//filter message uid/gid
	public void setMsgFilterUid(int uid){
		this.uid = uid;
	}
	
	public void setMsgFilterGid(int gid){
		// Writes the same groupID field the constructors use, so getGroupID returns whichever
		// write came last.
		this.groupID = gid;
	}
	
	//official message group
	public MsgRequest(int groupID, boolean reset){
		this.actionType = MsgRequest.ACTION_OFFICIAL_MESSAGE_LOAD_LIST;
		this.groupID = groupID;
		this.reset = reset;
	}
	
	//add parent share
	public MsgRequest(int groupID, String content, int mid){
		// The mid argument is stored as parentShareId. getMid() stays 0.
		this.actionType = MsgRequest.ACTION_MESSAGE_PARENT_SHARE_ADD;
		this.groupID = groupID;
		this.content = content;
		this.parentShareId = mid;
	}
	
	//add parent share
	public MsgRequest(int groupID, String content, int mid, int assign_uid){
		this.actionType = MsgRequest.ACTION_MESSAGE_PARENT_SHARE_ADD;
		this.groupID = groupID;
		this.content = content;
		this.parentShareId = mid;
		this.assign_uid = assign_uid;
	}

	//group mssage list no page
	public MsgRequest(int groupID, JSONArray type, String replyState){
		// Uses the plain list action but sets noPage and replyState and leaves date at 0, so the
		// consumer must check noPage() to tell it apart from a paged list.
		this.actionType = MsgRequest.ACTION_MESSAGE_LOAD_LIST;
		this.groupID = groupID;
		this.type = type;
		this.replyState = replyState;
		noPage = true;
	}

	public MsgRequest(int groupID, int uid, String nothing){
		// Shares its action with the one-argument constructor and adds assign_uid.
		this.actionType = MsgRequest.ACTION_MESSAGE_PARENT_SHARE_LOAD_CONTENT;
		this.groupID = groupID;
		this.assign_uid = uid;
	}

	public MsgRequest(int groupID, String content) {
		this.actionType = MsgRequest.ACTION_MESSAGE_LOAD_LIST;

		this.groupID = groupID;
		// The String is stored as homeworkState, so it comes back through getHomeworkState(), not
		// getContent().
		this.homeworkState = content;
	}

	public int getMid() {
		return this.mid;
	}
	
	public int getUid(){
		return this.uid;
	}
	
	public boolean isParent(){
		return this.isParent;
	}
	
	public boolean noPage(){
		return this.noPage;
	}
	
	public int getAssignUid(){
		return this.assign_uid;
	}
	
	public JSONArray getUIDs(){
		return this.uids;
	}
	
	public int getGroupID(){
		return this.groupID;
	}

	public String getHomeworkState() {
		return this.homeworkState;
	}

	public long getDate() {
		return this.date;
	}

	public JSONArray getType() {
		return this.type;
	}

	public boolean getNotify() {
		return notify;
	}

	public boolean isReset() {
		return reset;
	}
	
	public String getContent(){
		return this.content;
	}
	
	public int getParentShareId(){
		return this.parentShareId;
	}
	
	public String getReplyState(){
		return this.replyState;
	}
}
