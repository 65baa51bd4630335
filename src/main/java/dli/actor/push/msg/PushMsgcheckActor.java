/*
 * Registers the device for push messages while a user is present and sends a delete request on
 * logout, choosing between Google Cloud Messaging and the Tencent XG service by the default
 * locale. execute stores the operation data in a field and sends action type 0 to checkAddReg and
 * type 1 to checkDelReg; neither does anything unless DrupalUserData has data in it. A zh-CN
 * locale, or any exception in the GCM block, leads to initXGPush, whose callback saves the XG
 * token in the PushMsgInfo preferences, where checkDelReg later reads it. Ids reach the server as
 * PushMsgRequest actions run on the same operation data.
 */
package dli.actor.push.msg;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.tencent.android.tpush.XGCustomPushNotificationBuilder;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import dli.actor.Actor;
import dli.actor.user.PushMsgRequest;
import dli.app.wowbwow.HelloActivity;
import dli.app.wowbwow.R;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Push msg check
 * 
 */
public class PushMsgcheckActor extends Actor
{
	/**
	 * Sent with every add request; SERVICE_GCM and SERVICE_XG tag which service issued the id.
	 */
	private final String APP_ID = "android.SuperParent";
	private final String SERVICE_GCM = "gcm";
	private final String SERVICE_XG = "qqxg";
	// Application context
	private Context context;
	/**
	 * Replaced on each execute call; the XG registration callback reads it when its result
	 * arrives, so it uses whichever operation data was stored last.
	 */
	private IOperationData op;

	public PushMsgcheckActor(Context context)
	{
		super();
		this.context = context;
	}
	
	@Override
	public boolean execute(IActionRequest request,
			IOperationData actionOperationData)
	{
		op = actionOperationData;
		switch (request.getActionType())
		{
			case 0:
				// Check device add register id
				checkAddReg((PushMsgcheckRequest) request);
				break;
			case 1:
				// Check device del register id
				checkDelReg((PushMsgcheckRequest) request);
				break;
			default:
				break;
		}
		return false;
	}
	
	@Override
	public boolean canDo(IActionRequest request)
	{
		return request instanceof PushMsgcheckRequest;
	}
	
	/**
	 * Check sdk init
	 * if error use XG Push
	 * 
	 * @param request
	 */
	private boolean checkAddReg(PushMsgcheckRequest request)
	{
		// Without stored user data no registration or deletion happens.
		if(DrupalUserData.hasData(op)){
			JSONObject userObj = DrupalUserData.getData(op).getUserData();
			
			// If locale language CN
			if (getLocaleLanguage().equals("zh-CN"))
			{
				// getLocaleLanguage joins language and country, so Chinese with country CN gives
				// zh-CN and uses XG, while zh-TW or en-US go on to GCM.
				initXGPush();
				return false;
			}
			
			try
			{
				// GCMRegistrar init
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);
				// Get register id
				String regId = GCMRegistrar.getRegistrationId(context);
				
				// An empty id means GCM has no registration for this device yet, so register is
				// called with the sender id resource and nothing is sent to the server now.
				if (regId.equals(""))
				{
					GCMRegistrar.register(context,
							context.getString(R.string.senderId));
				}
				else
				{
					// Set GCM register id
					if(userObj != null && userObj.optString("reg_id").indexOf(regId) < 0){
						// Sent only when the user's reg_id text does not contain this id;
						// optString gives an empty string for a missing key, so a missing reg_id
						// also leads to a send, while a null userObj skips it.
						op.executeAction(new PushMsgRequest(0, APP_ID,
								SERVICE_GCM, regId));
					}
				}
			}
			catch (Exception e)
			{
				// Any exception above, including one from checkDevice or checkManifest, switches
				// to XG registration.
				initXGPush();
			}
		}
		
		return false;
	}
	
	/**
	 * Init XG Push
	 */
	private void initXGPush()
	{
		// A non-zero host integer resource turns on XG debug mode.
		final int IN_USE_HOST = context.getResources().getInteger(R.integer.host);
		// XGPush init
		if (IN_USE_HOST != 0)
		{
			XGPushConfig.enableDebug(context, true);
		}
		
		// XG Push Token
		XGPushConfig.getToken(context);
		XGPushManager.registerPush(context);
		// XG Push Service
		Intent service = new Intent(context, XGPushService.class);
		context.startService(service);
		RTILog.e("checkAddReg~~~~~", XGPushConfig.getToken(context));
		// The callback saves the token under user_id before sending it, because checkDelReg reads
		// it from there at logout.
		XGPushManager.registerPush(context, new XGIOperateCallback()
		{
			
			@Override
			public void onSuccess(Object data, int flag)
			{
				RTILog.e("checkAddReg", "注册成功，设备token为：" + data);
				
				// Set XG Push register id
				context.getSharedPreferences("PushMsgInfo", Context.MODE_PRIVATE).edit().putString("user_id", data.toString()).commit();
				op.executeAction(new PushMsgRequest(0, APP_ID,
						SERVICE_XG,data.toString()));
			}
			
			@Override
			public void onFail(Object data, int errCode, String msg)
			{
				RTILog.e("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
			}
		});
		
		// XGPush config
		// set XG Push notify builder
		XGCustomPushNotificationBuilder builder = new XGCustomPushNotificationBuilder();
		
		// Tapping an XG notification opens HelloActivity; CLEAR_TOP with SINGLE_TOP reuses an
		// instance already on top instead of stacking another.
		Intent ni = new Intent(context, HelloActivity.class);
		ni.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendIntent = PendingIntent.getActivity(context,
				0,
				ni,
				0);
		builder.setContentIntent(pendIntent);
		builder.setLayoutId(R.layout.notification);
		builder.setLayoutTitleId(R.id.noti_title);
		builder.setLayoutTimeId(R.id.noti_time);
		builder.setLayoutTextId(R.id.noti_text);
		builder.setLayoutIconId(R.id.noti_image);
		builder.setLayoutIconDrawableId(R.drawable.ic_launcher);
		builder.setTitle(context.getString(R.string.app_name));
		builder.setSmallIcon(R.drawable.ic_launcher);
		
		// Configure the XGPush notify builder
		XGPushManager.setDefaultNotificationBuilder(context,
				builder);
	}
	
	/**
	 * User logout
	 * Delete push register id
	 * 
	 * @param request
	 */
	private boolean checkDelReg(PushMsgcheckRequest request)
	{
		if(DrupalUserData.hasData(op)){
			if (getLocaleLanguage().equals("zh-CN"))
			{
				String userId = context.getSharedPreferences("PushMsgInfo", Context.MODE_PRIVATE).getString("user_id", "");
				// The XG branch sends the stored token, or an empty string if none was saved, with
				// trailing argument 3; the GCM branch below sends the current GCM id with 1.
				op.executeAction(new PushMsgRequest(1, userId,
						request.getAccount(),
						3));
			}
			else
			{
				// If user logout delete push register id
				String regId = GCMRegistrar.getRegistrationId(context);
				op.executeAction(new PushMsgRequest(1, regId,
						request.getAccount(),
						1));
			}
		}
		
		return false;
	}
	
	/**
	 * Get locale language
	 * 
	 * @return Language code
	 */
	private String getLocaleLanguage()
	{
		final Locale l = Locale.getDefault();
		// For example en and US give en-US, while a locale without a country gives en- with a
		// trailing dash.
		return String.format("%s-%s", l.getLanguage(), l.getCountry());
	}
}
