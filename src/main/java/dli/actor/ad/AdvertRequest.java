/*
 * Carries an advert id and an op value as an action of type 0, the click type that AdvertActor
 * handles.
 */
package dli.actor.ad;

import dli.actor.book.ActionRequest;

public class AdvertRequest extends ActionRequest {
	
	public static final int ACTION_ADVERT_CLICK = 0;
	private int ad_id;
	private int op;
	
	public AdvertRequest(int ad_id,int op) {
		this.actionType = ACTION_ADVERT_CLICK;
		this.ad_id = ad_id;
		this.op = op;
	}
	
	public int getAdvertID(){
		return ad_id;
	}
	
	public int getOP(){
		return op;
	}

}
