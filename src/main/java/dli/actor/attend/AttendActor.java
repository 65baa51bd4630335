/*
 * Turns each AttendRequest into a Drupal API call or a read or write of local preferences, then
 * pushes the outcome into the AttendWallData taken from the operation data. execute sets op and
 * attendWall again on each call, and the API listeners read those fields when a response arrives,
 * so results go to whichever wall the latest execute set. Suggestion names are stored as one JSON
 * array string in a private preferences file. Saving a new name rewrites that string and then
 * dispatches a suggest-list load that reads it back into the wall.
 */
package dli.actor.attend;

import android.content.Context;
import android.content.SharedPreferences;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.AttendWallData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendActor extends Actor{
	/**
	 * Set at the start of each execute whose operation data carries an attendance wall, and read
	 * later by every API callback.
	 */
	private AttendWallData attendWall;
	private IOperationData op;
	private Context context;
	private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private static final String PREFS_NAME = "Attend_Setting";
    private static final String PREFS_NAME_LIST = "suggestList";
    /**
     * Holds the time_stamp argument of the most recent attendance list load, or an empty string
     * when it could not be read.
     */
    private String inDate;
    private int attendID;
    
    public AttendActor(Context context) {
		super();
		this.context = context;
		this.settings = context.getSharedPreferences(PREFS_NAME, 0);
	}
    
	@Override
	public boolean execute(IActionRequest request, IOperationData data) {
		op=data;
		// Requests are ignored unless the operation data exposes an attendance wall; the casts
		// below hold for anything canDo accepts.
		if(op instanceof AttendWallData.IAttendWallOperationData){
			attendWall=((AttendWallData.IAttendWallOperationData)op).getAttendWallData();
			switch(request.getActionType()){
			case AttendRequest.ACTION_ATTEND_MEMBER_LOAD_LIST:
				loadMemeberList((AttendRequest)request);
				break;
			case AttendRequest.ACTION_ATTEND_LOAD_LIST:
				loadAttendList((AttendRequest)request);
				break;
			case AttendRequest.ACTION_ATTEND_SUGGEST_LOAD_LIST:
				loadSuggestList((AttendRequest)request);
				break;
			case AttendRequest.ACTION_ADD_ATTEND:
				addAttend((AttendRequest)request);
				break;
			case AttendRequest.ACTION_ATTEND_SAVE:
				saveAttend((AttendRequest)request);
				break;			
			case AttendRequest.ACTION_ATTEND_SAVE_SUGGEST_STRING:
				saveSuggest((AttendRequest)request);
				break;
			}
		}
		// Returns false for every action type, handled or not; results reach the wall only through
		// callbacks.
		return false;
	}
	@Override
	public boolean canDo(IActionRequest request) {
		return request instanceof AttendRequest;
	}
	
	/**
	 * Fetches members through group/attend/load with the request's args. A success hands the JSON
	 * array to the wall, and a parse failure or a failed result without data goes to attendError.
	 * A failed result that still carries data goes to netError.
	 */
	private void loadMemeberList(AttendRequest request){
		DrupalApiRequest dataRequest=new DrupalApiRequest("group/attend/load",request.getArgs());
		dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
			
			@Override
			public void onTimeout() {
				attendWall.attendListError(context.getString(R.string.timeout_refresh));
				
			}
			
			@Override
			public void onResult(DrupalApiResult result) {
				if(result.isSuccess()){
					try {
						attendWall.setAttendMemberList(result.getJsonArray());
					} catch (JSONException e) {
						attendWall.attendError(e.getMessage());
					}
				}else{
					if (result.getData() == null){
						attendWall.attendError(result.getMessages());
					}else if (result.getData() != null) {
						attendWall.netError(result.getMessages());
					}
				}
			}
		});
		op.executeAction(dataRequest);
	}
	
	private void loadSuggestList(AttendRequest request){
		 // A missing key leaves the empty array. A corrupt string is reported and still leaves it
		 // empty, so setAttendSuggestList always receives a non-null array.
		 String str_suggest = settings.getString(PREFS_NAME_LIST, null);
		 JSONArray suggest = new JSONArray();
		 if(str_suggest!=null){
			 try {
				suggest = new JSONArray(str_suggest);
			} catch (JSONException e) {
				attendWall.attendError(e.getMessage());
			}
		 }		
		 attendWall.setAttendSuggestList(suggest);
	}
	
	private void loadAttendList(AttendRequest request){
		// Reset first so that a request without time_stamp, where getString throws, leaves an
		// empty date rather than the previous one. It must be set before the listener below is
		// built, because the listener copies it.
		inDate="";
		try {
			inDate=request.getArgs().getString("time_stamp");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DrupalApiRequest dataRequest=new DrupalApiRequest("group/attend/taskList",request.getArgs());
		dataRequest.setApiListener(new getAttendListApiListener());
		op.executeAction(dataRequest);
	}
	
	private class getAttendListApiListener implements DrupalApiRequest.ApiListener{
		private final String inDate = AttendActor.this.inDate;
		@Override
		public void onResult(DrupalApiResult result) {
			if(result.isSuccess()){
				try {
					JSONArray resultData=result.getJsonArray();
					if(resultData!=null){
						attendWall.setAttendList(resultData);
						// Uses the date captured when this listener was created, so it stays paired
						// with the request that produced this list.
						attendWall.setInDate(inDate);
					}else{
						attendWall.attendListError("null list");
					}
				} catch (JSONException e) {
					attendWall.attendListError(e.getMessage());
				}
				
			}else{
				// A failed result without data is reported as a list error; one that carries data
				// goes to netError.
				if (result.getData() == null)
	            	attendWall.attendListError(result.getMessages());
	            else 
	            	if (result.getData() != null) {
		            	attendWall.netError(result.getMessages());
	            }
			}
		}

		@Override
		public void onTimeout() {
			attendWall.attendListError(context.getString(R.string.timeout_refresh));
		}
	}
	
	/**
	 * Creates an attendance record through group/attend/taskAdd; requests with null args send
	 * nothing. On success the returned integer is stored in attendID and passed to the wall.
	 */
	private void addAttend(AttendRequest request){
		if(request.getArgs()!=null){
			DrupalApiRequest dataRequest=new DrupalApiRequest("group/attend/taskAdd",request.getArgs());
			dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
				@Override
				public void onTimeout() {
					attendWall.attendListError(context.getString(R.string.timeout_refresh));
				}
				
				@Override
				public void onResult(DrupalApiResult result) {
					if(result.isSuccess()){
						attendID=result.getInt();
						attendWall.setAttendID(attendID);
					}else{
						if (result.getData() == null){
							attendWall.attendError(result.getMessages());
						}else if (result.getData() != null) {
							attendWall.netError(result.getMessages());
						}
					}				
				}
			});			
			op.executeAction(dataRequest);
		}
	}
	
	/**
	 * Only requests built with logs are sent. Request id 12, for example, gives the body
	 * {"aid":12,"logs":[...]}. On success, a member-list load for that aid is dispatched.
	 */
	private void saveAttend(AttendRequest request){
		
		if(request.getLogs()!=null){
			JSONObject args=new JSONObject();
			attendID=request.getID();
			try {
				args.put("aid", request.getID());
				args.put("logs",request.getLogs());
				DrupalApiRequest dataRequest=new DrupalApiRequest("group/attend/save",args);
				dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
					@Override
					public void onResult(DrupalApiResult result) {
						if(result.isSuccess()){
							 JSONObject args=new JSONObject();
							try {
								// Reads the attendID field at callback time, not the request, so
								// it holds whatever value was written last.
								args.put("aid", attendID);
								op.executeAction(new AttendRequest(AttendRequest.ACTION_ATTEND_MEMBER_LOAD_LIST,args));
							} catch (JSONException e) {
								attendWall.attendError(e.getMessage());
							}
						}else{
							if (result.getData() == null){
								attendWall.attendError(result.getMessages());
							}else if (result.getData() != null) {
								attendWall.netError(result.getMessages());
							}
						}
					}
					
					@Override
					public void onTimeout() {
						attendWall.attendListError(context.getString(R.string.timeout_refresh));				
					}
				});
				op.executeAction(dataRequest);
			} catch (JSONException e) {
				attendWall.attendError(e.getMessage());				
			}
		}
	}
	
	/**
	 * Adds the request's name only if no entry matches it exactly. With ["A","B"], the name "B"
	 * changes nothing. The name "C" appends to give ["A","B","C"], persists it and reloads the
	 * wall from preferences.
	 */
	private void saveSuggest(AttendRequest request){
		JSONArray suggest=attendWall.getSuggestList();
		boolean isSame=false;
		if(suggest.length()>0){
			int len=suggest.length();
			for(int i=0;i<len;i++){
				if(suggest.optString(i).equals(request.getArgs().optString("name"))){
					isSame=true;
					break;
				}
			}
		}		
		if(!isSame){
			suggest.put(request.getArgs().optString("name"));	
			save(suggest.toString());
			op.executeAction(new AttendRequest(AttendRequest.ACTION_ATTEND_SUGGEST_LOAD_LIST));	
		}		
	}
	
	private void save(String suggestList){
		// The editor is created once and reused. commit writes the value before returning, ahead
		// of the reload that follows.
		if(editor==null)
			editor = settings.edit();
		editor.putString(PREFS_NAME_LIST, suggestList);	    
	    editor.commit();
	}	
}
