/*
 * Turns community actions into Drupal API calls and writes each reply into the shared
 * CommunityData model. execute stores the operation data, picks a handler by action type, and each
 * handler builds JSON arguments, attaches a listener and hands the request to op.executeAction.
 * The result then arrives in that listener, which feeds communityData or reports an error. Paged
 * lists keep their page counters in fields between calls, so each list must be reset before it is
 * paged forward. Community edits chain up to two file uploads before the update call, each upload
 * re-entering the edit method once its file id is known.
 */
package dli.actor.community;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.ApiPagerListener;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.net.UploadRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.log.RTILog;
import dli.mepub.controller.R;
import dli.model.MsgWallData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityActor extends Actor{

    /**
     * Tags an UploadRequestListener as handling the icon; any other tag value is treated as the
     * image by that listener.
     */
    private static final int UPLOAD_COMMUNITY_ICON = 0;
    private static final int UPLOAD_COMMUNITY_IMAGE = 1;
    /**
     * Used only to resolve string resources for feature filters and timeout messages.
     */
    private Context context;
    /**
     * Replaced on every execute call and shared with all listeners that answer later.
     */
    private CommunityData communityData;
    /**
     * Page counters for the paged feeds. Each is zeroed on reset, incremented for a next-page
     * request, and then overwritten by the page number the server reports.
     */
    private int fanclubPage, followListPage, searchListPage, communityListPage, formsPage;
    /**
     * Kept from the latest execute call so helper methods and upload callbacks can dispatch
     * further requests through it.
     */
    private IOperationData op;

    public CommunityActor(Context context) {
        this.context = context;
    }

    /**
     * Resolves a resource id against the stored context; used to compare feature filters with
     * localized names.
     */
    private String getString(int strRes){
        return context.getString(strRes);
    }
    /**
     * Returns false on every path, whether or not the action ran. Work happens only when op can
     * supply CommunityData; otherwise the request is ignored.
     */
    @Override
    public boolean execute(IActionRequest request, IOperationData op) {
        this.op = op;
        if (this.op instanceof CommunityData.ICommunityOperationData) {
            // Refreshed each call so listeners created by this execution write into the current
            // model.
            communityData = ((CommunityData.ICommunityOperationData) this.op).getCommunityData();
            // Message-wall data is optional. A failed cast is caught and printed, so community
            // actions still run when op does not provide it.
            try {
                msgData = ((MsgWallData.IMsgWallOperationData) this.op).getMsgWallData();
            }catch (Exception e){
                e.printStackTrace();
            }
            // Each case casts the request to CommunityRequest, so callers must only pass requests
            // accepted by canDo.
            switch (request.getActionType()) {
                case 0: {
                    // A null feature filter means the general community list. A filter is matched
                    // against the localized fan-club and forms names; a filter matching neither
                    // does nothing.
                    if(((CommunityRequest)request).getFeature_filter() == null){
                        loadCommunityList((CommunityRequest)request);
                    }else if( ((CommunityRequest)request).getFeature_filter().equals(getString(R.string.community_feature_fan_club)) ){
                        loadFanClubList((CommunityRequest)request);
                    }else if( ((CommunityRequest)request).getFeature_filter().equals(getString(R.string.community_feature_forms)) ){
                        loadFormsList((CommunityRequest)request);
                    }
                }
                break;
                case 1: {
                    loadFollowList((CommunityRequest) request);
                }
                break;
                case 2: {
                    // isFollow is a field because communityFollow reads it twice: once to build
                    // the arguments and again in its result callback.
                    isFollow = true;
                    communityFollow((CommunityRequest) request);
                }
                break;
                case 3: {
                    isFollow = false;
                    communityFollow((CommunityRequest) request);
                }
                break;
                case 4: {
                    communitInfoEdit((CommunityRequest) request);
                }
                break;
                case 5: {
                    communityLoad((CommunityRequest) request);
                }
                break;
                case 6: {
                    cleanUnRead((CommunityRequest) request);
                }
                break;
                case 7: {
                    unRead((CommunityRequest) request);
                }
                break;
                case 8: {
                    loadCommunitySubject((CommunityRequest) request);
                }
                break;
                case 9: {
                    updateCommunitySubject((CommunityRequest) request);
                }
                break;
                case 10: {
                    delCommunitySubject((CommunityRequest) request);
                }
                break;
                // Shares the handler with case 9; updateCommunitySubject picks the add path by
                // checking for action type 11.
                case 11: {
                    updateCommunitySubject((CommunityRequest) request);
                }
            }
        }
        return false;
    }

    /**
     * Loads one page of the community feed, or of a search over it when the request carries search
     * text. Every outcome, whether success, empty list, JSON failure, server error or timeout,
     * ends with actionComolete, so the request is always closed.
     */
    private boolean loadCommunityList(final CommunityRequest request) {
        ApiPagerListener pager = new ApiPagerListener(request) {
            @Override
            public void onTimeout() {
                communityData.error(context.getString(R.string.timeout_refresh));
                CommunityActor.this.actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray resultData = result.getJsonArray();
                        if(resultData != null){
                            // The search flag on the request decides which list receives the page:
                            // search results go to searchListPager and the normal feed to
                            // communityListPager.
                            if(request.getSearch() != null){
                                searchListPage = ((DrupalApiResult) result).getPageNo();
                                // The page number is passed plus one together with the server's
                                // maximum page.
                                communityData.searchListPager(resultData, communityListPage+1, ((DrupalApiResult) result).getPageMax());
                            }else{
                                communityListPage = ((DrupalApiResult) result).getPageNo();
                                communityData.communityListPager(resultData, communityListPage+1, ((DrupalApiResult) result).getPageMax());
                            }
                            CommunityActor.this.actionComolete(getRequest());
                        }else{
                            communityData.error("null list");
                            CommunityActor.this.actionComolete(getRequest());
                        }
                    } catch (JSONException e) {
                        communityData.error(e.getMessage());
                        CommunityActor.this.actionComolete(getRequest());
                    }
                } else {
                    // A failure with no data payload is reported as a plain error; one that
                    // carries data is reported as a network error.
                    if(result.getData() == null)
                        communityData.error(result.getMessages());
                    else if(result.getData() != null)
                        communityData.netError(result.getMessages());
                    CommunityActor.this.actionComolete(getRequest());
                }
            }
        };

        // A reset clears the cached list and asks for page 0; otherwise the counter moves forward.
        // For example, after a reset page 0 is sent, the server reports page 0, and the next call
        // without reset sends page 1.
        if(request.isCommunityReset()) {
            communityData.resetCommunityList();
            communityListPage = 0;
        }else{
            communityListPage++;
        }

        // The result is false only when the pager holds no request.
        return communityPagerLoad(pager, communityListPage);
    }

    /**
     * Shared request builder for the community, fan-club and forms feeds. The search, follow and
     * feature filters come from the request that the pager holds.
     */
    private boolean communityPagerLoad(ApiPagerListener pager, int page) {
        CommunityRequest request = (CommunityRequest) pager.getRequest();
        // With no request there is nothing to send, so the action is closed at once.
        if (request == null) {
            actionComolete(pager.getRequest());
            return false;
        }
        JSONObject args = new JSONObject();
        try {
            // Empty search text is left out, so the server returns the unfiltered feed.
            if(request.getSearch() != null && request.getSearch().length() > 0)
                args.put("search",request.getSearch());
            // A follow value of -1 omits the filter, 0 sends follow false and 1 sends follow true;
            // any other value is also omitted.
            int follow = request.getSearchFollow();
            if(follow > -1 && follow == 0)
                args.put("follow",false);
            else if(follow > -1 && follow == 1)
                args.put("follow",true);
            // The feature filter is passed through unchanged, so the fan-club and forms feeds
            // reach the same endpoint and differ only by this argument.
            if(request.getFeature_filter() != null)
                args.put("feature_filter",request.getFeature_filter());
        }catch (Exception e){
        }

        // Every feed built here uses the same endpoint; the arguments above tell the variants
        // apart.
        DrupalApiRequest dataRequest = new DrupalApiRequest("group/community/feed", args);
        dataRequest.setPager(10, page);
        dataRequest.setApiListener(pager);
        op.executeAction(dataRequest);
        return true;
    }

    /**
     * Same flow as the community list, but fan-club pages are tracked in fanclubPage and delivered
     * to fanclubListPager.
     */
    private boolean loadFanClubList(final CommunityRequest request) {
        ApiPagerListener pager = new ApiPagerListener(request) {
            @Override
            public void onTimeout() {
                communityData.error(context.getString(R.string.timeout_refresh));
                CommunityActor.this.actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray resultData = result.getJsonArray();
                        if(resultData != null){
                            // Syncs the counter with the page the server reports, so the next
                            // non-reset call asks for the page after it.
                            fanclubPage = ((DrupalApiResult) result).getPageNo();
                            communityData.fanclubListPager(resultData, fanclubPage+1, ((DrupalApiResult) result).getPageMax());
                            CommunityActor.this.actionComolete(getRequest());
                        }else{
                            communityData.error("null list");
                            CommunityActor.this.actionComolete(getRequest());
                        }
                    } catch (JSONException e) {
                        communityData.error(e.getMessage());
                        CommunityActor.this.actionComolete(getRequest());
                    }
                } else {
                    if(result.getData() == null)
                        communityData.error(result.getMessages());
                    else if(result.getData() != null)
                        communityData.netError(result.getMessages());
                    CommunityActor.this.actionComolete(getRequest());
                }
            }
        };

        // The reset flag is the same community reset used by the main list, but only the fan-club
        // cache and counter are cleared here.
        if(request.isCommunityReset()) {
            communityData.resetFanClubList();
            fanclubPage = 0;
        }else{
            fanclubPage++;
        }

        return communityPagerLoad(pager, fanclubPage);
    }

    /**
     * Same flow for the forms feed, using formsPage and formsListPager.
     */
    private boolean loadFormsList(final CommunityRequest request) {
        ApiPagerListener pager = new ApiPagerListener(request) {
            @Override
            public void onTimeout() {
                communityData.error(context.getString(R.string.timeout_refresh));
                CommunityActor.this.actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray resultData = result.getJsonArray();
                        if(resultData != null){
                            formsPage = ((DrupalApiResult) result).getPageNo();
                            communityData.formsListPager(resultData, formsPage+1, ((DrupalApiResult) result).getPageMax());
                            CommunityActor.this.actionComolete(getRequest());
                        }else{
                            communityData.error("null list");
                            CommunityActor.this.actionComolete(getRequest());
                        }
                    } catch (JSONException e) {
                        communityData.error(e.getMessage());
                        CommunityActor.this.actionComolete(getRequest());
                    }
                } else {
                    if(result.getData() == null)
                        communityData.error(result.getMessages());
                    else if(result.getData() != null)
                        communityData.netError(result.getMessages());
                    CommunityActor.this.actionComolete(getRequest());
                }
            }
        };

        // Clears only the forms cache; the other lists keep their pages.
        if(request.isCommunityReset()) {
            communityData.resetFormsList();
            formsPage = 0;
        }else{
            formsPage++;
        }

        return communityPagerLoad(pager, formsPage);
    }

    /*********************  Load Follow List ********************/
    private boolean loadFollowList(final CommunityRequest request) {
        // Follow-feed pager. Unlike the community feeds it uses the separate follow reset flag and
        // followPagerLoad, which builds different arguments.
        ApiPagerListener pager = new ApiPagerListener(request) {
            @Override
            public void onTimeout() {
                communityData.error(context.getString(R.string.timeout_refresh));
                CommunityActor.this.actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray resultData = result.getJsonArray();
                        if(resultData != null){
                            followListPage = ((DrupalApiResult) result).getPageNo();
                            communityData.followListPager(resultData, followListPage+1, ((DrupalApiResult) result).getPageMax());
                            CommunityActor.this.actionComolete(getRequest());
                        }else{
                            communityData.error("null list");
                            CommunityActor.this.actionComolete(getRequest());
                        }
                    } catch (JSONException e) {
                        // Prints the JSON failure in addition to reporting it to the model.
                        e.printStackTrace();
                        communityData.error(e.getMessage());
                        CommunityActor.this.actionComolete(getRequest());
                    }
                } else {
                    if(result.getData() == null)
                        communityData.error(result.getMessages());
                    else if(result.getData() != null)
                        communityData.netError(result.getMessages());
                    CommunityActor.this.actionComolete(getRequest());
                }
            }
        };

        // Driven by isFollowReset, not isCommunityReset, so the follow list pages independently of
        // the community lists.
        if(request.isFollowReset()) {
            communityData.resetFollowList();
            followListPage = 0;
        }else{
            followListPage++;
        }

        return followPagerLoad(pager, followListPage);
    }

    /**
     * Builds the follow-feed request. A sort type is sent only when present, and community 1 is
     * added when the request asks for communities alone.
     */
    private boolean followPagerLoad(ApiPagerListener pager, int page) {
        CommunityRequest request = (CommunityRequest) pager.getRequest();
        if (request == null) {
            actionComolete(pager.getRequest());
            return false;
        }

        JSONObject args = new JSONObject();
        try {
            if(request.getFollowSortType() != null)
                args.put("sort",request.getFollowSortType());
            if(request.isOnlyCommunity())
                args.put("community", 1);
        }catch (Exception e){
            e.printStackTrace();
        }

        DrupalApiRequest dataRequest = new DrupalApiRequest("group/followFeed", args);
        dataRequest.setPager(10, page);
        dataRequest.setApiListener(pager);
        op.executeAction(dataRequest);
        return true;
    }

    /**
     * Fetches one community's details by gid. A gid of zero or less sends nothing. This call never
     * closes the action with actionComolete; results and timeouts go only to communityData.
     */
    private void communityLoad(final CommunityRequest request) {
        int gid = request.getGid();
        if (gid > 0) {
            JSONObject args = new JSONObject();
            try {
                args.put("gid", gid);
            } catch (Exception e) {
                communityData.error("JSON error");
            }
            DrupalApiRequest dataRequest = new DrupalApiRequest("group/community/load", args);
            dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
                @Override
                public void onTimeout() {
                    communityData.error("Time out");
                }

                @Override
                public void onResult(DrupalApiResult result) {
                    if (result.isSuccess()) {
                        try {
                            // getJsonObject may throw; any exception is reported through the
                            // model's error method with its localized message.
                            communityData.onCommunityDataLoad(result.getJsonObject());

                        } catch (Exception e) {
                            communityData.error(e.getLocalizedMessage());
                        }
                    } else {
                        communityData.error(result.getMessages());
                    }
                }
            });
            op.executeAction(dataRequest);
        }
    }
    /**
     * Set in execute when op provides message-wall data, and checked for null before use in the
     * follow callback.
     */
    private MsgWallData msgData;
    private boolean isFollow;
    /**
     * Follows or unfollows community gid, as chosen by isFollow. On success it updates the follow
     * state in CommunityData and, when present, the popular list in MsgWallData.
     */
    private void communityFollow(final CommunityRequest request) {
        // gid is final so the result callback can pass the same id to both models.
        final int gid = request.getGid();
        if (gid > 0) {
            JSONObject args = new JSONObject();
            try {
                args.put("gid",gid);
                args.put("follow",isFollow);
            } catch (Exception e) {
                communityData.error("JSON error");
            }
            // A non-positive gid skips the call entirely, so neither model changes and no error is
            // reported.
            DrupalApiRequest dataRequest = new DrupalApiRequest("group/follow", args);
            dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
                @Override
                public void onTimeout() {
                    communityData.error("Time out");
                }

                @Override
                public void onResult(DrupalApiResult result) {
                    if (result.isSuccess()) {
                        // The callback reads the isFollow field at the time the result arrives.
                        communityData.onFollow(gid, isFollow);
                        if(msgData != null)
                            msgData.updatePopularListData(gid, isFollow);
                    } else {
                        communityData.error(result.getMessages());
                    }
                }
            });
            op.executeAction(dataRequest);
        }
    }

    /**
     * Requests unread statistics with no arguments and passes the returned object to
     * communityData.unRead. Any exception thrown while doing so is caught with no report.
     */
    private void unRead(CommunityRequest request) {
        DrupalApiRequest dataRequest = new DrupalApiRequest("unread/statis");
        dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onTimeout() {
                communityData.error("Time out");
            }
            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try{
                        communityData.unRead(result.getJsonObject());
                    }catch (Exception e){

                    }
                } else {
                    communityData.error(result.getMessages());
                }
            }
        });
        op.executeAction(dataRequest);
    }

    /**
     * Edits community info in up to three steps. When an icon file is set but has no file id, it
     * only starts that upload and returns. The upload listener stores the returned fid and calls
     * this method again, which then moves on to the image, and finally sends the update. With both
     * files set, the calls run in order: icon upload, image upload, update.
     */
    private void communitInfoEdit(final CommunityRequest request) {
        // An icon fid of 0 means not yet uploaded; a non-zero fid sends this call past the upload.
        if(request.getCommunityIcon() != null && request.getIconFid() == 0){
            File iconFile = request.getCommunityIcon();
            UploadRequest uploadRequest = new UploadRequest(iconFile, true);
            UploadRequestListener uploadRequestListener = new UploadRequestListener(request, UPLOAD_COMMUNITY_ICON);
            uploadRequest.setUploadListener(uploadRequestListener);
            op.executeAction(uploadRequest);
            // Starting the upload state after dispatch lets the UI show progress for this gid
            // until the listener stops it.
            communityData.startIconUpload(request.getGid());
            return;
        }else if(request.getCommunityImage() != null && request.getImageFid() == 0){
            File imgFile = request.getCommunityImage();
            UploadRequest uploadRequest = new UploadRequest(imgFile, true);
            UploadRequestListener uploadRequestListener = new UploadRequestListener(request, UPLOAD_COMMUNITY_IMAGE);
            uploadRequest.setUploadListener(uploadRequestListener);
            op.executeAction(uploadRequest);
            communityData.startImageUpload(request.getGid());
            return;
        }
        // Reached only when no upload is pending; only fields with values are sent, so empty
        // strings leave the server values as they are.
        JSONObject args = new JSONObject();
        try{
            args.put("gid",request.getGid());
            if(request.getBrief() != null && request.getBrief().length() > 0) args.put("brief",request.getBrief());
            if(request.getTag() != null && request.getTag().length() > 0) args.put("tag",request.getTag());
            if(request.getName() != null && request.getName().length() > 0) args.put("name",request.getName());
            if(request.getIconFid() > 0) args.put("icon",request.getIconFid());
            if(request.getImageFid() > 0) args.put("image",request.getImageFid());
            // A post permission of -1 or less means no change and is left out.
            if(request.getPostPerm() > -1) args.put("post_perm",request.getPostPerm());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrupalApiRequest dataRequest = new DrupalApiRequest("group/community/update", args);
        dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    communityData.onCommunityInfoEdit();
                } else {
                    communityData.error(result.getMessages());
                }
            }

            @Override
            public void onTimeout() {
                // Uses the try-again timeout text, not the refresh text used by the paged lists.
                communityData.error(context.getString(R.string.timeout_try_again));
            }
        });
        op.executeAction(dataRequest);
    }

    /**
     * Clears unread cards for a user and a set of groups. The uid is sent only when positive and
     * the gids only when not null. Only a timeout reports to communityData; a result of either
     * kind leaves the model untouched.
     */
    private void cleanUnRead(CommunityRequest request) {
        JSONObject args = new JSONObject();
        try{
            if(request.getUid() > 0) args.put("uid", request.getUid());
            if(request.getGids() != null) args.put("gid", request.getGids());
            // Logs the outgoing arguments at error level.
            RTILog.e("args", args.toString());
        }catch (Exception e){
        }
        DrupalApiRequest dataRequest = new DrupalApiRequest("card/unread/clear", args);
        dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onTimeout() {
                communityData.error("Time out");
            }
            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                }
            }
        });
        op.executeAction(dataRequest);
    }

    /**
     * Loads the subject list of a community; when gid is not positive the request goes out with
     * empty arguments.
     */
    private void loadCommunitySubject(final CommunityRequest request) {
        JSONObject args = new JSONObject();
        try{
            if(request.getGid() > 0) args.put("gid", request.getGid());
        }catch (Exception e){
        }
        DrupalApiRequest dataRequest = new DrupalApiRequest("card/subject/feed", args);
        dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onTimeout() {
                communityData.error("Time out");
            }
            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try{
                        // The returned array replaces the subject list held by the model; a
                        // parsing exception is reported as an error.
                        communityData.setCommunitySubjectList(result.getJsonArray());
                    }catch (Exception e){
                        communityData.error(e.getMessage());
                    }
                } else {
                    if(result.getData() == null)
                        communityData.error(result.getMessages());
                    else if(result.getData() != null)
                        communityData.netError(result.getMessages());
                }
            }
        });
        op.executeAction(dataRequest);
    }

    /**
     * Adds or renames a subject. Each argument is sent only when it is set: a positive gid, a
     * positive subject id, and a non-null name.
     */
    private void updateCommunitySubject(final CommunityRequest request) {
        JSONObject args = new JSONObject();
        try{
            if(request.getGid() > 0) args.put("gid", request.getGid());
            if(request.getSubjectId() > 0) args.put("subject_id", request.getSubjectId());
            if(request.getSubject() != null) args.put("name", request.getSubject());
            RTILog.e("args", args.toString());
        }catch (Exception e){
        }

        // action type 11 adds a subject, otherwise an existing one is updated
        String path;
        if(request.getActionType() == 11)
            path = "card/subject/add";
        else
            path = "card/subject/update";

        DrupalApiRequest dataRequest = new DrupalApiRequest(path, args);
        dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onTimeout() {
                communityData.error("Time out");
            }
            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try{
                        // For an add, the new subject id is the integer the server returns. For an
                        // update, the id from the request is reused. Both then refresh the local
                        // subject list with gid and name.
                        if(request.getActionType() == 11)
                            communityData.updateCommunitySubjectList( ((DrupalApiResult) result).getInt(), request.getGid(), request.getSubject() );
                        else
                            communityData.updateCommunitySubjectList( request.getSubjectId(), request.getGid(), request.getSubject() );
                    }catch (Exception e){
                        communityData.error(e.getMessage());
                    }
                } else {
                    if(result.getData() == null)
                        communityData.error(result.getMessages());
                    else if(result.getData() != null)
                        communityData.netError(result.getMessages());
                }
            }
        });
        op.executeAction(dataRequest);
    }

    /**
     * Deletes a subject by id; gid is not sent, and a non-positive id leaves the arguments empty.
     */
    private void delCommunitySubject(final CommunityRequest request) {
        JSONObject args = new JSONObject();
        try{
            if(request.getSubjectId() > 0) args.put("subject_id", request.getSubjectId());
            RTILog.e("args", args.toString());
        }catch (Exception e){
        }
        DrupalApiRequest dataRequest = new DrupalApiRequest("card/subject/del", args);
        dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onTimeout() {
                communityData.error("Time out");
            }
            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try{
                        // The local entry is removed only after the server confirms, using the id
                        // from the request.
                        communityData.delFromCommunitySubject(request.getSubjectId());
                    }catch (Exception e){
                        communityData.error(e.getMessage());
                    }
                } else {
                    if(result.getData() == null)
                        communityData.error(result.getMessages());
                    else if(result.getData() != null)
                        communityData.netError(result.getMessages());
                }
            }
        });
        op.executeAction(dataRequest);
    }

    /**
     * Claims every CommunityRequest, which is the type execute casts to for each action.
     */
    @Override
    public boolean canDo(IActionRequest request) {
        return request instanceof CommunityRequest;
    }

    /**
     * Listens to one icon or image upload. It turns the returned file id into the next step of
     * communitInfoEdit and keeps the model's upload state and progress in step with the upload.
     */
    private class UploadRequestListener implements UploadRequest.UploadListener {
        private CommunityRequest request;
        /**
         * Holds UPLOAD_COMMUNITY_ICON or UPLOAD_COMMUNITY_IMAGE, as set by the constructor.
         */
        private int upload_action = -1;

        public UploadRequestListener(CommunityRequest request, int upload_action) {
            this.request = request;
            this.upload_action = upload_action;
        }

        @Override
        public void onResult(DrupalApiResult result) {
            // A failed upload result stops the upload flag and is reported as an error.
            if (result.isSuccess()) {
                try {
                    // The fid is stored on the same request before re-entering communitInfoEdit;
                    // without it the edit would start the same upload again.
                    if(upload_action == UPLOAD_COMMUNITY_ICON) {
                        request.setCommunityIconFid(result.getJsonObject().getInt("fid"));
                        communitInfoEdit(request);
                        // The upload is marked finished only after the next step has been
                        // dispatched, whether that step is the image upload or the update call.
                        communityData.stopIconUpload(request.getGid(), true);
                    }else {
                        request.setCommunityImageFid(result.getJsonObject().getInt("fid"));
                        communitInfoEdit(request);
                        communityData.stopImageUpload(request.getGid(), true);
                    }
                } catch (Exception e) {
                    if(upload_action == UPLOAD_COMMUNITY_ICON)
                        communityData.stopIconUpload(request.getGid(), false);
                    else
                        communityData.stopImageUpload(request.getGid(), false);
                    communityData.error(e.getMessage());
                }
            } else {
                // A server-side failure likewise stops the matching upload flag and reports the
                // messages.
                if(upload_action == UPLOAD_COMMUNITY_ICON)
                    communityData.stopIconUpload(request.getGid(), false);
                else
                    communityData.stopImageUpload(request.getGid(), false);
                communityData.error(result.getMessages());
            }
        }

        /**
         * A timed-out upload is marked failed and reported with the try-again text; the edit chain
         * stops here.
         */
        @Override
        public void onTimeout() {
            if(upload_action == UPLOAD_COMMUNITY_ICON)
                communityData.stopIconUpload(request.getGid(), false);
            else
                communityData.stopImageUpload(request.getGid(), false);
            communityData.error(context.getString(R.string.timeout_try_again));
        }

        /**
         * Forwards upload progress as step and total counts to the icon or image progress for this
         * gid.
         */
        @Override
        public void onProgress(int step, int total) {
            if(upload_action == UPLOAD_COMMUNITY_ICON)
                communityData.setCommunityIconProgress(request.getGid(), step, total);
            else
                communityData.setCommunityImageProgress(request.getGid(), step, total);
        }
    }
}
