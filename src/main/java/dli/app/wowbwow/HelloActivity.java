/*
 * Splash screen that waits for the shared operation data and then sends the user to the main tab
 * screen, the introduction screen or the login screen. Data arrives through setOperationData, and
 * events arrive through four listeners that are registered with Singleton on resume and when data
 * arrives, and removed on pause. Several callbacks lead to the same continuation: refresh the
 * user, stop loading, open the main screen, request a push check. The static hasInit flag lets
 * that launch happen at most once after each onCreate. The screen also handles app-update prompts,
 * bonus notices and an exit confirmation on back.
 */
package dli.app.wowbwow;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.service.MarketService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.actor.push.msg.PushMsgcheckRequest;
import dli.actor.trash.TrashClearRequest;
import dli.actor.user.SqliteAccountRequest;
import dli.actor.user.UserRequest;
import dli.app.tool.BaseActivity;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.extend.MyDialog;
import dli.app.wowbwow.fragment.MsgListFragment;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.AccountsData;
import dli.model.DrupalServiceState;
import dli.model.DrupalUserData;
import dli.model.MsgWallData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IExcerpt so it can register itself with Singleton in onCreate; setOperationData is
 * the entry point through which the shared op object arrives.
 */
public class HelloActivity extends BaseActivity implements IExcerpt {
    private String _account, _pass;
    /**
     * Closed only by stopLoading, and only while loginFlag is true and the dialog is showing.
     */
    private ProgressDialog diag;
    /**
     * Static so other classes can read it; it is refreshed from DrupalUserData each time user data
     * is read here (setOperationData, updateTitle, checkLogin).
     */
    public static boolean showBouns = false;
    /**
     * Reset in onCreate and set in initMsgWall, so MainTabActivity is started once even though
     * setOperationData, onUserLoad and both dialog continuations can all call initMsgWall.
     */
    public static boolean hasInit = false;

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        // requestFeature must run before setContentView; any exception is swallowed so a window
        // that refuses the action bar still gets its layout.
        try {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        } catch (Exception e) {
        }
        hasInit = false;
        setContentView(R.layout.activity_hello);

        // The splash image depends on locale: "zh-CN" gets hello_cn and every other locale gets
        // hello_tw.
        int resouceId;
        if (CommonFunction.getLocaleLanguage().equals("zh-CN")) {
            resouceId = R.drawable.hello_cn;
        } else {
            resouceId = R.drawable.hello_tw;
        }

        // The same drawable is used for loading, empty URI and failure, so the view shows the
        // chosen splash image whatever the loader does; RGB_565 uses 2 bytes per pixel instead of
        // 4.
        options = new DisplayImageOptions.Builder().showImageOnLoading(resouceId) // resource or drawable
                .showImageForEmptyUri(resouceId) // resource or drawable
                .showImageOnFail(resouceId) // resource or drawable
                .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        loginImage = (ImageView) findViewById(R.id.loginImage);
        imageLoader.displayImage("drawable://" + resouceId, loginImage, options);
        // op is still null at this point; nothing in onCreate touches it, and it is filled in
        // later through setOperationData.
        Singleton.addExcerpt(this, this);

        // Runs the androidquery market version check, separate from the appUpdate callback handled
        // in userListener.
        MarketService ms = new MarketService(this);
        ms.checkVersion();
    }


    /**
     * Callers check that user is non-null first, because its "name" is sent with UserRequest type
     * 9 before MainTabActivity is opened.
     */
    private void initMsgWall() {
        RTILog.e(this, "initMsgWall");
        if (!hasInit) {
            hasInit = true;
            op.executeAction(new UserRequest(9, user.optString("name")));
            Intent intent = new Intent(this, MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // The extra is read fresh from DrupalUserData rather than from the static showBouns
            // field.
            intent.putExtra("showBonus",
                    DrupalUserData.getData(op).showBonus());
            startActivity(intent);
            // Finishing removes the splash from the back stack, so Back on the main screen does
            // not return here.
            finish();
        }
    }

    private MsgListFragment fg;
    private JSONArray msgCardType = new JSONArray();

    @Override
    public void onBackPressed() {
        // Only the positive button closes the app; the negative listener is empty and the dialog
        // just dismisses.
        AlertDialog confirm = new AlertDialog.Builder(this)
                .create();
        TextView title = new TextView(getApplicationContext());
        title.setText(getString(R.string.exit_confirm_title));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        title.setTextColor(Color.rgb(19, 155, 223));
        // Padding is 16dp on the left and half of that above and below; if dp2px gives 32 px, the
        // padding is 32/16/0/16, and integer division turns 33 into 16.
        int padding = (int) CommonFunction
                .dp2px(getApplicationContext(), 16);
        title.setPadding(padding, padding / 2, 0, padding / 2);
        confirm.setCustomTitle(title);
        confirm.setMessage(getString(R.string.exit_confirm_msg));
        confirm.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
        confirm.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Runs the default back handling of the activity, which finishes it, and
                        // then resets Singleton state.
                        HelloActivity.super.onBackPressed();
                        Singleton.reset();
                    }
                });
        confirm.show();
        // The message TextView exists only after show() has built the dialog, so this size change
        // must come after show.
        TextView tv = (TextView) confirm.findViewById(android.R.id.message);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.5f);
    }

    /**
     * Adds or removes the same four listeners in a matching way; onPause turns them off, and
     * onResume and setOperationData turn them on.
     */
    private void updateListeners(boolean turnOn) {
        if (turnOn) {
            Singleton.addListener(this, servListener);
            Singleton.addListener(this, userListener);
            Singleton.addListener(this, accountsListener);
            Singleton.addListener(this, userBonusListener);
        } else {
            Singleton.removeListener(this, servListener);
            Singleton.removeListener(this, userListener);
            Singleton.removeListener(this, accountsListener);
            Singleton.removeListener(this, userBonusListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateListeners(false);
    }

    /**
     * The first onResume follows onCreate, when op may not yet be set, so updateTitle is skipped
     * then and runs only on later resumes.
     */
    private boolean isFirst = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (isFirst) {
            isFirst = false;
        } else {
            updateTitle();
        }
        updateListeners(true);
    }

    /**
     * Every model lookup and action request goes through this object; it is null until
     * setOperationData is called.
     */
    private IOperationData op;

    @Override
    public void setOperationData(IOperationData data) {
        // Listeners are registered here as well as in onResume because they need op to be set.
        op = data;
        updateListeners(true);
        user = DrupalUserData.getData(op).getUserData();
        // A user who is already logged in skips the login flow: showBouns is refreshed, a push
        // check is queued, and the main screen opens if it has not been opened yet.
        if (user != null) {
            HelloActivity.showBouns = DrupalUserData.getData(op).showBonus();
            op.executeAction(new PushMsgcheckRequest(0));
            if (!hasInit)
                initMsgWall();
        }

        // Existing message-wall data triggers a request to clear the app's cache folder.
        if (MsgWallData.hasData(op)) {
            op.executeAction(new TrashClearRequest(1,
                    "Android/data/dli.app.wowbwow/cache"));
        }
        // Accounts are checked only once they are loaded and ready; for example, an empty list, or
        // two accounts with no in-use record, both lead to the introduction screen.
        if (AccountsData.hasData(op) && AccountsData.getData(op).isReady()) {
            if (AccountsData.getData(op).getAccounts().length() <= 0) {
                showIntroduceView();
            } else {
                JSONObject account = AccountsData.getData(op).getInUseData();
                if (account == null)
                    showIntroduceView();
            }
        }
    }

    /**
     * Refreshes user and showBouns from DrupalUserData; if user data exists but has no user
     * object, Singleton.restart is called, and if there is no data at all nothing happens.
     */
    public void updateTitle() {
        if (DrupalUserData.hasData(op)) {
            user = DrupalUserData.getData(op).getUserData();
            if (user != null) {
                HelloActivity.showBouns = DrupalUserData.getData(op).showBonus();
            } else {
                Singleton.restart();
            }
        }
    }

    private JSONObject user;
    private AlertDialog dialog;

    private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {

        @Override
        public void onUserLogin(boolean loggedIn) {
            // A failed login (false) is ignored; only a success saves the credentials through
            // checkLogin.
            if (loggedIn) {
                checkLogin();
            }
        }

        @Override
        public void onUserLoad() {
            // This continuation (refresh, stop loading, open the main screen once, push check) is
            // repeated in the bonus dialog and in both update-dialog paths.
            updateTitle();
            stopLoading();
            user = DrupalUserData.getData(op).getUserData();
            if (user != null) {
                if (!hasInit)
                    initMsgWall();
                op.executeAction(new PushMsgcheckRequest(0));
            }
        }

        @Override
        public void onUserError(String msg) {
            // A positive uid means a stored account is in use: it is reloaded from SQLite and the
            // login screen opens with its account name; otherwise the introduction screen opens.
            uid = AccountsData.getData(op).getInUse();
            if (uid > 0) {
                String account = AccountsData.getData(op).getInUseData()
                        .optString("account");
                op.executeAction(new SqliteAccountRequest(uid));
                showLoginView(account);
            } else {
                showIntroduceView();
            }
        }

        @Override
        public void onNetError(String msg) {
            // Network errors reuse the single retry dialog built by showDialog.
            showDialog(msg);
        }

        @Override
        public void getBonus(String currentBonus, String trigger,
                             final String finalTrigger, String totalBonus,
                             final String questTitle) {
            // update bonus
            UserBonusData.getData(op).setBonus(totalBonus);
            // Every bonus event stores the new total and shows a toast with the current bonus;
            // only finalTrigger "2" also opens a dialog.
            Toast.makeText(
                    getApplicationContext(),
                    String.format(
                            getResources().getString(R.string.extra_bonus),
                            currentBonus), Toast.LENGTH_LONG).show();
            if (finalTrigger.equals("2")) {
                // 完成一個任務
                MyDialog myDialog = new MyDialog(HelloActivity.this);
                myDialog.setTitle(getResources().getString(R.string.questionnaire_Hint));
                final String message = String.format(getString(R.string.extra_finish),
                        questTitle);
                myDialog.setMessage(message);
                myDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateTitle();
                                stopLoading();
                                user = DrupalUserData.getData(op).getUserData();
                                if (user != null) {
                                    if (!hasInit)
                                        initMsgWall();
                                    op.executeAction(new PushMsgcheckRequest(0));
                                }

                                // 關閉對話視窗
                                dialog.dismiss();

                            }
                        });
                myDialog.show();
            }
        }

        @Override
        public void appUpdate(final int app_update) {
            // Values: 0 continues at once; 1 offers an optional update with the cancel button
            // shown; 2 hides cancel so only the update button is left. Other non-zero values show
            // the dialog with the text and cancel visibility from the layout.
            stopLoading();
            if (app_update == 0) {
                updateTitle();
                stopLoading();
                user = DrupalUserData.getData(op).getUserData();
                if (user != null) {
                    if (!hasInit)
                        initMsgWall();
                    op.executeAction(new PushMsgcheckRequest(0));
                }
            } else {
                final Dialog dialog = new Dialog(
                        HelloActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_app_update);
                if (app_update == 1) {
                    ((TextView) dialog.findViewById(R.id.update_content))
                            .setText(getString(R.string.app_can_update));
                    dialog.findViewById(R.id.update_id_cancel).setVisibility(
                            View.VISIBLE);
                } else if (app_update == 2) {
                    ((TextView) dialog.findViewById(R.id.update_content))
                            .setText(getString(R.string.app_need_update));
                    dialog.findViewById(R.id.update_id_cancel).setVisibility(
                            View.GONE);
                }

                // Cancel skips the update, runs the usual continuation and dismisses the dialog.
                dialog.findViewById(R.id.update_id_cancel)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                updateTitle();
                                stopLoading();
                                user = DrupalUserData.getData(op).getUserData();
                                if (user != null) {
                                    if (!hasInit)
                                        initMsgWall();
                                    op.executeAction(new PushMsgcheckRequest(0));
                                }
                                dialog.dismiss();
                            }
                        });
                // In the "zh-CN" locale only the wowbwow_store link is tried; other locales try
                // the market link first and fall back to wowbwow_store. If no app can open either,
                // a toast is shown. The dialog itself is never dismissed here.
                dialog.findViewById(R.id.update_id_ok).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (CommonFunction.getLocaleLanguage()
                                        .equals("zh-CN")) {
                                    try {
                                        Intent in = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(getString(R.string.wowbwow_store)));
                                        startActivity(Intent.createChooser(in,
                                                getString(R.string.app_update_choose)));
                                    } catch (ActivityNotFoundException e) {
                                        ImageToast.makeNormal(
                                                getApplicationContext(),
                                                R.string.noApplicationCanDo);
                                    }
                                } else {
                                    try {
                                        Uri uri = Uri.parse(getResources()
                                                .getString(R.string.market));
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW, uri);
                                        startActivity(Intent.createChooser(
                                                intent,
                                                getString(R.string.app_update_choose)));
                                    } catch (ActivityNotFoundException e) {
                                        try {
                                            Intent in = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(getString(R.string.wowbwow_store)));
                                            startActivity(Intent
                                                    .createChooser(
                                                            in,
                                                            getString(R.string.app_update_choose)));
                                        } catch (ActivityNotFoundException e1) {
                                            ImageToast.makeNormal(
                                                    getApplicationContext(),
                                                    R.string.noApplicationCanDo);
                                        }
                                    }
                                }
                                // The slide transition is applied after the chooser has been
                                // started.
                                overridePendingTransition(R.anim.push_left_in,
                                        R.anim.push_left_out);
                            }
                        });
                // Back cannot close the dialog, so in case 2, where cancel is hidden, the only way
                // out is the update button.
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    };

    private DrupalServiceState.ServiceListener servListener = new DrupalServiceState.ServiceListener() {
        @Override
        public void onConnect(boolean success) {
            // A failed connection only shows a warning toast; nothing is retried here.
            if (!success) {
                ImageToast.makeWarring(HelloActivity.this, getString(R.string.err_connect_error));
            }
        }
    };
    private AccountsData.AccountsListener accountsListener = new AccountsData.AccountsListener() {
        @Override
        public void onAccountsLoad() {
            // An empty list opens the introduction screen only when getInUse is negative. For a
            // non-empty list with an in-use uid above 0, a stored record such as
            // {"account":"a","pass":""} has an empty password, so the login screen opens with "a".
            if (AccountsData.getData(op).getAccounts().length() <= 0) {
                if (AccountsData.getData(op).getInUse() < 0) {
                    showIntroduceView();
                }
            } else if (AccountsData.getData(op).getAccounts().length() > 0) {
                uid = AccountsData.getData(op).getInUse();
                if (uid > 0) {
                    JSONObject userData = AccountsData.getData(op).getInUseData();
                    if (userData.optString("pass") == null ||
                            userData.optString("pass").length() <= 0)
                        showLoginView(userData.optString("account"));
                }
            }
        }

        @Override
        public void onAccountInUse(int uid) {
            JSONObject userData = AccountsData.getData(op).getInUseData();
            if (userData == null)
                showIntroduceView();
        }
    };

    private UserBonusData.UserBonusListener userBonusListener = new UserBonusData.UserBonusListener() {

        @Override
        public void onUserBonusDataLoadError(String errorMsg) {
            ImageToast.makeNormal(getApplicationContext(), errorMsg);
        }

        @Override
        public void onUserAcceptError(String errorMsg) {
            ImageToast.makeNormal(getApplicationContext(), errorMsg);
        }
    };

    private void checkLogin() {
        // Credentials are saved only when both fields are set and _account equals the logged-in
        // user's name; stopLoading runs in either case.
        if (_pass != null && _account != null
                && DrupalUserData.getData(op).getUserData().optString("name")
                .equals(_account)) {
            // This local user shadows the field and holds the record to be stored: uid, account,
            // pass, mail, picture, local_name and school.
            JSONObject user = new JSONObject();
            uid = DrupalUserData.getData(op).getUserData().optInt("uid");
            HelloActivity.showBouns = DrupalUserData.getData(op).showBonus();

            try {
                JSONObject userData = DrupalUserData.getData(op).getUserData();
                user.put("uid", uid);
                user.put("account", _account);
                user.put("pass", _pass);
                user.put("mail", userData.optString("mail"));
                user.put("picture", userData.optString("picture"));
                user.put("local_name", userData.optJSONObject("local_name"));
                user.put("school", userData.optJSONObject("school"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The record is saved even if a put failed, in which case the object may be only
            // partly filled.
            op.executeAction(new SqliteAccountRequest(uid, user, false));
        }
        stopLoading();
    }

    private ImageView loginImage;

    /**
     * Opens the introduction screen and finishes the splash; CLEAR_TOP removes any copy already
     * above it in the stack.
     */
    private void showIntroduceView() {
        Intent intent = new Intent();
        intent.setClass(HelloActivity.this, IntroduceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Opens UserLogin with the account name and loginError set to true, then finishes the splash.
     */
    private void showLoginView(String account) {
        Intent intent = new Intent();
        intent.setClass(HelloActivity.this, UserLogin.class);
        intent.putExtra("account", account);
        intent.putExtra("loginError", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private int uid;
    private String version;

    /**
     * Acts only while loginFlag is set and then clears it, so the many callbacks that call it can
     * do so repeatedly without effect.
     */
    private void stopLoading() {
        if (loginFlag) {
            if (diag != null && diag.isShowing()) {
                diag.dismiss();
            }
            loginFlag = false;
        }
    }


    private boolean loginFlag = false;

    private void showDialog(String msg) {
        // The dialog is built once, so its message is the first one passed in, and later messages
        // are not shown; Retry restarts Singleton.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(HelloActivity.this).create();
            dialog.setMessage(msg);

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Singleton.restart();
                        }
                    });
        }
        // The isShowing check stops a second network error from showing the same dialog twice.
        if (!dialog.isShowing()) {
            dialog.show();
        }

    }

    /**
     * Shared Universal Image Loader instance; options are built in onCreate before the first
     * displayImage call.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;

}
