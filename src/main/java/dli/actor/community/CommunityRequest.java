/*
 * Carries the parameters of one community action: the action type inherited from ActionRequest
 * plus whichever fields that action needs. Each constructor sets the action type and only the
 * fields for its action, so every other field keeps its Java default (0, false or null). The
 * caller reads the values back through the getters. The icon and image file ids start at 0 and are
 * filled in later through their setters, as are the subject id and subject text, so any code that
 * needs them must set them before reading.
 */
package dli.actor.community;

import dli.actor.book.ActionRequest;

import java.io.File;

import org.json.JSONArray;

public class CommunityRequest extends ActionRequest{
    //ACTION
    public final static int ACITON_LOAD_COMMUNITY = 0;
    public final static int ACTION_LOAD_FOLLOW_LIST = 1;
    public final static int ACTION_FOLLOW_COMMUNITY = 2;
    public final static int ACTION_UNFOLLOW_COMMUNITY = 3;
    public final static int ACTION_COMMUNITY_INFO_EDIT = 4;
    public final static int ACTION_COMMUNITY_INFO_LOAD = 5;
    public final static int ACTION_CLEAR_UNREAD = 6;
    public final static int ACTION_USER_UNREAD = 7;
    public static final int ACTION_COMMUNITY_SUBJECT_LOAD = 8;
    public static final int ACTION_COMMUNITY_SUBJECT_EDIT = 9;
    public static final int ACTION_COMMUNITY_SUBJECT_DEL = 10;
    public static final int ACTION_COMMUNITY_SUBJECT_ADD = 11;

    //FOLLOW SORT
    public final static String FOLLOW_SORT_DEFAULT = "default";
    public final static String FOLLOW_SORT_UNREAD = "unread";

    /**
     * gid, uid and perm are each set by one of the constructors; perm holds the permission given
     * to the info-edit constructor and is read back through getPostPerm.
     */
    private int gid, uid, mid,  perm;
    private String subject, brief, tag, name;
    private String feature_filter, followSortType;

    //community screen
    private String searchStr;
    private int searchFollow;
    private boolean communityListReset, followListReset, onlyCommunity;

    private JSONArray gids;

    private File communityIcon, communityImage;
    /**
     * File ids for the uploaded icon and image; both stay 0 until setCommunityIconFid or
     * setCommunityImageFid is called.
     */
    private int communityIconFid = 0, communityImageFid = 0;

    private boolean follow;

    private int subject_id;

    public CommunityRequest(int actionType){
        this.actionType = actionType;
    }

    public CommunityRequest(int actionType, int gid){
        this.actionType = actionType;
        this.gid = gid;
    }


    /**
     * Keeps the given JSONArray reference itself, so later changes to that array show through
     * getGids.
     */
    public CommunityRequest(int actionType, int uid, JSONArray gids){
        this.actionType = actionType;
        this.uid = uid;
        this.gids = gids;
    }

    /**
     * Community list search: the action type is always ACITON_LOAD_COMMUNITY whatever the caller
     * wants, and isReset is stored as communityListReset, not followListReset.
     */
    public CommunityRequest(int gid, String search, int follow, boolean isReset, String feature){
        actionType = ACITON_LOAD_COMMUNITY;
        this.gid = gid;
        this.searchStr = search;
        this.searchFollow = follow;
        this.communityListReset = isReset;
        this.feature_filter = feature;
    }

    //INFO EDIT
    public CommunityRequest(int gid, String name, String brief, String tag,  File communityIcon, File communityImage, int permission){
        actionType = ACTION_COMMUNITY_INFO_EDIT;
        this.gid = gid;

        this.brief = brief;
        this.tag = tag;
        this.name = name;

        this.communityIcon = communityIcon;
        this.communityImage = communityImage;

        this.perm = permission;
    }

    /**
     * Chooses the action from the flag: true gives ACTION_FOLLOW_COMMUNITY, false gives
     * ACTION_UNFOLLOW_COMMUNITY. The flag itself is not stored in the follow field.
     */
    public CommunityRequest(int gid, boolean follow){
        if(follow)
            this.actionType = ACTION_FOLLOW_COMMUNITY;
        else
            this.actionType = ACTION_UNFOLLOW_COMMUNITY;
        this.gid = gid;
    }

    /**
     * Follow list load: communityReset is stored as followListReset, which isFollowReset returns,
     * while isCommunityReset stays false.
     */
    public CommunityRequest(boolean communityReset, String sort, boolean onlyCommunity){
        this.actionType = ACTION_LOAD_FOLLOW_LIST;

        this.followListReset = communityReset;
        this.followSortType = sort;
        this.onlyCommunity = onlyCommunity;
    }

    public int getUid(){
        return uid;
    }

    public String getFollowSortType(){
        return followSortType;
    }

    public String getFeature_filter() {
        return feature_filter;
    }

    public String getBrief() {
        return brief;
    }

    public String getTag() {
        return tag;
    }

    public String getName() {
        return name;
    }

    public File getCommunityIcon() {
        return communityIcon;
    }

    public File getCommunityImage() {
        return communityImage;
    }

    public void setCommunityIconFid(int fid){
        this.communityIconFid = fid;
    }
    public void setCommunityImageFid(int fid){
        this.communityImageFid = fid;
    }

    public int getIconFid(){
        return communityIconFid;
    }

    public int getImageFid(){
        return communityImageFid;
    }

    public int getMid() {
        return mid;
    }

    public String getSearch() {
        return searchStr;
    }

    public boolean isFollw() {
        return follow;
    }

    public int getGid(){
        return gid;
    }

    public int getSearchFollow() {
        return searchFollow;
    }

    public boolean isCommunityReset(){
        return communityListReset;
    }

    public boolean isFollowReset(){
        return followListReset;
    }

    public JSONArray getGids() {
        return gids;
    }

    /**
     * Returns the permission passed to the info-edit constructor, or 0 for every other
     * constructor.
     */
    public int getPostPerm() {
        return perm;
    }

    public boolean isOnlyCommunity() {
        return onlyCommunity;
    }

    public void setCommunitySubjectID(int id){
        this.subject_id = id;
    }

    public int getSubjectId(){
        return subject_id;
    }

    public void setCommunitySubject(String subject) {
        this.subject = subject;
    }

    public String getSubject(){
        return subject;
    }
}
