/*
 * Registers and unregisters a device push key through pushNotify/deviceReg and
 * pushNotify/deviceUnbind, and reports each result to PushMsgData. execute takes PushMsgData from
 * the operation when it implements IPushMsgOperationData, then dispatches on the action type. A
 * timeout and a failure both go to the same addReg or delReg callback with false and a message,
 * and success passes a null message.
 */
package dli.actor.user;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.PushMsgData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推播
 */
@SuppressWarnings("unchecked")
public class PushMsgActor extends Actor {
    private Context context;

    private IOperationData op;

    private PushMsgData pushMsgData;

    public PushMsgActor(Context context) {
        super();
        this.context = context;
    }

    /**
     * Dispatches even when the operation does not implement IPushMsgOperationData; pushMsgData
     * then keeps whatever an earlier call stored. Returns false in every case.
     */
    @Override
    public boolean execute(IActionRequest act, IOperationData operation) {
        op = operation;

        if (op instanceof PushMsgData.IPushMsgOperationData)
            pushMsgData = ((PushMsgData.IPushMsgOperationData)op).getPushMsgData();

        switch (act.getActionType()) {
            case PushMsgRequest.ACTION_GCM_ADD_REGID:
                add_regId((PushMsgRequest) act);
                break;
            case PushMsgRequest.ACTION_GCM_DEL_REGID:
                del_regId((PushMsgRequest) act);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean canDo(IActionRequest act) {
        return act instanceof PushMsgRequest;
    }

    /**
     * 加入GCM註冊碼
     */
    private void add_regId(PushMsgRequest request) {
        try {
            // Posts app_id, service and push_key. Only the four-string PushMsgRequest constructor
            // sets the app id and the service code.
            JSONObject postData = new JSONObject();
            postData.put("app_id",request.getAppID());
            postData.put("service", request.getServiceCode());
            postData.put("push_key", request.getPush_key());
            DrupalApiRequest gcm1 = new DrupalApiRequest("pushNotify/deviceReg", postData );

            gcm1.setApiListener(new DrupalApiRequest.ApiListener() {
                @Override
                public void onTimeout() {
                    pushMsgData.addReg(false,
                            context.getString(R.string.timeout_try_again));
                }

                @Override
                public void onResult(DrupalApiResult response) {
                    if ( response.isSuccess()) {
                        // Success passes null, so a non-null message marks a failure or a timeout.
                        pushMsgData.addReg(response.isSuccess(), null);
                    } else {
                        pushMsgData.addReg(response.isSuccess(), response.getMessages());
                    }
                }
            });
            op.executeAction(gcm1);

        } catch (JSONException e) {
            // A JSONException is only printed; addReg is not called.
            e.printStackTrace();
        }
    }

    /**
     * 刪除GCM註冊碼
     */
    private void del_regId(PushMsgRequest request) {
        try {
            JSONObject postData = new JSONObject();
            // Unbinding needs only the push key.
            postData.put("push_key", request.getPush_key());

            DrupalApiRequest gcm1 = new DrupalApiRequest("pushNotify/deviceUnbind", postData);
            gcm1.setApiListener(new DrupalApiRequest.ApiListener() {

                @Override
                public void onTimeout() {
                    pushMsgData.delReg(false,
                            context.getString(R.string.timeout_try_again));
                }

                @Override
                public void onResult(DrupalApiResult response) {
                    if ( response.isSuccess()) {
                        pushMsgData.delReg(response.isSuccess(), null);
                    } else {
                        pushMsgData.delReg(response.isSuccess(), response.getMessages());
                    }

                }
            });
            op.executeAction(gcm1);

        } catch (JSONException e) {
            // A JSONException is only printed; delReg is not called.
            e.printStackTrace();
        }
    }
}
