/*
 * Describes one official-account request for OfficialActor: the list filters myStar and search
 * with a reset flag for paged loads, or a follow value with an account code. Most constructors fix
 * the action type; only the four-argument form takes it from the caller, which is how a search is
 * selected.
 */
package dli.actor.user;

import dli.actor.book.ActionRequest;

@SuppressWarnings("unchecked")
public class OfficialRequest extends ActionRequest {
    /**
     * 發獲取官方帳號
     */
    public static final int ACTION_OFFICIAL_LOAD = 0;

    /**
     * 官方帳號的訂閱(按星星)
     */
    public static final int ACTION_OFFICIAL_FOLLOW = 1;

    /**
     * 取得所有官方帳號
     */
    public static final int ACTION_ALL_OFFICIAL_LOAD = 2;

    /**
     * 搜尋官方帳號
     */
    public static final int ACTION_SEARCH_OFFICIAL_LOAD = 3;

    /**
     * myStar and search are posted as given; code names the account being followed.
     */
    private String myStar, search, code;

    /**
     * Posted unchanged as "follow" and passed back to OfficialData on success.
     */
    private int follow;

    /**
     * Read by load and search: true clears the stored list and restarts from page 0.
     */
    private boolean reset;

    /**
     * 取得所有官方帳號
     */
    public OfficialRequest(String myStar, String search) {
        actionType = ACTION_ALL_OFFICIAL_LOAD;

        this.myStar = myStar;

        this.search = search;
    }

    /**
     * 發獲取官方帳號
     */
    public OfficialRequest(String myStar, String search, boolean reset) {
        actionType = ACTION_OFFICIAL_LOAD;

        this.myStar = myStar;

        this.search = search;

        this.reset = reset;
    }

    /**
     * 發獲取官方帳號或搜尋官方帳號
     */
    public OfficialRequest(int actId, String myStar, String search, boolean reset) {
        // Takes any action type, so it can build either a paged load or a search.
        actionType = actId;

        this.myStar = myStar;

        this.search = search;

        this.reset = reset;
    }

    /**
     * 官方帳號的訂閱(按星星)
     */
    public OfficialRequest(int follow, String code) {
        actionType = ACTION_OFFICIAL_FOLLOW;

        this.follow = follow;

        this.code = code;
    }

    public String getMyStar() {
        return myStar;
    }

    public String getSearch() {
        return search;
    }

    public int getFollow() {
        return follow;
    }

    public String getCode() {
        return code;
    }

    public boolean isReset() {
        return reset;
    }
}
