/*
 * Carries an attendance action code plus the payload that action uses: a JSON args object, or a
 * logs array with a record id. The (isAll, time_stamp) constructor also builds the list-load args,
 * defaulting to the start of the current local day in epoch seconds.
 */
package dli.actor.attend;

import android.annotation.SuppressLint;

import dli.actor.book.ActionRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendRequest extends ActionRequest{
	public static final int ACTION_ATTEND_MEMBER_LOAD_LIST=3;
	public static final int ACTION_ATTEND_LOAD_LIST=0;
	public static final int ACTION_ATTEND_SUGGEST_LOAD_LIST=2;
	public static final int ACTION_ADD_ATTEND=1;
	public static final int ACTION_ATTEND_SAVE=4;
	public static final int ACTION_ATTEND_SAVE_SUGGEST_STRING=5;
	private JSONArray logs;
	private JSONObject args;
	private boolean isStart=false;
	private boolean isAll=false;
	private int time_stamp;
	private int id;
	
	public AttendRequest(int actionType){
		this.actionType=actionType;
		
	}
	
	public AttendRequest(int actionType,JSONArray logs, int id){
		this.actionType=actionType;
		this.id=id;
		this.logs=logs;
	}

	public AttendRequest(int actionType, JSONObject args) {
		this.actionType=actionType;
		this.args=args;
	}
	
	/**
	 * All records from a time are requested only when isAll is true and time_stamp is positive.
	 * Otherwise all is false and time_stamp is today's midnight string, so (true, 0) falls back to
	 * today.
	 */
	public AttendRequest(boolean isAll,int time_stamp){
		this.actionType=ACTION_ATTEND_LOAD_LIST;
		this.isAll=isAll;
		this.time_stamp=time_stamp;
		args=new JSONObject();
		try {
			if(this.isAll && time_stamp>0){
				args.put("all", this.isAll);
		        args.put("time_stamp", this.time_stamp); 
			}else{
				args.put("all", false);
		        args.put("time_stamp", getTodayTime()); 
			}		          
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	public int getID(){
		return this.id;
	}
	
	public JSONObject getArgs(){
		return this.args;
	}
	
	public boolean getIsStart(){
		return this.isStart;
	}
	
	public boolean getIsAll(){
		return this.isAll;
	}
	
	public JSONArray getLogs(){
		return this.logs;
	}
	
	public static long getNow(){
		GregorianCalendar now = new GregorianCalendar();
		return now.getTimeInMillis();
	}
	
	private static String re_time;
	private static SimpleDateFormat sdf;
	
	@SuppressLint("SimpleDateFormat") 
	public static String getTodayTime(){
		Calendar c =Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int date = c.get(Calendar.DATE);		
		// Static fields shared by all calls and reset each time; the result stays null if parsing
		// fails.
		re_time=null;
		sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			// Calendar.MONTH is zero-based, hence month+1. Parsing the local date at 00:00:00
			// gives local midnight.
			Date d = sdf.parse(""+year+"/"+(month+1)+"/"+date+" 00:00:00");
			long l = d.getTime();
			// Keeps the first ten digits of the millisecond value, which equals seconds while it
			// has 13 digits; 1234567890123 becomes 1234567890.
			re_time=""+String.valueOf(l).substring(0, 10)+"";	

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return re_time;		
	}
}
