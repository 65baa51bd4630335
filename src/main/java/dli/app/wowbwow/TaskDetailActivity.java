/*
 * Shows one bonus task's details. The task comes either from an already loaded task list, found by
 * the "position" extra, or is fetched by the "taskID" extra through a TaskRequest.
 * setOperationData is the entry point once Singleton.addExcerpt supplies op: it tries the list
 * first, otherwise it requests the task, and taskListener later hands the fetched task to init.
 * init either hands type 4 tasks to ScratchActivity or fills in the reward, remaining runs,
 * participant count and an HTML description, then reveals the content. Errors show a shared
 * dialog; the notExit flag decides whether its confirm button closes only the dialog or the whole
 * screen.
 */
package dli.app.wowbwow;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import dli.actor.bonus.TaskRequest;
import dli.app.exchange.ScratchActivity;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.bonus.TaskData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskDetailActivity extends BaseActivity implements IExcerpt{
	
	private TextView btState, point, run, people, deadline;
	private int taskID, position;
	private WebView taskdescription;
	private JSONObject taskData;
	private ProgressBar loading;
	private IOperationData op;
	private View retry;
	private CustomActionBar csActionBar;
	private AlertDialog dialog;
	private TextView dialogMsg;
	private ScrollView scroll;
	/**
	 * Set when the task is missing or unavailable, so the dialog's confirm button finishes the
	 * activity instead of only dismissing the dialog.
	 */
	private boolean notExit = false;
	
	@Override
	public void onCreate() {
		setContentView(R.layout.bonus_activity_task_detail);
		
		csActionBar = new CustomActionBar(getApplicationContext(), this);
		csActionBar.setTitle(getString(R.string.app_name));

		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		// Both extras default to -1 when absent, but the intent must carry an extras bundle
		// because getExtras() is dereferenced directly.
		position = getIntent().getExtras().getInt("position", -1);
		taskID = getIntent().getExtras().getInt("taskID", -1);
		
		scroll = (ScrollView) findViewById(R.id.scroll);
		// Stays hidden until init has filled in the content.
		scroll.setVisibility(View.GONE);
		point = (TextView) findViewById(R.id.point);
		run = (TextView) findViewById(R.id.run);
		people = (TextView) findViewById(R.id.people);
		deadline = (TextView) findViewById(R.id.deadline);
		btState = (TextView) findViewById(R.id.btState);
		taskdescription = (WebView) findViewById(R.id.task_description);
		loading = (ProgressBar) findViewById(R.id.loading);
		retry = findViewById(R.id.retry);
		retry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry sends a new request only for a positive taskID.
				if(taskID > 0)
					op.executeAction(new TaskRequest(taskID));
			}
		});
		
		AdView mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest.Builder adRequest = new AdRequest.Builder();
	    // Test devices are registered only when RTILog.DEBUG is set.
	    if (RTILog.DEBUG) {
	    	adRequest.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
	    	adRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
	    }
	    mAdView.loadAd(adRequest.build());
			
		Singleton.addExcerpt(this, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void setOperationData(IOperationData data) {
		op = data;
		updateListener(true);
		
		// Uses the cached list entry at position when task data exists; any exception during the
		// lookup or init falls back to fetching by taskID, provided one was passed.
		if(TaskData.hasData(op) && position > -1){
			try {
				taskData = TaskData.getData(op).getTaskList().optJSONObject(position); 
				init();
			} catch (Exception e) {
				if(taskID > -1)
					op.executeAction(new TaskRequest(taskID));
			}
		}else if(taskID > -1){
			// With no cached data or no position, the task is always fetched, and the result
			// arrives in taskListener.
			op.executeAction(new TaskRequest(taskID));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		// Any exception from removing the listener is swallowed, so super.onPause() still runs.
		try {
			updateListener(false);
		} catch (Exception e) {}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		updateListener(true);
		super.onResume();
	}
	
	private void updateListener(boolean turnOn) {
		if (turnOn) {
			Singleton.addListener(this, taskListener);
		} else {
			Singleton.removeListener(this, taskListener);
		}
	}
	
	private void init() {
		if (taskData != null) {
			// Type 4 tasks are shown by ScratchActivity instead of here. free and cost come from
			// the first element of "data"; if that array is missing, the exception is caught and
			// those extras are left out. The result is handled in onActivityResult.
			if(taskData.optInt("type") == 4){ //刮刮卡
				Intent intent = new Intent();
				intent.setClass(this, ScratchActivity.class);
				try {
					JSONArray test = taskData.optJSONArray("data");
					intent.putExtra("free", test.optJSONObject(0).optInt("free"));
					intent.putExtra("cost", test.optJSONObject(0).optInt("cost"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				intent.putExtra("des", taskData.optString("description"));
				intent.putExtra("round", taskData.optInt("round"));
				intent.putExtra("limit", taskData.optInt("round_limit"));
			    startActivityForResult(intent, 0);
			    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}else{
				
				// Titles longer than 10 characters go to setWebTitle instead of setTitle.
				if(taskData.optString("title").length() > 10)
					csActionBar.setWebTitle(taskData.optString("title"));
				else
					csActionBar.setTitle(taskData.optString("title"));
				
				Integer round = taskData.optInt("round");
				Integer limit = taskData.optInt("round_limit");
				
				point.setText(setSpan(getString(R.string.task_detail_bonus), taskData.optString("reward_bonus")));
				// Remaining runs are round_limit minus round; for a limit of 5 and a round of 2
				// this shows "3".
				String runString = Integer.toString(limit-round);
				run.setText(setSpan(getString(R.string.task_detail_run), runString));
				people.setText(setSpan(getString(R.string.task_detail_people),  taskData.optString("total")));
				deadline.setVisibility(View.INVISIBLE);
				
				// The button is active while 0 <= round < limit and shows the finished state when
				// they are equal; a negative round, or one above the limit, leaves the button as
				// the layout defines it.
				if(round >= 0 && round < limit){
					btState.setText(taskData.optString("state_text"));
					// Type 3 tasks open Questionnaire with "data" read as the qid; optInt yields 0
					// when it is not numeric.
					if(taskData.optInt("type") == 3){
						btState.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(TaskDetailActivity.this, Questionnaire.class);
								intent.putExtra("isOpened", true);
								intent.putExtra("status", 0);
								intent.putExtra("qid", taskData.optInt("data"));
								startActivityForResult(intent, 0);
								overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							}
						});
					}
					btState.setBackgroundColor(Color.rgb(246, 129, 146));
				}else if(round.equals(limit)){
					btState.setText(getString(R.string.task_finish));
					btState.setBackgroundColor(getResources().getColor(R.color.task_finish));
				}
				
				WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		        DisplayMetrics metrics = new DisplayMetrics();
		        manager.getDefaultDisplay().getMetrics(metrics);
		        // Converts the width to density-independent units for the CSS image cap; for
		        // example 1080 px at density 3.0 gives 360.
		        metrics.widthPixels = (int) (metrics.widthPixels / metrics.density);
	
		        String content = taskData.optString("description");
		        // Strips the h3 tags but keeps the text between them.
		        content = content.replace("<h3>", "").replace("</h3>", "");
	
		        String html = "<head>"
		                + "<style>img{max-width:" + metrics.widthPixels + "px !important;}" + "body{font-size:110%;}</style></head>"
		                + "<body>" + content + "</body>";
	
		        taskdescription.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
				
				loading.setVisibility(View.GONE);
				retry.setVisibility(View.GONE);
				scroll.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private SpannableString setSpan(String msg1,String msg2){
		// The label gets a grey span and the value a darker one; for a four-character label and a
		// three-character value the spans are 0 to 4 and 4 to 7.
		int total = msg1.length()+msg2.length();
		SpannableString ss = new SpannableString(msg1+msg2);
		ss.setSpan(new ForegroundColorSpan(Color.rgb(130, 130, 133)), 0, msg1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.rgb(51, 51, 51)), msg1.length(), total, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}
	
	/**
	 * Treats the input as seconds since the epoch, multiplies it into milliseconds and formats it
	 * in the default time zone; non-numeric input makes parseLong throw NumberFormatException.
	 */
	@SuppressLint("SimpleDateFormat") public String getTime(String user_time) { // 秒數轉換
		String re_time = null;
		SimpleDateFormat time_sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		long l = Long.valueOf(Long.parseLong(user_time) * 1000);
		Date d = new Date(l);
		re_time = time_sdf.format(d);
		return re_time;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on resultCode, not requestCode. 0 (RESULT_CANCELED) closes the screen only for
		// scratch tasks, because for those this screen never displayed content. 108 and -1
		// (RESULT_OK) both close it and report 108 to the caller.
		switch (resultCode) {
			case 0:
				if (taskData != null && taskData.optInt("type") == 4) {
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
				break;
			case 108:
				setResult(108);
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case -1:
				setResult(108);
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
		}
	}
	
	private void showDialog(String msg) {
		// Inflated and wired only once. It cannot be cancelled, so only its confirm button closes
		// it, and that button checks notExit when pressed.
		if (dialog == null) {
			dialog = new AlertDialog.Builder(this).create();

			LinearLayout ly = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
			dialogMsg = (TextView) ly.findViewById(R.id.msg);
			TextView confirm = (TextView) ly.findViewById(R.id.confirm);
			confirm.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(notExit){
						finish();
						overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					}else{
						dialog.dismiss();
					}
				}
			});
			dialog.setView(ly);
			dialog.setCancelable(false);
		}
		dialogMsg.setText(msg);
		if (dialog != null && !dialog.isShowing())
			dialog.show();
	}
	
	private TaskData.TaskListener taskListener = new TaskData.TaskListener() {
		
		@Override
		public void onTaskLoadFail(String errorMsg) {
			// A null message is treated as the task not existing and marks the screen to exit; any
			// other message offers the retry view.
			if(errorMsg == null){
				showDialog(getString(R.string.task_not_exit));
				notExit = true;
			}else{
				showDialog(errorMsg);
				retry.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onTaskLoaded() {
			// The fetched task replaces any list entry; a task_status of 0 shows the not-available
			// dialog and marks the screen to exit instead of rendering it.
			taskData = TaskData.getData(op).getTaskData();
			if(taskData.optInt("task_status") == 0){
				notExit = true;
				showDialog(getString(R.string.task_not_available));
			}else{
				init();
			}
		}
		
		@Override
		public void onNetError(String errorMsg) {
			// Network errors keep the screen open and reveal the retry view.
			showDialog(errorMsg);
			retry.setVisibility(View.VISIBLE);
		}
	};
}
