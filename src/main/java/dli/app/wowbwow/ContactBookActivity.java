/*
 * Shows a day-filtered message wall. The screen keeps a selected day as epoch seconds in inDate
 * and sends MsgRequest filters for that day through the shared IOperationData. Each request covers
 * the logged-in user plus the child keys held in FamilyData. Results arrive asynchronously through
 * six listeners, which are registered with Singleton in setOperationData and onResume and removed
 * in onPause. They refresh MsgWallAdapter, switch the loading and retry views, and chain follow-up
 * requests such as the family request after the user loads. Tapping a row opens
 * ParentShareAddActivity, Questionnaire or TapeActivity according to the row's type, and the
 * toolbar offers a share editor, a date picker that re-queries, and a refresh.
 */
package dli.app.wowbwow;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dli.actor.bonus.TaskRequest;
import dli.actor.msg.MsgRequest;
import dli.actor.push.msg.PushMsgcheckRequest;
import dli.actor.trash.TrashClearRequest;
import dli.actor.user.FamilyRequest;
import dli.actor.user.SqliteAccountRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.adapter.MsgWallAdapter;
import dli.app.wowbwow.extend.DatePickerDialogWithMaxRange;
import dli.controller.IExcerpt;
import dli.model.AccountsData;
import dli.model.DrupalServiceState;
import dli.model.DrupalUserData;
import dli.model.FamilyData;
import dli.model.GroupsData;
import dli.model.MsgWallData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IExcerpt so that, after Singleton.addExcerpt in onCreate, the operation data reaches
 * setOperationData. Until then op is null, and several handlers check for that before using it.
 */
public class ContactBookActivity extends BaseActivity implements IExcerpt{

    private MsgWallAdapter adapter;
    private IOperationData op;
    private JSONObject user;
    /**
     * Selected day in epoch seconds. It starts at the current time, is replaced by local midnight
     * of a picked date, and is what getMsgRequest receives whenever messages are requested here.
     */
    private long inDate;
    private View retry;
    public ProgressBar loading;
    @SuppressWarnings("unused")
    private boolean isGroupListLoad = false, toDay = false, goParentShareLoad = false;
    public ProgressBar loadmore_load;
    /**
     * When true, reaching the bottom sends no further page request. It is set while a page request
     * is pending and after a full filtered list loads, and cleared on progress updates and on
     * refresh.
     */
    private boolean scrollbottomFlag = false;
    private TextView header_date;
    private Calendar calendar;
    private DatePickerDialogWithMaxRange datePicker;
    /**
     * Makes the date listener apply a picked date only once per dialog opening. It is reset to
     * false when the picker opens and set to true after applying or on cancel.
     */
    private Boolean upDatePicker = false;
    /**
     * Static formatters that getTime and getWeekday recreate on every call.
     */
    private static SimpleDateFormat time_sdf, Week_sdf;
    private static String re_time;
    private int gid;
    /**
     * Set by refresh so that the next loadStop scrolls the list back to the first row, then
     * cleared there.
     */
    private boolean upSelection;
    private ListView msgList = null;
    private TextView ActionBarTitle;
    private CustomActionBar csActionBar;
    private Intent parentShareAddIntent, questionnaireIntent, tapeIntent;
    private AlertDialog dialog;
    
    private GroupsData.GroupsListener groupListener = new GroupsData.GroupsListener(){
        @Override
        public void onListLoad(){
            super.onListLoad();

            // The first list-load event only marks the groups as loaded; any later one goes
            // straight to the share-editor check.
            if(!isGroupListLoad)
                isGroupListLoad = true;
            else
                toParentShareAddActivity();
        }
        
        @Override
        public void onGroupListError(String msg) {

            ImageToast.makeError(ContactBookActivity.this,msg);
        }
    };
    
    private MsgWallData.MsgWallListener msgListener = new MsgWallData.MsgWallListener() {

        @Override
        public void onFilterUpdate(int filter) {
            if(adapter != null)
                adapter.updateList(MsgWallData.getData(op).getFilterList());
        }

        @Override
        public void onFilterListLoaded(boolean isReady) {
            // Acts only once a filtered list exists: it replaces the adapter contents, hides both
            // spinners, and shows the empty view when the list has zero items. It then sets
            // scrollbottomFlag so that scrolling to the bottom asks for nothing more.
            if(adapter != null && MsgWallData.getData(op).getFilterList() != null) {

                adapter.updateList(MsgWallData.getData(op).getFilterList());
                loadStop();
                if(MsgWallData.getData(op).getFilterList().length() <= 0){
                    getListView().setEmptyView(findViewById(R.id.empty));
                    getListView().setVisibility(View.VISIBLE);
                }
                scrollbottomFlag = true;
            }
        }

        @Override
        public void onFilterListProgress(int now, int max) {
            if(adapter != null) {

                adapter.updateList(MsgWallData.getData(op).getFilterList());
                loadStop();
                // A partial result clears the flag, so scrolling to the bottom can request the
                // next page.
                scrollbottomFlag = false;
            }
        }
        
        @Override
        public void onNetError(String msg) {
            // Network errors reuse the single dialog from showDialog and expose the retry view so
            // the user can request again.
            showDialog(msg);
            retry.setVisibility(View.VISIBLE);
            loadStop();
        }

        @Override
        public void onFilterListError(String msg) {
        	ImageToast.makeError(ContactBookActivity.this, msg);
            retry.setVisibility(View.VISIBLE);
            loadStop();
        }

        @Override
        public void getBonus(String msg, String round, String type, String total, String title) {

            // Stores the new bonus total and toasts the message. Type "2" also shows a completion
            // dialog naming the title. For every type, a TaskRequest is sent at the end.
            UserBonusData.getData(op).setBonus(total);
            Toast bonVal = Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.extra_bonus), msg),
             Toast.LENGTH_LONG);
             bonVal.show();

            if (type.equals("2"))
            {

                AlertDialog dialog = new AlertDialog.Builder(ContactBookActivity.this).create();
                dialog.setTitle(getResources().getString(R.string.questionnaire_Hint));

                String msgFinish = String.format(getString(R.string.extra_finish), title);

                dialog.setMessage(msgFinish);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ContactBookActivity.this.getResources()
                        .getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dialog.show();
            }

            op.executeAction(new TaskRequest(true));
        }
    };

    private DrupalServiceState.ServiceListener servListener = new DrupalServiceState.ServiceListener() {
        
        @Override
        public void onConnect(boolean success) {

            if (!success)
            {
                ImageToast.makeWarring(ContactBookActivity.this,getString(R.string.err_connect_error));
                loadStop();
                retry.setVisibility(View.VISIBLE);
                // Also writes the connect error into the retry view's first child, which is
                // treated as a TextView.
                if((LinearLayout)retry != null && ((LinearLayout)retry).getChildCount()>0)
                    ((TextView)(((LinearLayout)retry).getChildAt(0))).setText(getString(R.string.err_connect_error));
            }

        }

    };
    
    private AccountsData.AccountsListener accountsListener = new AccountsData.AccountsListener(){
        public void onAccountsLoad(){

            if(AccountsData.getData(op).getAccounts().length() <= 0 && AccountsData.getData(op).getInUse() < 0) {

            }
        }

        public void onAccountInUse(int idx){
            AccountsData.getData(op).getInUseData();
        }
    };
    
    private FamilyData.FamilyListener familyListener = new FamilyData.FamilyListener(){
        @Override
        public void getGroups(boolean flag){
            // A true flag means the family groups are available. A share-editor open deferred by
            // toParentShareAddActivity is resumed here before the spinners are hidden.
            if(flag){
                if(!isGroupListLoad)
                    isGroupListLoad = true;

                if(goParentShareLoad) {
                    goParentShareLoad = false;
                    toParentShareAddActivity();
                }
                loadStop();
            }
        }

        @Override
        public void familyError(String msg) {
        	ImageToast.makeError(ContactBookActivity.this, msg);
        }

        @Override
        public void onNetError(String msg) {
            showDialog(msg);
            retry.setVisibility(View.VISIBLE);
            loadStop();
        }

    };
    
    private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener(){
        @Override
        public void onUserLogin(boolean success){

            if(success)
            {
                // After a successful login, reloads the selected day from scratch (state true) and
                // shows the spinner.
                if(op != null){
                    getMsgRequest(inDate,true);
                    loadStart();
                }
            }
        }

        @Override
        public void onUserLoad(){
            // Caches the user JSON only once. With a user present, it loads messages for inDate
            // and then sends PushMsgcheckRequest(0) and FamilyRequest(5).
            if(user == null)
                user = DrupalUserData.getData(op).getUserData();
            if(user != null){
                getMsgRequest(inDate,true);
                op.executeAction(new PushMsgcheckRequest(0));
                op.executeAction(new FamilyRequest(5));
            }
            
        }
        @Override
        public void onNetError(String msg) {
            showDialog(msg);
            retry.setVisibility(View.VISIBLE);
            loadStop();
        }
    };
    
    private DatePickerDialog.OnDateSetListener Datelistener = new DatePickerDialog.OnDateSetListener(){
        @SuppressLint("SimpleDateFormat")
        public void onDateSet(DatePicker view, int mYear, int mMonth, int mDay){

            if(!upDatePicker){
                // The picker month is zero-based, hence the +1. For example, year Y, month 0 and
                // day 5 become "Y/1/5 00:00:00", which getTime turns into epoch seconds at local
                // midnight.
                inDate = getTime(mYear + "/" + (mMonth + 1) + "/" + mDay + " 00:00:00");
                getMsgRequest(inDate, true);

                // The header shows the new day right away, and the spinner stays until a list
                // callback calls loadStop.
                header_date.setText(getDate(inDate) + " - " + getWeekday(inDate));
                upDatePicker = true;
                loadStart();
            }

        }
    };
    
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {

            // position includes the list header, so shift by one for the adapter
            JSONObject msgData = (JSONObject) adapter.getItem(position - 1);

            // JSONException from any getXxx call below is caught and only printed, so the tap does
            // nothing further.
            try {
                if(msgData != null) {
                    // Rows are dispatched by their int type: 303 goes to the share editor check,
                    // 305 to Questionnaire, 400 to TapeActivity, and any other type is ignored.
                    switch(msgData.getInt("type")){
                    case 303 :

                        parentShareAddIntent = new Intent();
                        parentShareAddIntent.setClass(ContactBookActivity.this, ParentShareAddActivity.class);

                        // Dates are compared as yyyyMMdd integers, whose numeric order matches
                        // calendar order. A row from an earlier day yields a smaller number than
                        // today, so now > day sets toDay and the editor is later refused.
                        SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
                        Date curDate = new Date(System.currentTimeMillis());
                        int now = Integer.parseInt(formatter.format(curDate));
                        int day = Integer.parseInt(msgData.optString("date"));
                        if(now > day)
                            toDay = true;
                        else
                            toDay = false;
                        parentShareAddIntent.putExtra("returnSite", "ContactBookActivity");
                        parentShareAddIntent.putExtra("defaultGroupName", msgData.optString("group_name"));
                        parentShareAddIntent.putExtra("assign_uid",msgData.optInt("assign_uid"));
                        parentShareAddIntent.putExtra("assign_name",msgData.optString("assign_name"));
                        int total = msgData.optJSONObject("data").optInt("total");
                        String defaultContent;
                        // Looks at the last task, at index total-1. When its comment is the
                        // literal text "null", that task's text is passed as defaultContent;
                        // otherwise no default content is sent.
                        if(msgData.optJSONObject("data").optJSONArray("tasks").optJSONObject(total-1).optString("comment").equals("null"))
                        {
                            defaultContent = msgData.optJSONObject("data").optJSONArray("tasks").getJSONObject(total-1).getString("task");
                            parentShareAddIntent.putExtra("defaultContent",defaultContent);
                        }
                        // gid is matched against the family's group_id values in
                        // toParentShareAddActivity.
                        gid =msgData.optInt("assign_gid");

                        toParentShareAddActivity();
                        break;
                    case 305:
                        // questionnaire_id and status arrive as strings and are parsed to int
                        // before being passed as extras.
                        int qid = Integer.parseInt(msgData.getJSONObject("data").getString("questionnaire_id"));
                        int status = Integer.parseInt(msgData.getJSONObject("data").getString("status"));
                        boolean isOpened = msgData.getJSONObject("data").optBoolean("isOpened");
                        // questionnaireIntent and tapeIntent are created once in onCreate and
                        // reused across taps, so putExtra replaces earlier values under the same
                        // keys.
                        questionnaireIntent.putExtra("assign_uid",msgData.optInt("assign_uid"));
                        questionnaireIntent.putExtra("isOpened",isOpened);
                        questionnaireIntent.putExtra("status", status);
                        questionnaireIntent.putExtra("qid", qid);
                        // Request code 0; onActivityResult reacts only to the result code.
                        startActivityForResult(questionnaireIntent, 0);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        break;
                    case 400: 
                    	tapeIntent.putExtra("assign_uid",msgData.optInt("assign_uid"));
                        tapeIntent.putExtra("assign_name",msgData.optString("assign_name"));
                        tapeIntent.putExtra("msgID",msgData.optInt("id"));
                        // replyState and signed are added only when the row carries a data object.
                        if(msgData.optJSONObject("data")!=null){
                        	tapeIntent.putExtra("replyState",msgData.optJSONObject("data").optInt("reply_state"));
                        	tapeIntent.putExtra("signed",msgData.optJSONObject("data").optInt("signed"));
                        	
                        }
                    	startActivity(tapeIntent);
                    	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    	break;
                    }
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    };
    
    @Override
    public void onCreate() {

        setContentView(R.layout.activity_msg_list_simple_old);

        // Icons and labels are parallel arrays. The same label strings are the keys
        // setMenuClickListener uses to find each icon.
        csActionBar = new CustomActionBar(getApplicationContext(), this);
        csActionBar.setTitle(getString(R.string.filter_contactbook));
        int[] resIcons = {R.drawable.menu_communication, R.drawable.ic_action_date, R.drawable.ic_refresh};
        csActionBar.setMenus(resIcons, new int[] { R.string.communication, R.string.menu_date, R.string.menu_refresh });
        csActionBar.getBackLayout().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        setMenuClickListener(csActionBar.getMenus());

        Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
        this.setSupportActionBar(actionbar);
        this.getSupportActionBar().setCustomView(csActionBar.getView());
        this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        // Default result code returned to the caller unless something later replaces it.
        setResult(101);

        // Epoch seconds, matching the unit that getDate, getWeekday and the date picker code
        // expect.
        inDate = (long)System.currentTimeMillis() / 1000L;
        
        loading = (ProgressBar)findViewById(R.id.loading);
        retry = (View)findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                loadStart();
                retry.setVisibility(View.GONE);


                // Without op, retry only shows a loading toast. If the message wall data is
                // missing or its filter is not ready, Singleton.restart() is called; otherwise the
                // day is requested again.
                if (op == null)
                    ImageToast.makeNormal(getApplicationContext(), R.string.loading);
                else
                {
                    if (!MsgWallData.hasData(op) || !MsgWallData.getData(op).isFilterReady()) {
                        Singleton.restart();
                    } else {

                        getMsgRequest(inDate, true);
                    }
                }

            }
        });

        // initMsgWall creates the adapter and the header views before the first loadStart, which
        // relies on the loading bar found just above.
        initMsgWall();
        loadStart();

        questionnaireIntent = new Intent();
        questionnaireIntent.setClass(this, Questionnaire.class);

        tapeIntent = new Intent();
        tapeIntent.setClass(this, TapeActivity.class);

        // Registers this screen so the operation data can be delivered to setOperationData.
        Singleton.addExcerpt(this, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
    
    /**
     * Adds or removes all six listeners together. It is called with true from setOperationData and
     * onResume and with false from onPause, so no callbacks touch the views while the screen is
     * paused.
     */
    private void updateListeners(boolean connect){

        if(connect){
            Singleton.addListener(this, servListener);
            Singleton.addListener(this, accountsListener);
            Singleton.addListener(this, msgListener);
            Singleton.addListener(this, groupListener);
            Singleton.addListener(this, userListener);
            Singleton.addListener(this, familyListener);
        }else{
            Singleton.removeListener(this, servListener);
            Singleton.removeListener(this, accountsListener);
            Singleton.removeListener(this, msgListener);
            Singleton.removeListener(this, groupListener);
            Singleton.removeListener(this, userListener);
            Singleton.removeListener(this, familyListener);
        }
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        updateListeners(false);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without op or wall data, reloads accounts when op exists and resets the day to now.
        // Otherwise a ready filtered list is pushed into the adapter again.
        if(adapter == null || op == null || !MsgWallData.hasData(op)) {
            if(op != null)
                op.executeAction(new SqliteAccountRequest());
            inDate = (long) System.currentTimeMillis() / 1000L;
        }
        else if(MsgWallData.getData(op).isFilterReady())
            adapter.updateList(MsgWallData.getData(op).getFilterList());

        updateListeners(true);
    }

    @Override
    public void setOperationData(IOperationData data) {

        // Stores op first, because every step below reads from it. Messages are requested only
        // when a user is already cached; otherwise userListener.onUserLoad requests them later.
        this.op = data;

        updateListeners(true);

        // Starts an account load only if one is neither ready nor in progress, avoiding a
        // duplicate request.
        if( !AccountsData.getData(op).isReady() && !AccountsData.getData(op).isLoading())
            op.executeAction(new SqliteAccountRequest());

        if(DrupalUserData.hasData(op))
            user = DrupalUserData.getData(op).getUserData();

        if(user != null)
            getMsgRequest(inDate, true);

        if(MsgWallData.hasData(op)){
            // Uses the adapter that initMsgWall created in onCreate, and also requests a
            // TrashClearRequest for the given cache path.
            adapter.setOperationData(op);
            op.executeAction(new TrashClearRequest(1 ,"Android/data/dli.app.wowbwow/cache"));
        }

        if(AccountsData.hasData(op) && AccountsData.getData(op).isReady() && AccountsData.getData(op).getAccounts().length() > 0)

            AccountsData.getData(op).getInUseData();

    }
    
    private void initMsgWall(){

        // The header sits before the first adapter row, so ListView positions are one higher than
        // adapter indexes. The click handler subtracts that one.
        getListView().addHeaderView((LayoutInflater.from(this).inflate(R.layout.activity_conact_book_header,null)));
        adapter = new MsgWallAdapter(this, new JSONArray(),"ContactBookActivity");

        header_date = (TextView)findViewById(R.id.msgDate);
        header_date.setText(getDate(inDate) + " - " + getWeekday(inDate));

        // The count check adds the load-more footer only once. Its progress bar can be found only
        // after inflation.
        if(getListView().getFooterViewsCount() < 1){
            getListView().addFooterView(LayoutInflater.from(this).inflate(R.layout.loadmore,null));
            loadmore_load =(ProgressBar)findViewById(R.id.loadmore_load);
        }
        
        setListAdapter(adapter);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Requests the next page (state false) only when scrolling stops, no request is
                // blocked, and the last row is visible. getCount includes the header and footer,
                // so this means the footer row has come into view.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !scrollbottomFlag){
                    if(view.getLastVisiblePosition() == view.getCount()-1){
                        loadmore_load.setVisibility(View.VISIBLE);
                        scrollbottomFlag = true;
                        getMsgRequest(inDate, false);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {



            }
        });


    }

    /**
     * Hides the empty view while loading so it does not show together with the spinner.
     */
    private void loadStart(){
        loading.setVisibility(View.VISIBLE);
        if(getListView().getEmptyView() != null){
            getListView().getEmptyView().setVisibility(View.GONE);
        }

    }
    
    /**
     * Hides both spinners. After a refresh, it also scrolls back to the top once.
     */
    private void loadStop(){
        loading.setVisibility(View.GONE);
        loadmore_load.setVisibility(View.GONE);
        if(upSelection){
            getListView().setSelection(0);
            upSelection = false;
        }
    }
    
    /**
     * Parses "yyyy/MM/dd HH:mm:ss" in the default time zone and divides milliseconds by 1000. The
     * seconds pass through the static re_time string and are returned via Integer.valueOf, so the
     * value must fit in an int.
     */
    @SuppressLint("SimpleDateFormat") public static long getTime(String user_time) {

        re_time = null;
        time_sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        long l;
        try {

            Date d = time_sdf.parse(user_time);
            l = d.getTime()/1000;
            re_time = String.valueOf(l);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return Integer.valueOf(re_time);
    }
    
    /**
     * Takes epoch seconds and multiplies by 1000 because Date expects milliseconds, then formats
     * the local date as yyyy/MM/dd.
     */
    @SuppressLint("SimpleDateFormat") public static String getDate(long timestampString) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String date = sdf.format(new Date(1000L * timestampString));

        return date;
    }
    
    /**
     * Takes epoch seconds, formats them and parses them back at second precision, then formats
     * with "E", which gives the short weekday name in the default locale.
     */
    @SuppressLint("SimpleDateFormat") public static String getWeekday(long timestampString) {
        Week_sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String day = null;

        try {

            day = new SimpleDateFormat("E").format(Week_sdf.parse(Week_sdf.format(new Date(1000L * timestampString))));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return day;
    }

    /**
     * Unlike the other helpers, when is in milliseconds, since Time.set(long) expects them. It
     * reports whether that instant falls on the same local year, month and day as now.
     */
    public static boolean isToday(long when) {

        Time time = new Time();
        time.set(when);

        int thenYear = time.year;
        int thenMonth = time.month;
        int thenMonthDay = time.monthDay;

        time.set(System.currentTimeMillis());

        return (thenYear == time.year)
                && (thenMonth == time.month)
                && (thenMonthDay == time.monthDay);
    }
    @Override
    public void onBackPressed(){

        super.onBackPressed();
    }

    /**
     * Looks up the list lazily and attaches the row click handler on the first call, so every path
     * that reaches the list has clicks wired.
     */
    protected ListView getListView() {
        if (msgList == null) {
            msgList = (ListView) findViewById(android.R.id.list);
            msgList.setOnItemClickListener(mOnClickListener);

        }
        return msgList;
    }

    /**
     * Opens the share editor only when the groups are loaded, gid matches some group_id, and the
     * row is not from an earlier day. If the groups are not loaded yet, it marks the open as
     * pending and sends FamilyRequest(5); familyListener.getGroups or groupListener.onListLoad
     * calls this method again.
     */
    private void toParentShareAddActivity(){

		boolean canPass = false;

        if(isGroupListLoad){
            if(FamilyData.getData(op).getGroups().length() > 0){
                for (int i = 0; i < FamilyData.getData(op).getGroups().length(); i++) {

                    if(FamilyData.getData(op).getGroups().optJSONObject(i).optInt("group_id") == gid){
                        canPass = true;
                    }
                }
            }

            if(canPass){
                if(!toDay){
                    startActivityForResult(parentShareAddIntent, 0);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }else{
                	ImageToast.makeNormal(getApplicationContext(), R.string.parentShareIsPass);
                }
            }else{
            	ImageToast.makeNormal(getApplicationContext(), R.string.notInClass);
            }
        }
        else{
            goParentShareLoad = true;
            op.executeAction(new FamilyRequest(5));
        }
    }
    
    /**
     * Builds the dialog only once, so its message is set only on that first call. Later calls show
     * it again only when it is not already visible.
     */
    private void showDialog(String msg){
        if(dialog == null){
            dialog = new AlertDialog.Builder(ContactBookActivity.this).create();
            dialog.setMessage(msg);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }

        if(!dialog.isShowing())
            dialog.show();
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * A ListView with header or footer views wraps the adapter in HeaderViewListAdapter, so this
     * returns the inner adapter when wrapped.
     */
    protected ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        } else {
            return adapter;
        }
    }
    
    /**
     * Builds the uid list with the current user's uid first, then each child key from FamilyData.
     * Any exception while collecting sets uids to null. state is true for fresh loads and false
     * only for the scroll page request. op must be non-null when executeAction runs.
     */
    private void getMsgRequest(long date,boolean state){

        JSONArray uids;
        try{

            uids = new JSONArray();
            if(op != null && DrupalUserData.hasData(op))
                uids.put(DrupalUserData.getData(op).getUid());
            if(op != null && FamilyData.hasData(op)){
                Iterator<?> keys = FamilyData.getData(op).getChilds().keys();
                Object key;
                while(keys.hasNext()){
                    key = keys.next();
                    uids.put((String)key);
                }
            }
        } catch (Exception e) { uids = null; }

        MsgRequest request = new MsgRequest();
        request.setMsgFilterRequest(null, date, null, false, state, uids);
        op.executeAction(request);

    }

    /**
     * Each menu entry is a map keyed by its label string. The key decides which click handler its
     * icon gets, and an entry with an unknown key gets none.
     */
    private void setMenuClickListener(ArrayList<HashMap<String , ImageView>> menuArray) {
        if (menuArray != null) {

            for (int i = 0; i < menuArray.size(); i++) {

                HashMap<String , ImageView> menu = menuArray.get(i);

                if (menu.containsKey(getString(R.string.communication))) {

                    ImageView icon = (ImageView) menu.get(getString(R.string.communication));
                    icon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The share editor opens from the menu only when the family has at
                            // least one group; otherwise a toast explains there is none.
                            if(FamilyData.getData(op).getGroups().length() > 0){
                                parentShareAddIntent = new Intent();
                                parentShareAddIntent.setClass(ContactBookActivity.this, ParentShareAddActivity.class);
                                parentShareAddIntent.putExtra("returnSite","ContactBookActivity");
                                startActivity(parentShareAddIntent);
                                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            }else{
                            	ImageToast.makeNormal(getApplicationContext(), R.string.have_no_class);
                            }
                        }
                    });       
                } else if (menu.containsKey(getString(R.string.menu_date))) {

                    ImageView icon = (ImageView) menu.get(getString(R.string.menu_date));
                    icon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                                    // Reopening the picker re-enables Datelistener for exactly one
                                    // pick.
                                    upDatePicker = false;

                                    calendar = GregorianCalendar.getInstance();
                                    // inDate is in seconds, while Calendar expects milliseconds.
                                    calendar.setTimeInMillis(inDate*1000L);
                                    datePicker = new DatePickerDialogWithMaxRange(
                                            ContactBookActivity.this, Datelistener,
                                            calendar.get(Calendar.YEAR),
                                            calendar.get(Calendar.MONTH),
                                            calendar.get(Calendar.DAY_OF_MONTH));
                                    datePicker.setCancelable(false);
                                    datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            // -2 is DialogInterface.BUTTON_NEGATIVE. Cancelling
                                            // sets the guard so that no date is applied.
                                            if(which==-2){
                                                upDatePicker = true;
                                            }
                                        }
                                    });
                                    datePicker.show();
                                }
                    });
                } else if (menu.containsKey(getString(R.string.menu_refresh))) {

                    ImageView icon = (ImageView) menu.get(getString(R.string.menu_refresh));
                    icon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            refresh();
                        }
                    });
                }
            }
        }
    }

    /**
     * With op present, hides retry and requests the day. When the wall data is absent or its
     * filter is not ready, it restarts Singleton. Otherwise it shows the spinner, arranges a
     * scroll to the top, and re-enables load-more before requesting again.
     */
    private void refresh(){

        if (op == null)
            ImageToast.makeNormal(getApplicationContext(), R.string.loading);
        else{

            retry.setVisibility(View.GONE);

            getMsgRequest(inDate, true);
            
            if(!MsgWallData.hasData(op) || !MsgWallData.getData(op).isFilterReady())
                Singleton.restart();
            else {

                loadStart();
                upSelection = true;
                scrollbottomFlag = false;

                getMsgRequest(inDate, true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts on the result code, not the request code: 104, 105 and RESULT_OK all lead to
        // refresh, and any other code does nothing.
        switch (resultCode) {
        case 104:
            refresh();
            break;

        case 105:
            refresh();
            break;

        case RESULT_OK:
            refresh();

        default:
            break;
        }
    }
}
