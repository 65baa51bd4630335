/*
 * Serves exchange requests by turning each one into a DrupalApiRequest that is run through the
 * operation data, then passes the server's answer to the ExchangeData taken from that operation
 * data. execute stores the operation data and ExchangeData in fields and sends each action type to
 * its own method; the callbacks read those fields later, so a newer execute call replaces the
 * target of any answer still pending. The exchange list and the record list are paged, with the
 * page number kept in ExchangeData between calls and in a pageNo field shared by both lists.
 * Detail and submit each ask for one item by its id.
 */
package dli.actor.exchange;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.ApiPagerListener;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.trash.TrashClearRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.action.IActionRequest;
import dli.model.bonus.ExchangeData;
import dli.model.operationdata.IOperationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be given an IExchangeOperationData in execute; with any other operation data it does
 * nothing and returns false.
 */
public class ExchangeActor extends Actor {

    private Context context;
    private IOperationData op;
    private ExchangeData exchangeData;
    /**
     * Page number shared by the list and record loads; it is set before a request is sent and set
     * again from the server's page when the answer comes back.
     */
    private int pageNo;

    public ExchangeActor(Context context){
        this.context = context;
    }

    @Override
    public boolean execute(IActionRequest request, IOperationData op) {
        // Stored before the type check so that the helpers and their callbacks can run further
        // actions through op.
        this.op = op;
        if(op instanceof ExchangeData.IExchangeOperationData){
            exchangeData = ((ExchangeData.IExchangeOperationData)op).getExchangeData();
            switch(request.getActionType()){
                case ExchangeRequest.ACTION_EXCHANGE_LOAD_LIST:
                    // Only the two paged loads pass a result back; detail and submit break to the
                    // final false, as do unknown action types.
                    return loadExchangeList((ExchangeRequest)request);

                case ExchangeRequest.ACTION_EXCHANGE_LOAD_DETAIL:
                    loadExchangeDetail((ExchangeRequest)request);
                    break;

                case ExchangeRequest.ACTION_EXCHANGE_SUBMIT:
                    productExchange((ExchangeRequest)request);
                    break;

                case ExchangeRequest.ACTION_EXCHANGE_RECORD:
                    return loadRecordList((ExchangeRequest) request);
            }
        }
        return false;
    }

    @Override
    public boolean canDo(IActionRequest request) {
        if (request instanceof ExchangeRequest)
            return true;
        else
            return false;
    }

    /**
     * Loads one page of the exchange list. A reset clears trash, empties the list and starts at
     * page 0; otherwise it asks for the page after the one stored in ExchangeData, so a stored
     * page 2 asks for page 3.
     */
    private boolean loadExchangeList(final ExchangeRequest request){
        final ApiPagerListener lPagerListener = new ApiPagerListener(request) {
            @Override
            public void onTimeout() {
                exchangeData.ExchangeListError(context.getString(R.string.timeout_refresh));
                actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray resultData = result.getJsonArray();
                        if (resultData != null) {
                            // The page the server reports is stored, and ExchangeListPager gets
                            // that page plus one with the page max, so a server page 0 is passed
                            // on as 1.
                            pageNo = result.getPageNo();
                            exchangeData.setListPageNo(pageNo);
                            exchangeData.ExchangeListPager(resultData, pageNo + 1, result.getPageMax());
                            actionComolete(getRequest());
                        }else{
                            exchangeData.ExchangeListError("null list");
                            actionComolete(getRequest());
                        }
                    } catch (JSONException e) {
                        exchangeData.ExchangeListError(e.getMessage());
                        actionComolete(getRequest());
                    }
                } else {
                    // A failed result with no data goes to ExchangeListError; a failed result that
                    // still has data goes to onNetError.
                    if(result.getData() == null) {
                        exchangeData.ExchangeListError(result.getMessages());
                    }else
                        exchangeData.onNetError(result.getMessages());

                    actionComolete(getRequest());
                }
            }
        };
        // The trash clear is run before the list is emptied and the page reset, all before the
        // first page is asked for.
        if (request.isReset()) {
            //clear trash
            op.executeAction(new TrashClearRequest(1, "oral/mepub"));
            exchangeData.setExchangeList(null);
            pageNo = 0;
        } else
            pageNo = exchangeData.getListPageNo() + 1;

        return pagerProductList(lPagerListener, pageNo);
    }

    /**
     * Returns false and completes the action when the listener has no request; otherwise it sends
     * the request and returns true at once, before any answer comes back.
     */
    private boolean pagerProductList(ApiPagerListener pl , int pageNo){
        ExchangeRequest request = (ExchangeRequest) pl.getRequest();
        if (request == null) {
            actionComolete(pl.getRequest());
            return false;
        }
        JSONObject params = new JSONObject();
        try {
            // An id of 0 means no product filter, so pid is sent only for a nonzero id.
            if(request.getExID() != 0)
                params.put("pid", request.getExID());
        }catch (JSONException e) {
            exchangeData.ExchangeListError(e.getMessage());
        }
        final DrupalApiRequest drupalRequest = new DrupalApiRequest("bonus/exchange/feed", params);
        // Asks for pages of 5 items at the given page number.
        drupalRequest.setPager(5, pageNo);
        drupalRequest.setApiListener(pl);

        op.executeAction(drupalRequest);
        return true;
    }

    /**
     * Submits an exchange of one product with the request's contact data. Ids of 0 or less are
     * refused at once with a load error and nothing is sent.
     */
    private void productExchange(final ExchangeRequest request){
        if(request.getExID() > 0){
            try {
                JSONObject params = new JSONObject().put("pid", request.getExID());
                params.put("contact", request.getContact());
                final DrupalApiRequest drupalRequest = new DrupalApiRequest("bonus/exchange/submit", params);
                drupalRequest.setApiListener(new DrupalApiRequest.ApiListener() {

                    @Override
                    public void onTimeout() {
                        exchangeData.ExchangeLoadError(context.getString(R.string.timeout_try_again));
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if(result.isSuccess()){
                            JSONObject data = null;
                            try {
                                data = result.getJsonObject();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A successful result with a readable object reports its state and
                            // code strings; a parse failure or a failed result reports false, the
                            // server messages and the code -1.
                            if(data != null)
                                exchangeData.ExchangeProduct(true, data.optString("state"), data.optString("code"));
                            else
                                exchangeData.ExchangeProduct(false, result.getMessages(), "-1");
                        }else
                            exchangeData.ExchangeProduct(false, result.getMessages(), "-1");
                    }
                });

                op.executeAction(drupalRequest);
            } catch (JSONException e) {
                exchangeData.ExchangeLoadError(e.getMessage());
            }
        }else{
            exchangeData.ExchangeLoadError("out of Exchange index");
        }
    }

    /**
     * Loads one page of the exchange records in the same way as the list load, but keeps its page
     * number and list in the record fields of ExchangeData.
     */
    private boolean loadRecordList(final ExchangeRequest request){
        final ApiPagerListener lPagerListener = new ApiPagerListener(request) {
            @Override
            public void onTimeout() {
                exchangeData.ExchangeListError(context.getString(R.string.timeout_refresh));
                actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray resultData = result.getJsonArray();
                        if (resultData != null) {
                            pageNo = result.getPageNo();
                            exchangeData.setRecordPageNo(pageNo);
                            exchangeData.ExchangeRecordPager(resultData, pageNo + 1, result.getPageMax());
                            actionComolete(getRequest());
                        }else{
                            exchangeData.ExchangeListError("null list");
                            actionComolete(getRequest());
                        }
                    } catch (JSONException e) {
                        exchangeData.ExchangeRecordError(e.getMessage());
                        actionComolete(getRequest());
                    }
                } else {
                    if(result.getData() == null) {
                        exchangeData.ExchangeRecordError(result.getMessages());
                    }else
                        exchangeData.onNetError(result.getMessages());

                    actionComolete(getRequest());
                }
            }
        };
        // Reset clears trash, empties the record list and starts at page 0; otherwise the next
        // page is the stored record page plus one.
        if (request.isReset()) {
            //clear trash
            op.executeAction(new TrashClearRequest(1, "oral/mepub"));
            exchangeData.setRecordList(null);
            pageNo = 0;
        } else
            pageNo = exchangeData.getRecordPageNo() + 1;

        return pagerRecordList(lPagerListener, pageNo);
    }

    /**
     * Asks for pages of 15 records; like the list pager it returns false only when the listener
     * has no request.
     */
    private boolean pagerRecordList(ApiPagerListener pl , int pageNo){
        ExchangeRequest request = (ExchangeRequest) pl.getRequest();
        if (request == null) {
            actionComolete(pl.getRequest());
            return false;
        }
        JSONObject params = new JSONObject();
        try {
            // A state of -1 means no filter, so state is sent only when it is 0 or more.
            if(request.getState() > -1)
                params.put("state", request.getState());
        }catch (JSONException e) {
            exchangeData.ExchangeListError(e.getMessage());
        }
        final DrupalApiRequest drupalRequest = new DrupalApiRequest("bonus/exchange/task", params);
        drupalRequest.setPager(15, pageNo);
        drupalRequest.setApiListener(pl);

        op.executeAction(drupalRequest);
        return true;
    }

    /**
     * Loads the details of one product by id; ids of 0 or less give a load error without any
     * request.
     */
    private void loadExchangeDetail(final ExchangeRequest request){
        if(request.getExID() > 0){
            try {
                final DrupalApiRequest drupalRequest =
                        new DrupalApiRequest("bonus/exchange/load", new JSONObject().put("pid", request.getExID()), 0);
                drupalRequest.setApiListener(new DrupalApiRequest.ApiListener() {

                    @Override
                    public void onTimeout() {
                        exchangeData.ExchangeLoadError(context.getString(R.string.timeout_try_again));
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if(result.isSuccess()){
                            try {
                                exchangeData.ExchangeLoaded(result.getJsonObject());
                            } catch (JSONException e) {
                                exchangeData.ExchangeLoadError(null);
                            }
                        }else
                            exchangeData.ExchangeLoadError(result.getMessages());
                        // Completes the Drupal request built above after either answer; the
                        // timeout callback reports the error but makes no such call.
                        actionComolete(drupalRequest);
                    }
                });

                op.executeAction(drupalRequest);
            } catch (JSONException e) {
                exchangeData.ExchangeLoadError(e.getMessage());
            }
        }else{
            exchangeData.ExchangeLoadError("out of Exchange index");
        }
    }
}
