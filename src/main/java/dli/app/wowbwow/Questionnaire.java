/*
 * Shows one questionnaire and submits its answers, and is opened with intent extras that identify
 * the questionnaire, any linked ad and whether it is still open. Singleton.addExcerpt leads to
 * setOperationData, which registers the listeners and sends a QuestionnaireRequest if a user is
 * already loaded; otherwise userListener sends it once the user loads or logs in. When the data
 * arrives, questionnaireListener hides the loading view and initComponent fills the Question view.
 * Upload results and bonus notices close the screen or show a dialog. Back from the toolbar, the
 * menu or the key closes at once when answers exist or the questionnaire is closed, and otherwise
 * asks for confirmation first.
 */
package dli.app.wowbwow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import dli.actor.questionnaire.QuestionnaireRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.extend.Question;
import dli.app.wowbwow.extend.WowbWowFunction;
import dli.controller.IExcerpt;
import dli.model.DrupalUserData;
import dli.model.QuestionnaireData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import org.json.JSONObject;

public class Questionnaire extends BaseActivity implements IExcerpt{

    private CustomActionBar csActionBar;
    private String title,content;
    /**
     * qid, state and assign_uid are read from the intent in onCreate and sent unchanged in every
     * QuestionnaireRequest; ad_id is -1 when the extra is absent.
     */
    private int qid, state, assign_uid, ad_id;
    private IOperationData op;
    /**
     * status becomes true in initComponent when the first question already carries an "answer";
     * isOpened comes from the intent, and each back path consults both.
     */
    private boolean status, isOpened;
    private JSONObject user;
    private Question question;
    private TextView questionTitle,questionContent;
    private View retry;
    /**
     * Set by getBonus; after that, onNetError in questionnaireListener no longer shows an error or
     * the retry view.
     */
    private boolean hasExtra = false;
    private String adTitle;
    /**
     * Built once by showDialog and reused, so the message it gets on its first call is the one
     * shown later too.
     */
    private AlertDialog dialog;
    /**
     * Neutral closes with RESULT_OK, as used after a failed upload; positive (the exit dialog's
     * OK) closes with RESULT_CANCELED; negative falls to default, so the dialog just dismisses and
     * the screen stays.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int which){
            switch (which){
                case AlertDialog.BUTTON_NEUTRAL:
                    setResult(Activity.RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    break;
                case AlertDialog.BUTTON_POSITIVE:
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives questionnaire load, upload and bonus results for this screen while it is registered
     * through updateListener.
     */
    private QuestionnaireData.QuestionnaireListener questionnaireListener = new QuestionnaireData.QuestionnaireListener() {
        @Override
        public void onQuestionnaireDataLoaded(boolean isLoaded) {
            super.onQuestionnaireDataLoaded(isLoaded);
            // The loading view is hidden before initComponent reads the loaded data and reveals
            // questionLayout.
            findViewById(R.id.questionLoading).setVisibility(View.GONE);
            initComponent();
        }

        @Override
        public void onQuestionnaireDataLoadError(String msg) {
            showDialog(msg);
            retry.setVisibility(View.VISIBLE);
        }

        @Override
        public void onNetError(String msg) {
            if(!hasExtra) {
                showDialog(msg);
                retry.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void sendAndIsSuccess(String msg) {
            // "Extra" is skipped here because getBonus handles that case. Any other message is
            // shown, and the dialog's neutral button still closes with RESULT_OK.
            if("Success".equals(msg)){//answers were uploaded successfully
                // title here has been replaced in initComponent by the questionnaire's own title,
                // so the event carries that text rather than the intent's title.
                if(ad_id > 0 && title != null)
                    WowbWowFunction.postGAEvent(getApplication(), R.string.ga_categories_ad, R.string.ga_action_operation, ad_id, title);
                ImageToast.makeNormal(getApplicationContext(), R.string.upload_success);
                Questionnaire.this.setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
            else if(!"Extra".equals(msg)){//answers failed to upload
                AlertDialog isDone= new AlertDialog.Builder(Questionnaire.this).create();
                isDone.setTitle(getResources().getString(R.string.questionnaire_Hint));
                isDone.setMessage(msg);
                isDone.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.questionnaire_IsDoneOk), dialogListener);
                isDone.show();
            }
        }

        @Override
        public void getBonus(String bonus, String round, String state, String total, final String title){
            hasExtra = true;
            UserBonusData.getData(op).setBonus(total);
            Toast.makeText(getApplicationContext() , String.format(getResources().getString(R.string.extra_bonus), bonus),Toast.LENGTH_LONG).show();
            if(state.equals("2")){
                AlertDialog dialog = new AlertDialog.Builder(Questionnaire.this).create();
                dialog.setTitle(getResources().getString(R.string.questionnaire_Hint));
                String msg = String.format(getString(R.string.extra_finish), title);
                dialog.setMessage(msg);
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE,getResources().getString(R.string.confirm),new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        Questionnaire.this.setResult(Activity.RESULT_OK);
                        finish();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    }
                });
                dialog.show();
            }
            else{
                Questionnaire.this.setResult(Activity.RESULT_OK);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }

    };

    /**
     * Starts the questionnaire request once a user exists, whether from a login or from loading
     * the stored user.
     */
    private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {
        @Override
        public void onUserLogin(boolean login) {
            if (op != null)
                op.executeAction(new QuestionnaireRequest(qid, state, assign_uid));
        }

        @Override
        public void onUserLoad() {
            // user keeps its old value when no user data is held, so a user found earlier still
            // lets the request go out.
            if (op != null && DrupalUserData.hasData(op))
                user = DrupalUserData.getData(op).getUserData();
            if (user != null) {
                op.executeAction(new QuestionnaireRequest(qid, state, assign_uid));
            }
        }

        @Override
        public void onNetError(String msg) {
            showDialog(msg);
            retry.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onCreate() {
        setContentView(R.layout.questionnaire);
        // getExtras() must not be null here, since getInt and getString are called on it directly.
        // The click event is only posted for a positive ad_id with a title.
        ad_id = getIntent().getExtras().getInt("ad_id", -1);
        title = getIntent().getExtras().getString("title");
        if(ad_id > 0 && title != null)
            WowbWowFunction.postGAEvent(getApplication(), R.string.ga_categories_ad, R.string.ga_action_click, ad_id, title);

        csActionBar = new CustomActionBar(getApplicationContext(), this);
        csActionBar.setTitle(getString(R.string.questionnaire_FillIn));
        csActionBar.getBackLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Answered or closed questionnaires have nothing to lose, so they close without
                // asking. Otherwise the dialog's OK leads to dialogListener's RESULT_CANCELED path
                // and Cancel just dismisses.
                if(status||!isOpened){
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                }

                else{
                    AlertDialog isExit;
                    isExit = new AlertDialog.Builder(Questionnaire.this).create();
                    TextView t = new TextView(getApplicationContext());
                    t.setText(getString(R.string.questionnaire_Hint));
                    t.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
                    t.setTextColor(Color.rgb(19,155,223));
                    // 16dp of horizontal padding at the start edge only, and half of that (8dp)
                    // above and below.
                    int padding = (int) CommonFunction.dp2px(getApplicationContext(), 16);
                    t.setPadding(padding,padding/2,0,padding/2);
                    isExit.setCustomTitle(t);
                    isExit.setMessage(getResources().getString(R.string.questionnaire_IsExit));
                    isExit.setButton(AlertDialog.BUTTON_POSITIVE,getResources().getString(android.R.string.ok),dialogListener);
                    isExit.setButton(AlertDialog.BUTTON_NEGATIVE,getResources().getString(android.R.string.cancel),dialogListener);

                    isExit.show();
                    ((TextView)isExit.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,22.5f);
                }
            }
        });

        Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
        setSupportActionBar(actionbar);
        getSupportActionBar().setCustomView(csActionBar.getView());
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        isOpened = getIntent().getExtras().getBoolean("isOpened");
        qid = getIntent().getIntExtra("qid", -1);
        // The "status" extra feeds state, which is sent with the request; it is separate from the
        // status field.
        state = getIntent().getIntExtra("status", -1);
        assign_uid = getIntent().getIntExtra("assign_uid", 0);
        retry = findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                retry.setVisibility(View.GONE);
                // Without op or a loaded user no request can be built, so Singleton.restart() is
                // called instead; otherwise the same request is sent again.
                if(op == null || DrupalUserData.getData(op).getUserData() == null){
                    Singleton.restart();
                }
                else {
                    op.executeAction(new QuestionnaireRequest(qid, state, assign_uid));
                }
            }
        });

        // Registers this activity so that setOperationData is later called with the shared op.
        Singleton.addExcerpt(this,this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are active only while resumed, so callbacks that arrive while paused do not
        // touch this screen's views.
        updateListener(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateListener(true);
    }

    public void updateListener(boolean turnOn) {
        if(turnOn) {
            Singleton.addListener(this, this.questionnaireListener);
            Singleton.addListener(this, this.userListener);
        } else {
            Singleton.removeListener(this, this.questionnaireListener);
            Singleton.removeListener(this, this.userListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean succ = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same decision and dialog as the custom back layout; the home item always reports
                // true as handled.
                if(status||!isOpened){
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                }
                else{
                    AlertDialog isExit;
                    isExit = new AlertDialog.Builder(this).create();
                    TextView t = new TextView(getApplicationContext());
                    t.setText(getString(R.string.questionnaire_Hint));
                    t.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
                    t.setTextColor(Color.rgb(19,155,223));
                    int padding = (int) CommonFunction.dp2px(getApplicationContext(), 16);
                    t.setPadding(padding,padding/2,0,padding/2);
                    isExit.setCustomTitle(t);
                    isExit.setMessage(getResources().getString(R.string.questionnaire_IsExit));
                    isExit.setButton(AlertDialog.BUTTON_POSITIVE,getResources().getString(android.R.string.ok),dialogListener);
                    isExit.setButton(AlertDialog.BUTTON_NEGATIVE,getResources().getString(android.R.string.cancel),dialogListener);

                    isExit.show();
                    ((TextView)isExit.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,22.5f);
                }
                break;

            default:
                succ = super.onOptionsItemSelected(item);
        }
        return succ;
    }

    /**
     * Needs QuestionnaireData already loaded for op, and a "questions" array with at least one
     * object, because the optJSONArray and optJSONObject results are dereferenced directly.
     */
    private void initComponent(){
        questionTitle = (TextView)findViewById(R.id.title_Text);
        questionContent = (TextView)findViewById(R.id.content_Text);
        question = (Question)findViewById(R.id.question);
        question.setAssignUid(assign_uid);
        JSONObject data = QuestionnaireData.getData(op).getQuestionnaireDate();
        question.setJSONObject(data);
        status = data.optJSONArray("questions").optJSONObject(0).has("answer");
        StringBuilder pagetitle = new StringBuilder();
        if(status)
            pagetitle.append(getResources().getString(R.string.questionnaire_CheckAnswer));
        else
            pagetitle.append(getResources().getString(R.string.questionnaire_FillIn));
        // Example: an answered questionnaire that is past its time shows the CheckAnswer text,
        // three spaces, then the TimeOut text.
        if(!isOpened)
            pagetitle.append("   " + getResources().getString(R.string.questionnaire_TimeOut));
        csActionBar.setTitle(pagetitle.toString());
        question.setOP(op);
        question.setIsOpened(isOpened);
        // OP, the assign uid, the JSON and the open flag are all set on the Question view before
        // init().
        question.init();
        // optString yields an empty string when "title" or "description" is missing, so the
        // TextViews never receive null.
        title = data.optString("title");
        content = data.optString("description");
        questionTitle.setText(title);
        questionContent.setText(content);
        findViewById(R.id.questionLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void setOperationData(IOperationData op){
        this.op = op;
        // Listeners are registered here as well, so results arriving right after op is delivered
        // are received.
        updateListener(true);

        if(DrupalUserData.hasData(this.op))
            this.user = DrupalUserData.getData(this.op).getUserData();

        // Without a user yet, the request is left to userListener's onUserLoad or onUserLogin.
        if (this.user != null) {
            op.executeAction(new QuestionnaireRequest(qid, state, assign_uid));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){

        // When answered or closed, every key, not only back, closes with RESULT_CANCELED and is
        // consumed.
        if(status||!isOpened){
            setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog isExit;
            isExit = new AlertDialog.Builder(this).create();
            TextView t = new TextView(getApplicationContext());
            t.setText(getString(R.string.questionnaire_Hint));
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
            t.setTextColor(Color.rgb(19,155,223));
            int padding = (int) CommonFunction.dp2px(getApplicationContext(), 16);
            t.setPadding(padding,padding/2,0,padding/2);
            isExit.setCustomTitle(t);
            isExit.setMessage(getResources().getString(R.string.questionnaire_IsExit));
            isExit.setButton(AlertDialog.BUTTON_POSITIVE,getResources().getString(android.R.string.ok),dialogListener);
            isExit.setButton(AlertDialog.BUTTON_NEGATIVE,getResources().getString(android.R.string.cancel),dialogListener);

            isExit.show();
            ((TextView)isExit.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,22.5f);
        }

        return false;

    }

    /**
     * Repeat calls while the dialog is visible do nothing, so several errors do not stack dialogs;
     * its button only dismisses.
     */
    private void showDialog(String msg) {

        if(dialog == null){
            dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(msg);
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

            });
        }

        if (!dialog.isShowing())
            dialog.show();
    }
}
