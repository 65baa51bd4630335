/*
 * Packs the parameters of one card or comment action into a request object. Each constructor sets
 * the inherited actionType and fills only the fields that action uses, so the consumer must check
 * actionType before choosing which getters to trust. Several constructors put their int argument
 * in either mid or cm_id depending on the action code. The setters add optional data such as sort
 * order, subject, position, link, file or uids after construction.
 */
package dli.actor.msg;

import dli.actor.book.ActionRequest;

import java.io.File;

import org.json.JSONArray;

public class MsgCardRequest extends ActionRequest{
	/**
	 * Action codes stored in the inherited actionType. MsgRequest reuses some of the same numbers
	 * for other meanings, so a code only makes sense together with the request class.
	 */
	public static final int ACTION_ADD_COMMENT = 1;
	public static final int ACTION_FAVORITE = 2;
	public static final int ACTION_UNFAVORITE = 3;
	public static final int ACTION_CARD_LIKE = 4;
	public static final int ACTION_CARD_DISLIKE = 5;
	public static final int ACTION_LOAD_CARD_COMMENT = 6;
	public static final int ACTION_LOAD_MY_FAVORITE = 7;
	public static final int ACTION_COMMENT_LIKE = 8;
	public static final int ACTION_COMMENT_DISLIKE = 9;
	public static final int ACTION_LOAD_COMMUNITY_CARD_LIST = 10;
	public static final int ACTION_COMMENT_EDIT = 11;
	public static final int ACTION_COMMENT_DEL = 12;
	public static final int ACTION_ADD_CARD = 13;
	public static final int ACTION_EDIT_CARD = 14;
	public static final int ACTION_DEL_CARD = 15;
	public static final int ACTION_CARD_STICKY = 16;
	public static final int ACTION_LOAD_POPULAR_CARD = 17;
	public static final int ACTION_COMMENT_SUCK = 18;
	public static final int ACTION_CARD_SUCK = 19;
	public static final int ACTION_CARD_RECOVER = 20;
	public static final int ACTION_COMMENT_RECOVER = 21;
	
	/**
	 * The two values setSort can store in sortString. getCommunitySort returns null until setSort
	 * is called.
	 */
	public static final String COMMUNITY_SORT_NEWEST = "newest";
	public static final String COMMUNITY_SORT_UPDATE = "update";

	/**
	 * Card type labels. The add constructor takes any String for its type and does not check it
	 * against these.
	 */
	public static final String CARD_TYPE_FILM = "film";
	public static final String CARD_TYPE_LINK = "link";
	public static final String CARD_TYPE_PICTURE = "picture";
	
	/**
	 * Each reset flag is set by one constructor only: favoriteListReset by the five-argument one
	 * with a caller-chosen action, commentListReset by the comment-load one, and
	 * communityCardListReset by the card-list one. The other constructors leave them false.
	 */
	private boolean commentListReset = false;
	private boolean favoriteListReset = false;
	private boolean communityCardListReset = false;
	private long date;
	private JSONArray type;
	/**
	 * mid and cm_id share a constructor argument. The action code decides which one is filled, and
	 * the other stays 0.
	 */
	private int mid;
	private String comment;
	private int gid;
	private int cm_id;
	private int uid;
	private String link;
	private String title, content;
	private String cardType, category;
	private int assign_uid;
	
	private File file;
	private boolean isFavoritePage = false;
	
	private boolean isPopularReset = false;
	
	/**
	 * -1 means no position was set. setPosition is the only thing that changes it.
	 */
	private int position = -1;
	
	private JSONArray uids;
	
	private int comment_content_type;
	
	private int communitySubjectId;
	
	private String sortString;
	private String communitySubject;
	
	private boolean popular;
	
	private int sort;
	
	private boolean isSticky;
	
	/**
	 * Comment-targeted actions put the id in cm_id, and all others put it in mid. For example,
	 * (ACTION_COMMENT_LIKE, 42) gives getCMID() 42 and getMid() 0, while (ACTION_CARD_LIKE, 42)
	 * gives getMid() 42.
	 */
	public MsgCardRequest(int actionType, int mid){
		this.actionType = actionType;
		if(actionType != MsgCardRequest.ACTION_COMMENT_DEL
				&& actionType != MsgCardRequest.ACTION_COMMENT_LIKE
				&& actionType != MsgCardRequest.ACTION_COMMENT_DISLIKE
				&& actionType != MsgCardRequest.ACTION_COMMENT_RECOVER){
			this.mid = mid;
		} else {
			this.cm_id = mid;
		}
	}
	
	/**
	 * Routes the id to mid or cm_id with the same four-action check as the two-argument
	 * constructor, then records assign_uid for every action.
	 */
	public MsgCardRequest(int actionType, int mid, int assign_uid){
		this.actionType = actionType;
		
		if(actionType != MsgCardRequest.ACTION_COMMENT_DEL
				&& actionType != MsgCardRequest.ACTION_COMMENT_LIKE
				&& actionType != MsgCardRequest.ACTION_COMMENT_DISLIKE
				&& actionType != MsgCardRequest.ACTION_COMMENT_RECOVER){
			this.mid = mid;
		} else {
			this.cm_id = mid;
		}
		
		this.assign_uid = assign_uid;
	}
	
	/**
	 * This constructor uses a different routing set: only COMMENT_EDIT and COMMENT_SUCK send the
	 * id to cm_id. For example, (ACTION_ADD_COMMENT, 7, text) stores 7 in mid and the text in
	 * comment.
	 */
	public MsgCardRequest(int actionType, int mid, String comment){
		this.actionType = actionType;
		if(actionType != MsgCardRequest.ACTION_COMMENT_EDIT
				&& actionType != MsgCardRequest.ACTION_COMMENT_SUCK){
			this.mid = mid;
		} else {
			this.cm_id = mid;
		}
		this.comment = comment;
	}
	
	/**
	 * Always stores the id in mid, with no comment routing, whatever the action code is.
	 */
	public MsgCardRequest(int actionType, int mid, String title, String content){
		this.actionType = actionType;
		this.mid = mid;
		this.title = title;
		this.content = content;
	}
	
	/**
	 * The caller supplies the action code. resetList only reaches favoriteListReset, so
	 * isCommentListReset() stays false here.
	 */
	public MsgCardRequest(int actionType, int uid, long date, JSONArray type, boolean resetList){
		this.actionType = actionType;
		this.uid = uid;
		this.favoriteListReset = resetList;
		this.date = date;
		this.type = type;
	}
	
	/**
	 * The action is fixed to ACTION_LOAD_CARD_COMMENT. This is the only constructor that sets
	 * sort, so getSort() returns 0 for every other request.
	 */
	public MsgCardRequest(int mid, long date, JSONArray type, boolean resetList, int sort){
		this.actionType = MsgCardRequest.ACTION_LOAD_CARD_COMMENT;
		this.mid = mid;
		this.commentListReset = resetList;
		this.sort = sort;
		this.date = date;
		this.type = type;
	}
	
	/**
	 * The action is fixed to ACTION_CARD_STICKY. The card id goes to mid and the group to gid.
	 */
	public MsgCardRequest(int mid, int gid, boolean sticky){
		this.actionType = MsgCardRequest.ACTION_CARD_STICKY;
		this.mid = mid;
		this.gid = gid;
		this.isSticky = sticky;
	}
	
	//load card
	public MsgCardRequest(int gid, boolean isReset){
		// Leaves mid and cm_id at 0, because the list is addressed only by gid.
		this.actionType = MsgCardRequest.ACTION_LOAD_COMMUNITY_CARD_LIST;
		this.communityCardListReset = isReset;
		this.gid = gid;
	}
	
	//add
	public MsgCardRequest(int gid, String title, String content, String type){
		// The type argument lands in cardType, which getAddType returns. The JSONArray type field
		// stays null.
		this.actionType = MsgCardRequest.ACTION_ADD_CARD;
		this.gid = gid;
		this.title = title;
		this.content = content;
		this.cardType = type;
	}
	
	public MsgCardRequest(String category, boolean popular, boolean isReset){
		// Only this constructor sets category, popular and isPopularReset.
		this.actionType = MsgCardRequest.ACTION_LOAD_POPULAR_CARD;
		this.category = category;
		this.popular = popular;
		this.isPopularReset = isReset;
	}
	
	//set sort string
	public void setSort(boolean isSort){
		// true selects "newest" and false selects "update". Calling it again replaces the earlier
		// choice.
		if(isSort)
			this.sortString = COMMUNITY_SORT_NEWEST;
		else
			this.sortString = COMMUNITY_SORT_UPDATE;
	}
	
	//community subject
	public void setCommunitySubject(String subject, int subjectId){
		// Sets the name and id together, so the two always come from the same call.
		this.communitySubject = subject;
		this.communitySubjectId = subjectId;
	}
	
	public String getCommunitySubject(){
		return communitySubject;
	}
	
	public int getCommunitySubjectId(){
		return communitySubjectId;
	}
	
	public String getCommunitySort(){
		return sortString;
	}
	
	//position
	public void setPosition(int position){
		this.position = position;
	}
	
	public int getPosition(){
		return position;
	}
	
	//comment type
	public void setCommentType(int type){
		this.comment_content_type = type;
	}
	
	public int getCommentType(){
		return comment_content_type;
	}
	
	public boolean isPopularReset() {
		return isPopularReset;
	}
	
	public String getCategory() {
		return category;
	}

	/**
	 * Returns the popular flag from the popular-card constructor. It is false for any other
	 * construction.
	 */
	public boolean isSortBypopulay(){
		return popular;
	}
	
	public boolean isSticky(){
		return isSticky;
	}
	
	public void setUids(JSONArray uids){
		this.uids = uids;
	}
	
	public JSONArray getUids(){
		return this.uids;
	}
	
	public boolean isCommunityCardListReset() {
		return communityCardListReset;
	}

	public long getDate() {
		return this.date;
	}
	
	public JSONArray getType(){
		return this.type;
	}
	
	/**
	 * Replaces the type array given to a list constructor.
	 */
	public void setType(JSONArray type){
		this.type = type;
	}

	public boolean isCommentListReset() {
		return this.commentListReset;
	}

	public boolean isFavoriteListReset() {
		return this.favoriteListReset;
	}

	public int getMid() {
		return this.mid;
	}
	
	public String getComment(){
		return this.comment;
	}

	public int getGid() {
		return this.gid;
	}
	
	/**
	 * Holds the id only for actions the constructors route to cm_id. Otherwise it returns 0.
	 */
	public int getCMID(){
		return this.cm_id;
	}
	
	public void setLink(String link){
		this.link = link;
	}
	
	public String getLink(){
		return this.link;
	}

	public String getAddType() {
		return this.cardType;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public String getContent(){
		return this.content;
	}
	
	public int getAssignUid(){
		return this.assign_uid;
	}
	
	public void setFile(File file){
		this.file = file;
	}
	
	public File getFile(){
		return this.file;
	}
	
	/**
	 * Overloaded: the one-argument form sets the flag, and the no-argument form below reads it.
	 */
	public void isFavoritePage(boolean isFavoritePage){
		this.isFavoritePage = isFavoritePage;
	}
	
	public boolean isFavoritePage(){
		return isFavoritePage;
	}
	
	public int getSort(){
		return sort;
	}
}
