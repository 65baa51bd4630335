/*
 * Sends official-account requests to group/official/user/list and group/official/user/follow, and
 * passes the results into the OfficialData held by the current operation. Paged load and search
 * each build an ApiPagerListener, adjust their own page counter and share pagerLoad, which posts
 * the request with a page size of 10. Their listeners store the page the server returned and hand
 * the list to OfficialData with that page number plus one. The paged listeners call actionComolete
 * on every outcome, while loadAll and follow report results without it.
 */
package dli.actor.user;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.ApiPagerListener;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.OfficialData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads, searches and follows official accounts. Load uses pageNo and search uses searchPageNo,
 * so running one does not move the other's page counter.
 */
public class OfficialActor extends Actor {

    /**
     * Zero-based page of the regular list: reset to 0 on a reset request, incremented otherwise,
     * and replaced by the server's page number on success.
     */
    private int pageNo;

    /**
     * Same role as pageNo for the search list.
     */
    private int searchPageNo;

    private Context context;

    private OfficialData official;

    private IOperationData op;

    public OfficialActor(Context context) {
        super();
        this.context = context;
    }

    /**
     * Does nothing when the operation holds no OfficialData, and returns false in every case.
     */
    @Override
    public boolean execute(IActionRequest act, IOperationData operation) {
        op = operation;
        if (OfficialData.hasData(op)) {
            official = OfficialData.getData(op);

            switch (act.getActionType()) {
                case OfficialRequest.ACTION_OFFICIAL_LOAD:
                    load((OfficialRequest) act);
                    break;
                case OfficialRequest.ACTION_OFFICIAL_FOLLOW:
                    follow((OfficialRequest) act);
                    break;
                case OfficialRequest.ACTION_ALL_OFFICIAL_LOAD:
                    loadAll((OfficialRequest) act);
                    break;
                case OfficialRequest.ACTION_SEARCH_OFFICIAL_LOAD:
                    search((OfficialRequest) act);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean canDo(IActionRequest act) {
        return act instanceof OfficialRequest;
    }

    /**
     * 讀取
     */
    private void loadAll(OfficialRequest request) {

        try {
            // Posts myStar and search, but submits the request only when myStar equals "1"; for
            // any other value the request is built and dropped without a callback.
            JSONObject postData = new JSONObject();
            postData.put("myStar", request.getMyStar());
            postData.put("search", request.getSearch());

            DrupalApiRequest loadOfficial =
                    new DrupalApiRequest("group/official/user/list", postData);

            if (request.getMyStar().equals("1")) {
                loadOfficial.setApiListener(new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        official.officialError(context.getString(R.string.timeout_try_again));
                    }

                    @Override
                    public void onResult(DrupalApiResult response) {
                        if ( response.isSuccess()) {
                            try {
                                // The whole array is stored as the follow list, without paging.
                                official.setAllFollowList(response.getJsonArray());
                            } catch (JSONException e) {
                                official.officialError(response.getMessages());
                            }
                        } else if ( response.getData() == null){
                            official.officialError(response.getMessages());
                        } else if ( response.getData() != null){
                            official.netError(response.getMessages());
                        }
                    }
                });
                op.executeAction(loadOfficial);
            }

        } catch (JSONException e) {
            // A JSONException is only printed; OfficialData gets no error.
            e.printStackTrace();
        }
    }

    /**
     * 讀取
     */
    private boolean load(OfficialRequest request) {
        ApiPagerListener p = new ApiPagerListener(request) {

            @Override
            public void onTimeout() {
                official.officialError(context.getString(R.string.timeout_refresh));
                actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray arr = result.getJsonArray();

                        // A null array is reported as the error "null list", not as an empty page.
                        if (arr != null) {
                            // The server's page number replaces the local counter and is reported
                            // as pageNo + 1; for example, server page 0 is reported as page 1.
                            pageNo = result.getPageNo();
                            official.officialListPager(
                                    arr, pageNo + 1, result.getPageMax());
                            actionComolete(getRequest());
                        } else {
                            official.officialError("null list");
                            actionComolete(getRequest());
                        }

                    } catch (JSONException e) {
                        official.officialError(e.getMessage());
                        actionComolete(getRequest());
                    }
                } else  {
                    if ( result.getData() == null)
                        official.officialError(result.getMessages());
                    else if ( result.getData() != null) {
                        official.netError(result.getMessages());
                    }

                    actionComolete(getRequest());
                }
            }
        };

        // A reset clears the stored list and fetches page 0; otherwise the counter moves to the
        // next page, for example from 2 to 3. Only a successful response overwrites the counter,
        // so after a timeout or failure it stays advanced.
        if (request.isReset()) {
            official.setList(null);
            pageNo = 0;
        } else pageNo++;

        // Returns whether a request was submitted.
        return pagerLoad(p, pageNo);
    }

    /**
     * load pager list
     */
    private boolean pagerLoad(ApiPagerListener p, int pageNo) {
        OfficialRequest request = (OfficialRequest) p.getRequest();
        boolean actionOn = false;

        // Without a request there is nothing to post, so the action is completed at once and false
        // is returned.
        if (request == null) {
            actionComolete(p.getRequest());
        } else {
            DrupalApiRequest loadOfficial = null;
            int pageSize = 10;
            try {

                JSONObject postData = new JSONObject();
                postData.put("myStar", request.getMyStar());
                postData.put("search", request.getSearch());

                loadOfficial = new DrupalApiRequest(
                        "group/official/user/list", postData);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The page size is 10, since pageSize * 1 equals pageSize, and it is followed by the
            // page number the caller chose.
            loadOfficial.setPager(pageSize * 1, pageNo);
            loadOfficial.setApiListener(p);
            op.executeAction(loadOfficial);
            actionOn = true;
        }
        return actionOn;
    }

    /**
     * 用關鍵字尋找官方帳號
     */
    private boolean search(OfficialRequest request) {
        // Same flow as load, but it uses searchPageNo and reports into the search list and
        // searchError.
        ApiPagerListener p = new ApiPagerListener(request) {

            @Override
            public void onTimeout() {
                official.searchError(context.getString(R.string.timeout_refresh));
                actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray arr = result.getJsonArray();

                        if (arr != null) {
                            // The server's page replaces searchPageNo; for example, page 2 is
                            // reported as 3.
                            searchPageNo = result.getPageNo();
                            official.searchListPager(
                                    arr, searchPageNo + 1, result.getPageMax());
                            actionComolete(getRequest());
                        } else {
                            official.searchError("null list");
                            actionComolete(getRequest());
                        }

                    } catch (JSONException e) {
                        official.searchError(e.getMessage());
                        actionComolete(getRequest());
                    }
                } else  {
                    if ( result.getData() == null)
                        official.searchError(result.getMessages());
                    else if ( result.getData() != null) {
                        official.netError(result.getMessages());
                    }

                    actionComolete(getRequest());
                }
            }
        };

        // A reset clears the stored search list and starts from page 0.
        if (request.isReset()) {
            official.setSearchList(null);
            searchPageNo = 0;
        } else searchPageNo++;

        return pagerLoad(p, searchPageNo);
    }

    /**
     * 官方帳號的訂閱(按星星)
     */
    private void follow(OfficialRequest request) {
        try {
            // Posts the follow value and the account code. On success editFollow receives the
            // request's own values, so local state changes only after the server confirms.
            JSONObject postData = new JSONObject();
            postData.put("follow", request.getFollow());
            postData.put("code", request.getCode());

            DrupalApiRequest follow = new DrupalApiRequest("group/official/user/follow",
                    postData);
            follow.setApiListener(new DrupalApiRequest.ApiListener() {
                @Override
                public void onTimeout() {
                    official.officialError(context.getString(R.string.timeout_try_again));
                }

                @Override
                public void onResult(DrupalApiResult response) {
                    if ( response.isSuccess()) {
                        official.editFollow(request.getFollow(), request.getCode());
                    } else if ( response.getData() == null){
                        official.officialError(response.getMessages());
                    } else if ( response.getData() != null){
                        official.netError(response.getMessages());
                    }
                }
            });
            op.executeAction(follow);

        } catch (JSONException e) {
            // A JSONException is only printed, and no request is sent.
            e.printStackTrace();
        }
    }
}
