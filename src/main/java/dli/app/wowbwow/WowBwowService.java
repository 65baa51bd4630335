/*
 * Android service that, once started with an intent, sets up or reuses the app's shared operation
 * data, connects to the server, loads the stored account and logs it in, then stops itself when a
 * login or message-list result arrives or a step fails. The listener fields drive the flow: a
 * successful connect leads to checkAccount, an account load leads to loginAccount, and the user
 * and message-wall listeners end the service with stopSelf. All listeners are registered on
 * Singleton in initSingleton, and hasListener tells onDestroy to unregister them. In debug builds
 * an ongoing notification shows each step and is cancelled on destroy.
 */
package dli.app.wowbwow;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import dli.actor.ad.AdvertActor;
import dli.actor.attend.AttendActor;
import dli.actor.api.drupal.DrupalApiActor;
import dli.actor.api.drupal.DrupalConnectRequest;
import dli.actor.bonus.ProductActor;
import dli.actor.bonus.TaskActor;
import dli.actor.bonus.UserBonusActor;
import dli.actor.cart.CartActor;
import dli.actor.community.CommunityActor;
import dli.actor.exchange.ExchangeActor;
import dli.actor.group.GroupsActor;
import dli.actor.msg.CommentActor;
import dli.actor.msg.HomeworkAcotr;
import dli.actor.msg.MsgActor;
import dli.actor.msg.MsgCardActor;
import dli.actor.net.DownloadListActor;
import dli.actor.push.msg.PushMsgcheckActor;
import dli.actor.questionnaire.QuestionnaireActor;
import dli.actor.sound.RecActor;
import dli.actor.suck.SuckActor;
import dli.actor.tape.TapeActor;
import dli.actor.trash.TrashClearActor;
import dli.actor.user.AccountsActor;
import dli.actor.user.DrupalUserActor;
import dli.actor.user.FamilyActor;
import dli.actor.user.OfficialActor;
import dli.actor.user.PushMsgActor;
import dli.actor.user.SqliteAccountActor;
import dli.actor.user.SqliteAccountRequest;
import dli.actor.user.UserRequest;
import dli.app.view.notify.ImageToast;
import dli.core.app.api.drupal.DrupalApiClient;
import dli.core.app.api.drupal.DrupalService;
import dli.log.RTILog;
import dli.model.AccountsData;
import dli.model.DrupalServiceState;
import dli.model.DrupalUserData;
import dli.model.MsgWallData;
import dli.model.QuestionnaireData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Controller;
import dli.model.singleton.Singleton;

import java.util.ArrayList;

import org.json.JSONObject;

public class WowBwowService extends Service {
    /**
     * Becomes true only after initSingleton registers the listeners, so a service stopped on a
     * null intent skips removeListener in onDestroy.
     */
    private boolean hasListener = false;
    /**
     * App的操作資料模組
     */
	private IOperationData op;
    /**
     * A successful server connection moves on to the account check; a failed one ends the service
     * because nothing further can be done.
     */
    private DrupalServiceState.ServiceListener servListener = new DrupalServiceState.ServiceListener() {
        @Override
        public void onConnect(boolean connect) {
            if (connect) {
                checkAccount();
            } else {
                RTILog.d("MVC", "startservice onConnect stop");
                stopSelf();
            }
        };
    };
    /**
     * An empty account list or a negative in-use index means there is no one to log in, so the
     * service stops.
     */
    public AccountsData.AccountsListener accountsListener = new AccountsData.AccountsListener() {
        @Override
        public void onAccountsLoad() {
            if (AccountsData.getData(op).getAccounts().length()<=0) {
                RTILog.d("MVC", "startservice onAccountsLoad stop");
                stopSelf();
            }
        };

        @Override
        public void onAccountInUse(int idx) {
            if (idx < 0) {
                RTILog.d("MVC", "startservice onAccountInUse stop");
                stopSelf();
            } else {
                JSONObject jsonObject=AccountsData.getData(op).getInUseData();
                // optString returns an empty string for a missing key, so an entry without a
                // stored password fails the length check and no login is attempted here.
                if(jsonObject!=null&&jsonObject.optString("pass")!=null&&jsonObject.optString("pass").length()>0) {
                    loginAccount(jsonObject);
                }
            }
        };
    };
    /**
     * Either login result, success or error, ends the service, because once the login attempt has
     * settled the startup work is finished.
     */
    public DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {
        @Override
        public void onUserLogin(boolean login) {
            RTILog.d("MVC", "startservice onUserLogin stop");
            stopSelf();
        };

        @Override
        public void onUserError(String error) {
            RTILog.d("MVC", "startservice onUserError stop");
            stopSelf();
        };

    };
    /**
     * Both callbacks only defer to the base implementation; the listener is still registered and
     * removed together with the others.
     */
    private  QuestionnaireData.QuestionnaireListener questionnaireListener=new QuestionnaireData.QuestionnaireListener() {
        @Override
        public void onQuestionnaireDataLoadError(String errorMsg) {
            super.onQuestionnaireDataLoadError(errorMsg);
        }
        @Override
        public void onQuestionnaireDataLoaded(boolean hasNext) {
            super.onQuestionnaireDataLoaded(hasNext);
        }
    };
    /**
     * Whether the message list loads or fails, the service stops.
     */
    private MsgWallData.MsgWallListener msgListener = new MsgWallData.MsgWallListener() {
        @Override
        public void onMsgListLoaded(boolean hasPager) {
            RTILog.d("MVC", "startservice onMsgListLoaded stop");
            stopSelf();
        };

        @Override
        public void onMsgListError(String error) {
            RTILog.d("MVC", "startservice onMsgListError stop");
            stopSelf();
        };
    };

    /**
     * Errors are shown to the user as a toast, while favorite, unfavorite and network-error
     * callbacks are ignored.
     */
    private MsgWallData.MsgWallListener msgCardListener=new MsgWallData.MsgWallListener() {
        @Override
        public void onError(String error) {
            ImageToast.makeNormal(getApplicationContext(), error);
        }

        @Override
        public void onFavorite() {

        }

        @Override
        public void onUnFavorite() {

        }

        @Override
        public void onNetError(String error) {

        }

    };
    /**
     * Both fields are created only when the debug flag is set, and every use in initSingleton,
     * checkAccount and loginAccount is guarded by that flag; onDestroy looks up the manager itself
     * when it is still null.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager notifyManager;
	/**
	 * Runs on every start command that carries an intent. Listeners are registered before any
	 * request is sent so that results from those requests can reach them. A null op means no
	 * operation data exists yet, so the API client, operation data, controller and actors are
	 * built and a connect request is sent; otherwise only the app version is reapplied and the
	 * account check runs at once.
	 */
	private void initSingleton() {
        RTILog.d("MVC", "initSingleton");
        Singleton.debug = getResources().getBoolean(R.bool.debug);
        if (Singleton.debug) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            Intent resultIntent = new Intent();
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across restarts
            // instead of creating a new one each time.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentIntent(resultPendingIntent)
                    .setOngoing(true)
                    .setContentTitle("StartService");
        }
        Singleton.addListener(this, servListener);
        Singleton.addListener(this, userListener);
        Singleton.addListener(this, msgListener);
        Singleton.addListener(this, accountsListener);
        Singleton.addListener(this, questionnaireListener);
        Singleton.addListener(this, msgCardListener);
        hasListener = true;
        op = Singleton.getOperationData();
        // First start in this process: op must exist before DrupalUserData and the controller can
        // be bound to it.
        if (op == null) {// 建立相關模組
            if (Singleton.debug) {
                mBuilder.setContentText("onCreate:新建操作資料");
                notifyManager.notify(R.id.start_service_notify, mBuilder.build());
            }
            DrupalApiClient client = new DrupalApiClient(getString(R.string.client), getString(R.string.key),
                    getString(R.string.pass));
            DrupalService.setClient(client);
            op = new WowBwowOperationData(getApplicationContext());
            // The version stays an empty string if the package lookup fails, and that empty value
            // is still stored.
            String appVer = "";
            try {
                appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            DrupalUserData.getData(op).setAppVer(appVer);
            // Each actor is added to the new controller, which is then stored in Singleton before
            // the first request is sent through op.
            Controller mController = new Controller(op, getApplicationContext());
            mController.addActor(new DrupalApiActor(getApplicationContext()));
            mController.addActor(new DrupalUserActor(getApplicationContext()));
            mController.addActor(new MsgActor(getApplicationContext()));
            mController.addActor(new DownloadListActor(getApplicationContext()));
            mController.addActor(new RecActor());
            mController.addActor(new HomeworkAcotr(getApplicationContext()));
            mController.addActor(new SqliteAccountActor(getApplicationContext()));
            mController.addActor(new PushMsgActor(getApplicationContext()));
            mController.addActor(new PushMsgcheckActor(getApplicationContext()));
            mController.addActor(new TrashClearActor());
            mController.addActor(new OfficialActor(getApplicationContext()));
            mController.addActor(new GroupsActor(getApplicationContext()));
            mController.addActor(new QuestionnaireActor(getApplicationContext()));
            mController.addActor(new TapeActor(getApplicationContext()));
            mController.addActor(new UserBonusActor(getApplicationContext()));
            mController.addActor(new ProductActor(getApplicationContext()));
            mController.addActor(new CartActor(getApplicationContext()));
            mController.addActor(new TaskActor(getApplicationContext()));
            mController.addActor(new FamilyActor(getApplicationContext()));
            mController.addActor(new ExchangeActor(getApplicationContext()));
            mController.addActor(new AdvertActor());
            mController.addActor(new MsgCardActor(getApplicationContext()));
            mController.addActor(new CommunityActor(getApplicationContext()));
            mController.addActor(new CommentActor(getApplicationContext()));
            mController.addActor(new SuckActor(getApplicationContext()));
            mController.addActor(new AttendActor(getApplicationContext()));
            mController.addActor(new AccountsActor(getApplicationContext()));
            Singleton.setController(mController);
            // 取得伺服器路徑
            int serverNum = getResources().getInteger(R.integer.host);
            // The integer resource is an index into the hosts array, so a value of 1 selects the
            // second entry; an index outside the array throws ArrayIndexOutOfBoundsException.
            String host = getResources().getStringArray(R.array.hosts)[serverNum];
            // No account work starts here; it begins only when servListener receives
            // onConnect(true).
            op.executeAction(new DrupalConnectRequest(host));
            if (Singleton.debug) {
                ImageToast.makeNormal(getApplicationContext(), host);
            }
        } else {//重試啟動流程
            String appVer = "";
            try {
                appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            DrupalUserData.getData(op).setAppVer(appVer);
            if (Singleton.debug) {
                mBuilder.setContentText("onCreate:重試啟動流程");
                notifyManager.notify(R.id.start_service_notify, mBuilder.build());
            }
            checkAccount();
        }
		RTILog.d("MVC", "startservice onCreate end");
		
	}
    /**
     * Handles three account states. If the accounts are ready, it logs in the in-use account or
     * stops when there is none. If they are still loading, it does nothing and waits for
     * accountsListener. Otherwise it asks for the stored accounts, whose results come back through
     * onAccountsLoad and onAccountInUse.
     */
    private void checkAccount() {
        if (AccountsData.getData(op).isReady()) {
            JSONObject jsonObject=AccountsData.getData(op).getInUseData();
            if(jsonObject!=null) {
                loginAccount(jsonObject);
            }else{
                RTILog.d("MVC", "startservice checkAccount stop");
                stopSelf();
            }
        }else if(AccountsData.getData(op).isLoading()){
            RTILog.d("MVC", "startservice checkAccount waiting");
        }else{//要求取得內存中當前帳戶
            op.executeAction(new SqliteAccountRequest());
            if (Singleton.debug) {
                mBuilder.setContentText("載入帳號記錄");
                notifyManager.notify(R.id.start_service_notify, mBuilder.build());
            }
        }
    }

    /**
     * With no user logged in, a stored password triggers a login and a missing password triggers
     * another account load. If the logged-in user's "name" equals the stored "account", login is
     * skipped. If the names differ, a login request is sent only when a password exists. For
     * example, with "name" equal to "amy" and "account" equal to "bob" plus a password, a
     * UserRequest for "bob" is sent.
     */
    private void loginAccount(JSONObject jsonObject){
        String account=jsonObject.optString("account");
        JSONObject userData=DrupalUserData.getData(op).getUserData();
        if(userData==null){
            if(jsonObject.optString("pass")!=null&&jsonObject.optString("pass").length()>0) {
                op.executeAction(new UserRequest(jsonObject.optString("account"),jsonObject.optString("pass")));
            }else{
                op.executeAction(new SqliteAccountRequest());
            }
            if (Singleton.debug) {
                mBuilder.setContentText("登入帳號...");
                notifyManager.notify(R.id.start_service_notify, mBuilder.build());
            }
        }else{
            // optString gives an empty string when "name" is missing, so a logged-in user without
            // a name only matches an empty account value.
            if(userData.optString("name").equals(account)){
                RTILog.d("MVC", "startservice loginAccount skip login");
            }else{
                if(jsonObject.optString("pass")!=null&&jsonObject.optString("pass").length()>0) {
                    op.executeAction(new UserRequest(jsonObject.optString("account"),jsonObject.optString("pass")));
                }
                if (Singleton.debug) {
                    mBuilder.setContentText("切換帳號...");
                    notifyManager.notify(R.id.start_service_notify, mBuilder.build());
                }
            }
        }
    }

    /**
     * A null intent, which the system passes when it restarts a sticky service, stops the service
     * without any setup; the return value is the Service default.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            RTILog.d("MVC", "startservice onStartCommand: " + intent.toString());
            initSingleton();
        } else {
            RTILog.d("MVC", "startservice onStartCommand: null");
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // 停止服務
    @Override
    public void onDestroy() {
        super.onDestroy();
        RTILog.d("MVC", "startservice onDestroy");
        if (hasListener) {
            Singleton.removeListener(this, servListener);
            Singleton.removeListener(this, userListener);
            Singleton.removeListener(this, msgListener);
            Singleton.removeListener(this, accountsListener);
            Singleton.removeListener(this, questionnaireListener);
            Singleton.removeListener(this, msgCardListener);

        }
        if(notifyManager==null){
            notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notifyManager.cancel(R.id.start_service_notify);

    }

    // 綁定service用的IBinder
    private final IBinder mBinder = new LocalBinder();

    /**
     * Lets a client bound in the same process get the running service instance directly through
     * getService.
     */
    public class LocalBinder extends Binder {
        WowBwowService getService() {
            return WowBwowService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private ArrayList<Integer> removeList;
    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * are visible through removeList.
     */
    public void removeFavoriteList(ArrayList<Integer> row) {
        removeList = row;
    }
}
