/*
 * Turns family-account requests into calls on the Drupal API under group/family, and reports each
 * outcome into the FamilyData held by the current operation. execute stores the operation and its
 * FamilyData, then picks one private method by action type. Each method builds a post body,
 * attaches a listener and hands the request to the operation to run. Every listener follows one
 * pattern: success goes to a FamilyData callback, a failure without data goes to familyError, a
 * failure with data goes to netError, and a timeout sends a localized retry message to
 * familyError.
 */
package dli.actor.user;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.FamilyData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家庭
 */
@SuppressWarnings("unchecked")
public class FamilyActor extends Actor {

    /**
     * Used only to look up the localized timeout message inside the listeners.
     */
    private Context context;

    /**
     * Operation from the latest execute call; every API request built here is submitted through
     * it, and it is overwritten on each call.
     */
    private IOperationData op;

    /**
     * Receiver for all results and errors. It is set from op before any dispatch, and listeners
     * read the field when they fire, so they use whatever the latest execute stored.
     */
    private FamilyData familyData;

    public FamilyActor(Context context) {
        super();
        this.context = context;
    }

    /**
     * Does nothing when the operation holds no FamilyData, so no request is sent and no error is
     * reported. Unknown action types fall to default and are ignored. Returns false whatever was
     * dispatched.
     */
    @Override
    public boolean execute(IActionRequest act, IOperationData operation) {
        op = operation;
        if (FamilyData.hasData(op)) {
            familyData = FamilyData.getData(op);

            // Each case casts to FamilyRequest; canDo accepts only FamilyRequest instances, so
            // callers are expected to check canDo before calling execute.
            switch (act.getActionType()) {
                case FamilyRequest.ACTION_ADD_PARENT:
                    addParent((FamilyRequest) act);
                    break;
                case FamilyRequest.ACTION_ADD_CHILD:
                    addChild((FamilyRequest) act);
                    break;
                case FamilyRequest.ACTION_ADD_CHILDS:
                    addChilds((FamilyRequest) act);
                    break;
                case FamilyRequest.ACTION_GET_CHILDS:
                    getChilds((FamilyRequest) act);
                    break;
                case FamilyRequest.ACTION_DEL_CHILD:
                    delChild((FamilyRequest) act);
                    break;
                case FamilyRequest.ACTION_FAMILY_GROUPS:
                    getChildClass((FamilyRequest) act);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean canDo(IActionRequest act) {
        // Accepts any FamilyRequest whatever its action type; execute does the filtering by type.
        return act instanceof FamilyRequest;
    }

    /**
     * 新增家長段帳號
     */
    private void addParent(FamilyRequest request) {
        try {
            // The post carries the account, the password, the identity under title and the display
            // name under localized_name. Mail is added only when getMail is non-null, and
            // FamilyRequest turns an empty mail into null.
            JSONObject post = new JSONObject();
            post.put("parent", ((FamilyRequest) request).getParentAccount());
            post.put("pass", ((FamilyRequest) request).getParentPassword());
            post.put("title", ((FamilyRequest) request).getParentIdentity());
            post.put("localized_name", ((FamilyRequest) request).getParentName());

            if (((FamilyRequest) request).getMail()!= null) {
                post.put("mail", ((FamilyRequest) request).getMail());
            }

            // The phone is sent as a one-element JSON array and is skipped when null or empty; for
            // example, phone "0912" posts phones ["0912"].
            if ( ( ( FamilyRequest ) request).getPhone() != null && ( ( FamilyRequest ) request).getPhone().length() > 0 ) {
                JSONArray phones = new JSONArray();
                phones.put(((FamilyRequest) request).getPhone());
                post.put("phones", phones);
            }

            DrupalApiRequest addParent = new DrupalApiRequest(
                    "group/family/addParent", post, 2);
            addParent.setApiListener(new DrupalApiRequest.ApiListener() {
                @Override
                public void onTimeout() {
                    familyData.familyError(context.getString(R.string.timeout_try_again));
                }

                @Override
                public void onResult(DrupalApiResult response) {
                    // isSuccess is already true inside this branch, so isParentAdd receives true.
                    // Failures split on getData: null data goes to familyError, and any other data
                    // goes to netError, so every failed result lands in one of the two.
                    if ( response.isSuccess()) {
                        familyData.isParentAdd(response.isSuccess());
                    } else if ( response.getData() == null){
                        familyData.familyError(response.getMessages());
                    } else if ( response.getData() != null){
                        familyData.netError(response.getMessages());
                    }
                }
            });
            op.executeAction(addParent);

        } catch ( JSONException e ) {
            // A JSONException from building the body is reported as familyError with the literal
            // text "error", and no request is sent.
            familyData.familyError("error");
        }
    }

    /**
     * 新增學生帳號
     */
    private void addChild(FamilyRequest request) {
        try {
            JSONObject post = new JSONObject();
            // The child's account and password are read through the parent account and password
            // getters, which the three-argument FamilyRequest constructor fills; the separate
            // child fields are not read here.
            post.put("child", ((FamilyRequest) request).getParentAccount());
            post.put("pass", ((FamilyRequest) request).getParentPassword());

            DrupalApiRequest addChild = new DrupalApiRequest("group/family/addChild",
                    post, 2);
            addChild.setApiListener(new DrupalApiRequest.ApiListener() {
                @Override
                public void onTimeout() {
                    familyData.familyError(context.getString(R.string.timeout_try_again));
                }

                @Override
                public void onResult(DrupalApiResult response) {
                    if ( response.isSuccess()) {
                        familyData.isChildAdd(response.isSuccess());
                    } else if ( response.getData() == null){
                        familyData.familyError(response.getMessages());
                    } else if ( response.getData() != null){
                        familyData.netError(response.getMessages());
                    }
                }
            });
            op.executeAction(addChild);

        } catch ( JSONException e ) {
            familyData.familyError("error");
        }
    }

    /**
     * 新增子帳號
     */
    private void addChilds(FamilyRequest request) {
        // Posts the request's JSONObject unchanged as the whole body, so the caller builds the
        // full payload through the FamilyRequest(int, JSONObject) constructor. Nothing here puts
        // into JSON, so there is no outer try.
        DrupalApiRequest setBookSell = new DrupalApiRequest("group/family/addChildren",
                request.getChilds(), 2);
        setBookSell.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onTimeout() {
                familyData.familyError(context.getString(R.string.timeout_try_again));
            }

            @Override
            public void onResult(DrupalApiResult response) {
                if ( response.isSuccess()) {
                    // Any exception from getJsonObject or isChildsAdd is reported as familyError
                    // "JSONException".
                    try {
                        familyData.isChildsAdd(response.isSuccess(),
                                response.getJsonObject());
                    } catch (Exception e) {
                        familyData.familyError("JSONException");
                    }
                } else if ( response.getData() == null){
                    familyData.familyError(response.getMessages());
                } else if ( response.getData() != null){
                    familyData.netError(response.getMessages());
                }
            }
        });
        op.executeAction(setBookSell);
    }

    /**
     * 取得子帳號
     */
    private void getChilds(FamilyRequest request) {
        // Sends an empty JSON object as the body; the server works out which children to return.
        DrupalApiRequest setBookSell = new DrupalApiRequest(
                "group/family/getChildren",
                new JSONObject());
        setBookSell.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onTimeout() {
                familyData.familyError(context.getString(R.string.timeout_try_again));
            }

            @Override
            public void onResult(DrupalApiResult response) {
                if ( response.isSuccess()) {
                    try {
                        familyData.getChilds(response.isSuccess(),
                                response.getJsonObject());

                    } catch (Exception e) {
                        // A failed read of the response object still reports success, with an
                        // empty JSONObject, so the caller sees an empty child list instead of an
                        // error.
                        familyData.getChilds(response.isSuccess(),
                                new JSONObject());
                    }
                } else if ( response.getData() == null){
                    familyData.familyError(response.getMessages());
                } else if ( response.getData() != null){
                    familyData.netError(response.getMessages());
                }
            }
        });
        op.executeAction(setBookSell);
    }

    /**
     * 刪除子帳號
     */
    private void delChild(FamilyRequest request) {
        try {
            JSONObject post = new JSONObject();
            // The child uid is posted as an int, and it is 0 when the request was built without a
            // uid.
            post.put("child", ((FamilyRequest) request).getChildUid());

            DrupalApiRequest setBookSell = new DrupalApiRequest("group/family/delChild", post);
            setBookSell.setApiListener(new DrupalApiRequest.ApiListener() {
                @Override
                public void onTimeout() {
                    familyData.familyError(context.getString(R.string.timeout_try_again));
                }

                @Override
                public void onResult(DrupalApiResult response) {
                    if ( response.isSuccess()) {

                        familyData.delChilds(response.isSuccess());
                    } else if ( response.getData() == null){
                        familyData.familyError(response.getMessages());
                    } else if ( response.getData() != null){
                        familyData.netError(response.getMessages());
                    }
                }
            });
            op.executeAction(setBookSell);

        } catch ( JSONException e ) {
            familyData.familyError("JSONException");
        }
    }

    /**
     * 取得屬於家庭組的班級
     */
    private void getChildClass(FamilyRequest request) {
        // Passes null as the body, where getChilds passes an empty object.
        DrupalApiRequest setBookSell = new DrupalApiRequest("group/family/getChildrenClass", null);
        setBookSell.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onTimeout() {
                familyData.familyError(context.getString(R.string.timeout_try_again));
            }

            @Override
            public void onResult(DrupalApiResult response) {
                if ( response.isSuccess()) {
                    try {
                        // The array is cast to JSONArray. Any exception, including a failed cast,
                        // prints its stack trace and becomes familyError "JSONException".
                        familyData.getGroups(response.isSuccess(),
                                (JSONArray) response.getJsonArray());
                    } catch (Exception e) {
                        e.printStackTrace();
                        familyData.familyError("JSONException");
                    }
                } else if ( response.getData() == null){
                    familyData.familyError(response.getMessages());
                } else if ( response.getData() != null){
                    familyData.netError(response.getMessages());
                }
            }
        });
        op.executeAction(setBookSell);
    }
}
