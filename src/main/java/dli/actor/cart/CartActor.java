/*
 * Turns cart requests into calls on the shop web service and routes each reply back to the
 * CartData carried by the operation. execute reads the action type and dispatches to one of four
 * private methods. Each method checks an id, builds a JSON body, attaches a listener and hands the
 * request to the operation through executeAction. Replies arrive later in the listener, which
 * reports success, a request-specific error or netError on the CartData captured for that call.
 * The Context is used only to load the timeout message.
 */
package dli.actor.cart;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.log.RTILog;
import dli.mepub.controller.R;
import dli.model.action.IActionRequest;
import dli.model.bonus.CartData;
import dli.model.operationdata.IOperationData;

import org.json.JSONException;
import org.json.JSONObject;

public class CartActor extends Actor {
    private CartData cartData;
    private IOperationData op;
    /**
     * Used only to resolve the localized timeout text shown through the CartData error callbacks.
     */
    private Context context;
    public CartActor(Context context){
        this.context = context;
    }
    @Override
    public boolean execute(IActionRequest action, IOperationData operation) {
        // op and cartData are instance fields that each call overwrites. Each request's
        // callbacks use the cartData captured when that request was built.
        op = operation;
        // An operation that does not carry cart data is ignored, so no request is sent and no
        // callback fires.
        if (operation instanceof CartData.ICartOperationData) {
            cartData = ((CartData.ICartOperationData)operation).getCartData();
            // 0: load list, 1: add, 2: remove, 3: update
            switch (action.getActionType()){
                case 0:{
                    loadCartList((CartRequest) action);
                    break;
                }
                case 1:{
                    addToCart((CartRequest) action);
                    break;
                }
                case 2:{
                    remove((CartRequest) action);
                    break;
                }
                case 3:{
                    motify((CartRequest) action);
                    break;
                }
            }
        }

        // Returns false on every path, even after a request was dispatched. Results reach callers
        // only through the CartData callbacks.
        return false;
    }

    @Override
    public boolean canDo(IActionRequest action) {
        return action instanceof CartRequest;
    }

    private void loadCartList(CartRequest action){
        // Copied into a final local so the listener reports to this call's CartData even if a
        // later execute replaces the field before the reply arrives.
        final CartData cartData = this.cartData;
        DrupalApiRequest request = new DrupalApiRequest("SHOP", "wsBridge", "shop/cart/list", new JSONObject(), 2);
        request.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onTimeout() {
                cartData.cartDataLoadError(context.getString(R.string.timeout_try_again));
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        // A successful reply with no JSON object triggers no callback at all, so
                        // the CartData stays unchanged and is not told the load finished.
                        if(result.getJsonObject()!=null){
                            cartData.setCartData(result.getJsonObject());
                        }
                    } catch (JSONException e) {
                        cartData.cartDataLoadError(e.getMessage());
                        e.printStackTrace();
                    }
                } else if (result.getData() == null) {
                    cartData.cartDataLoadError(result.getMessages());
                }else if (result.getData() != null) {
                    cartData.netError(result.getMessages());
                }
            }
        });
        op.executeAction(request);
    }
    private void addToCart(CartRequest action){
        final CartData cartData = this.cartData;
        // A product id of zero or less is rejected locally without contacting the server. For
        // example, pid 5 with quantity 2 sends {"pid":5,"quantity":2}.
        if(action.getPid()>0){
            try {
                DrupalApiRequest request = new DrupalApiRequest("SHOP", "wsBridge", "shop/cart/add", new JSONObject().put("pid", action.getPid()).put("quantity", action.getQuantity()), 2);
                request.setApiListener(new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        cartData.addToCartError(context.getString(R.string.timeout_try_again));
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if (result.isSuccess()) {
                            cartData.addToCart();
                        } else if (result.getData() == null) {
                            cartData.addToCartError(result.getMessages());
                        }else if (result.getData() != null) {
                            cartData.netError(result.getMessages());
                        }
                    }
                });
                op.executeAction(request);
            } catch (JSONException e) {
                cartData.addToCartError(e.getMessage());
            }
        }else {
            cartData.addToCartError("Not Correct ProductID");
        }

    }
    private void remove(CartRequest action){
        final CartData cartData = this.cartData;
        // Only positive line item ids are sent. For example, id 12 becomes {"line_item_id":12}.
        if(action.getLineItemId()>0){
            try {
                DrupalApiRequest request = new DrupalApiRequest("SHOP", "wsBridge", "shop/cart/delete", new JSONObject().put("line_item_id", action.getLineItemId()), 2);
                request.setApiListener(new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        cartData.removeError(context.getString(R.string.timeout_try_again));
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if (result.isSuccess()) {
                            cartData.remove();
                        } else if (result.getData() == null) {
                            cartData.removeError(result.getMessages());
                        }else if (result.getData() != null) {
                            cartData.netError(result.getMessages());
                        }
                    }
                });
                op.executeAction(request);
            } catch (JSONException e) {
                cartData.removeError(e.getMessage());
            }
        }else {
            cartData.removeError("Not Correct ProductID");
        }

    }
    private void motify(CartRequest action){
        final CartData cartData = this.cartData;
        // The order id must be positive. The list from the request is sent unchanged under
        // "line_item" alongside it.
        if(action.getOrderId()>0){
            try {
                JSONObject object = new JSONObject();
                object.put("order_id", action.getOrderId());
                object.put("line_item", action.getList());
                RTILog.e("args",object.toString());
                DrupalApiRequest request = new DrupalApiRequest("SHOP", "wsBridge", "shop/cart/update", object, 2);
                request.setApiListener(new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        cartData.motifyError(context.getString(R.string.timeout_try_again));
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if (result.isSuccess()) {
                            cartData.motify();
                        } else if (result.getData() == null) {
                            cartData.motifyError(result.getMessages());
                        }else if (result.getData() != null) {
                            cartData.netError(result.getMessages());
                        }
                    }
                });
                // Dispatch happens only after the listener is attached, so a fast reply cannot
                // arrive without a handler.
                op.executeAction(request);
            } catch (JSONException e) {
                cartData.motifyError(e.getMessage());
            }
        }else {
            cartData.motifyError("Not Correct ProductID");
        }

    }
}
