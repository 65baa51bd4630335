/*
 * Holds the action type and parameters for one exchange action: a product id, a record state
 * filter, a reset flag and contact data. The constructors set different subsets, so unset values
 * stay 0, false, null or -1 for the state. A state of -1 tells the record load to send no state
 * filter.
 */
package dli.actor.exchange;

import dli.actor.book.ActionRequest;

import org.json.JSONObject;

public class ExchangeRequest extends ActionRequest{

    public static final int ACTION_EXCHANGE_LOAD_LIST = 0;
    public static final int ACTION_EXCHANGE_LOAD_DETAIL = 1;
    public static final int ACTION_EXCHANGE_SUBMIT = 2;
    public static final int ACTION_EXCHANGE_RECORD = 3;

    public static final int REQUEST_PID = 98;
    public static final int REQUEST_STATE = 99;

    private JSONObject contact;
    private boolean reset;
    private int ex_id, state = -1;

    public ExchangeRequest(int actionType){
        this.actionType = actionType;
    }

    /**
     * reqType chooses where reqId goes: REQUEST_PID stores it as the product id, REQUEST_STATE
     * stores it as the state only if it is 0 or more, and any other reqType stores nothing. For
     * example, reqId -3 with REQUEST_STATE leaves the state at -1.
     */
    public ExchangeRequest(int actionType, int reqId, int reqType){
        this.actionType = actionType;
        if(reqType == REQUEST_PID){
            ex_id = reqId;
        }else if(reqType == REQUEST_STATE){
            if(reqId >= 0)
                state = reqId;
        }
    }

    /**
     * Note the order: the product id comes first and the action type second, the reverse of the
     * constructor above.
     */
    public ExchangeRequest(int ex_id, int actionType){
        this.actionType = actionType;
        this.ex_id = ex_id;
    }

    /**
     * The state is stored without the check above, so a negative value other than -1 also turns
     * off the state filter.
     */
    public ExchangeRequest(int actionType, int state, boolean reset){
        this.actionType = actionType;
        this.reset = reset;
        this.state = state;
    }

    public ExchangeRequest(boolean reset){
        actionType = ACTION_EXCHANGE_LOAD_LIST;
        this.reset = reset;
    }

    public void setContact(JSONObject contact){
        this.contact = contact;
    }
    public JSONObject getContact(){
        return contact;
    }

    public boolean isReset(){
        return reset;
    }

    public int getExID(){
        return ex_id;
    }

    public int getState(){
        return state;
    }

}
