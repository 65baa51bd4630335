/*
 * Turns message-wall card actions into server API calls and writes each outcome back into the
 * shared MsgWallData. execute takes the operation data, pulls its wall data into fields, and
 * dispatches on the request's numeric action type to one handler. Each handler builds JSON
 * arguments, wraps them in a DrupalApiRequest with a listener, and submits it through op.
 * Listeners run later and report success through MsgWallData update methods, and failure through
 * its error or netError methods. The paged feeds keep a page counter that either resets to 0 or
 * continues from the page stored in the wall data, while picture comments and picture cards first
 * upload a file and then send the returned fid.
 */
package dli.actor.msg;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.ApiPagerListener;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.net.UploadRequest;
import dli.actor.trash.TrashClearRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.MsgWallData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actor for message card actions (comments, likes, favorites and card feeds)
 */
public class MsgCardActor extends Actor {

    // by card type
    public static final String SCHOOL_NEW = "SCHOOL_NEW";//最新
    public static final String SCHOOL_BOARD = "SCHOOL_BOARD";//學校佈告欄
    public static final String SCHOOL_CLASS_BOARD = "CLASS_BOARD";//校園班級看板
    public static final String SCHOOL_ATTEND = "SCHOOL_ATTEND";//學校出缺勤通知
    public static final String SCHOOL_AWARD = "SCHOOL_AWARD";//學校獎懲通知
    public static final String SCHOOL_RECORD = "SCHOOL_RECORD";//學校日常行為紀錄
    public static final String SCHOOL_NOTICE = "SCHOOL_NOTICE";//學校通知單
    public static final String SCHOOL_TAPE = "SCHOOL_TAPE";//學校聯絡簿
    public static final String SCHOOL_QUESTIONNAIRE = "SCHOOL_QUESTIONNAIRE";//學校問卷
    public static final String SCHOOL_PARENT = "SCHOOL_PARENT";//學校家長會
    public static final String SCHOOL_SHARE = "SCHOOL_SHARE";//學校分享

    /**
     * COMMUNITY_NEW and COMMUNITY_HOT are matched in pagerCommunityCardList: a request whose
     * community subject is one of them never sends a subject id, so both feeds are requested
     * without a subject filter.
     */
    public static final String COMMUNITY_NEW = "COMMUNITY_NEW";//美好社群最新
    public static final String COMMUNITY_HOT = "COMMUNITY_HOT";//美好社群熱門

    // used to read localized error strings
    private Context context;
    /**
     * Replaced at the start of every execute call, before the data type is checked; handlers, and
     * the upload listener when it posts the second request, submit work through whatever value it
     * holds at that moment.
     */
    private IOperationData op;
    /**
     * Taken from op only when op is wall operation data; every listener in this class writes its
     * results and errors to the value this field holds when the callback fires, not when the
     * request was sent.
     */
    private MsgWallData msgCardData;
    /**
     * The four page counters hold the page about to be requested, then the page number the server
     * reported back for that feed; they are reloaded from the wall data before each non-reset
     * load.
     */
    private int commentPageNo;
    private int communityPageNo;
    private int favoritePageNo;
    private int popularPageNo;
    /**
     * like, cmLike and favorite are set by execute just before dispatch from the paired action
     * types 4/5, 8/9 and 2/3, so one handler serves both directions and reads the flag to know
     * which to send.
     */
    private boolean like;
    private boolean cmLike;
    private boolean favorite;

    /**
     * Only stores the context; op and msgCardData stay null until execute runs with wall operation
     * data, so no handler can run before that.
     */
    public MsgCardActor(Context context) {
        this.context = context;
    }

    /**
     * Accepts every MsgCardRequest and nothing else; the casts to MsgCardRequest in execute assume
     * this check has already passed.
     */
    @Override
    public boolean canDo(IActionRequest request) {
        return request instanceof MsgCardRequest;
    }

    /**
     * Stores the operation data, and if it is IMsgWallOperationData, also its wall data, then
     * routes by action type. Each handler only starts an asynchronous request, so no outcome is
     * known here; the method returns false on every path.
     */
    @Override
    public boolean execute(IActionRequest request, IOperationData data) {
        op = data;
        // op has already been replaced above, so data of another type still overwrites op while
        // msgCardData keeps whatever it held from an earlier call, and no handler runs.
        if ((op instanceof MsgWallData.IMsgWallOperationData)) {
            msgCardData = ((MsgWallData.IMsgWallOperationData) op).getMsgWallData();

            // Paired types share one handler and differ only in the flag set first: 2/3 favorite
            // and unfavorite, 4/5 like and unlike, 8/9 comment like and unlike. Types 20 and 21
            // both reach onRecover, which tells them apart; any unlisted type does nothing.
            switch (request.getActionType()) {
                case 1:
                    addComment((MsgCardRequest) request);
                    break;
                case 2:
                    favorite = true;
                    cardFavorite((MsgCardRequest) request);
                    break;
                case 3:
                    favorite = false;
                    cardFavorite((MsgCardRequest) request);
                    break;
                case 4:
                    like = true;
                    cardLike((MsgCardRequest) request);
                    break;
                case 5:
                    like = false;
                    cardLike((MsgCardRequest) request);
                    break;
                case 6:
                    loadCardCommentList((MsgCardRequest) request);
                    break;
                case 7:
                    loadFavoriteList((MsgCardRequest) request);
                    break;
                case 8:
                    cmLike = true;
                    commentLike((MsgCardRequest) request);
                    break;
                case 9:
                    cmLike = false;
                    commentLike((MsgCardRequest) request);
                    break;
                case 10:
                    loadCommunityCardList((MsgCardRequest) request);
                    break;
                case 11:
                    commentEdit((MsgCardRequest) request);
                    break;
                case 12:
                    commentDel((MsgCardRequest) request);
                    break;
                case 13:
                    addCard((MsgCardRequest) request);
                    break;
                case 14:
                    onCardEdit((MsgCardRequest) request);
                    break;
                case 15:
                    onCardDel((MsgCardRequest) request);
                    break;
                case 16:
                    cardSticky((MsgCardRequest) request);
                    break;
                case 17:
                    loadPopularCardList((MsgCardRequest) request);
                    break;
                case 18:
                    commentSucks((MsgCardRequest) request);
                    break;
                case 19:
                    cardSucks((MsgCardRequest) request);
                    break;
                case 20:
                    onRecover((MsgCardRequest) request);
                    break;
                case 21:
                    onRecover((MsgCardRequest) request);
                    break;
                default:
                    break;
            }
        }
        return false;
    }


    /**
     * A comment needs a positive mid, otherwise nothing is sent. Comment type 1 with a file
     * uploads the file first, and UploadRequestListener then calls postCommentRequest with the
     * returned fid. Every other case posts at once with fid 0, so the comment text is sent
     * instead.
     */
    private void addComment(final MsgCardRequest request) {
        if (request.getMid() > 0) {
            if (request.getCommentType() == 1 && request.getFile() != null) {
                File file = request.getFile();
                UploadRequest uploadRequest = new UploadRequest(file, true);
                uploadRequest.setUploadListener(new UploadRequestListener(request));
                // Marks an upload as started under the card's mid; every later outcome of the
                // upload and of the comment post stops it under that same key, and progress is
                // reported under it too.
                msgCardData.startCardImageUpload(request.getMid());
                op.executeAction(uploadRequest);
            } else {
                postCommentRequest(request, 0);
            }
        }
    }

    /**
     * Posts to card/comment/add. A fid above 0 replaces the text in the comment field with the
     * file id; for example fid 57 sends comment 57 with content_type 1, while fid 0 sends
     * getComment() with the request's comment type.
     */
    private void postCommentRequest(final MsgCardRequest request, int fid) {
        JSONObject args = new JSONObject();
        try {
            args.put("mid", request.getMid());
            if (fid > 0) {
                args.put("comment", fid);
            } else {
                args.put("comment", request.getComment());
            }
            args.put("content_type", request.getCommentType());
        } catch (Exception e) {
        }
        DrupalApiRequest dataRequest = new DrupalApiRequest(
                "card/comment/add", args);
        dataRequest.setApiListener(
                new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        // stopCardImageUpload is called on every outcome of this listener,
                        // including text comments where no upload was started, so the mid-keyed
                        // upload state is cleared either way.
                        msgCardData.stopCardImageUpload(request.getMid(), false);
                        msgCardData.error("Time out");
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if (result.isSuccess()) {
                            try {
                                // On success the upload is stopped as succeeded, onAddComment is
                                // notified, and the card's comment count is set only when the
                                // server int is non-negative; for example 4 sets the count to 4,
                                // while -1 leaves it as it was.
                                msgCardData.stopCardImageUpload(request.getMid(), true);
                                msgCardData.onAddComment();
                                if (result.getInt() > -1) {
                                    msgCardData.setCardCommentCount(request.getMid(), result.getInt());
                                }
                            } catch (Exception e) {
                                // If any update above throws, the upload is stopped again as
                                // failed, even when the succeeded call has already run, and the
                                // exception message is reported.
                                msgCardData.stopCardImageUpload(request.getMid(), false);
                                msgCardData.error(e.getMessage());
                            }
                        } else {
                            msgCardData.stopCardImageUpload(request.getMid(), false);
                            msgCardData.error(result.getMessages());
                        }
                    }
                }
        );
        op.executeAction(dataRequest);
    }

    /**
     * Needs a positive comment id. Sends cm_id with the like flag to card/like/comment; on success
     * the server's int is passed to onCommentLike as the comment's new like total, together with
     * the flag the request was sent with.
     */
    private void commentLike(final MsgCardRequest request) {
        final int cm_id = request.getCMID();
        if (cm_id > 0) {
            JSONObject args = new JSONObject();
            try {
                args.put("cm_id", cm_id);
                args.put("like", cmLike);
            } catch (Exception e) {
            }
            // Copies the shared cmLike field so the listener reports the value this request was
            // sent with, even if a later execute call changes the field before the reply arrives.
            final boolean commentLiked = cmLike;
            DrupalApiRequest dataRequest = new DrupalApiRequest(
                    "card/like/comment", args);
            dataRequest.setApiListener(
                    new DrupalApiRequest.ApiListener() {
                        @Override
                        public void onTimeout() {
                            msgCardData.error("Time out");
                        }

                        @Override
                        public void onResult(DrupalApiResult result) {
                            if (result.isSuccess()) {
                                try {
                                    int total = result.getInt();
                                    msgCardData.onCommentLike(cm_id, commentLiked, total);
                                } catch (Exception e) {
                                    msgCardData.error(e.getMessage());
                                }
                            } else {
                                msgCardData.error(result.getMessages());
                            }
                        }
                    }
            );
            op.executeAction(dataRequest);

        }

    }

    /**
     * Sends the new text for a positive cm_id to card/comment/update. The same text, captured in
     * commentStr, is applied to the local comment only after the server reports success, so a
     * failed or timed-out edit changes nothing locally.
     */
    private void commentEdit(final MsgCardRequest request) {
        final int cm_id = request.getCMID();
        if (cm_id > 0) {
            final String commentStr = request.getComment();
            JSONObject args = new JSONObject();
            try {
                args.put("cm_id", cm_id);
                args.put("comment", commentStr);
            } catch (Exception e) {
            }
            DrupalApiRequest dataRequest = new DrupalApiRequest(
                    "card/comment/update", args);
            dataRequest.setApiListener(
                    new DrupalApiRequest.ApiListener() {
                        @Override
                        public void onTimeout() {
                            msgCardData.error("Time out");
                        }

                        @Override
                        public void onResult(DrupalApiResult result) {
                            if (result.isSuccess()) {
                                try {
                                    msgCardData.onCommentEdit(cm_id, commentStr);
                                } catch (Exception e) {
                                    msgCardData.error(e.getMessage());
                                }
                            } else {
                                msgCardData.error(result.getMessages());
                            }
                        }
                    }
            );
            op.executeAction(dataRequest);

        }

    }

    /**
     * Deletes a comment by positive cm_id. The server may return a replacement string under
     * comment_replace in the extra object; onCommentDel receives it, or null when the result has
     * no extra object at all.
     */
    private void commentDel(MsgCardRequest request) {
        final int cmid = request.getCMID();
        if (cmid > 0) {
            JSONObject args = new JSONObject();
            try {
                args.put("cm_id", cmid);
            } catch (Exception e) {
            }
            DrupalApiRequest dataRequest = new DrupalApiRequest(
                    "card/comment/delete", args);
            dataRequest.setApiListener(
                    new DrupalApiRequest.ApiListener() {
                        @Override
                        public void onTimeout() {
                            msgCardData.error("Time out");
                        }

                        @Override
                        public void onResult(DrupalApiResult result) {
                            if (result.isSuccess()) {
                                try {
                                    String delString = null;
                                    if (result.getExtra() != null) {
                                        // org.json getString throws when the key is missing, so an
                                        // extra object without comment_replace ends in the catch
                                        // and reports an error instead of calling onCommentDel.
                                        delString = result.getExtra().getString("comment_replace");
                                    }
                                    msgCardData.onCommentDel(cmid, delString);
                                } catch (Exception e) {
                                    msgCardData.error(e.getMessage());
                                }
                            } else {
                                msgCardData.error(result.getMessages());
                            }
                        }
                    }
            );
            op.executeAction(dataRequest);

        }
    }

    /**
     * Chooses the page, then starts the comment feed through pagerCommentList and returns whether
     * it started. A reset empties the comment list and starts at page 0; otherwise it continues at
     * the stored page plus one, for example stored 2 requests page 3.
     */
    private boolean loadCardCommentList(final MsgCardRequest request) {
        // Every branch of this listener calls actionComolete for its request: timeout, success,
        // null list, JSON error and server failure alike.
        final ApiPagerListener pager = new ApiPagerListener(request) {

            @Override
            public void onTimeout() {
                msgCardData.error(context.getString(R.string.timeout_refresh));
                actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray commentList = result.getJsonArray();
                        if (commentList != null) {
                            // The page number comes from the server reply, not from the page that
                            // was asked for; storing it back lets the next non-reset load ask for
                            // the page after it. The list pager receives it plus one, so a
                            // reported 0 is passed as 1.
                            commentPageNo = result.getPageNo();
                            msgCardData.setCommentPageNo(commentPageNo);
                            msgCardData.commentListPager(commentList,
                                    commentPageNo + 1, result.getPageMax());
                            actionComolete(getRequest());
                        } else {
                            msgCardData.error("null list");
                            actionComolete(getRequest());
                        }
                    } catch (JSONException e) {
                        msgCardData.error(e.getMessage());
                        actionComolete(getRequest());
                    }
                } else {
                    // A failed result without data is reported through error; one that carries
                    // data goes through netError. Both receive the result messages.
                    if (result.getData() == null) {
                        msgCardData.error(result.getMessages());
                    } else if (result.getData() != null) {
                        msgCardData.netError(result.getMessages());
                    }
                    actionComolete(getRequest());
                }
            }
        };

        // A reset first submits a TrashClearRequest through op, then drops the current comment
        // list before page 0 is requested.
        if (request.isCommentListReset()) {
            op.executeAction(new TrashClearRequest(1, "oral/mepub"));
            msgCardData.setCommentList(null);
            commentPageNo = 0;
        } else {
            commentPageNo = msgCardData.getCommentPageNo();
            commentPageNo++;
        }

        return pagerCommentList(pager, commentPageNo);
    }

    /**
     * Builds filters from the request held by the pager and sends card/comment/feed with ten items
     * per page. If the pager has no request, it only completes the action and returns false
     * without sending anything.
     */
    private boolean pagerCommentList(final ApiPagerListener pager, int page) {
        boolean started = false;
        MsgCardRequest request = (MsgCardRequest) pager.getRequest();
        if (request == null) {
            actionComolete(pager.getRequest());
        } else {
            JSONObject args = new JSONObject();
            try {
                // date and mid are sent only when non-zero, and sort only when it is 0 or more;
                // otherwise the key is left out of the arguments.
                if (request.getDate() != 0) {
                    args.put("date", request.getDate());
                }
                if (request.getType() != null) {
                    // The first element of the type array picks the key for the whole array: 1, 2
                    // or 3 sends it as situation, anything else as type; for example [2,5] goes
                    // under situation and [4] under type. An empty array makes getInt(0) throw,
                    // which skips the mid and sort keys below while the request is still sent.
                    if (request.getType().getInt(0) == 1 || request.getType().getInt(0) == 2 || request.getType().getInt(0) == 3) {
                        args.put("situation", request.getType());
                    } else {
                        args.put("type", request.getType());
                    }
                }
                if (request.getMid() != 0) {
                    args.put("mid", request.getMid());
                }
                if (request.getSort() > -1) {
                    args.put("sort", request.getSort());
                }
            } catch (JSONException e) {
                msgCardData.error(e.getMessage());
            }
            DrupalApiRequest dataRequest = new DrupalApiRequest(
                    "card/comment/feed", args);
            // Ten items per page at the page the caller computed; the server reply, not this
            // value, sets the stored page number.
            dataRequest.setPager(10, page);
            dataRequest.setApiListener(pager);
            op.executeAction(dataRequest);
            started = true;
        }
        return started;
    }


    /**
     * The page and the target list depend on the community subject: a non-empty subject uses that
     * subject's own list and page, anything else uses the shared message list and page number. A
     * reset clears the matching list and starts at 0; otherwise it continues at the stored page
     * plus one.
     */
    private boolean loadCommunityCardList(final MsgCardRequest request) {
        final ApiPagerListener pager = new ApiPagerListener(request) {

            @Override
            public void onTimeout() {
                msgCardData.error(context.getString(R.string.timeout_refresh));
                actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray resultData = result.getJsonArray();
                        if (resultData != null) {
                            communityPageNo = result.getPageNo();
                            // With a subject, results go to that subject's list along with the
                            // server's isPageMore flag; without one, the page number is stored in
                            // the wall data and the shared list receives the page max instead.
                            if (request.getCommunitySubject() != null && request.getCommunitySubject().length() > 0) {
                                msgCardData.communityMsgListPager(resultData,
                                        communityPageNo + 1, result.isPageMore(), request.getCommunitySubject());
                            } else {
                                msgCardData.setPageNo(communityPageNo);
                                msgCardData.msgListPager(resultData,
                                        communityPageNo + 1, result.getPageMax());
                            }
                        } else {
                            msgCardData.error("null list");
                        }
                    } catch (JSONException e) {
                        msgCardData.error(e.getMessage());
                    }
                } else {
                    if (result.getData() == null) {
                        msgCardData.error(result.getMessages());
                    } else if (result.getData() != null) {
                        msgCardData.netError(result.getMessages());
                    }
                }
                // Completion is called once here after every outcome, rather than in each branch
                // as in the comment feed listener.
                actionComolete(getRequest());
            }
        };
        if (request.isCommunityCardListReset()) {
            op.executeAction(new TrashClearRequest(1, "oral/mepub"));
            if (request.getCommunitySubject() != null && request.getCommunitySubject().length() > 0) {
                msgCardData.resetCommunityMsgList(request.getCommunitySubject());
            } else {
                msgCardData.setMsgList(null);
            }
            communityPageNo = 0;
        } else {
            if (request.getCommunitySubject() != null && request.getCommunitySubject().length() > 0) {
                communityPageNo = msgCardData.getCommunityMsgListPage(request.getCommunitySubject());
                communityPageNo++;
            } else {
                communityPageNo = msgCardData.getPageNo();
                communityPageNo++;
            }
        }
        return pagerCommunityCardList(pager, communityPageNo);

    }

    /**
     * Sends card/feed, ten per page, with gid when non-zero and the uid list when present. If the
     * pager has no request, it only completes the action and returns false.
     */
    private boolean pagerCommunityCardList(final ApiPagerListener pager, int page) {
        boolean started = false;
        MsgCardRequest request = (MsgCardRequest) pager.getRequest();
        if (request == null) {
            actionComolete(pager.getRequest());
        } else {
            JSONObject args = new JSONObject();
            try {
                if (request.getGid() != 0) {
                    args.put("gid", request.getGid());
                }
                if (request.getUids() != null) {
                    args.put("uid", request.getUids());
                }
                // A type array takes precedence: when it is present, the situation or type key is
                // chosen as in the comment feed and no subject id is sent.
                if (request.getType() != null) {
                    if (request.getType().getInt(0) == 1 || request.getType().getInt(0) == 2 || request.getType().getInt(0) == 3) {
                        args.put("situation", request.getType());
                    } else {
                        args.put("type", request.getType());
                    }
                } else {
                    // subject is added only when the id is 0 or more, the subject name is
                    // non-empty, and the name is neither COMMUNITY_HOT nor COMMUNITY_NEW; for
                    // example a named subject with id 3 sends subject 3, while COMMUNITY_HOT sends
                    // none.
                    if (request.getCommunitySubjectId() >= 0) {
                        String sub = request.getCommunitySubject();
                        if (sub != null && sub.length() > 0) {
                            if (!sub.equals(COMMUNITY_HOT) && !sub.equals(COMMUNITY_NEW)) {
                                args.put("subject", request.getCommunitySubjectId());
                            }
                        }
                    }
                }
                // The community sort value is sent as given whenever it is not null; there is no
                // range check as in the comment feed.
                if (request.getCommunitySort() != null) {
                    args.put("sort", request.getCommunitySort());
                }
            } catch (JSONException e) {
                msgCardData.error(e.getMessage());
            }
            DrupalApiRequest dataRequest = new DrupalApiRequest(
                    "card/feed", args);
            dataRequest.setPager(10, page);
            dataRequest.setApiListener(pager);
            op.executeAction(dataRequest);
            started = true;
        }
        return started;
    }

    /**
     * Uses the same page scheme as the comment feed, backed by the wall data's filter list and
     * filter page number: a reset clears the filter list and starts at 0, otherwise it continues
     * at the stored page plus one.
     */
    private boolean loadFavoriteList(final MsgCardRequest request) {
        final ApiPagerListener pager = new ApiPagerListener(request) {

            @Override
            public void onTimeout() {
                msgCardData.error(context.getString(R.string.timeout_refresh));
                actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray resultData = result.getJsonArray();
                        if (resultData != null) {
                            // The reply's page number is stored as the filter page, and the filter
                            // list pager receives it plus one along with the page max.
                            favoritePageNo = result.getPageNo();
                            msgCardData.setFilterPageNo(favoritePageNo);
                            msgCardData.filterListPager(resultData,
                                    favoritePageNo + 1, result.getPageMax());
                            actionComolete(getRequest());
                        } else {
                            msgCardData.error("null list");
                            actionComolete(getRequest());
                        }
                    } catch (JSONException e) {
                        msgCardData.error(e.getMessage());
                        actionComolete(getRequest());
                    }
                } else {
                    if (result.getData() == null) {
                        msgCardData.error(result.getMessages());
                    } else if (result.getData() != null) {
                        msgCardData.netError(result.getMessages());
                    }
                    actionComolete(getRequest());
                }
            }
        };

        if (request.isFavoriteListReset()) {
            op.executeAction(new TrashClearRequest(1, "oral/mepub"));
            msgCardData.setFilterList(null);
            favoritePageNo = 0;
        } else {
            favoritePageNo = msgCardData.getFilterPageNo();
            favoritePageNo++;
        }
        return pagerFavoriteList(pager, favoritePageNo);
    }

    /**
     * Sends card/favorite/feed without filter arguments, at a page size of 999 and the chosen
     * page. If the pager holds no request, it only completes the action and returns false.
     */
    private boolean pagerFavoriteList(final ApiPagerListener pager, int page) {
        MsgCardRequest request = (MsgCardRequest) pager.getRequest();
        boolean started = false;
        if (request == null) {
            actionComolete(pager.getRequest());
        } else {
            request.getActionType();
            DrupalApiRequest dataRequest = new DrupalApiRequest(
                    "card/favorite/feed");
            dataRequest.setPager(999, page);
            dataRequest.setApiListener(pager);
            op.executeAction(dataRequest);
            started = true;
        }
        return started;
    }


    /**
     * Needs a positive mid. Sends the like flag and assign_uid to card/like/post; on success the
     * card's like state and the server int are stored for that mid and assign uid, then onLike
     * receives the flag and the request's position.
     */
    private void cardLike(final MsgCardRequest request) {
        final int mid = request.getMid();
        if (mid > 0) {
            JSONObject args = new JSONObject();
            try {
                args.put("mid", mid);
                args.put("like", like);
                args.put("assign_uid", request.getAssignUid());
            } catch (Exception e) {
            }
            DrupalApiRequest dataRequest = new DrupalApiRequest(
                    "card/like/post", args);
            dataRequest.setApiListener(
                    new DrupalApiRequest.ApiListener() {
                        @Override
                        public void onTimeout() {
                            msgCardData.error("Time out");
                        }

                        @Override
                        public void onResult(DrupalApiResult result) {
                            if (result.isSuccess()) {
                                msgCardData.setCardLike(mid, like, request.getAssignUid(), result.getInt());
                                msgCardData.onLike(like, request.getPosition());
                            } else {
                                msgCardData.error(result.getMessages());
                            }
                        }
                    }
            );
            op.executeAction(dataRequest);
        }
    }

    /**
     * Needs a positive mid. Sends the favorite flag and assign_uid to card/favorite/add, keeping a
     * copy of the flag in favorited so the listener reports the value that was sent.
     */
    private void cardFavorite(final MsgCardRequest request) {
        final int mid = request.getMid();
        if (mid > 0) {
            JSONObject args = new JSONObject();
            try {
                args.put("mid", mid);
                args.put("favorite", favorite);
                args.put("assign_uid", request.getAssignUid());
            } catch (Exception e) {
            }
            final boolean favorited = favorite;
            DrupalApiRequest dataRequest = new DrupalApiRequest(
                    "card/favorite/add", args);
            dataRequest.setApiListener(
                    new DrupalApiRequest.ApiListener() {
                        @Override
                        public void onTimeout() {
                            msgCardData.error("Time out");
                        }

                        @Override
                        public void onResult(DrupalApiResult result) {
                            if (result.isSuccess()) {
                                // On the favorites page a change goes through removeFavoriteCard;
                                // anywhere else only the card's favorite state is set. onFavorite
                                // runs after either call.
                                if (request.isFavoritePage()) {
                                    msgCardData.removeFavoriteCard(mid, favorited, request.getAssignUid());
                                } else {
                                    msgCardData.setCardFavorite(mid, favorited, request.getAssignUid());
                                }
                                msgCardData.onFavorite(favorited);
                            } else {
                                msgCardData.error(result.getMessages());
                            }
                        }
                    }
            );
            op.executeAction(dataRequest);
        }
    }

    /**
     * Deletes a card by mid through group/community/delCard, with no check that the mid is
     * positive. On success an optional card_replace string from extra is passed to onCardDel, or
     * null when there is no extra object.
     */
    private void onCardDel(final MsgCardRequest request) {
        JSONObject args = new JSONObject();
        try {
            args.put("mid", request.getMid());
        } catch (Exception e) {
        }
        DrupalApiRequest dataRequest = new DrupalApiRequest(
                "group/community/delCard", args);
        dataRequest.setApiListener(
                new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        msgCardData.error("Time out");
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if (result.isSuccess()) {
                            try {
                                String delString = null;
                                if (result.getExtra() != null) {
                                    // As with comments, a missing card_replace key makes getString
                                    // throw, so the catch reports an error and onCardDel is not
                                    // called.
                                    delString = result.getExtra().getString("card_replace");
                                }
                                msgCardData.onCardDel(request.getMid(), delString);
                            } catch (Exception e) {
                                msgCardData.error(e.getMessage());
                            }
                        } else {
                            msgCardData.error(result.getMessages());
                        }
                    }
                }
        );
        op.executeAction(dataRequest);

    }

    /**
     * Sends mid, title and content to group/community/editCard; on success the same three values
     * from the request are applied locally through onCardEdit.
     */
    private void onCardEdit(final MsgCardRequest request) {
        JSONObject args = new JSONObject();
        try {
            args.put("mid", request.getMid());
            args.put("title", request.getTitle());
            args.put("content", request.getContent());
        } catch (Exception e) {
        }
        DrupalApiRequest dataRequest = new DrupalApiRequest(
                "group/community/editCard", args);
        dataRequest.setApiListener(
                new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        msgCardData.error("Time out");
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if (result.isSuccess()) {
                            try {
                                msgCardData.onCardEdit(request.getMid(), request.getTitle(), request.getContent());
                            } catch (Exception e) {
                                msgCardData.error(e.getMessage());
                            }
                        } else {
                            msgCardData.error(result.getMessages());
                        }
                    }
                }
        );
        op.executeAction(dataRequest);

    }

    /**
     * Sets or clears a card's sticky flag within a group. Two checks must pass before onCardSticky
     * runs: the call must succeed and its boolean result must be true. A false boolean reports the
     * result messages, while a failed call reports a fixed text.
     */
    private void cardSticky(final MsgCardRequest request) {
        JSONObject args = new JSONObject();
        try {
            args.put("mid", request.getMid());
            args.put("gid", request.getGid());
            args.put("sticky", request.isSticky());
        } catch (Exception e) {
        }
        DrupalApiRequest dataRequest = new DrupalApiRequest(
                "card/sticky", args);
        dataRequest.setApiListener(
                new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        msgCardData.error("Time out");
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if (result.isSuccess()) {
                            try {
                                if (result.getBoolean()) {
                                    msgCardData.onCardSticky(request.isSticky(), request.getMid());
                                } else {
                                    msgCardData.error(result.getMessages());
                                }
                            } catch (Exception e) {
                                msgCardData.error(e.getMessage());
                            }
                        } else {
                            msgCardData.error("not success");
                        }
                    }
                }
        );
        op.executeAction(dataRequest);
    }

    /**
     * Picture cards upload the file first and finish in addCard(request, fid) through
     * UploadRequestListener, with upload state keyed by gid. Other cards post at once; when an add
     * type is set it is sent under type and also used as the key for the link, so type X sends key
     * X holding getLink().
     */
    private void addCard(final MsgCardRequest request) {
        if (request.getAddType() != null && request.getAddType().equals("picture")) {
            File file = request.getFile();
            UploadRequest uploadRequest = new UploadRequest(file, true);
            uploadRequest.setUploadListener(new UploadRequestListener(request));
            msgCardData.startCardImageUpload(request.getGid());
            op.executeAction(uploadRequest);
        } else {
            JSONObject args = new JSONObject();
            try {
                args.put("gid", request.getGid());
                args.put("title", request.getTitle());
                args.put("content", request.getContent());

                if (request.getAddType() != null) {
                    args.put("type", request.getAddType());
                    args.put(request.getAddType(), request.getLink());
                }
            } catch (Exception e) {
                // A JSON failure while building the arguments reports the error and returns before
                // any request is sent.
                msgCardData.error(e.getMessage());
                return;
            }
            DrupalApiRequest dataRequest = new DrupalApiRequest(
                    "group/community/addCard", args);
            dataRequest.setApiListener(
                    new DrupalApiRequest.ApiListener() {
                        @Override
                        public void onResult(DrupalApiResult result) {
                            if (result.isSuccess()) {
                                msgCardData.communityCardAdd();
                            } else {
                                // A failed result without data is reported through error; one with
                                // data goes through netError, here with the result messages.
                                if (result.getData() == null) {
                                    msgCardData.error(result.getMessages());
                                } else if (result.getData() != null) {
                                    msgCardData.netError(result.getMessages());
                                }
                            }
                        }

                        @Override
                        public void onTimeout() {
                            msgCardData.error(context.getString(R.string.timeout_try_again));
                        }

                    }
            );
            op.executeAction(dataRequest);
        }
    }

    /**
     * Finishes the picture card path by stopping the gid-keyed upload as succeeded or failed. Only
     * on success does it call communityCardAdd and complete the request; on failure, netError
     * receives the result data as text rather than the messages.
     */
    private class AddCardListener implements DrupalApiRequest.ApiListener {

        private MsgCardRequest request;

        public AddCardListener(MsgCardRequest request) {
            this.request = request;
        }

        @Override
        public void onResult(DrupalApiResult result) {
            if (result.isSuccess()) {
                msgCardData.stopCardImageUpload(request.getGid(), true);
                msgCardData.communityCardAdd();
                actionComolete(request);
            } else {
                msgCardData.stopCardImageUpload(request.getGid(), false);
                if (result.getData() == null) {
                    msgCardData.error(result.getMessages());
                } else if (result.getData() != null) {
                    msgCardData.netError(result.getData().toString());
                }
            }
        }

        @Override
        public void onTimeout() {
            msgCardData.stopCardImageUpload(request.getGid(), false);
            msgCardData.error(context.getString(R.string.timeout_try_again));
        }
    }

    /**
     * Shared by picture comments and picture cards: action type 1 is treated as a comment keyed by
     * mid, and any other type as a card keyed by gid, for stopping, progress and the follow-up
     * request.
     */
    private class UploadRequestListener implements UploadRequest.UploadListener {

        private MsgCardRequest request;

        public UploadRequestListener(MsgCardRequest request) {
            this.request = request;
        }

        @Override
        public void onTimeout() {
            if (request.getActionType() == 1) {
                msgCardData.stopCardImageUpload(request.getMid(), false);
            } else {
                msgCardData.stopCardImageUpload(request.getGid(), false);
            }
            msgCardData.error(context.getString(R.string.timeout_try_again));
        }

        @Override
        public void onResult(DrupalApiResult result) {
            if (result.isSuccess()) {
                try {
                    // The file id is read from the fid field of the reply object and passed to the
                    // second step. A missing fid throws, and the catch only reports the exception
                    // message.
                    if (request.getActionType() == 1) {
                        postCommentRequest(request, result.getJsonObject().getInt("fid"));
                    } else {
                        addCard(request, result.getJsonObject().getInt("fid"));
                    }
                } catch (Exception e) {
                    msgCardData.error(e.getMessage());
                }
            } else {
                // On failure the upload is stopped under the key chosen by action type, then
                // reported through error, or through netError with the result data as text.
                if (request.getActionType() == 1) {
                    msgCardData.stopCardImageUpload(request.getMid(), false);
                } else {
                    msgCardData.stopCardImageUpload(request.getGid(), false);
                }
                if (result.getData() == null) {
                    msgCardData.error(result.getMessages());
                } else if (result.getData() != null) {
                    msgCardData.netError(result.getData().toString());
                }
            }
        }

        /**
         * Forwards progress and max unchanged under the same mid or gid key that was used when the
         * upload started.
         */
        @Override
        public void onProgress(int progress, int max) {
            if (request.getActionType() == 1) {
                msgCardData.setCardAddImageProgress(request.getMid(), progress, max);
            } else {
                msgCardData.setCardAddImageProgress(request.getGid(), progress, max);
            }
        }
    }

    /**
     * Second step of a picture card. A fid of 0 or less stops the upload as failed and reports an
     * error. Otherwise the card is posted like the text path but with fid under the add type key;
     * for example type picture with fid 12 sends picture 12, and AddCardListener handles the
     * reply.
     */
    private void addCard(MsgCardRequest request, int fid) {
        if (fid > 0) {
            JSONObject args;
            try {
                args = new JSONObject();
                args.put("gid", request.getGid());
                args.put("title", request.getTitle());
                args.put("content", request.getContent());

                if (request.getAddType() != null) {
                    args.put("type", request.getAddType());
                    args.put(request.getAddType(), fid);
                }
                DrupalApiRequest dataRequest = new DrupalApiRequest(
                        "group/community/addCard", args);
                dataRequest.setApiListener(
                        new AddCardListener(request)
                );
                op.executeAction(dataRequest);
            } catch (JSONException e) {
                msgCardData.error(e.getMessage());
            }
        } else {
            msgCardData.stopCardImageUpload(request.getGid(), false);
            msgCardData.error("Add card without file");
        }
    }

    /**
     * Uses the same page scheme as the other feeds: a reset clears the message list through
     * setMsgList and starts at 0, otherwise it continues at the popular page number plus one.
     */
    private boolean loadPopularCardList(final MsgCardRequest request) {
        final ApiPagerListener pager = new ApiPagerListener(request) {

            @Override
            public void onTimeout() {
                msgCardData.error(context.getString(R.string.timeout_refresh));
                actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray resultData = result.getJsonArray();
                        if (resultData != null) {
                            // The reply's page number is stored as the popular page, and the
                            // popular list pager receives it plus one with the page max.
                            popularPageNo = result.getPageNo();
                            msgCardData.setPopularPageNo(popularPageNo);
                            msgCardData.popularListPager(resultData,
                                    popularPageNo + 1, result.getPageMax());
                        } else {
                            msgCardData.error("null list");
                        }
                    } catch (JSONException e) {
                        msgCardData.error(e.getMessage());
                    }
                } else {
                    if (result.getData() == null) {
                        msgCardData.error(result.getMessages());
                    } else if (result.getData() != null) {
                        msgCardData.netError(result.getMessages());
                    }
                }
                // Completion is called once after every outcome: success, null list, JSON error or
                // server failure.
                actionComolete(getRequest());
            }
        };
        if (request.isPopularReset()) {
            op.executeAction(new TrashClearRequest(1, "oral/mepub"));
            msgCardData.setMsgList(null);
            popularPageNo = 0;
        } else {
            popularPageNo = msgCardData.getPopularPageNo();
            popularPageNo++;
        }
        return pagerPopularCardList(pager, popularPageNo);

    }

    /**
     * Sends card/feed, ten per page, with category when set and popular true only when sorting by
     * popularity; a false value is left out instead of being sent.
     */
    private boolean pagerPopularCardList(final ApiPagerListener pager, int page) {
        boolean started = false;
        MsgCardRequest request = (MsgCardRequest) pager.getRequest();
        if (request == null) {
            actionComolete(pager.getRequest());
        } else {
            JSONObject args = new JSONObject();
            try {
                if (request.getCategory() != null) {
                    args.put("category", request.getCategory());
                }
                if (request.isSortBypopulay()) {
                    args.put("popular", request.isSortBypopulay());
                }

            } catch (JSONException e) {
                msgCardData.error(e.getMessage());
            }
            DrupalApiRequest dataRequest = new DrupalApiRequest(
                    "card/feed", args);
            dataRequest.setPager(10, page);
            dataRequest.setApiListener(pager);
            op.executeAction(dataRequest);
            started = true;
        }
        return started;
    }

    /**
     * Reports a comment with a positive cm_id, sending the request's comment text as the reason;
     * on success onCommentSucks receives the same id and text.
     */
    private void commentSucks(final MsgCardRequest request) {
        final int cm_id = request.getCMID();
        if (cm_id > 0) {
            final String commentStr = request.getComment();
            JSONObject args = new JSONObject();
            try {
                args.put("cm_id", cm_id);
                args.put("reason", commentStr);
            } catch (Exception e) {
            }
            DrupalApiRequest dataRequest = new DrupalApiRequest(
                    "card/comment/sucks", args);
            dataRequest.setApiListener(
                    new DrupalApiRequest.ApiListener() {
                        @Override
                        public void onTimeout() {
                            msgCardData.error("Time out");
                        }

                        @Override
                        public void onResult(DrupalApiResult result) {
                            if (result.isSuccess()) {
                                try {
                                    msgCardData.onCommentSucks(cm_id, commentStr);
                                } catch (Exception e) {
                                    msgCardData.error(e.getMessage());
                                }
                            } else {
                                msgCardData.error(result.getMessages());
                            }
                        }
                    }
            );
            op.executeAction(dataRequest);

        }

    }

    /**
     * Reports a card with a positive mid, sending the request's comment text as the reason to
     * card/sucks; on success onCardSucks receives the same mid and text.
     */
    private void cardSucks(final MsgCardRequest request) {
        final int mid = request.getMid();
        if (mid > 0) {
            final String commentStr = request.getComment();
            JSONObject args = new JSONObject();
            try {
                args.put("mid", mid);
                args.put("reason", commentStr);
            } catch (Exception e) {
            }
            DrupalApiRequest dataRequest = new DrupalApiRequest(
                    "card/sucks", args);
            dataRequest.setApiListener(
                    new DrupalApiRequest.ApiListener() {
                        @Override
                        public void onTimeout() {
                            msgCardData.error("Time out");
                        }

                        @Override
                        public void onResult(DrupalApiResult result) {
                            if (result.isSuccess()) {
                                try {
                                    msgCardData.onCardSucks(mid, commentStr);
                                } catch (Exception e) {
                                    msgCardData.error(e.getMessage());
                                }
                            } else {
                                msgCardData.error(result.getMessages());
                            }
                        }
                    }
            );
            op.executeAction(dataRequest);

        }

    }

    /**
     * Recovers either a card or a comment through one shared listener. Success calls onRecover
     * with no arguments, so the wall data is not told which kind was restored.
     */
    private void onRecover(final MsgCardRequest request) {
        String apiPath = null;
        JSONObject args = new JSONObject();
        try {
            // action 20 re-enables a card, otherwise a comment is recovered
            if (request.getActionType() == 20) {
                apiPath = "card/enable";
                args.put("mid", request.getMid());
            } else {
                apiPath = "card/comment/recovery";
                args.put("cm_id", request.getCMID());
            }
        } catch (Exception e) {
        }
        // No id check is made here, so a zero or negative mid or cm_id is still sent to the chosen
        // path.
        DrupalApiRequest dataRequest = new DrupalApiRequest(
                apiPath, args);
        dataRequest.setApiListener(
                new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        msgCardData.error("Time out");
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if (result.isSuccess()) {
                            try {
                                msgCardData.onRecover();
                            } catch (Exception e) {
                                msgCardData.error(e.getMessage());
                            }
                        } else {
                            msgCardData.error(result.getMessages());
                        }
                    }
                }
        );
        op.executeAction(dataRequest);
    }

}
