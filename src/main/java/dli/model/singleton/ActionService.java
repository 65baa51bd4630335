/*
 * Android service that the Controller starts with an intent for each stage of a request. A start
 * state makes it ask the Controller to run the request stored under the hash code passed in the
 * intent; waiting and complete states only move counters. In debug mode it also posts an ongoing
 * notification showing how many requests have started and how many are waiting, and it removes
 * that notification when destroyed. The Controller stops the service once its request pool is
 * empty.
 */
package dli.model.singleton;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import dli.log.RTILog;
import dli.mepub.controller.R;

public class ActionService extends Service{
	/**
	 * Intent extra keys: Action carries the request hash code, and ActionState carries one of the
	 * three state values below.
	 */
	public static final String Action="request";
	public static final String ActionState="state";
	public static final int ActionStart=0;
	public static final int ActionWaiting=1;
	public static final int ActionComplete=2;
	
	private NotificationCompat.Builder mBuilder;
	private NotificationManager notifyManager;
	private Controller controller;
	private int started, waiting;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		RTILog.d(Singleton.MVCTrace,"ActionService onCreate");
		// Read once at creation; if no controller has been set yet, every later start command just
		// stops the service.
		controller=Singleton.getController();
		if(Singleton.debug){
			started=waiting=0;
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
			Intent resultIntent = new Intent();
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent =
			        stackBuilder.getPendingIntent(
			            0,
			            PendingIntent.FLAG_UPDATE_CURRENT
			        );
			mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setContentIntent(resultPendingIntent)
				.setContentTitle("ActionService")
				.setContentText("onCreate");
			notifyManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notifyManager.notify(R.id.action_service_notify, mBuilder.build());
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent==null){
			RTILog.d(Singleton.MVCTrace,"ActionService onStartCommand: null intent");
			stopSelf();
		}else if(controller==null){
			RTILog.d(Singleton.MVCTrace,"ActionService onStartCommand: null controller");
			stopSelf();
		}else{
			RTILog.d(Singleton.MVCTrace,"ActionService onStartCommand: "+intent.toString());
			// A missing state extra yields -1, which matches no case and is ignored.
			switch(intent.getIntExtra(ActionService.ActionState, -1)){
				case ActionStart:
					// A missing Action extra yields 0, and the Controller then finds no request
					// under that key.
					controller.executeAction(intent.getIntExtra(ActionService.Action,0));
					if(Singleton.debug){
						started++;
						mBuilder.setContentText("已執行："+started+", 等候中："+waiting);
						notifyManager.notify(R.id.action_service_notify, mBuilder.build());
					}
					break;
				case ActionService.ActionWaiting:
					if(Singleton.debug){
						waiting++;
						mBuilder.setContentText("已執行："+started+", 等候中："+waiting);
						notifyManager.notify(R.id.action_service_notify, mBuilder.build());
					}
					break;
				case ActionService.ActionComplete:
					if(Singleton.debug){
						waiting--;
						mBuilder.setContentText("已執行："+started+", 等候中："+waiting);
						notifyManager.notify(R.id.action_service_notify, mBuilder.build());
					}
					break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		RTILog.d(Singleton.MVCTrace,"ActionService onDestroy");
		// When debug is off, onCreate fetched no manager, so it is looked up here before
		// cancelling.
		if(notifyManager==null)
			notifyManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.cancel(R.id.action_service_notify);
	}

}
