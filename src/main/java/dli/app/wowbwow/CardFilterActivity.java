/*
 * Shows a message wall narrowed to one card type, group and set of children, taken from the
 * launching Intent, and routes taps on its cards to the screens that handle them. Data comes
 * through the IOperationData delivered in setOperationData: getMsgRequest sends a filtered
 * MsgRequest, and the MsgWallData listener pushes each returned filter list into the
 * MsgWallAdapter. Scrolling to the footer asks for the next page, and the refresh menu, the retry
 * view and some activity results ask for the first page again. Family group data is loaded on
 * demand, because opening the parent-share editor needs proof that the card's group is one of the
 * user's groups.
 */
package dli.app.wowbwow;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dli.actor.bonus.TaskRequest;
import dli.actor.group.GroupsRequest;
import dli.actor.msg.MsgRequest;
import dli.actor.push.msg.PushMsgcheckRequest;
import dli.actor.trash.TrashClearRequest;
import dli.actor.user.FamilyRequest;
import dli.app.exchange.AdExchangeActivity;
import dli.app.exchange.AdTaskActivity;
import dli.app.exchange.ExchangeDetailActivity;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.adapter.MsgWallAdapter;
import dli.app.wowbwow.extend.MyDialog;
import dli.controller.IExcerpt;
import dli.model.AccountsData;
import dli.model.DrupalServiceState;
import dli.model.DrupalUserData;
import dli.model.FamilyData;
import dli.model.MsgWallData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as an IExcerpt, so the shared singleton can hand it the operation data that every
 * request and listener below depends on.
 */
public class CardFilterActivity extends BaseActivity implements IExcerpt {

    private CustomActionBar csActionBar;
    /**
     * Filter values read once from the launching Intent; each one defaults to 0 when its extra is
     * absent.
     */
    private int cardType, filterUid, filterGid;
    /**
     * Extra ids sent with the current user's uid in every filter request; may be null when the
     * Intent carries none.
     */
    private String childs[];
    /**
     * Card-type filter sent with each request; onCreate puts cardType into it, or sets it to null
     * when cardType is 0.
     */
    private JSONArray type = new JSONArray();

    public ProgressBar loading, loadmore_load;
    private View retry;

    /**
     * isGroupListLoad becomes true after the first successful group load; upSelection asks
     * loadStop to jump back to the first row once after a refresh.
     */
    private boolean isGroupListLoad, upSelection;
    private MyDialog dialog;

    private ListView filterList = null;
    /**
     * Gate for paging: while true, reaching the list bottom sends no request. Set when a page is
     * requested or a full list arrives, cleared by a progress update or a refresh.
     */
    private boolean scrollbottomFlag = false;
    /**
     * True when the tapped card's date is earlier than today; toParentShareAddActivity then
     * refuses to open the editor.
     */
    private boolean toDay = false;
    /**
     * Set when a parent-share open had to wait for the group list; the getGroups callback clears
     * it and tries the open again.
     */
    private boolean goParentShareLoad = false;

    private TextView empty;
    /**
     * parentShareAddIntent is rebuilt on every card or menu tap so extras from an earlier card
     * never carry over, while questionnaireIntent is built once and its extras are overwritten on
     * each tap.
     */
    private Intent parentShareAddIntent, questionnaireIntent, tapeIntent;

    private JSONObject user;
    /**
     * Group id of the last tapped card, checked against the user's groups before the parent-share
     * editor opens.
     */
    private int gid;
    private MsgWallAdapter adapter;

    /**
     * Null until setOperationData runs; refresh checks for this, but most other methods assume it
     * is already set.
     */
    private IOperationData op;

    /**
     * Sets up in a fixed order: layout first so every findViewById works, then the action bar, the
     * list and adapter, the loading state and the empty texts, and last the registration that will
     * later supply op.
     */
    @Override
    public void onCreate() {
        setContentView(R.layout.activity_card_filter);
        csActionBar = new CustomActionBar(getApplicationContext(), this);
        cardType = getIntent().getIntExtra("cardType", 0);
        filterUid = getIntent().getIntExtra("uid", 0);
        filterGid = getIntent().getIntExtra("gid", 0);
        childs = getIntent().getStringArrayExtra("childs");
        String cardName = getIntent().getStringExtra("cardName");


        // Putting 0 into the array would filter on a type that does not exist, so the filter is
        // dropped entirely.
        if (cardType != 0) {
            type.put(cardType);
        } else {
            type = null;
        }

        // Only card type 303 gets the extra communication icon; setMenuClickListener finds each
        // icon by the text of its string resource.
        if (cardType == 303) {
            int[] resIcons = {R.drawable.menu_communication, R.drawable.ic_refresh};
            csActionBar.setMenus(resIcons, new int[]{R.string.communication, R.string.menu_refresh});
        } else {
            int[] resIcons = {R.drawable.ic_refresh};
            int[] resStrs = {R.string.menu_refresh};
            csActionBar.setMenus(resIcons, resStrs);
        }

        csActionBar.getBackLayout().setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Returning 101 on every exit path (back icon, back key, and the default
                        // set below) lets the caller react the same way however this screen
                        // closes.
                        setResult(101);
                        finish();
                        overridePendingTransition(R.anim.push_right_in,
                                R.anim.push_right_out);
                    }
                });

        setMenuClickListener(csActionBar.getMenus());

        Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
        setSupportActionBar(actionbar);

        getSupportActionBar().setCustomView(csActionBar.getView());
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // A non-empty cardName takes precedence; otherwise a name longer than 10 characters goes
        // to setWebTitle and a shorter one to setTitle, and with neither extra the app name is
        // shown.
        if (cardName != null && cardName.length() > 0) {
            csActionBar.setTitle(cardName);
        } else {
            String name = getIntent().getStringExtra("name");
            if (name != null && name.length() > 0) {
                if (name.length() > 10) {
                    csActionBar.setWebTitle(name);
                } else {
                    csActionBar.setTitle(name);
                }
            } else {
                csActionBar.setTitle(R.string.app_name);
            }
        }

        setResult(101);

        loading = (ProgressBar) findViewById(R.id.loading);
        retry = findViewById(R.id.retry);
        // Retry shows the spinner, hides itself and runs refresh, which may restart the singleton
        // if the filter data is not ready.
        retry.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadStart();
                        retry.setVisibility(View.GONE);
                        refresh();
                    }
                });

        // initFilterList must run before loadStart, because it inflates the footer whose spinner
        // loadStop later hides.
        initFilterList();
        loadStart();

        empty = (TextView) findViewById(R.id.empty1);
        setEmptyString();

        parentShareAddIntent = new Intent();
        parentShareAddIntent.setClass(CardFilterActivity.this, ParentShareAddActivity.class);
        questionnaireIntent = new Intent();
        questionnaireIntent.setClass(CardFilterActivity.this, Questionnaire.class);

        // Requests the operation data; setOperationData is the IExcerpt callback that receives it,
        // and everything that loads data waits for it.
        Singleton.addExcerpt(this, this);
    }

    @Override
    public void onBackPressed() {
        setResult(101);
        super.onBackPressed();
    }

    /**
     * Registers or removes all five listeners together, so callbacks only reach the activity while
     * it is resumed (and after setOperationData, which also turns them on).
     */
    private void updateListeners(boolean turnOn) {
        if (turnOn) {
            Singleton.addListener(this, servListener);
            Singleton.addListener(this, accountsListener);
            Singleton.addListener(this, msgListener);
            Singleton.addListener(this, familyListener);
            Singleton.addListener(this, userListener);
        } else {
            Singleton.removeListener(this, servListener);
            Singleton.removeListener(this, accountsListener);
            Singleton.removeListener(this, msgListener);
            Singleton.removeListener(this, familyListener);
            Singleton.removeListener(this, userListener);
        }
    }

    /**
     * Fills both empty-state lines, choosing the parent texts for card type 303 and the school
     * texts for every other type.
     */
    private void setEmptyString(){

        if (cardType == 303) {
            ((TextView) findViewById(R.id.empty1)).setText(getString(R.string.empty_parent));
            ((TextView) findViewById(R.id.empty2)).setText(getString(R.string.empty_parent2));
        } else {
            ((TextView) findViewById(R.id.empty1)).setText(getString(R.string.empty_school));
            ((TextView) findViewById(R.id.empty2)).setText(getString(R.string.empty_school2));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        updateListeners(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateListeners(true);
    }

    /**
     * Keeps op, loads the first page and the family groups once a logged-in user exists, gives the
     * adapter its data source, and asks for the cache folder to be cleared.
     */
    @Override
    public void setOperationData(IOperationData data) {
        op = data;
        updateListeners(true);

        // When the user data is not ready yet, user stays null and onUserLoad starts the first
        // load instead.
        if (DrupalUserData.hasData(op))
            user = DrupalUserData.getData(op).getUserData();

        if (user != null) {
            getMsgRequest(true);
            op.executeAction(new FamilyRequest(5));
        }

        if (MsgWallData.hasData(op)) {
            adapter.setOperationData(op);
            op.executeAction(new TrashClearRequest(1, "Android/data/dli.app.wowbwow/cache"));
        }
        // The result of getInUseData is discarded; the call is made only when accounts are ready
        // and the list is not empty.
        if (AccountsData.hasData(op) && AccountsData.getData(op).isReady()
                && AccountsData.getData(op).getAccounts().length() > 0)
            AccountsData.getData(op).getInUseData();
    }

    /**
     * The adapter starts with an empty JSONArray so the list can be drawn before the first page
     * arrives.
     */
    private void initFilterList() {
        adapter = new MsgWallAdapter(CardFilterActivity.this, new JSONArray(), "QuestionnaireList");
        adapter.setActivity(this);

        // The footer is added only once; a ListView with a footer wraps the adapter, which is why
        // getListAdapter unwraps it.
        if (getListView().getFooterViewsCount() < 1) {
            getListView().addFooterView(LayoutInflater.from(this).inflate(R.layout.loadmore, null));
            loadmore_load = (ProgressBar) findViewById(R.id.loadmore_load);
        }

        setListAdapter(adapter);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checks for the bottom only when scrolling stops, so a fling sends at most one
                // page request.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (!scrollbottomFlag) {
                        int itemsLastIndex = view.getCount() - 1;    //数据集最后一项的索引
                        int lastIndex = itemsLastIndex;
                        // getCount includes the footer, so the last index is the footer row; for
                        // 20 cards plus a footer the count is 21, and the request fires when
                        // position 20 is visible.
                        if (view.getLastVisiblePosition() == lastIndex) {
                            loadmore_load.setVisibility(View.VISIBLE);
                            scrollbottomFlag = true;
                            getMsgRequest(false);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Shows the full-screen spinner and hides any empty view so the empty message does not flash
     * during a load.
     */
    private void loadStart() {
        loading.setVisibility(View.VISIBLE);
        if (getListView().getEmptyView() != null) {
            getListView().getEmptyView().setVisibility(View.GONE);
        }
    }

    /**
     * Hides both spinners; when a refresh set upSelection, also jumps to row 0 once and clears the
     * flag.
     */
    private void loadStop() {
        loading.setVisibility(View.GONE);
        loadmore_load.setVisibility(View.GONE);
        if (upSelection) {
            getListView().setSelection(0);
            upSelection = false;
        }
    }

    /**
     * Compares only the local year, month and day of the two instants; a time of 23:59 yesterday
     * gives false and 00:01 today gives true, whatever the hour difference.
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

    /**
     * Applies MsgWallData results to the list; each update replaces the adapter contents with the
     * full filter list held in MsgWallData.
     */
    private MsgWallData.MsgWallListener msgListener = new MsgWallData.MsgWallListener() {

        @Override
        public void onFilterUpdate(int id) {
            if (adapter != null) {
                adapter.updateList(MsgWallData.getData(op).getFilterList());
            }
        }

        // A completed list sets scrollbottomFlag so no further page is requested, and an empty
        // result attaches the empty view only at this point.
        @Override
        public void onFilterListLoaded(boolean pager) {
            if (adapter != null && MsgWallData.getData(op).getFilterList() != null) {
                adapter.updateList(MsgWallData.getData(op).getFilterList());
                loadStop();
                if (MsgWallData.getData(op).getFilterList().length() <= 0) {
                    getListView().setEmptyView(CardFilterActivity.this.findViewById(R.id.empty));
                    getListView().setVisibility(View.VISIBLE);
                }
                scrollbottomFlag = true;
            }
        }

        // A partial list leaves more to fetch, so clearing scrollbottomFlag lets the next scroll
        // to the bottom ask for another page.
        @Override
        public void onFilterListProgress(int count, int total) {
            if (adapter != null) {
                adapter.updateList(MsgWallData.getData(op).getFilterList());
                loadStop();
                scrollbottomFlag = false;
            }
        }

        @Override
        public void onNetError(String msg) {
            // Network and list errors both stop the spinners and show retry, which is how the user
            // starts loading again.
            showDialog(msg);
            retry.setVisibility(View.VISIBLE);
            loadStop();
        }


        @Override
        public void onFilterListError(String msg) {
            ImageToast.makeError(CardFilterActivity.this, msg);
            retry.setVisibility(View.VISIBLE);
            loadStop();
        }

        // Stores the new total, toasts the points just earned, and when state is "2" also shows a
        // dialog naming the finished title; the task list is then requested again.
        @Override
        public void getBonus(String bonus, String round, String state, String total, String title) {

            UserBonusData.getData(op).setBonus(total);

            //顯示獲得幾點積分
            Toast mToast = Toast.makeText(getApplicationContext(),
                    String.format(getResources().getString(R.string.extra_bonus), bonus), Toast.LENGTH_LONG);
            mToast.show();

            if (state.equals("2")) {
                MyDialog dialog = new MyDialog(CardFilterActivity.this);
                dialog.setTitle(getResources().getString(R.string.questionnaire_Hint));
                String msg = String.format(CardFilterActivity.this.getString(R.string.extra_finish), title);
                dialog.setMessage(msg);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        CardFilterActivity.this.getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dialog.show();
            }

            //Update task
            op.executeAction(new TaskRequest(true));
        }
    };

    /**
     * Only a failed connection is handled: a warning toast, spinners stopped, and the retry view
     * shown with its first child text swapped for the connection error.
     */
    private DrupalServiceState.ServiceListener servListener = new DrupalServiceState.ServiceListener() {
        @Override
        public void onConnect(boolean result) {
            if (!result) {
                ImageToast.makeWarring(CardFilterActivity.this, CardFilterActivity.this.getString(R.string.err_connect_error));
                loadStop();
                retry.setVisibility(View.VISIBLE);
                if (retry != null && ((LinearLayout) retry).getChildCount() > 0) {
                    ((TextView) ((LinearLayout) retry).getChildAt(0)).setText(CardFilterActivity.this.getString(R.string.err_connect_error));
                }
            }
        }
    };

    private FamilyData.FamilyListener familyListener = new FamilyData.FamilyListener() {

        @Override
        public void getChilds(boolean isSuccess) {

        }

        // A successful group load marks the groups as available and, if a parent-share open was
        // waiting for them, runs that open again.
        @Override
        public void getGroups(boolean isSuccess) {
            if (isSuccess) {
                if (!isGroupListLoad)
                    isGroupListLoad = true;

                if (goParentShareLoad) {
                    goParentShareLoad = false;
                    toParentShareAddActivity();
                }
                loadStop();
            }
        }

        @Override
        public void familyError(String msg) {
            ImageToast.makeError(CardFilterActivity.this, msg);
        }

        @Override
        public void onNetError(String msg) {
            showDialog(msg);
            retry.setVisibility(View.VISIBLE);
            loadStop();
        }
    };

    private AccountsData.AccountsListener accountsListener = new AccountsData.AccountsListener() {
        @Override
        public void onAccountsLoad() {
            if (AccountsData.getData(op).getAccounts().length() <= 0
                    && AccountsData.getData(op).getInUse() < 0) {
            }
        }

        @Override
        public void onAccountInUse(int index) {
            AccountsData.getData(op).getInUseData();
        }
    };


    /**
     * A login or a late user load starts the first page, since setOperationData may have run
     * before the user existed.
     */
    private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {
        @Override
        public void onUserLogin(boolean login) {
            if (login && op != null) {
                getMsgRequest(true);
                loadStart();
            }
        }

        @Override
        public void onUserLoad() {
            if (user == null) {
                user = DrupalUserData.getData(op).getUserData();
            }
            // Alongside the messages, onUserLoad asks for push notifications and for the group
            // structure built from the two JSON arrays.
            if (user != null) {
                getMsgRequest(true);
                //Get new notify
                op.executeAction(new PushMsgcheckRequest(0));
                // Require group structure
                try {
                    op.executeAction(new GroupsRequest(new JSONArray("[班級]"), new JSONArray("[學生]")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onNetError(String msg) {
            showDialog(msg);
            retry.setVisibility(View.VISIBLE);
            loadStop();
        }
    };

    /**
     * Opens the screen for the tapped card according to its JSON "type"; other types do nothing,
     * and a JSONException is only logged.
     */
    private android.widget.AdapterView.OnItemClickListener mOnClickListener
            = new android.widget.AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            JSONObject msgData = (JSONObject) adapter.getItem(position);

            if (msgData != null) {
                try {
                    switch (msgData.getInt("type")) {
                        case 303:
                            parentShareAddIntent = new Intent();
                            parentShareAddIntent.setClass(CardFilterActivity.this, ParentShareAddActivity.class);
                            // Both dates are compared as yyyyMMdd integers, which keeps calendar
                            // order, so toDay is true only when the card's "date" is earlier than
                            // today.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                            Date curDate = new Date(System.currentTimeMillis());
                            int now = Integer.parseInt(formatter.format(curDate));
                            int day = Integer.parseInt(msgData.optString("date"));
                            toDay = now > day ? true : false;
                            parentShareAddIntent.putExtra("returnSite", "CardFilterActivity");
                            parentShareAddIntent.putExtra("defaultGroupName", msgData.optString("group_name"));
                            parentShareAddIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
                            parentShareAddIntent.putExtra("assign_name", msgData.optString("assign_name"));

                            // The last task is at index total - 1; with total 3 it is tasks[2].
                            // Its text is sent as default content only when its comment is the
                            // string "null".
                            int total = msgData.optJSONObject("data").optInt("total");
                            JSONArray tasks = msgData.optJSONObject("data").optJSONArray("tasks");
                            JSONObject lastTask = tasks != null ? tasks.optJSONObject(total - 1) : null;
                            if (lastTask != null && lastTask.optString("comment").equals("null")) {
                                String defaultContent = lastTask.getString("task");
                                parentShareAddIntent.putExtra("defaultContent", defaultContent);
                            }

                            // The group id must be set before toParentShareAddActivity, which
                            // checks it against the user's groups.
                            gid = msgData.optInt("assign_gid");
                            toParentShareAddActivity();
                            break;

                        case 305:
                            // questionnaire_id and status arrive as strings and are parsed to int
                            // for the Questionnaire screen, which is started for a result so a
                            // refresh can follow.
                            int qid = Integer.parseInt(msgData.getJSONObject("data").getString("questionnaire_id"));
                            int status = Integer.parseInt(msgData.getJSONObject("data").getString("status"));
                            boolean isOpened = msgData.getJSONObject("data").optBoolean("isOpened");
                            questionnaireIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
                            questionnaireIntent.putExtra("isOpened", isOpened);
                            questionnaireIntent.putExtra("status", status);
                            questionnaireIntent.putExtra("qid", qid);
                            startActivityForResult(questionnaireIntent, 0);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            break;

                        case 400:
                            tapeIntent = new Intent();
                            tapeIntent.setClass(CardFilterActivity.this, TapeActivity.class);
                            tapeIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
                            tapeIntent.putExtra("assign_name", msgData.optString("assign_name"));
                            tapeIntent.putExtra("msgID", msgData.optInt("id"));

                            // Reply state and signed are added only when the card has a data
                            // object; otherwise TapeActivity gets just the user, name and message
                            // id.
                            JSONObject tapeData = msgData.optJSONObject("data");
                            if (tapeData != null) {
                                tapeIntent.putExtra("replyState", msgData.optJSONObject("data").optInt("reply_state"));
                                tapeIntent.putExtra("signed", msgData.optJSONObject("data").optInt("signed"));
                            }

                            startActivity(tapeIntent);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Finds the list on first use and attaches the card tap listener at the same moment, so every
     * later caller gets a ready list.
     */
    protected ListView getListView() {
        if (filterList == null) {
            filterList = (ListView) findViewById(android.R.id.list);
            filterList.setOnItemClickListener(mOnClickListener);
        }
        return filterList;
    }

    /**
     * Opens the parent-share editor only after the group list is loaded, the card's gid matches
     * one group, and the card is not dated before today; if groups are not loaded yet, it requests
     * them and getGroups calls back here.
     */
    private void toParentShareAddActivity() {
        //Check group belong
        boolean canPass = false;
        if (isGroupListLoad) {
            if (FamilyData.getData(op).getGroups().length() > 0) {
                // The loop keeps going after a match; any matching group_id is enough to pass.
                for (int i = 0; i < FamilyData.getData(op).getGroups().length(); i++) {
                    if (FamilyData.getData(op).getGroups().optJSONObject(i).optInt("group_id") == gid) {
                        canPass = true;
                    }
                }
            }
            if (canPass) {
                if (!toDay) {
                    startActivityForResult(parentShareAddIntent, 0);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    ImageToast.makeNormal(getApplicationContext(), R.string.parentShareIsPass);
                }

            } else {
                ImageToast.makeNormal(getApplicationContext(), R.string.notInClass);
            }
        } else {
            goParentShareLoad = true;
            op.executeAction(new FamilyRequest(5));
        }
    }


    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Returns the adapter the code set, unwrapping the HeaderViewListAdapter that the footer
     * causes.
     */
    protected ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        return adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter()
                : adapter;
    }

    /**
     * Keeps a single dialog and never shows it a second time while it is already visible, so
     * repeated network errors do not stack dialogs.
     */
    private void showDialog(String msg) {
        if(dialog==null) {
            dialog = new MyDialog(CardFilterActivity.this);
            dialog.setMessage(msg);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

        if(!dialog.isShowing())
            dialog.show();
    }

    /**
     * With op missing, only a loading toast is shown. With the filter ready and a user, the first
     * page is reloaded and the list returns to the top; otherwise the singleton is restarted.
     */
    private void refresh() {
        if (op == null) {
            ImageToast.makeNormal(getApplicationContext(), R.string.loading);
        } else {
            retry.setVisibility(View.GONE);
            if (user == null) {
                user = DrupalUserData.getData(op).getUserData();
            }
            if (MsgWallData.hasData(op) && MsgWallData.getData(op).isFilterReady() && user != null) {
                loadStart();
                upSelection = true;
                scrollbottomFlag = false;
                getMsgRequest(true);
            } else {
                Singleton.restart();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK (-1), 104 and 105 from any screen started here all reload the list; other
        // results change nothing.
        switch (resultCode) {
            case -1:
                refresh();
                break;

            case 104:
                refresh();
                break;

            case 105:
                refresh();
                break;

            default:
                break;
        }
    }

    /**
     * isReset true asks for the first page and false for the next one. The current user's uid
     * always comes first, followed by any child ids; op must already be set.
     */
    private void getMsgRequest(boolean isReset) {
        JSONArray ch = new JSONArray();
        ch.put(DrupalUserData.getData(op).getUid());
        if (childs != null)
            for (int i = 0; i < childs.length; i++) {
                ch.put(childs[i]);
            }

        MsgRequest request = new MsgRequest();
        // The null first argument, 0L and false are passed as given on every call, so only the
        // type array, reset flag, id list and group id vary.
        request.setMsgFilterRequest(null, 0L, type, false, isReset, ch);
        request.setMsgFilterGid(filterGid);
        op.executeAction(request);
    }

    /**
     * Each menu map is keyed by the text of its string resource, so matching on getString links
     * each icon to its action.
     */
    private void setMenuClickListener(ArrayList<HashMap<String, ImageView>> menuArray) {
        if (menuArray != null) {
            for (int i = 0; i < menuArray.size(); i++) {
                HashMap<String, ImageView> menu = menuArray.get(i);
                if (menu.containsKey(getString(R.string.communication))) {
                    ImageView icon = menu.get(getString(R.string.communication));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Before the group list has loaded the communication icon does
                            // nothing; with no groups it shows a toast instead of opening the
                            // editor.
                            if (isGroupListLoad) {
                                if (FamilyData.getData(op).getGroups().length() > 0) {
                                    parentShareAddIntent = new Intent();
                                    parentShareAddIntent.setClass(CardFilterActivity.this, ParentShareAddActivity.class);
                                    parentShareAddIntent.putExtra("returnSite", "CardFilterActivity");
                                    startActivityForResult(parentShareAddIntent, 0);
                                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                } else {
                                    ImageToast.makeNormal(getApplicationContext(), R.string.have_no_class);
                                }
                            }
                        }
                    });
                } else if (menu.containsKey(getString(R.string.menu_refresh))) {
                    ImageView icon = menu.get(getString(R.string.menu_refresh));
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
     * Turns a link path into a screen: a path such as /exchange/12 opens the detail for item 12,
     * /exchange alone opens the exchange list, and /task/7 or /task open task detail or the task
     * list.
     */
    public void adLink(String url) {
        try {
            URI uri = new URI(url);
            // A leading slash gives an empty first segment, which fails to parse and is ignored;
            // when several segments are numeric, the last one becomes id.
            String[] paths = uri.getPath().split("/");
            boolean exchange = false;
            boolean bonusTask = false;
            int id = 0;
            for (String path : paths) {
                if (path.equals("exchange")) {
                    exchange = true;
                } else if (path.equals("task")) {
                    bonusTask = true;
                } else {
                    try {
                        id = Integer.parseInt(path);
                    } catch (Exception e) {

                    }
                }
            }

            // An id of 0 means no numeric segment was found; a path with neither keyword opens
            // nothing, and any exception, such as a URI without a path, is only logged.
            if (exchange && id > 0) {
                Intent intent = new Intent();
                intent.putExtra("pid", id);
                intent.setClass(this, ExchangeDetailActivity.class);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else if (exchange && id == 0) {
                Intent intent = new Intent();
                intent.setClass(this, AdExchangeActivity.class);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else if (bonusTask && id > 0) {
                Intent intent = new Intent();
                intent.setClass(this, TaskDetailActivity.class);
                intent.putExtra("taskID", id);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else if (bonusTask && id == 0) {
                Intent intent = new Intent();
                intent.setClass(this, AdTaskActivity.class);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
