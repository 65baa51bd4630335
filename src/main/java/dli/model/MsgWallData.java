/*
 * Holds a message wall's data in memory as org.json arrays: a main list, a filter list, a popular
 * list, a comment list, one list per community subject and one loaded card. It reports loads,
 * edits, uploads and errors by calling Singleton.dispatchEvent with the EVENT channel, an int code
 * and usually a Bundle. Pager methods merge page after page into those arrays, and the card and
 * comment methods patch or remove single entries in place after user actions. MsgWallListener
 * turns each dispatched code back into a typed callback, reading the same Bundle keys the
 * dispatching method wrote. actionType is switched by the main-list and filter-list accessors and
 * decides which list getMsgData and getMsgDataIndex read, so the matching accessor has to run
 * first.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.log.RTILog;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every list getter returns the JSONArray held in a field, not a new array, so a caller that edits
 * a returned array or one of its objects changes this state directly. Replacing methods such as
 * insertData, onCardDel and onCommentDel swap in a new array, so a reference taken before such a
 * call no longer tracks later changes.
 */
public class MsgWallData {
    /**
     * Of these message type codes only MSG_TYPE_TAPE is compared inside this class, in setMsgData,
     * where it narrows which stored entry receives a reply state.
     */
    public static final int MSG_TYPE_ORAL = 1;
    public static final int MSG_TYPE_IMAGE = 100;
    public static final int MSG_TYPE_PUSH = 101;
    public static final int MSG_TYPE_VIDEO = 200;
    public static final int MSG_TYPE_YOUTUBE = 201;
    public static final int MSG_TYPE_MEDIA = 202;
    public static final int MSG_TYPE_TAPE = 400;

    public static final String SCHOOL_AWARD = "SCHOOL_AWARD";
    public static final String SCHOOL_BOARD = "SCHOOL_BOARD";
    public static final String SCHOOL_CLASS_BOARD = "CLASS_BOARD";
    public static final String SCHOOL_PARENT = "SCHOOL_PARENT";
    public static final String SCHOOL_NEW = "SCHOOL_NEW";
    public static final String SCHOOL_ATTEND = "SCHOOL_ATTEND";
    public static final String SCHOOL_QUESTIONNAIRE = "SCHOOL_QUESTIONNAIRE";
    public static final String SCHOOL_SHARE = "SCHOOL_SHARE";
    public static final String SCHOOL_RECORD = "SCHOOL_RECORD";
    public static final String SCHOOL_TAPE = "SCHOOL_TAPE";
    public static final String SCHOOL_NOTICE = "SCHOOL_NOTICE";
    public static final String COMMUNITY_NEW = "COMMUNITY_NEW";
    public static final String COMMUNITY_HOT = "COMMUNITY_HOT";

    public static final int MSG_TYPE_REPORT = 300;
    public static final int MSG_TYPE_ATTEND = 301;
    public static final int MSG_TYPE_TODO = 302;
    public static final int MSG_TYPE_PARENT_SHARE = 303;
    public static final int MSG_TYPE_RECORD = 304;
    public static final int MSG_TYPE_QUESTIONNAIRE = 305;
    public static final int MSG_TYPE_AWARD = 307;

    /**
     * Event codes 0 to 23 are private, so code outside this class sees them only through the
     * MsgWallListener callbacks. The private and public codes share one switch in
     * MsgWallListener.onEvent, so every code in both groups must stay distinct, including the 100
     * and 101 values at the end.
     */
    private static final int EVENT_LIST_LOAD = 0;
    private static final int EVENT_LIST_PROGRESS = 1;
    private static final int EVENT_LIST_ERROR = 2;
    private static final int EVENT_FILTER_LIST_LOAD = 3;
    private static final int EVENT_FILTER_LIST_PROGRESS = 4;
    private static final int EVENT_FILTER_LIST_ERROR = 5;
    private static final int EVENT_FILTER_MSG_UPDATE = 6;
    private static final int EVENT_MSG_UPDATE = 10;
    private static final int EVENT_MSG_ERROR = 11;
    private static final int EVENT_MSG_PARENT_SHARE_ADD = 12;
    private static final int EVENT_MSG_PARENT_Load_Content = 13;
    private static final int EVENT_MSG_UPLOAD_START = 20;
    private static final int EVENT_MSG_UPLOAD_PROGRESS = 21;
    private static final int EVENT_MSG_UPLOAD_STOP = 22;
    private static final int EVENT_GET_BONUS = 23;
    /**
     * Public event codes, numbered from 24 onward except for EVENT_LOAD_COMMENT_FINISH,
     * EVENT_ERROR and EVENT_NET_ERROR; each is dispatched by exactly one method here except
     * EVENT_LOAD_COMMENT, which both onCardLoad and commentListPager send.
     */
    public static final int EVENT_ADD_COMMENT = 24;
    public static final int EVENT_LOAD_COMMENT = 25;
    public static final int EVENT_FAVORITE = 26;
    public static final int EVENT_UNFAVORITE = 27;
    public static final int EVENT_LIKE = 28;
    public static final int EVENT_DISLIKE = 29;
    public static final int EVENT_COMMENT_LIKE = 30;
    public static final int EVENT_COMMENT_DISLIKE = 31;
    public static final int EVENT_COMMENT_EDIT = 33;
    public static final int EVENT_COMMENT_DEL = 34;
    public static final int EVENT_DEL_CARD = 35;
    public static final int EVENT_EDIT_CARD = 36;
    public static final int EVENT_ADD_CARD = 37;
    public static final int EVENT_CARD_ADD_PICTURE_UPLOAD_PROGRESS = 38;
    public static final int EVENT_CARD_ADD_PICTURE_UPLOAD_START = 39;
    public static final int EVENT_CARD_ADD_PICTURE_UPLOAD_STOP = 40;
    public static final int EVENT_CARD_STICKY = 41;
    public static final int EVENT_CARD_UNSTICKY = 42;
    /**
     * Its value 32 fills the gap between EVENT_COMMENT_DISLIKE (31) and EVENT_COMMENT_EDIT (33),
     * so it stays unique even though it is declared out of order.
     */
    public static final int EVENT_LOAD_COMMENT_FINISH = 32;
    public static final int EVENT_POPULAR_LOAD_PROGRESS = 43;
    public static final int EVENT_POPULAR_LOAD_LOADED = 44;
    public static final int EVENT_UPDATE_POPULAR_LIST = 45;
    public static final int EVENT_COMMENT_SUCKS = 46;
    public static final int EVENT_CARD_SUCKS = 47;
    public static final int EVENT_RECOVER = 48;
    public static final int EVENT_COMMUNITY_LIST_PROGRESS = 49;
    public static final int EVENT_COMMUNITY_LIST_LOAD = 50;
    /**
     * These two codes sit apart at 100 and 101; they share values with MSG_TYPE_IMAGE and
     * MSG_TYPE_PUSH, but type codes and event codes are never compared against each other here.
     */
    public static final int EVENT_ERROR = 100;
    public static final int EVENT_NET_ERROR = 101;

    /**
     * Every dispatch in this class passes this field as the channel, and MsgWallListener.getListen
     * returns it, so both sides read the same value at the moment they run.
     */
    public static String EVENT = "dli.model.MsgWallData.EVENT";
    // 0 = main message list is active, 1 = filter list is active
    private int actionType;
    /**
     * These four counters are only stored and returned by their setters and getters; the pager
     * methods take page numbers as arguments and do not update them. Community page numbers live
     * per subject in communityPageArray instead.
     */
    private int listPageNo, filterPageNo, commentPageNo, popularPageNo;
    /**
     * Set to true only when popularListPager receives its last page.
     */
    private boolean popularReadyFlag;
    /**
     * msgArray and filterArray start as empty arrays, while commentList and popularArray start
     * null, so getCommentList and getPopularList can return null before any load.
     */
    private JSONArray msgArray, filterArray, commentList,popularArray;
    /**
     * Each flag turns true when its list is set or its final page arrives; no method here sets any
     * of them back to false.
     */
    private boolean listReadyFlag, filterReadyFlag, commentListReadyFlag;
    /**
     * Replaced only by a successful onCardLoad, so a failed load keeps the previous card.
     */
    private JSONObject cardData;
    /**
     * These three maps are keyed by subject; a subject reset with resetCommunityMsgList(subject)
     * keeps its key with a null list and page 0.
     */
    private HashMap<String, JSONArray> communityMsgArray;
    private HashMap<String, Integer> communityPageArray;
    private HashMap<String, Boolean> communityPageMoreArray;

    /**
     * Message uploads and card image uploads share this one list of ids, so an id started by one
     * kind blocks a start of the other kind until it is stopped, and isMsgUploading answers for
     * both.
     */
    private ArrayList<Integer> uploadPool;

    /**
     * commentList, popularArray and cardData stay null here, and actionType starts at 0, so
     * getMsgData reads the main list until a filter accessor runs.
     */
    public MsgWallData() {
        uploadPool = new ArrayList<>();
        msgArray = new JSONArray();
        filterArray = new JSONArray();
        listReadyFlag = false;
        filterReadyFlag = false;
        communityMsgArray = new HashMap<>();
        communityPageArray = new HashMap<>();
        communityPageMoreArray = new HashMap<>();

    }

    /**
     * Replaces the main list in one step rather than merging pages; the pager flag false lets
     * onMsgListLoaded tell this apart from the last page of msgListPager, which sends true.
     */
    public void setMsgList(JSONArray msgArray) {
        this.actionType = 0;
        this.msgArray = msgArray;
        listReadyFlag = true;
        Bundle data = new Bundle();
        data.putBoolean("pager", false);
        Singleton.dispatchEvent(EVENT, EVENT_LIST_LOAD, data);
    }

    /**
     * Even setting the page number switches actionType to the main list.
     */
    public void setPageNo(int pageNo) {
        this.actionType = 0;
        listPageNo = pageNo;
    }

    /**
     * Reading the page number also switches actionType to the main list, so calling it changes
     * what getMsgData returns afterwards.
     */
    public int getPageNo() {
        this.actionType = 0;
        return listPageNo;
    }

    /**
     * Page 1 replaces the stored list with the caller's array and every later page appends into
     * it; pageNo below currentPageNo reports progress, and any other value marks the list ready.
     * For example pageNo 2 of 3 appends and sends EVENT_LIST_PROGRESS with count 2 and total 3,
     * while pageNo 3 of 3 appends, sets listReadyFlag and sends EVENT_LIST_LOAD with pager true.
     */
    public void msgListPager(JSONArray msgArray, int pageNo, int currentPageNo) {
        actionType = 0;
        // Appending needs an existing array; a null stored list takes the incoming page whole,
        // even when pageNo is not 1.
        if (this.msgArray != null && pageNo != 1) {
            for (int i = 0; i < msgArray.length(); i++) {
                // optJSONObject is used, so an element that is not a JSON object is appended as
                // null rather than raising an exception.
                this.msgArray.put(msgArray.optJSONObject(i));
            }
        } else {
            this.msgArray = msgArray;
        }
        // Progress and completion are mutually exclusive: listReadyFlag only turns true on the
        // branch that sends EVENT_LIST_LOAD.
        if (pageNo < currentPageNo) {
            Bundle data = new Bundle();
            data.putInt("count", pageNo);
            data.putInt("total", currentPageNo);
            Singleton.dispatchEvent(EVENT, EVENT_LIST_PROGRESS, data);
        } else {
            listReadyFlag = true;
            Bundle data = new Bundle();
            data.putBoolean("pager", true);
            Singleton.dispatchEvent(EVENT, EVENT_LIST_LOAD, data);
        }
    }

    /**
     * Drops every subject at once by swapping in new empty maps; afterwards isCommunityMsgListMore
     * returns true and getCommunityMsgListPage returns 0 for any subject.
     */
    public void resetCommunityMsgList() {
        communityMsgArray = new HashMap<>();
        communityPageArray = new HashMap<>();
        communityPageMoreArray = new HashMap<>();
    }

    /**
     * Clears one subject's list and sets its page to 0 but leaves its more-pages flag as it was; a
     * null subject is ignored.
     */
    public void resetCommunityMsgList(String subject) {
        if (subject != null) {
            RTILog.t("communityMsgListPager_" + subject, "reset");
            // Storing null rather than removing the key makes the next communityMsgListPager call
            // for this subject take the incoming page whole instead of appending.
            communityMsgArray.put(subject, null);
            communityPageArray.put(subject, 0);
        }
    }

    /**
     * Appends a page to the subject's list when that list exists, otherwise stores the incoming
     * array as the list; a null subject takes the else branch and is stored under HashMap's null
     * key. Example: a subject holding 10 cards, given page 2 with 5 more and morePage true, ends
     * with 15 cards, page 2 stored and EVENT_COMMUNITY_LIST_PROGRESS sent with that subject.
     */
    public void communityMsgListPager(JSONArray msgArray, int pageNo, boolean morePage, String subject) {
        if (subject != null && communityMsgArray.containsKey(subject) && communityMsgArray.get(subject) != null) {
            JSONArray mapArray = communityMsgArray.get(subject);
            for (int i = 0; i < msgArray.length(); i++) {
                mapArray.put(msgArray.optJSONObject(i));
            }
            communityMsgArray.put(subject, mapArray);
        } else {
            communityMsgArray.put(subject, msgArray);
        }
        // Page number and more flag are stored on both branches, so a first page sets them as
        // well.
        communityPageArray.put(subject, pageNo);
        communityPageMoreArray.put(subject, morePage);
        Bundle data = new Bundle();
        data.putString("subject", subject);
        // morePage picks the event: true means further pages are expected and sends the progress
        // code, false sends the loaded code.
        if (morePage) {
            Singleton.dispatchEvent(EVENT, EVENT_COMMUNITY_LIST_PROGRESS, data);
        } else {
            Singleton.dispatchEvent(EVENT, EVENT_COMMUNITY_LIST_LOAD, data);
        }

        // Logs every subject's current list after the event is sent; subjects holding null after a
        // reset are skipped, and any exception is printed so logging never stops the method.
        try {
            if (null != communityMsgArray) {
                Set<String> communityHotKeys = communityMsgArray.keySet();
                Iterator<String> keys = communityHotKeys.iterator();
                while (keys.hasNext()) {
                    String ch = keys.next();
                    JSONArray arr = communityMsgArray.get(ch);
                    if (null != arr) {
                        RTILog.t("communityMsgListPager_" + ch, arr.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to true, so a subject never paged or dropped by the full reset counts as having
     * more pages.
     */
    public boolean isCommunityMsgListMore(String subject) {
        boolean flag = true;
        if (communityPageMoreArray != null && communityPageMoreArray.containsKey(subject) && communityPageMoreArray.get(subject) != null) {
            flag = communityPageMoreArray.get(subject);
        }
        return flag;
    }

    /**
     * Defaults to 0 for an unknown subject or a missing value.
     */
    public int getCommunityMsgListPage(String subject) {
        int pageNo = 0;
        if (communityPageArray != null && communityPageArray.containsKey(subject) && communityPageArray.get(subject) != null) {
            pageNo = communityPageArray.get(subject);
        }
        return pageNo;
    }

    /**
     * Returns null both for an unknown subject and for one cleared by
     * resetCommunityMsgList(subject).
     */
    public JSONArray getCommunityMsgList(String subject) {
        JSONArray dataArray = null;
        if (communityMsgArray != null && communityMsgArray.containsKey(subject) && communityMsgArray.get(subject) != null) {
            dataArray = communityMsgArray.get(subject);
        }
        return dataArray;
    }

    /**
     * Reading the main list also switches actionType to it.
     */
    public JSONArray getMsgList() {
        this.actionType = 0;
        return msgArray;
    }

    /**
     * Also switches actionType to the main list.
     */
    public boolean isListReady() {
        this.actionType = 0;
        return listReadyFlag;
    }

    /**
     * Filter-list counterpart of setMsgList: switches actionType to 1, marks the filter list ready
     * and sends EVENT_FILTER_LIST_LOAD with pager false.
     */
    public void setFilterList(JSONArray filterArray) {
        this.actionType = 1;
        this.filterArray = filterArray;
        filterReadyFlag = true;
        Bundle data = new Bundle();
        data.putBoolean("pager", false);
        Singleton.dispatchEvent(EVENT, EVENT_FILTER_LIST_LOAD, data);
    }

    /**
     * Sets actionType to 1 as a side effect.
     */
    public void setFilterPageNo(int pageNo) {
        this.actionType = 1;
        filterPageNo = pageNo;
    }

    /**
     * Reading switches actionType to the filter list as well.
     */
    public int getFilterPageNo() {
        this.actionType = 1;
        return filterPageNo;
    }

    /**
     * Same merge rules as msgListPager on filterArray: page 1 or a null list replaces, later pages
     * append, pageNo below currentPageNo sends EVENT_FILTER_LIST_PROGRESS, otherwise
     * filterReadyFlag is set and EVENT_FILTER_LIST_LOAD goes out with pager true.
     */
    public void filterListPager(JSONArray filterArray, int pageNo, int currentPageNo) {
        actionType = 1;
        if (this.filterArray != null && pageNo != 1) {
            for (int i = 0; i < filterArray.length(); i++) {
                this.filterArray.put(filterArray.optJSONObject(i));
            }
        } else {
            this.filterArray = filterArray;
        }
        if (pageNo < currentPageNo) {
            Bundle data = new Bundle();
            data.putInt("count", pageNo);
            data.putInt("total", currentPageNo);
            Singleton.dispatchEvent(EVENT, EVENT_FILTER_LIST_PROGRESS, data);
        } else {
            filterReadyFlag = true;
            Bundle data = new Bundle();
            data.putBoolean("pager", true);
            Singleton.dispatchEvent(EVENT, EVENT_FILTER_LIST_LOAD, data);
        }
    }

    /**
     * Switches actionType to the filter list before returning it.
     */
    public JSONArray getFilterList() {
        this.actionType = 1;
        return filterArray;
    }

    /**
     * Also switches actionType to the filter list.
     */
    public boolean isFilterReady() {
        this.actionType = 1;
        return filterReadyFlag;
    }

    /**
     * The popular list never touches actionType, and getMsgData cannot reach it.
     */
    public void setPopularPageNo(int pageNo) {
        popularPageNo = pageNo;
    }

    public int getPopularPageNo() {
        return popularPageNo;
    }

    /**
     * Same merge rules as msgListPager, but since popularArray starts null the first call always
     * takes the incoming array whole, whatever pageNo it carries. The final page sets
     * popularReadyFlag and sends EVENT_POPULAR_LOAD_LOADED.
     */
    public void popularListPager(JSONArray popularArray, int pageNo, int currentPageNo) {
        if (this.popularArray != null && pageNo != 1) {
            for (int i = 0; i < popularArray.length(); i++) {
                this.popularArray.put(popularArray.optJSONObject(i));
            }
        } else {
            this.popularArray = popularArray;
        }
        if (pageNo < currentPageNo) {
            Bundle data = new Bundle();
            data.putInt("count", pageNo);
            data.putInt("total", currentPageNo);
            Singleton.dispatchEvent(EVENT, EVENT_POPULAR_LOAD_PROGRESS, data);
        } else {
            popularReadyFlag = true;
            Bundle data = new Bundle();
            data.putBoolean("pager", true);
            Singleton.dispatchEvent(EVENT, EVENT_POPULAR_LOAD_LOADED, data);
        }
    }

    /**
     * Sets group_follow on every popular entry whose assign_gid equals gid, not just the first.
     * optInt reads a missing assign_gid as 0, so gid 0 matches entries lacking that field.
     * EVENT_UPDATE_POPULAR_LIST is sent even when the list is null or empty.
     */
    public void updatePopularListData(int gid, boolean status) {
        if (null != this.popularArray && this.popularArray.length() > 0) {
            for (int i = 0; i < this.popularArray.length(); i++) {
                JSONObject jObj = this.popularArray.optJSONObject(i);
                if (null != jObj) {
                    if (jObj.optInt("assign_gid") == gid) {
                        try {
                            jObj.put("group_follow", status);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        Singleton.dispatchEvent(EVENT, EVENT_UPDATE_POPULAR_LIST);
    }

    /**
     * True only after popularListPager has handled a final page.
     */
    public boolean isPopularReady(){
        return this.popularReadyFlag;
    }

    public JSONArray getPopularList() {
        return popularArray;
    }

    /**
     * Missing or non-positive ids read as 0 or less and are ignored; a positive id is patched in
     * both lists through setMsgDataById.
     */
    public void setMsgData(JSONObject msgData) {
        int mId = msgData.optInt("id");
        if (mId > 0) {
            setMsgDataById(msgData, mId);
        }
    }

    /**
     * Builds a new array with msgData first and the old entries after it, then replaces msgArray;
     * no event is sent and actionType is unchanged. If msgArray is null the exception is caught
     * and msgArray stays as it was.
     */
    public void insertData(JSONObject msgData) {
        if (msgData != null) {
            try {
                JSONArray tempArray = new JSONArray();
                tempArray.put(msgData);
                for (int i = 0; i < msgArray.length(); i++) {
                    tempArray.put(msgArray.optJSONObject(i));
                }
                msgArray = tempArray;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Patches the entry at index i of array from msgData, step by step: homework and its status,
     * then data, then reply_state. Only JSONException is caught; it ends the method before the
     * event is sent.
     */
    public void setMsgData(JSONArray array, JSONObject msgData, int i) {
        try {
            // homeworkStatus is a copy of homework.status taken at this moment, so later changes
            // to the homework object do not update it.
            JSONObject oralHomeworkData = msgData.optJSONObject("homework");
            if (oralHomeworkData != null) {
                array.getJSONObject(i).put("homework", oralHomeworkData);
                array.getJSONObject(i).put("homeworkStatus", oralHomeworkData.optInt("status"));
            }
            JSONObject msgDataJs = msgData.optJSONObject("data");
            // data is replaced only when the incoming data has no content key and both objects
            // carry the same assign_uid; optInt reads a missing uid as 0, so two missing uids
            // count as equal.
            if (msgDataJs != null && !msgDataJs.has("content")) {
                if (array.optJSONObject(i).optInt("assign_uid") == msgData.optInt("assign_uid")) {
                    array.getJSONObject(i).put("data", msgDataJs);
                }
            }
            JSONObject replyData = msgData.optJSONObject("user_data");
            if (replyData != null) {
                // For MSG_TYPE_TAPE the reply state is copied only to an entry whose assign_uid
                // equals user_data.sign.uid; every other type copies it unconditionally. Example:
                // type 400 with entry uid 7 and sign.uid 7 copies it, while sign.uid 8 leaves the
                // entry untouched.
                if (msgData.optInt("type") == MSG_TYPE_TAPE) {
                    if (array.getJSONObject(i).optInt("assign_uid") == replyData.optJSONObject("sign").optInt("uid")) {
                        int replyState = replyData.optJSONObject("reply").optInt("reply_state");
                        array.getJSONObject(i).getJSONObject("data").put("reply_state", replyState);
                    }
                } else {
                    int replyState = replyData.optJSONObject("reply").optInt("reply_state");
                    array.getJSONObject(i).getJSONObject("data").put("reply_state", replyState);
                }
            }
            Bundle data = new Bundle();
            data.putInt("id", msgData.optInt("id"));
            // The event depends on which stored list the array matches, the main list checked
            // first; an array matching neither sends nothing.
            if (array.equals(msgArray)) {
                Singleton.dispatchEvent(EVENT, EVENT_MSG_UPDATE, data);
            } else if (array.equals(filterArray)) {
                Singleton.dispatchEvent(EVENT, EVENT_FILTER_MSG_UPDATE, data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Patches every entry with this id, in both lists, so a card present in the main and filter
     * lists is patched twice and sends both EVENT_MSG_UPDATE and EVENT_FILTER_MSG_UPDATE.
     */
    public void setMsgDataById(JSONObject msgData, int mId) {
        if (msgArray != null) {
            for (int i = 0; i < msgArray.length(); i++) {
                if (msgArray.optJSONObject(i).optInt("id") == mId) {
                    setMsgData(msgArray, msgData, i);
                }
            }
        }
        if (filterArray != null) {
            for (int i = 0; i < filterArray.length(); i++) {
                if (filterArray.optJSONObject(i).optInt("id") == mId) {
                    setMsgData(filterArray, msgData, i);
                }
            }
        }

    }

    /**
     * Reads by position from whichever list actionType selects; an index outside that list returns
     * null through optJSONObject.
     */
    public JSONObject getMsgData(int i) {
        if (actionType == 0) {
            return msgArray.optJSONObject(i);
        } else {
            return filterArray.optJSONObject(i);
        }
    }

    /**
     * Returns the first match, searching the main list before the filter list, and hands back the
     * stored object itself, so edits to it change the list.
     */
    public JSONObject getMsgDataById(int mid) {
        if (msgArray != null) {
            for (int i = 0; i < msgArray.length(); i++) {
                if (msgArray.optJSONObject(i).optInt("id") == mid) {
                    return msgArray.optJSONObject(i);
                }
            }
        }
        if (filterArray != null) {
            for (int i = 0; i < filterArray.length(); i++) {
                if (filterArray.optJSONObject(i).optInt("id") == mid) {
                    return filterArray.optJSONObject(i);
                }
            }
        }
        return null;
    }

    /**
     * Like getMsgDataById but also requires assign_uid to match, which separates entries that
     * share an id.
     */
    public JSONObject getMsgDataByMidAndUid(int mid, int assign_uid) {
        if (msgArray != null) {
            for (int i = 0; i < msgArray.length(); i++) {
                if (msgArray.optJSONObject(i).optInt("id") == mid && msgArray.optJSONObject(i).optInt("assign_uid") == assign_uid) {
                    return msgArray.optJSONObject(i);
                }
            }
        }
        if (filterArray != null) {
            for (int i = 0; i < filterArray.length(); i++) {
                if (filterArray.optJSONObject(i).optInt("id") == mid && filterArray.optJSONObject(i).optInt("assign_uid") == assign_uid) {
                    return filterArray.optJSONObject(i);
                }
            }
        }
        return null;
    }

    /**
     * Searches only the list actionType selects and returns the index within that list, or -1 when
     * no entry has msgData's id.
     */
    public int getMsgDataIndex(JSONObject msgData) {
        if (actionType == 0) {
            for (int i = 0; i < msgArray.length(); i++) {
                if (msgArray.optJSONObject(i).optInt("id") == msgData.optInt("id")) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < filterArray.length(); i++) {
                if (filterArray.optJSONObject(i).optInt("id") == msgData.optInt("id")) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The message travels under the msg key, which onMsgListError reads back.
     */
    public void msgListError(String msg) {
        Bundle data = new Bundle();
        data.putString("msg", msg);
        Singleton.dispatchEvent(EVENT, EVENT_LIST_ERROR, data);
    }

    /**
     * Sends the filter-list error under the same msg key, read by onFilterListError.
     */
    public void filterListError(String msg) {
        Bundle data = new Bundle();
        data.putString("msg", msg);
        Singleton.dispatchEvent(EVENT, EVENT_FILTER_LIST_ERROR, data);
    }

    /**
     * Sends a single-message error; onMsgError receives the string.
     */
    public void msgError(String msg) {
        Bundle data = new Bundle();
        data.putString("msg", msg);
        Singleton.dispatchEvent(EVENT, EVENT_MSG_ERROR, data);
    }

    /**
     * Sends only the event code with no Bundle; onMsgParentShareAdd takes no arguments.
     */
    public void msgParentShareAdd() {
        Singleton.dispatchEvent(EVENT, EVENT_MSG_PARENT_SHARE_ADD);
    }

    /**
     * Bundle keys differ from the parameter names: finished goes under isFull, uploadSize under
     * total and finisedCount under status, and onEvent reads them back in that order.
     */
    public void msgParentShareLoadContent(String uploadTask, boolean finished,
                                          String uploadSize, int finisedCount) {
        Bundle data = new Bundle();
        data.putString("task", uploadTask);
        data.putBoolean("isFull", finished);
        data.putString("total", uploadSize);
        data.putInt("status", finisedCount);
        Singleton.dispatchEvent(EVENT, EVENT_MSG_PARENT_Load_Content, data);
    }

    /**
     * Not checked against uploadPool, so progress is sent even for an id that was never started or
     * has already stopped.
     */
    public void setMsgFileProgress(int id, int progress, int total) {
        Bundle data = new Bundle();
        data.putInt("id", id);
        data.putInt("progress", progress);
        data.putInt("total", total);
        Singleton.dispatchEvent(EVENT, EVENT_MSG_UPLOAD_PROGRESS, data);
    }

    /**
     * Only the first start of an id is recorded and announced; repeated calls before stopMsgUpload
     * send nothing.
     */
    public void startMsgUpload(int id) {
        if (!uploadPool.contains(id)) {
            uploadPool.add(id);
            Bundle data = new Bundle();
            data.putInt("id", id);
            Singleton.dispatchEvent(EVENT, EVENT_MSG_UPLOAD_START, data);
        }
    }

    /**
     * Stopping an id that is not in the pool sends nothing, so at most one stop event follows each
     * start.
     */
    public void stopMsgUpload(int id, boolean success) {
        if (uploadPool.contains(id)) {
            // Removing by position keeps ArrayList.remove(int) from treating the id itself as an
            // index; indexOf turns the id into its position first.
            uploadPool.remove(uploadPool.indexOf(id));
            Bundle data = new Bundle();
            data.putBoolean("success", success);
            data.putInt("id", id);
            Singleton.dispatchEvent(EVENT, EVENT_MSG_UPLOAD_STOP, data);
        }
    }

    /**
     * Only forwards the event; no stored state changes.
     */
    public void onRecover() {
        Singleton.dispatchEvent(EVENT, EVENT_RECOVER);
    }

    /**
     * Sends EVENT_GET_BONUS only when task_info is present; its five fields are read with
     * optString, so a missing field does not raise an exception.
     */
    public void hasExtra(JSONObject jExtra) {
        if (jExtra.has("task_info")) {
            JSONObject taskInfo = jExtra.optJSONObject("task_info");
            Bundle data = new Bundle();
            data.putString("bonus", taskInfo.optString("bonus"));
            data.putString("round", taskInfo.optString("round"));
            data.putString("state", taskInfo.optString("state"));
            data.putString("total", taskInfo.optString("total"));
            data.putString("title", taskInfo.optString("title"));
            Singleton.dispatchEvent(EVENT, EVENT_GET_BONUS, data);
        }
    }

    /**
     * The url travels under the msg key, so onNetError receives the url as its message.
     */
    public void netError(String url) {
        Bundle data = new Bundle();
        data.putString("msg", url);
        Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, data);
    }

    /**
     * True from a start call until the matching stop for either kind of upload, since both share
     * uploadPool.
     */
    public boolean isMsgUploading(int id) {
        if (uploadPool.contains(id))
            return true;
        else
            return false;
    }

    /**
     * True only when subject implements IMsgWallOperationData and returns a non-null instance;
     * null or any other type gives false.
     */
    public static boolean hasData(IOperationData subject) {
        if (subject != null) {
            if (subject instanceof IMsgWallOperationData) {
                if (((IMsgWallOperationData) subject).getMsgWallData() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null both for a subject of another type and for an implementation that currently
     * holds no instance.
     */
    public static MsgWallData getData(IOperationData subject) {
        if (subject != null) {
            if (subject instanceof IMsgWallOperationData) {
                return ((IMsgWallOperationData) subject).getMsgWallData();
            }
        }
        return null;
    }

    /**
     * Sends only the event; no comment list is changed here.
     */
    public void onAddComment() {
        Singleton.dispatchEvent(EVENT, EVENT_ADD_COMMENT);
    }

    /**
     * Chooses between two event codes instead of passing the flag in a Bundle.
     */
    public void onFavorite(boolean status) {
        if (status) {
            Singleton.dispatchEvent(EVENT, EVENT_FAVORITE);
        } else {
            Singleton.dispatchEvent(EVENT, EVENT_UNFAVORITE);
        }
    }

    /**
     * The position travels under pos, and onEvent maps both codes to onCardLike with true or
     * false.
     */
    public void onLike(boolean status, int position) {
        Bundle data = new Bundle();
        data.putInt("pos", position);
        if (status) {
            Singleton.dispatchEvent(EVENT, EVENT_LIKE, data);
        } else {
            Singleton.dispatchEvent(EVENT, EVENT_DISLIKE, data);
        }
    }

    /**
     * Updates the first comment whose cm_id matches, setting state to 1 or 0; the count is written
     * only when total is zero or more, so passing -1 leaves it as stored. Exceptions are swallowed
     * and the event is sent either way.
     */
    public synchronized void onCommentLike(int cm_id, boolean status, int total) {
        try {
            if (commentList != null) {
                for (int i = 0; i < commentList.length(); i++) {
                    if (commentList.optJSONObject(i).optInt("cm_id") == cm_id) {
                        if (status) {
                            commentList.optJSONObject(i).put("state", 1);
                        } else {
                            commentList.optJSONObject(i).put("state", 0);
                        }
                        if (total > -1) {
                            commentList.optJSONObject(i).put("totol", total);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        if (status) {
            Singleton.dispatchEvent(EVENT, EVENT_COMMENT_LIKE);
        } else {
            Singleton.dispatchEvent(EVENT, EVENT_COMMENT_DISLIKE);
        }
    }

    /**
     * Edits only the first comment with this cm_id; the event is sent even when no comment matches
     * or commentList is null.
     */
    public void onCommentEdit(int cm_id, String commentStr) {
        try {
            if (commentList != null) {
                for (int i = 0; i < commentList.length(); i++) {
                    if (commentList.optJSONObject(i).optInt("cm_id") == cm_id) {
                        commentList.optJSONObject(i).put("comment", commentStr);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        Singleton.dispatchEvent(EVENT, EVENT_COMMENT_EDIT);
    }

    /**
     * Records the reason under sucks on the first matching comment, then always sends the event.
     */
    public void onCommentSucks(int cm_id, String reason) {
        try {
            if (commentList != null) {
                for (int i = 0; i < commentList.length(); i++) {
                    if (commentList.optJSONObject(i).optInt("cm_id") == cm_id) {
                        commentList.optJSONObject(i).put("sucks", reason);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        Singleton.dispatchEvent(EVENT, EVENT_COMMENT_SUCKS);
    }

    /**
     * Searches commentList, matching each entry's id field rather than cm_id, and records the
     * reason under sucks on the first match.
     */
    public void onCardSucks(int mid, String reason) {
        try {
            if (commentList != null) {
                for (int i = 0; i < commentList.length(); i++) {
                    if (commentList.optJSONObject(i).optInt("id") == mid) {
                        commentList.optJSONObject(i).put("sucks", reason);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        Singleton.dispatchEvent(EVENT, EVENT_CARD_SUCKS);
    }

    /**
     * A non-empty replace keeps every comment with this cm_id but swaps its text and sets status
     * 0; a null or empty replace drops every such comment. Example: cm_ids [5, 6, 5] with cm_id 5
     * become [6] when replace is null, and stay three entries with both 5s changed when replace is
     * non-empty.
     */
    public void onCommentDel(int cm_id, String replace) {
        try {
            if (commentList != null) {
                JSONArray tempArray = new JSONArray();
                for (int i = 0; i < commentList.length(); i++) {
                    if (replace != null && replace.length() > 0) {
                        if (commentList.optJSONObject(i).optInt("cm_id") == cm_id) {
                            JSONObject data = commentList.optJSONObject(i);
                            data.put("comment", replace);
                            data.put("status", 0);
                        }
                    } else {
                        if (commentList.optJSONObject(i).optInt("cm_id") != cm_id) {
                            tempArray.put(commentList.optJSONObject(i));
                        }
                    }
                }
                // tempArray is only filled in removal mode, so it must not overwrite the list when
                // a replacement text was given.
                if (replace == null || replace.length() <= 0) {
                    commentList = tempArray;
                }
            }
        } catch (Exception e) {
        }
        Singleton.dispatchEvent(EVENT, EVENT_COMMENT_DEL);
    }

    /**
     * Sends EVENT_LOAD_COMMENT with isSuccess, but onEvent maps that code to onCommentProgress,
     * which receives no arguments.
     */
    public void onCardLoad(boolean success, JSONObject data) {
        Bundle msgData = new Bundle();
        msgData.putBoolean("isSuccess", success);
        if (success) {
            cardData = data;
        }
        Singleton.dispatchEvent(EVENT, EVENT_LOAD_COMMENT, msgData);
    }

    /**
     * Returns the last successfully loaded card, or null before any success.
     */
    public JSONObject getCardData() {
        return cardData;
    }

    /**
     * Same merge rules as msgListPager on commentList; intermediate pages send EVENT_LOAD_COMMENT,
     * the same code onCardLoad uses, and the final page sets commentListReadyFlag and sends
     * EVENT_LOAD_COMMENT_FINISH.
     */
    public void commentListPager(JSONArray array, int pageNo, int currentPageNo) {
        if (this.commentList != null && pageNo != 1) {
            for (int i = 0; i < array.length(); i++) {
                this.commentList.put(array.optJSONObject(i));
            }
        } else {
            this.commentList = array;
        }
        if (pageNo < currentPageNo) {
            Bundle data = new Bundle();
            data.putInt("count", pageNo);
            data.putInt("total", currentPageNo);
            Singleton.dispatchEvent(EVENT, EVENT_LOAD_COMMENT, data);
        } else {
            commentListReadyFlag = true;
            Bundle data = new Bundle();
            data.putBoolean("pager", true);
            Singleton.dispatchEvent(EVENT, EVENT_LOAD_COMMENT_FINISH, data);
        }
    }

    /**
     * Turns true after setCommentList or the final page of commentListPager.
     */
    public boolean isCommentListReady() {
        return commentListReadyFlag;
    }

    /**
     * Generic error, received by onError through the msg key.
     */
    public void error(String msg) {
        Bundle data = new Bundle();
        data.putString("msg", msg);
        Singleton.dispatchEvent(EVENT, EVENT_ERROR, data);
    }

    /**
     * Same two modes as onCommentDel, applied to the main and then the filter list by id: a
     * non-empty replace becomes the title, content is emptied and status set to 0; otherwise
     * matching cards are dropped. The popular list is untouched, and an exception in the main-list
     * pass skips the filter-list pass but the event is still sent.
     */
    public void onCardDel(int mid, String replace) {
        try {
            if (msgArray != null) {
                JSONArray tempArray = new JSONArray();
                for (int i = 0; i < msgArray.length(); i++) {
                    if (replace != null && replace.length() > 0) {
                        if (msgArray.optJSONObject(i).optInt("id") == mid) {
                            JSONObject data = msgArray.optJSONObject(i);
                            data.put("title", replace);
                            data.put("content", "");
                            data.put("status", 0);
                        }
                    } else {
                        if (msgArray.optJSONObject(i).optInt("id") != mid) {
                            tempArray.put(msgArray.optJSONObject(i));
                        }
                    }
                }

                if (replace == null || replace.length() <= 0) {
                    msgArray = tempArray;
                }
            }

            if (filterArray != null) {
                JSONArray tempArray = new JSONArray();
                for (int i = 0; i < filterArray.length(); i++) {
                    if (replace != null && replace.length() > 0) {
                        if (filterArray.optJSONObject(i).optInt("id") == mid) {
                            JSONObject data = filterArray.optJSONObject(i);
                            data.put("title", replace);
                            data.put("content", "");
                            data.put("status", 0);
                        }
                    } else {
                        if (filterArray.optJSONObject(i).optInt("id") != mid) {
                            tempArray.put(filterArray.optJSONObject(i));
                        }
                    }
                }

                if (replace == null || replace.length() <= 0) {
                    filterArray = tempArray;
                }
            }
        } catch (Exception e) {
        }

        Singleton.dispatchEvent(EVENT, EVENT_DEL_CARD);
    }

    /**
     * The event is sent even when updateCardContent skips its work for a non-positive id.
     */
    public void onCardEdit(int cm_id, String title, String content) {
        updateCardContent(cm_id, title, content);
        Singleton.dispatchEvent(EVENT, EVENT_EDIT_CARD);
    }

    /**
     * cm_id is compared with each entry's id field; every match in the main and filter lists gets
     * the new title and content, and the popular list is left as is. No event is sent here.
     */
    public void updateCardContent(int cm_id, String title, String content) {
        if (cm_id > 0) {
            try {
                if (msgArray != null) {
                    for (int i = 0; i < msgArray.length(); i++) {
                        if (msgArray.optJSONObject(i).optInt("id") == cm_id) {
                            msgArray.optJSONObject(i).put("title", title);
                            msgArray.optJSONObject(i).put("content", content);
                        }
                    }
                }
                if (filterArray != null) {
                    for (int i = 0; i < filterArray.length(); i++) {
                        if (filterArray.optJSONObject(i).optInt("id") == cm_id) {
                            filterArray.optJSONObject(i).put("title", title);
                            filterArray.optJSONObject(i).put("content", content);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only forwards the event; the new card is not added to any list here.
     */
    public void communityCardAdd() {
        Singleton.dispatchEvent(EVENT, EVENT_ADD_CARD);
    }

    /**
     * state changes only where both id and assign_uid match, while count changes on every entry
     * with this id. Example: entries with id 9 and uids 3 and 4, called with (9, true, 3, 12),
     * leave uid 3 with state true and count 12 and uid 4 with count 12 only. An entry without a
     * data.like object raises an exception that ends the update there, keeping earlier changes.
     */
    public void setCardLike(int mid, boolean status, int assign_uid, int likeCount) {
        if (mid > 0) {
            try {
                if (msgArray != null) {
                    for (int i = 0; i < msgArray.length(); i++) {
                        if (msgArray.optJSONObject(i).optInt("id") == mid && msgArray.optJSONObject(i).optInt("assign_uid") == assign_uid) {
                            msgArray.optJSONObject(i).optJSONObject("data").optJSONObject("like").put("state", status);
                        }
                        if (msgArray.optJSONObject(i).optInt("id") == mid) {
                            msgArray.optJSONObject(i).optJSONObject("data").optJSONObject("like").put("count", likeCount);
                        }
                    }
                }
                if (filterArray != null) {
                    for (int i = 0; i < filterArray.length(); i++) {
                        if (filterArray.optJSONObject(i).optInt("id") == mid && filterArray.optJSONObject(i).optInt("assign_uid") == assign_uid) {
                            filterArray.optJSONObject(i).optJSONObject("data").optJSONObject("like").put("state", status);
                        }
                        if (filterArray.optJSONObject(i).optInt("id") == mid) {
                            filterArray.optJSONObject(i).optJSONObject("data").optJSONObject("like").put("count", likeCount);
                        }
                    }
                }
                if (popularArray != null) {
                    for (int i = 0; i < popularArray.length(); i++) {
                        if (popularArray.optJSONObject(i).optInt("id") == mid && popularArray.optJSONObject(i).optInt("assign_uid") == assign_uid) {
                            popularArray.optJSONObject(i).optJSONObject("data").optJSONObject("like").put("state", status);
                        }
                        if (popularArray.optJSONObject(i).optInt("id") == mid) {
                            popularArray.optJSONObject(i).optJSONObject("data").optJSONObject("like").put("count", likeCount);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes comment_count on every entry with this id in all three lists, without checking
     * assign_uid. No event is sent.
     */
    public void setCardCommentCount(int mid, int commentCount) {
        if (mid > 0) {
            try {
                if (msgArray != null) {
                    for (int i = 0; i < msgArray.length(); i++) {
                        if (msgArray.optJSONObject(i).optInt("id") == mid) {
                            msgArray.optJSONObject(i).optJSONObject("data").put("comment_count", commentCount);
                        }
                    }
                }
                if (filterArray != null) {
                    for (int i = 0; i < filterArray.length(); i++) {
                        if (filterArray.optJSONObject(i).optInt("id") == mid) {
                            filterArray.optJSONObject(i).optJSONObject("data").put("comment_count", commentCount);
                        }
                    }
                }
                if (popularArray != null) {
                    for (int i = 0; i < popularArray.length(); i++) {
                        if (popularArray.optJSONObject(i).optInt("id") == mid) {
                            popularArray.optJSONObject(i).optJSONObject("data").put("comment_count", commentCount);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes favorite only where id and assign_uid both match, in all three lists; exceptions are
     * swallowed silently and no event is sent.
     */
    public void setCardFavorite(int mid, boolean status, int assign_uid) {
        if (mid > 0) {
            try {
                if (msgArray != null) {
                    for (int i = 0; i < msgArray.length(); i++) {
                        if (msgArray.optJSONObject(i).optInt("id") == mid && msgArray.optJSONObject(i).optInt("assign_uid") == assign_uid) {
                            msgArray.optJSONObject(i).optJSONObject("data").put("favorite", status);
                        }
                    }
                }
                if (filterArray != null && filterArray.length() > 0) {
                    for (int i = 0; i < filterArray.length(); i++) {
                        if (filterArray.optJSONObject(i).optInt("id") == mid && filterArray.optJSONObject(i).optInt("assign_uid") == assign_uid) {
                            filterArray.optJSONObject(i).optJSONObject("data").put("favorite", status);
                        }
                    }
                }
                if (popularArray != null && popularArray.length() > 0) {
                    for (int i = 0; i < popularArray.length(); i++) {
                        if (popularArray.optJSONObject(i).optInt("id") == mid && popularArray.optJSONObject(i).optInt("assign_uid") == assign_uid) {
                            popularArray.optJSONObject(i).optJSONObject("data").put("favorite", status);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds only the filter list without every entry whose id equals mid; the main and popular
     * lists keep the card, and no event is sent.
     */
    public void removeFavoriteCard(int mid, boolean status, int assign_uid) {
        try {
            if (mid > 0) {
                if (filterArray != null && filterArray.length() > 0) {
                    JSONArray tempArray = new JSONArray();
                    for (int i = 0; i < filterArray.length(); i++) {
                        if (filterArray.optJSONObject(i).optInt("id") != mid) {
                            tempArray.put(filterArray.optJSONObject(i));
                        }
                    }
                    filterArray = tempArray;
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * The flag becomes sticky 1 or 0 on the cards before the event goes out; the Bundle stays
     * empty.
     */
    public void onCardSticky(boolean status, int mid) {
        Bundle data = new Bundle();
        if (status) {
            updateCardSticky(mid, 1);
            Singleton.dispatchEvent(EVENT, EVENT_CARD_STICKY, data);
        } else {
            updateCardSticky(mid, 0);
            Singleton.dispatchEvent(EVENT, EVENT_CARD_UNSTICKY, data);
        }
    }

    /**
     * Writes sticky on every entry with this id in all three lists.
     */
    public void updateCardSticky(int mid, int status) {
        if (mid > 0) {
            try {
                if (msgArray != null) {
                    for (int i = 0; i < msgArray.length(); i++) {
                        if (msgArray.optJSONObject(i).optInt("id") == mid) {
                            msgArray.optJSONObject(i).optJSONObject("data").put("sticky", status);
                        }
                    }
                }
                if (filterArray != null) {
                    for (int i = 0; i < filterArray.length(); i++) {
                        if (filterArray.optJSONObject(i).optInt("id") == mid) {
                            filterArray.optJSONObject(i).optJSONObject("data").put("sticky", status);
                        }
                    }
                }
                if (popularArray != null) {
                    for (int i = 0; i < popularArray.length(); i++) {
                        if (popularArray.optJSONObject(i).optInt("id") == mid) {
                            popularArray.optJSONObject(i).optJSONObject("data").put("sticky", status);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * May be null before any comment load.
     */
    public JSONArray getCommentList() {
        return commentList;
    }

    /**
     * Marks the list ready but sends no event, unlike commentListPager.
     */
    public void setCommentList(JSONArray commentList) {
        this.commentList = commentList;
        this.commentListReadyFlag = true;
    }

    /**
     * Stored only for callers; commentListPager does not read it.
     */
    public void setCommentPageNo(int pageNo) {
        commentPageNo = pageNo;
    }

    public int getCommentPageNo() {
        return commentPageNo;
    }

    /**
     * Shares uploadPool with message uploads but sends its id under gid, which onEvent reads for
     * the card image callbacks.
     */
    public void startCardImageUpload(int id) {
        if (!uploadPool.contains(id)) {
            uploadPool.add(id);
            Bundle data = new Bundle();
            data.putInt("gid", id);
            Singleton.dispatchEvent(EVENT, EVENT_CARD_ADD_PICTURE_UPLOAD_START, data);
        }
    }

    /**
     * Stops only an id that is in the pool, so a stop without a start sends nothing.
     */
    public void stopCardImageUpload(int id, boolean success) {
        if (uploadPool.contains(id)) {
            uploadPool.remove(uploadPool.indexOf(id));
            Bundle data = new Bundle();
            data.putBoolean("success", success);
            data.putInt("gid", id);
            Singleton.dispatchEvent(EVENT, EVENT_CARD_ADD_PICTURE_UPLOAD_STOP, data);
        }
    }

    /**
     * Like setMsgFileProgress, not checked against uploadPool.
     */
    public void setCardAddImageProgress(int id, int progress, int total) {
        Bundle data = new Bundle();
        data.putInt("gid", id);
        data.putInt("progress", progress);
        data.putInt("total", total);
        Singleton.dispatchEvent(EVENT, EVENT_CARD_ADD_PICTURE_UPLOAD_PROGRESS, data);
    }

    /**
     * Bridge through which hasData and getData obtain an instance from an IOperationData.
     */
    public static interface IMsgWallOperationData {
        MsgWallData getMsgWallData();
    }

    /**
     * Subclasses override only the callbacks they need; onEvent and getListen are final, so the
     * mapping from codes to callbacks is fixed here. Every callback below is empty by default.
     */
    public static class MsgWallListener extends EventListener {

        @Override
        protected final void onEvent(int type, Bundle data) {
            // Each case reads the Bundle keys its dispatcher wrote; a code with no case, or a case
            // whose keys were not put, falls back to Bundle defaults or does nothing.
            switch (type) {
                case EVENT_LIST_LOAD:
                    onMsgListLoaded(data.getBoolean("pager"));
                    break;
                case EVENT_LIST_PROGRESS:
                    onMsgListProgress(data.getInt("count"),
                            data.getInt("total"));
                    break;
                case EVENT_LIST_ERROR:
                    onMsgListError(data.getString("msg"));
                    break;
                case EVENT_FILTER_LIST_LOAD:
                    onFilterListLoaded(data.getBoolean("pager"));
                    break;
                case EVENT_FILTER_LIST_PROGRESS:
                    onFilterListProgress(data.getInt("count"),
                            data.getInt("total"));
                    break;
                case EVENT_COMMUNITY_LIST_PROGRESS:
                    onCommunityMsgListLoadProgress(data.getString("subject"));
                    break;
                case EVENT_COMMUNITY_LIST_LOAD:
                    onCommunityMsgListLoaded(data.getString("subject"));
                    break;
                case EVENT_FILTER_LIST_ERROR:
                    onFilterListError(data.getString("msg"));
                    break;
                case EVENT_FILTER_MSG_UPDATE:
                    onFilterUpdate(data.getInt("id"));
                    break;
                case EVENT_MSG_UPDATE:
                    onMsgUpdate(data.getInt("id"));
                    break;
                case EVENT_MSG_ERROR:
                    onMsgError(data.getString("msg"));
                    break;
                case EVENT_MSG_PARENT_SHARE_ADD:
                    onMsgParentShareAdd();
                    break;
                case EVENT_MSG_PARENT_Load_Content:
                    onMsgParentLoadContent(data.getString("task"), data.getBoolean("isFull"), data.getString("total"),
                            data.getInt("status"));
                    break;
                case EVENT_MSG_UPLOAD_START:
                    onMsgUploadStart(data.getInt("id"));
                    break;
                case EVENT_MSG_UPLOAD_PROGRESS:
                    onMsgUploadProgress(data.getInt("id"),
                            data.getInt("progress"), data.getInt("total"));
                    break;
                case EVENT_MSG_UPLOAD_STOP:
                    onMsgUploadStop(data.getInt("id"),
                            data.getBoolean("success"));
                    break;
                case EVENT_GET_BONUS:
                    getBonus(data.getString("bonus"), data.getString("round"),
                            data.getString("state"), data.getString("total"),
                            data.getString("title"));
                    break;
                case EVENT_ADD_COMMENT:
                    onCommentAdd();
                    break;
                // Reached from both onCardLoad and intermediate comment pages; neither isSuccess
                // nor count and total is forwarded.
                case EVENT_LOAD_COMMENT:
                    onCommentProgress();
                    break;
                case EVENT_LOAD_COMMENT_FINISH:
                    onCommentLoaded();
                    break;
                case EVENT_FAVORITE:
                    onFavorite();
                    break;
                case EVENT_UNFAVORITE:
                    onUnFavorite();
                    break;
                // Two codes map to one callback, with the flag supplied here rather than read from
                // the Bundle.
                case EVENT_LIKE:
                    onCardLike(true, data.getInt("pos"));
                    break;
                case EVENT_DISLIKE:
                    onCardLike(false, data.getInt("pos"));
                    break;
                case EVENT_COMMENT_LIKE:
                    onCommentLike(true);
                    break;
                case EVENT_COMMENT_DISLIKE:
                    onCommentLike(false);
                    break;
                case EVENT_COMMENT_EDIT:
                    onCommentEdit();
                    break;
                case EVENT_COMMENT_DEL:
                    onCommentDel();
                    break;
                case EVENT_DEL_CARD:
                    onCardDel();
                    break;
                case EVENT_EDIT_CARD:
                    onCardEdit();
                    break;
                case EVENT_ADD_CARD:
                    onCardAdd();
                    break;
                case EVENT_CARD_ADD_PICTURE_UPLOAD_PROGRESS:
                    onCardImageUploadProgress(data.getInt("gid"), data.getInt("progress"), data.getInt("total"));
                    break;
                case EVENT_CARD_ADD_PICTURE_UPLOAD_START:
                    onCardImageUploadStart(data.getInt("gid"));
                    break;
                case EVENT_CARD_ADD_PICTURE_UPLOAD_STOP:
                    onCardImageUploadStop(data.getInt("gid"), data.getBoolean("success"));
                    break;
                case EVENT_CARD_STICKY:
                    onCardSticky();
                    break;
                case EVENT_CARD_UNSTICKY:
                    onCardUnSticky();
                    break;
                case EVENT_POPULAR_LOAD_PROGRESS:
                    onPopularProgress();
                    break;
                case EVENT_POPULAR_LOAD_LOADED:
                    onPopularLoaded();
                    break;
                case EVENT_UPDATE_POPULAR_LIST:
                    onPopularListUpdate();
                    break;
                case EVENT_COMMENT_SUCKS:
                    onCommentSuck();
                    break;
                case EVENT_CARD_SUCKS:
                    onCardSuck();
                    break;
                case EVENT_RECOVER:
                    onRecover();
                    break;
                case EVENT_ERROR:
                    onError(data.getString("msg"));
                    break;
                case EVENT_NET_ERROR:
                    onNetError(data.getString("msg"));
                    break;
            }
        }

        /**
         * Returns the same channel every dispatch in MsgWallData uses.
         */
        @Override
        public final String getListen() {
            return MsgWallData.EVENT;
        }

        public void onMsgListProgress(int count, int total) {
        }

        public void onMsgListError(String msg) {
        }

        public void onFilterListProgress(int count, int total) {
        }

        public void onFilterListError(String msg) {
        }

        /**
         * Receives the id of a filter-list entry patched by setMsgData.
         */
        public void onFilterUpdate(int mid) {
        }

        public void onMsgError(String msg) {
        }

        public void onMsgUploadStart(int id) {
        }

        public void onMsgUploadProgress(int id, int progress, int total) {
        }

        public void onMsgUploadStop(int id, boolean success) {
        }

        public void onMsgParentShareAdd() {
        }

        /**
         * Receives the string fields of task_info as read by hasExtra.
         */
        public void getBonus(String bonus, String round, String state,
                             String total, String title) {
        }

        public void onMsgParentLoadContent(String uploadTask, boolean finished,
                                           String uploadSize, int finisedCount) {
        }

        public void onNetError(String msg) {
        }

        public void onCommentAdd() {
        }

        public void onCommentProgress() {
        }

        public void onCommentLoaded() {
        }

        /**
         * isPager is false after setMsgList and true after the final page of msgListPager.
         */
        public void onMsgListLoaded(boolean isPager) {
        }

        public void onFilterListLoaded(boolean isPager) {
        }

        public void onFavorite() {
        }

        public void onUnFavorite() {
        }

        /**
         * status is true for EVENT_LIKE and false for EVENT_DISLIKE; position is the pos sent by
         * onLike.
         */
        public void onCardLike(boolean status, int position) {
        }

        public void onCommentLike(boolean status) {
        }

        public void onCommentEdit() {
        }

        public void onCommentDel() {
        }

        public void onCardDel() {

        }

        public void onCardEdit() {

        }

        public void onCardAdd() {

        }

        /**
         * Receives the id of a main-list entry patched by setMsgData.
         */
        public void onMsgUpdate(int mid) {

        }


        public void onError(String msg){}

        public void onCardImageUploadProgress(int id, int progress, int total) {

        }
        public void onCardImageUploadStart(int id){}
        public void onCardImageUploadStop(int id,boolean success){}
        public void onCardSticky() {}
        public void onCardUnSticky() {}
        public void onPopularProgress() {}
        public void onPopularLoaded() {}//热门类圈子准备完毕
        public void onPopularListUpdate(){}
        public void onCommentSuck(){}
        public void onCardSuck(){}
        public void onRecover(){}
        /**
         * subject may be null when communityMsgListPager was given a null subject.
         */
        public void onCommunityMsgListLoadProgress(String subject) {}
        public void onCommunityMsgListLoaded(String subject) {}
    }
}
