/*
 * Reports an advert action to the server. execute keeps the operation data and, for the
 * advert-click type, builds a JSON body with the advert id and op value. It wraps that body in a
 * DrupalApiRequest for the advert/opReport command and sends it back through the same operation
 * data. The reply or a timeout marks that inner request complete.
 */
package dli.actor.ad;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.log.RTILog;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertActor extends Actor {

	//广告点击统计
	public static int AD_OP_OPERATIONAL = 2;
	public static int AD_OP_CLICK = 3;
	public static int AD_OP_RESPONSE = 4;
	public static int AD_OP_BUY = 5;
	
	/**
	 * Static, so it holds the operation data of the most recent execute on any instance;
	 * advertClick reads it when sending the report.
	 */
	private static IOperationData op;
	
	@Override
	public boolean execute(IActionRequest action,IOperationData operation) {
		op = operation;
		switch(action.getActionType()){
		case AdvertRequest.ACTION_ADVERT_CLICK:
			AdvertRequest advertRequest = (AdvertRequest) action;
			advertClick(advertRequest);
			break;
		}
		return false;
	}

	@Override
	public boolean canDo(IActionRequest action) {
		return (action instanceof AdvertRequest);
	}
	
	private void advertClick(AdvertRequest action){
		JSONObject parameter = new JSONObject();
		try {
			
			parameter.put("ad_id", action.getAdvertID());
			parameter.put("op", action.getOP());
			
		} catch (JSONException e) {}
		DrupalApiRequest advertRequest = new DrupalApiRequest("advert/opReport", 
				parameter);
		advertRequest.setApiListener(new DrupalApiRequest.ApiListener() {
			
			@Override
			public void onResult(DrupalApiResult result) {
				RTILog.e("Advertisment",result.isSuccess()+"");
				actionComolete(advertRequest);
			}
			
			@Override
			public void onTimeout() {
				actionComolete(advertRequest);
			}
		});
		
		op.executeAction(advertRequest);
	}

}
