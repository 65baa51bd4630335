/*
 * Static hub shared across the app: it keeps the controller, its operation data and a context,
 * hands the operation data to excerpts, and sends or receives app events as broadcasts. Excerpts
 * that register before a controller exists are queued, and a start intent is sent within the app
 * package. setController then delivers the operation data to every queued excerpt and drops the
 * queue.
 */
package dli.model.singleton;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import dli.app.EventListener;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.operationdata.IOperationData;

import java.util.ArrayList;

public class Singleton {
	public static final String MVCTrace="MVC";
	private static Context _context;
	private static Controller sController;
	private static IOperationData op;
	public static boolean debug=false;
	
	private static ArrayList<IExcerpt> pendingExcerpt;
	
	public static void setController(Controller controller){
		sController=controller;
		// Operation data is taken only from the first controller until reset clears it; later
		// controllers still replace sController.
		if(op!=null)
			RTILog.d(Singleton.MVCTrace,"duplicate operationData");
		else{
			op=controller.getOperationData();
			if(pendingExcerpt!=null){
				for (IExcerpt ex : pendingExcerpt)
					ex.setOperationData(op);
				pendingExcerpt.clear();
				pendingExcerpt=null;
			}
		}
	}
	
	static Controller getController(){
		return sController;
	}

	public static IOperationData getOperationData(){
		return op;
	}
	public static void addExcerpt(Context context, IExcerpt ex){
		if(context!=null)_context=context;
		if(op==null){
			if(pendingExcerpt==null)
				pendingExcerpt=new ArrayList<IExcerpt>();
			if(!pendingExcerpt.contains(ex))
				pendingExcerpt.add(ex);
			RTILog.d(Singleton.MVCTrace,"Singleton start by:"+context.toString());
			// The action is the package name plus ".START", limited to this package.
			Intent intent=new Intent(context.getPackageName()+".START");
			intent.setPackage(context.getPackageName());
			context.startService(intent);
		} else
			ex.setOperationData(op);
	}
	public static void dispatchEvent(String event, int eventType){
		Singleton.dispatchEvent(event, eventType, null);
	}
	public static void dispatchEvent(String event, int eventType, Bundle data){
		if(_context!=null){
			Intent intent = new Intent(event);
			if(data!=null)
				intent.putExtras(data);
			// Receivers get the event name as the intent action and its kind under the "eventType"
			// extra.
			intent.putExtra("eventType", eventType);
			RTILog.d(Singleton.MVCTrace,"sendBroadcast@event:"+intent.toString());
			_context.sendBroadcast(intent);
		} else
			RTILog.d(Singleton.MVCTrace,"no context@event:"+event);
	}
	public static void addListener(Context context, EventListener listener){
		IntentFilter iFilter=new IntentFilter(listener.getListen());
		context.registerReceiver(listener, iFilter);
	}
	public static void removeListener(Context context, EventListener listener){
		context.unregisterReceiver(listener);
	}
	public static void restart(){
		// Restarts only after addExcerpt has stored a context and a controller has been set.
		if(_context!=null && op!=null && sController!=null){
			RTILog.d(Singleton.MVCTrace,"Singleton restart");
			Intent intent=new Intent(_context.getPackageName()+".START");
			intent.setPackage(_context.getPackageName());
			_context.startService(intent);
		}
	}
	/**
	 * Queued excerpts and the debug flag are left untouched.
	 */
	public static void reset(){
		_context=null;
		op=null;
		sController=null;
	}
	
}
