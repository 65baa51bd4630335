/*
 * Shows one message for an assigned child, with its title, content and a list of tape items that
 * have audio players. Depending on the reply state, the screen lets the user record and upload a
 * voice reply, or shows the score, comment and chosen options and lets the user sign. onCreate
 * reads the intent extras and registers the activity, and setOperationData stores the operation
 * data and requests the tape. After that, listener callbacks for tape, message wall, recorder and
 * user events call initData, which merges TapeData and MsgWallData and calls initView to choose a
 * layout from replyState. The flags recFlag, uploadFlag, isUpdate and isQuit are shared by these
 * callbacks and decide whether back navigation and the submit button are allowed.
 */
package dli.app.wowbwow;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import dli.actor.bonus.TaskRequest;
import dli.actor.group.GroupsRequest;
import dli.actor.push.msg.PushMsgcheckRequest;
import dli.actor.sound.RecRequest;
import dli.actor.tape.TapeRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.media.AudioPlayer;
import dli.app.view.media.AudioRec;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.adapter.TapeAdapter;
import dli.app.wowbwow.extend.CommentView;
import dli.controller.IExcerpt;
import dli.model.DrupalUserData;
import dli.model.FamilyData;
import dli.model.MsgWallData;
import dli.model.RecData;
import dli.model.TapeData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TapeActivity extends BaseActivity implements IExcerpt {
    /**
     * Players created by the TapeAdapter for the item views currently shown. initContentView
     * releases them before it builds new views, and onDestroy stops and releases them.
     */
    ArrayList<MediaPlayer> mpList;
    /**
     * Operation data received in setOperationData. It stays null until then, so the retry button
     * checks it before sending a request.
     */
    IOperationData op;
    /**
     * Recording target that initActionRec builds from the uid, message id and assign_uid. The
     * confirm dialog uploads this file.
     */
    private File recFile;
    private File recDir;
    /**
     * msgID and assign_uid must both be positive or onCreate finishes the activity. replyState
     * selects the layout in initView, and signed chooses between the finished and sign layouts
     * when replyState is 4.
     */
    private int msgID, assign_uid, replyState, signed;
    /**
     * While recFlag is true, both the hardware back key and the action bar back button refuse to
     * leave the screen.
     */
    private boolean recFlag = false;
    /**
     * While uploadFlag is true, back navigation is blocked in the same way. initData resyncs it
     * from MsgWallData.isMsgUploading.
     */
    private boolean uploadFlag = false;
    /**
     * Set after a successful upload or a sign click. While it is true, onTapeLoaded does not
     * rebuild the view; the message wall callbacks call initData, which takes reply_state and
     * signed from the message data and clears the flag.
     */
    private boolean isUpdate = false;
    /**
     * Number of fixed children at the start of bookWrapper, measured right after the layout is
     * inflated. Item views are appended after them and later removed from this index onward.
     */
    private int headSize;
    /**
     * Layout resource id currently set by checkLayout. It is 0 until the first layout, so the
     * first checkLayout call always inflates.
     */
    private int viewState;
    /**
     * Taken from the user data "quit" value. When it is true, every path that enables the submit
     * button keeps it disabled instead.
     */
    private boolean isQuit = false;

    private JSONObject tapeData;
    private JSONArray items;
    private JSONObject userData, msgData, oralLog, askData, rankData;
    private MsgWallData msgWall;
    private String assign_name;
    private String improveID, rankID;
    private CustomActionBar csActionBar;
    private ProgressDialog uploadDiag;
    private int uid;

    private AlertDialog dialog;
    private AlertDialog confirmDiag;
    private View retry;
    private String errorMsg; //AlertDialog error 處理
    /**
     * Set only in initActionRec. onPause uses it to know that the oral_rec view exists before it
     * queries it.
     */
    private boolean recReady = false;

    @Override
    protected void onCreate() {
        // Keeps the screen on so that recording or playback is not interrupted by the display
        // timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.loading_wrapper);
        msgID = getIntent().getIntExtra("msgID", -1);
        replyState = getIntent().getIntExtra("replyState", 0);
        signed = getIntent().getIntExtra("signed", 0);
        assign_uid = getIntent().getIntExtra("assign_uid", 0);
        assign_name = getIntent().getStringExtra("assign_name");
        // Both ids are needed to build every TapeRequest and the recording file name, so the
        // activity closes and returns RESULT_CANCELED when either one is missing.
        if (msgID <= 0 || assign_uid <= 0) {
            ImageToast.makeWarring(this,"out of msg indexs");
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        // The retry view comes from the loading_wrapper layout. Error callbacks show it, and a
        // click hides it again and re-requests the tape.
        retry = findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry.setVisibility(View.GONE);
                if (findViewById(R.id.loading) != null) findViewById(R.id.loading).setVisibility(View.VISIBLE);
                if (op == null) {
                    ImageToast.makeNormal(getApplicationContext(), R.string.loading);
                } else {
                    op.executeAction(new TapeRequest(msgID, assign_uid, false));
                }
            }
        });
        // Registers the activity so that its operation data arrives through setOperationData.
        // updateListeners then subscribes the four data listeners.
        Singleton.addExcerpt(this, this);
        updateListeners(true);
    }

    /**
     * 錄音或上傳中時 back鍵 不動作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) while recording or uploading, and a warning toast is
        // shown instead. Every other key, and back when idle, goes to the superclass.
        boolean consumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (recFlag) {
                ImageToast.makeWarring(this, getString(R.string.on_air));
            } else if (uploadFlag) {
                ImageToast.makeWarring(this, getString(R.string.on_send_data));
            } else {
                consumed = super.onKeyDown(keyCode, event);
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shared by both buttons of the confirm dialog. Only the positive button acts: it sends
     * recFile as an upload request and shows the loading view, and the negative button only closes
     * the dialog.
     */
    private DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    op.executeAction(new TapeRequest(msgID, assign_uid, new File[]{recFile}));
                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Unsubscribes the listeners, closes any open upload dialog and stops an ongoing recording, so
     * that no callbacks or recording continue while the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        updateListeners(false);
        // The upload dialog cannot be cancelled by the user, so it is dismissed here. The submit
        // button is then re-enabled only if a recording file exists and the user has not quit.
        if (uploadDiag != null && uploadDiag.isShowing()) {
            uploadDiag.dismiss();
            uploadFlag = false;
            if (!isQuit && recFile != null) {
                findViewById(R.id.btnSubmit).setEnabled(recFile.exists());
            } else {
                findViewById(R.id.btnSubmit).setEnabled(false);
            }
        }
        // replyState 4 uses the sign or finish layouts, which are not set up through
        // initActionRec, so the recorder is only checked in the recording states.
        if (recReady && replyState != 4) {
            if (((AudioRec) findViewById(R.id.oral_rec)).isRecording()) {
                // Sends a RecRequest to end the recording, then clears recFlag here instead of
                // waiting for onRecStop, because the listeners were already removed above.
                op.executeAction(new RecRequest(1));
                recFlag = false;
                if (isQuit) {
                    findViewById(R.id.btnSubmit).setEnabled(false);
                } else {
                    findViewById(R.id.btnSubmit).setEnabled(true);
                }
            }
        }
        // Pauses the item players so that audio does not keep playing after the screen is left.
        stopMP();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateListeners(true);
    }

    /**
     * Pauses, but does not release, each playing item player and unchecks the pageItemAudioPlay
     * toggle. The players can be resumed later and are released only in initContentView or
     * onDestroy.
     */
    public void stopMP() {
        if (mpList != null) {
            for (int i = 0; i < mpList.size(); i++) {
                if (mpList.get(i).isPlaying()) {
                    mpList.get(i).pause();
                    ((ToggleButton) findViewById(R.id.pageItemAudioPlay)).setChecked(false);
                }
            }
        }
    }

    /**
     * Adds or removes all four listeners together. onPause removes them and onResume adds them
     * back, so callbacks only reach the activity while it is in the foreground.
     */
    private void updateListeners(boolean turnOn) {
        if (turnOn) {
            Singleton.addListener(this, recListener);
            Singleton.addListener(this, msgListener);
            Singleton.addListener(this, tapeListener);
            Singleton.addListener(this, userListener);
        } else {
            Singleton.removeListener(this, recListener);
            Singleton.removeListener(this, msgListener);
            Singleton.removeListener(this, tapeListener);
            Singleton.removeListener(this, userListener);
        }
    }

    private MsgWallData.MsgWallListener msgListener = new MsgWallData.MsgWallListener() {

        // When isUpdate is set, a list or message refresh is the point where the post-upload or
        // post-sign data becomes available. The result is then marked RESULT_OK and the view is
        // rebuilt.
        @Override
        public void onFilterUpdate(int id) {
            findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            if (isUpdate) {
                TapeActivity.this.setResult(RESULT_OK);
                initData();
            }
        }

        @Override
        public void onMsgUpdate(int id) {
            findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            if (isUpdate) {
                TapeActivity.this.setResult(RESULT_OK);
                initData();
            }
        }

        // Ignores uploads of other messages. For this message, it opens a non-cancelable
        // horizontal progress dialog that starts indeterminate, because the total size is not
        // known yet.
        @Override
        public void onMsgUploadStart(int id) {
            if (id == msgID) {
                findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                uploadFlag = true;
                uploadDiag = new ProgressDialog(TapeActivity.this);
                uploadDiag.setMessage(getString(R.string.card_upload));
                uploadDiag.setIndeterminate(true);
                uploadDiag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                uploadDiag.setCancelable(false);
                uploadDiag.show();
                findViewById(R.id.btnSubmit).setEnabled(false);
            }
        }

        // The dialog switches to a determinate bar the first time a positive max arrives. For
        // example, with max 200 and current 50, the bar shows one quarter. The check on getMax
        // avoids resetting the maximum on every progress event.
        @Override
        public void onMsgUploadProgress(int id, int current, int max) {
            if (id == msgID) {
                if (max > 0 && uploadDiag != null) {
                    if (uploadDiag.getMax() != max) {
                        uploadDiag.setIndeterminate(false);
                        uploadDiag.setMax(max);
                    }
                    uploadDiag.setProgress(current);
                }
            }
        }

        // A successful upload re-requests the tape with the refresh flag set and sets isUpdate.
        // The rebuild then happens in the message update callbacks instead of in onTapeLoaded.
        @Override
        public void onMsgUploadStop(int id, boolean upload) {
            if (id == msgID) {
                uploadFlag = false;
                if (uploadDiag != null) {
                    uploadDiag.dismiss();
                }
                uploadDiag = null;
                if (upload) {
                    TapeActivity.this.setResult(RESULT_OK);
                    ImageToast.makeNormal(getApplicationContext(), R.string.upload_success);
                    op.executeAction(new TapeRequest(msgID, assign_uid, true));
                    isUpdate = true;
                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                }

            }
        }

        // After a message error, the upload state is cleared so that back navigation works again,
        // and submit is re-enabled unless the user has quit.
        @Override
        public void onMsgError(String errMsg) {
            uploadFlag = false;
            if (uploadDiag != null) {
                uploadDiag.dismiss();
            }
            uploadDiag = null;
            if (isQuit) {
                findViewById(R.id.btnSubmit).setEnabled(false);
            } else {
                findViewById(R.id.btnSubmit).setEnabled(true);
            }
            showDialog(errMsg);
        }

        // Each view is checked for null because this callback can arrive while only the
        // loading_wrapper layout is set, in which case btnSubmit does not exist yet.
        @Override
        public void onNetError(String netError) {
            showDialog(netError);
            retry.setVisibility(View.VISIBLE);
            if (findViewById(R.id.btnSubmit) != null) {
                if (isQuit) {
                    findViewById(R.id.btnSubmit).setEnabled(false);
                } else {
                    findViewById(R.id.btnSubmit).setEnabled(true);
                }
            }
            if (findViewById(R.id.loading) != null) {
                findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            }
            if (uploadDiag != null) {
                uploadFlag = false;
                uploadDiag.dismiss();
                findViewById(R.id.btnSubmit).setEnabled(true);
            }
        }

        // Resets every in-progress flag and re-enables the action control of the current layout:
        // submit for the record and uploaded layouts, and sign for the sign layout. The finished
        // layout has neither control.
        @Override
        public void onFilterListError(String errMsg) {
            ImageToast.makeError(TapeActivity.this, errMsg);
            recFlag = false;
            if (uploadDiag != null) {
                uploadFlag = false;
                uploadDiag.dismiss();
                uploadDiag = null;
            }
            isUpdate = false;
            retry.setVisibility(View.VISIBLE);
            // The cases match the layouts chosen in initView. The finished layout has no button to
            // restore.
            switch (viewState) {
                case R.layout.activity_msg_oral_rec:
                case R.layout.activity_msg_oral_uploaded:
                    if (isQuit) {
                        findViewById(R.id.btnSubmit).setEnabled(false);
                    } else {
                        findViewById(R.id.btnSubmit).setEnabled(true);
                    }
                    break;
                case R.layout.activity_msg_oral_sign:
                    findViewById(R.id.btnSign).setEnabled(true);
                    break;
            }
            findViewById(R.id.loading).setVisibility(View.INVISIBLE);

        }

        // Stores the new bonus sum and shows the points earned. When state is "2", it also shows a
        // dialog built from the finish value. In every case, it then sends a TaskRequest to
        // refresh tasks.
        @Override
        public void getBonus(String point, String target, String state, String sum, String finish) {
            UserBonusData.getData(op).setBonus(sum);
            Toast.makeText(getApplicationContext(),
                    String.format(getResources().getString(R.string.extra_bonus), point), Toast.LENGTH_LONG).show();
            if (state.equals("2")) {
                AlertDialog dialog = new AlertDialog.Builder(TapeActivity.this).create();
                dialog.setTitle(getResources().getString(R.string.questionnaire_Hint));

                String msg = String.format(getString(R.string.extra_finish), finish);
                dialog.setMessage(msg);
                dialog.setButton(dialog.BUTTON_NEGATIVE, getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dialog.show();
            }
            op.executeAction(new TaskRequest(true));

        }
    };

    /**
     * Tracks recording so that submit stays disabled while recording is in progress and back
     * navigation is blocked.
     */
    private RecData.RecListener recListener = new RecData.RecListener() {

        @Override
        public void onRecStart() {
            recFlag = true;
            findViewById(R.id.btnSubmit).setEnabled(false);
        }

        // After recording stops there is a file to send, so submit is enabled unless the user has
        // quit.
        @Override
        public void onRecStop() {
            recFlag = false;
            if (isQuit) {
                findViewById(R.id.btnSubmit).setEnabled(false);
            } else {
                findViewById(R.id.btnSubmit).setEnabled(true);
            }
        }

        // Clears recFlag so that an error does not leave back navigation blocked. The submit
        // button is left as it was.
        @Override
        public void onRecError(String lc_recErr) {
            recFlag = false;
            ImageToast.makeError(TapeActivity.this, lc_recErr);

        }
    };

    /**
     * Once the user is known, loads the tape together with push-message and group data. The uid is
     * refreshed here because it is part of the recording file name.
     */
    private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {
        @Override
        public void onUserLoad() {

            if (op instanceof DrupalUserData.IUserOperationData) {
                DrupalUserData.IUserOperationData userOP = (DrupalUserData.IUserOperationData) op;
                uid = userOP.getDrupalUserData().getUid();
            }
            op.executeAction(new TapeRequest(msgID, assign_uid, false));
            op.executeAction(new PushMsgcheckRequest(0));
            // The group filters are built from JSON literals, so a JSONException is only printed.
            try {
                op.executeAction(new GroupsRequest(new JSONArray("[班級]"), new JSONArray("[學生]")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // On a finished login, updates uid from the operation data if it provides user data, and
        // requests the tape again.
        @Override
        public void onUserLogin(boolean finish) {
            if (finish && (op != null)) {
                if (op instanceof DrupalUserData.IUserOperationData) {
                    DrupalUserData.IUserOperationData userOP = (DrupalUserData.IUserOperationData) op;
                    uid = userOP.getDrupalUserData().getUid();
                }
                op.executeAction(new TapeRequest(msgID, assign_uid, false));
            }
        }

        // Shows the error once through showDialog, offers retry and, if an upload dialog exists,
        // closes it and re-enables submit.
        @Override
        public void onNetError(String errorMessage) {
            showDialog(errorMessage);
            loadStop();
            if (uploadDiag != null) {
                uploadFlag = false;
                uploadDiag.dismiss();
                findViewById(R.id.btnSubmit).setEnabled(true);
            }
        }
    };


    /**
     * Receives the tape data. It is the first trigger for initData on a plain load.
     */
    private TapeData.TapeListener tapeListener = new TapeData.TapeListener() {
        @Override
        public void onTapeLoaded(boolean isLoaded) { //接收server 回傳的json
            // While isUpdate is true, the rebuild is left to the message wall callbacks. This way
            // initData runs once the message's new reply_state is available and can clear
            // isUpdate.
            if (!isUpdate) {
                initData();
            }
        }

        @Override
        public void onNetError(String errorMessage) {
            showDialog(errorMessage);
            loadStop();
            if (uploadDiag != null) {
                uploadFlag = false;
                uploadDiag.dismiss();
                findViewById(R.id.btnSubmit).setEnabled(true);
            }
        }

        // Only informs the user and offers retry. The loading view is left as it is.
        @Override
        public void onTapeLoadError(String errorMessage) {
            ImageToast.makeNormal(TapeActivity.this, R.string.tapeLoadError);
            retry.setVisibility(View.VISIBLE);
            if (uploadDiag != null) {
                uploadDiag.dismiss();
            }
        }

        // Same handling as the message listener's getBonus: stores the sum, shows the points,
        // shows the finish dialog when state is "2", and refreshes tasks.
        @Override
        public void getBonus(String point, String target, String state, String sum, String finish) {
            UserBonusData.getData(op).setBonus(sum);
            Toast.makeText(getApplicationContext(),
                    String.format(getResources().getString(R.string.extra_bonus), point), Toast.LENGTH_LONG).show();
            if (state.equals("2")) {
                AlertDialog dialog = new AlertDialog.Builder(TapeActivity.this).create();
                dialog.setTitle(getResources().getString(R.string.questionnaire_Hint));

                String msg = String.format(getString(R.string.extra_finish), finish);
                dialog.setMessage(msg);
                dialog.setButton(dialog.BUTTON_NEGATIVE, getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dialog.show();
            }
            op.executeAction(new TaskRequest(true));

        }
    };

    /**
     * Called by the network error handlers to turn the loading state into a retry prompt. Both
     * views are checked for null because the layout may have changed.
     */
    private void loadStop() {
        if (retry != null) retry.setVisibility(View.VISIBLE);
        if (findViewById(R.id.loading) != null) findViewById(R.id.loading).setVisibility(View.INVISIBLE);
    }

    /**
     * Entry point once the operation data is available. It stores op, reads the uid when op
     * provides user data, and issues the first tape request.
     */
    @Override
    public void setOperationData(IOperationData op) {
        this.op = op;
        if (op instanceof DrupalUserData.IUserOperationData) {
            DrupalUserData.IUserOperationData userOP = (DrupalUserData.IUserOperationData) op;
            uid = userOP.getDrupalUserData().getUid();
        }
        op.executeAction(new TapeRequest(msgID, assign_uid, false));

        // With no child name in the intent, the title is looked up in the family data by
        // assign_uid. The name is kept in assign_name, so checkLayout also uses it when the layout
        // is built later.
        if ((assign_name == null || assign_name.length() <= 0) && assign_uid > 0) {
            JSONObject childs = FamilyData.getData(this.op).getChilds();
            if (childs.has(assign_uid + "")) {
                JSONObject child = childs.optJSONObject(assign_uid + "");
                if (child != null) {
                    assign_name = child.optString("name");
                    if (csActionBar != null) {
                        csActionBar.setTitle(assign_name);
                    }
                }
            }
        }
    }

    /**
     * Gathers the tape, user, ask and rank data from TapeData and the message from MsgWallData,
     * updates replyState, signed and isQuit, and then builds the view. It does nothing visible
     * until MsgWallData has data and a filter or list is ready.
     */
    public void initData() {
        if (op != null) {
            items = TapeData.getData(op).getTapeItemsData(); //讀取json
            tapeData = TapeData.getData(op).getTapeData();
            userData = TapeData.getData(op).getUserData();
            if (userData != null) {
                askData = TapeData.getData(op).getAskSetting();
                rankData = TapeData.getData(op).getRankChoose();
                // A reply state from the server that differs from the one passed in means the
                // caller's list is out of date, so the result is set to RESULT_OK.
                if (userData.optJSONObject("reply") != null) {
                    if (userData.optJSONObject("reply").optInt("reply_state") != replyState) {
                        replyState = userData.optJSONObject("reply").optInt("reply_state");
                        setResult(RESULT_OK);
                    }
                }
                isQuit = userData.optBoolean("quit");
                // Without a "sign" object, signed is reset to 0, so the sign layout is chosen when
                // replyState is 4.
                if (userData.optJSONObject("sign") != null) {
                    signed = userData.optJSONObject("sign").optInt("sign_state");
                } else {
                    signed = 0;
                }
            }
        }

        if (MsgWallData.hasData(op)) {
            msgWall = MsgWallData.getData(op); //取得moduel裡的資料
            if (msgWall.isFilterReady() || msgWall.isListReady()) {
                // If the upload has ended since the last check, the leftover progress dialog is
                // closed before uploadFlag is resynced from the message wall.
                if (uploadFlag && !msgWall.isMsgUploading(msgID) && uploadDiag != null) {
                    uploadDiag.dismiss();
                    uploadDiag = null;
                }
                uploadFlag = msgWall.isMsgUploading(msgID);
                msgData = msgWall.getMsgDataById(msgID);
                if (msgData != null) {
                    if (msgData.optJSONObject("data") != null) {
                        // After an update, the message's reply_state may only raise replyState.
                        // For example, with replyState 3 and a message state of 0, replyState
                        // stays 3, while a message state of 4 moves it to 4.
                        if (isUpdate) {
                            if (msgData.optJSONObject("data").optInt("reply_state") >= replyState) {
                                replyState = msgData.optJSONObject("data").optInt("reply_state");
                            }
                            signed = msgData.optJSONObject("data").optInt("signed");
                            isUpdate = false;
                        }
                    }
                    initView();  //改變view
                    findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                } else {
                    ImageToast.makeWarring(this,"msg data not found");
                    setResult(RESULT_CANCELED);
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                }
            }
        }
    }


    /**
     * Chooses the layout from replyState: 0 is the recording layout, 3 is the uploaded layout,
     * which can still record again, and 4 is the sign layout or, when signed is 1, the finished
     * layout. Any other value leaves the current layout untouched.
     */
    private void initView() {
        switch (replyState) {
            case 0:
                checkLayout(R.layout.activity_msg_oral_rec);
                initActionRec();
                initContentView();
                break;
            case 3:
                checkLayout(R.layout.activity_msg_oral_uploaded);
                initActionRec();
                initContentView();
                break;
            // Only state 4 has review data, so only this case calls initMsgView to fill in score,
            // comment and choices.
            case 4:
                if (signed == 1) {
                    checkLayout(R.layout.activity_msg_oral_finish);
                    findViewById(R.id.signed).setVisibility(View.VISIBLE);
                } else {
                    checkLayout(R.layout.activity_msg_oral_sign);
                    initActionSign();
                }
                initMsgView();
                initContentView();
                break;
        }
    }

    /**
     * Inflating again would reset the recorder and the listeners, so a layout is only set and its
     * action bar only rebuilt when the layout id changes. Repeated refreshes in the same state
     * keep the existing views.
     */
    private void checkLayout(int newLayoutID) {
        if (newLayoutID != viewState) {
            setContentView(newLayoutID);
            csActionBar = new CustomActionBar(getApplicationContext(), this);
            // The action bar back button follows the same rules as the hardware back key: it does
            // not leave while recording or uploading.
            csActionBar.getBackLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recFlag) {
                        ImageToast.makeWarring(TapeActivity.this, getString(R.string.on_air));
                    } else if (uploadFlag) {
                        ImageToast.makeWarring(TapeActivity.this, getString(R.string.on_send_data));
                    } else {
                        finish();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    }
                }
            });
            Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
            setSupportActionBar(actionbar);
            getSupportActionBar().setCustomView(csActionBar.getView());
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // headSize is measured on the freshly inflated layout, before any item views are
            // added. If bookWrapper is missing, it falls back to 2.
            if (findViewById(R.id.bookWrapper) != null) {
                headSize = ((LinearLayout) findViewById(R.id.bookWrapper)).getChildCount();
            } else {
                headSize = 2;
            }
            if (assign_name != null && assign_name.length() > 0) {
                csActionBar.setTitle(assign_name);
            } else {
                csActionBar.setTitle(R.string.msg_type_oral);
            }
            // viewState is set last, so if inflation fails the next call tries again.
            viewState = newLayoutID;
        }
    }

    private TapeAdapter tapeAdapter;

    /**
     * Fills the message text, the reply player and the item list. It is called after every layout
     * choice, so it must rebuild the list without duplicating items.
     */
    private void initContentView() {
        // A user who has quit gets the leave_class suffix on the title, either after the child's
        // name or after the default oral title.
        if (isQuit) {
            String title;
            if (assign_name != null && assign_name.length() > 0) {
                title = assign_name + getString(R.string.leave_class);
            } else {
                title = getString(R.string.msg_type_oral) + getString(R.string.leave_class);
            }
            csActionBar.setTitle(title);
        }

        // The title and content come from msgData. The section is hidden when there is no tape
        // data.
        if (tapeData == null) {
            findViewById(R.id.msgContentView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.msgContentView).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.msgTitle)).setText(msgData.optString("title"));
            ((TextView) findViewById(R.id.msgTitle)).getPaint().setFakeBoldText(true);
            ((TextView) findViewById(R.id.msgDetail)).setText(msgData.optString("content"));

        }

        if (userData != null) {
            try {
                JSONObject userReply = userData.optJSONObject("reply");
                if (userReply != null) {
                    URL replyURL = new URL(userData.optJSONObject("reply").optString("reply_file"));
                    // The recording layout has no oralPlayer, so the uploaded reply is only loaded
                    // into the player in the other layouts.
                    if (viewState != R.layout.activity_msg_oral_rec) {
                        ((AudioPlayer) findViewById(R.id.oralPlayer)).setAudio(replyURL);
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        // The players of the items shown so far go with their views, which are removed below.
        if (mpList != null) {
            for (int i = 0; i < mpList.size(); i++) {
                mpList.get(i).release();
            }
        }
        // One view is made per item in the tape JSON array, and the adapter's players become the
        // new mpList.
        tapeAdapter = new TapeAdapter(getApplicationContext(), items);
        findViewById(R.id.bookPrepare).setVisibility(View.GONE);
        findViewById(R.id.bookDownload).setVisibility(View.GONE);
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.bookWrapper);
        // Only children after the header are removed. For example, with headSize 2 and five items
        // from an earlier build, the count is 7 and five views are removed starting at index 2.
        if (wrapper.getChildCount() > headSize) {
            wrapper.removeViews(headSize, wrapper.getChildCount() - headSize);
        }
        for (int i = 0; i < tapeAdapter.getCount(); i++) {
            wrapper.addView(tapeAdapter.getView(i, null, wrapper));
        }
        mpList = tapeAdapter.getMPList();
    }

    /**
     * Prepares the recorder and the submit button for the recording and uploaded layouts. It stops
     * any earlier recorder state first, because checkLayout can reuse the same view.
     */
    private void initActionRec() {
        ((AudioRec) findViewById(R.id.oral_rec)).stop();
        // The directory is created once under external storage and reused for later calls.
        if (recDir == null) {
            recDir = new File(Environment.getExternalStorageDirectory(), "oral/voice");
            if (!recDir.exists()) {
                recDir.mkdirs();
            }
        }
        int mid = 0;
        int mRound = 0;
        if (msgData != null) {
            mid = msgData.optInt("id");
            mRound = msgData.optInt("id");
        }
        // The name combines the user, the message id, the assigned child and the message id again.
        // For example, uid 12, id 345 and assign_uid 67 give "12-345-67-345.3gp". This lets an
        // earlier recording for the same message be found again.
        recFile = new File(recDir, uid + "-" + mid + "-" + assign_uid + "-" + mRound + ".3gp");
        ((AudioRec) findViewById(R.id.oral_rec)).setOperationData(op);
        ((AudioRec) findViewById(R.id.oral_rec)).setOutput(recFile);
        // Submit is enabled only when a recording already exists on disk and the user has not
        // quit.
        if (isQuit) {
            findViewById(R.id.btnSubmit).setEnabled(false);
        } else {
            findViewById(R.id.btnSubmit).setEnabled(recFile.exists());
        }
        ((Button) findViewById(R.id.btnSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((AudioRec) findViewById(R.id.oral_rec)).isPlaying()) {
                    ((AudioRec) findViewById(R.id.oral_rec)).pause();
                }
                stopMP();
                // The confirm dialog is created once and reused. Before it is shown, the
                // recorder's playback is paused and the item players are stopped.
                if (confirmDiag == null) {
                    confirmDiag = new AlertDialog.Builder(TapeActivity.this).create();
                    confirmDiag.setMessage(getStr(R.string.confirm_upload));
                    confirmDiag.setButton(DialogInterface.BUTTON_POSITIVE, getStr(android.R.string.ok), confirm);
                    confirmDiag.setButton(DialogInterface.BUTTON_NEGATIVE, getStr(android.R.string.cancel), confirm);
                }
                confirmDiag.show();
            }

            public String getStr(int id) {
                String text = getResources().getString(id);
                return text;
            }
        });
        // Marks that oral_rec is set up, which onPause relies on.
        recReady = true;
    }

    /**
     * Sets up the sign layout: it hides the signed mark and enables btnSign for a new attempt.
     */
    private void initActionSign() {
        findViewById(R.id.signed).setVisibility(View.GONE);
        findViewById(R.id.btnSign).setEnabled(true);
        ((Button) findViewById(R.id.btnSign)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until onFilterListError re-enables it or a refresh
                // rebuilds the view, which prevents a second sign request.
                findViewById(R.id.btnSign).setEnabled(false);
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                op.executeAction(new TapeRequest(4, msgID, assign_uid));
                // Setting isUpdate routes the refresh through the message wall callbacks. These
                // pick up the new signed value and switch to the finished layout.
                isUpdate = true;
            }
        });
    }

    /**
     * Fills the review section from the user's reply: score, comment, optional comment recording,
     * and the chosen improve and rank options. The option ids come from askData and rankData, and
     * the choices from reply.choose.
     */
    public void initMsgView() {
        if (userData != null) {
            String score = userData.optJSONObject("reply").optString("score");
            String comment = userData.optJSONObject("reply").optString("comment");

            improveID = askData.optJSONObject("improve_choose").optString("choose_id");
            JSONObject improve_choose = askData.optJSONObject("improve_choose").optJSONObject("options");

            rankID = rankData.optString("choose_id");
            JSONObject rank_choose = rankData.optJSONObject("options");

            // reply.choose maps each choose id to an array of option keys, and each key is looked
            // up in the matching options object to get the text to show.
            JSONObject userChoose = userData.optJSONObject("reply").optJSONObject("choose");
            JSONArray improve_participants = null;
            JSONArray rank_participants = null;

            String comment_file = userData.optJSONObject("reply").optString("comment_rec_file");

            if (userChoose != null) {
                if (userChoose.has(improveID)) {
                    improve_participants = userChoose.optJSONArray(improveID);
                }
                if (userChoose.has(rankID)) {
                    rank_participants = userChoose.optJSONArray(rankID);
                }
            }

            // The comment player is shown only when a comment recording URL is present.
            if (comment_file != null && comment_file.length() > 0) {
                try {
                    URL url = new URL(comment_file);
                    ((AudioPlayer) findViewById(R.id.commentPlayer)).setAudio(url);
                    ((AudioPlayer) findViewById(R.id.commentPlayer)).setVisibility(View.VISIBLE);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // An empty score or comment is shown as the emptyLabel text, not as a blank field.
            if (score == null || score.length() <= 0) {
                score = getString(R.string.emptyLabel);
            }
            ((TextView) findViewById(R.id.score)).setText(score);

            if (comment == null || comment.length() <= 0) {
                comment = getString(R.string.emptyLabel);
            }
            ((TextView) findViewById(R.id.message)).setText(comment);
            LinearLayout improveView = (LinearLayout) findViewById(R.id.improveView);
            LinearLayout rankView = (LinearLayout) findViewById(R.id.rankView);
            // The lists are cleared first because initMsgView runs on every refresh in state 4.
            if (improveView.getChildCount() > 0) {
                improveView.removeAllViews();
            }
            if (rankView.getChildCount() > 0) {
                rankView.removeAllViews();
            }
            try {
                // With no chosen options, one placeholder CommentView with index -1 is added
                // instead.
                if (improve_participants != null) {
                    for (int j = 0; j < improve_participants.length(); j++) {
                        CommentView item = new CommentView(getApplicationContext());
                        // Each participant entry is an option key. Its "data" text is shown, and
                        // for rank options the "value" is passed as well.
                        String data = improve_choose.optJSONObject(improve_participants.getString(j)).get("data").toString();
                        item.setImproveString(data, 0);
                        improveView.addView(item.getView());
                    }
                } else {
                    CommentView commentView = new CommentView(getApplicationContext());
                    commentView.setImproveString(null, -1);
                    improveView.addView(commentView.getView());
                }
                if (rank_participants != null) {
                    for (int j = 0; j < rank_participants.length(); j++) {
                        CommentView item = new CommentView(getApplicationContext());
                        String data = rank_choose.optJSONObject(rank_participants.getString(j)).get("data").toString();
                        int rank = rank_choose.optJSONObject(rank_participants.getString(j)).optInt("value");
                        item.setRankString(data, rank);
                        rankView.addView(item.getView());
                    }
                } else {
                    CommentView commentView = new CommentView(getApplicationContext());
                    commentView.setRankString(null, -1);
                    rankView.addView(commentView.getView());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Stops any playing item player and releases all of them, so that no audio resources remain
     * held after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mpList != null) {
            for (int i = 0; i < mpList.size(); i++) {
                if (mpList.get(i).isPlaying()) {
                    mpList.get(i).stop();
                }
                mpList.get(i).release();
            }
        }

    }

    /**
     * Keeps a single error dialog. The same message repeated reuses and reshows the existing
     * dialog, while a different message dismisses it and builds a new one. Because dialog is null
     * at first, errorMsg is never read before it is set.
     */
    private void showDialog(String errorMsg) {
        if (dialog == null || !this.errorMsg.equals(errorMsg)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(errorMsg);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            this.errorMsg = errorMsg;
        }
        // Showing only when not already visible keeps repeated errors from stacking dialogs.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
