/*
 * Lets a parent write and send a share message to a group of one followed school. onCreate reads
 * the intent extras and sets up the form; setOperationData then picks the school at index pos in
 * the CommunityData follow list and fills the group spinner. With no defaultGroupName the user
 * picks a group, and each choice loads that group's existing content. Otherwise the group is fixed
 * and shown as a label. The send button checks the group and text, then sends a MsgRequest, and
 * msgListener handles loaded content, success (result code and finish) and errors.
 */
package dli.app.wowbwow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dli.actor.community.CommunityData;
import dli.actor.msg.MsgRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.adapter.ClassSpinnerAdapter;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.MsgWallData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class ParentShareAddActivity extends BaseActivity implements
		IExcerpt
{
	private ProgressBar loading;
	/**
	 * One builder serves every dialog; each use sets its message and button again before show.
	 */
	private AlertDialog.Builder dialog;

	private TextView txtDefaultGroup;
	private TextView txtDate;
	private EditText editContent;
	private Spinner spinnerGroup;
	private RelativeLayout parentShareAddLayout;
	private ClassSpinnerAdapter spinnerAdapter;

	private IOperationData op;
	private CustomActionBar csActionBar;
	private JSONObject user, schoolData;
	private String defaultContent, defaultGroupName, returnSite, assignName;

	/**
	 * isNew is set by onMsgParentLoadContent and chooses between result codes 104 and 105 on
	 * success.
	 */
	private boolean isNew = false, hasEmoji = false;
	private int gid, assign_uid, position;

	@Override
	public void onCreate()
	{
		setContentView(R.layout.activity_parent_share_add);

		// Set customized ActionBar
		csActionBar = new CustomActionBar(getApplicationContext(), this);
		csActionBar.setTitle(getString(R.string.communication));
		csActionBar.setStr(R.string.msg_send);
		setMenuClickListener();

		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		returnSite = getIntent().getStringExtra("returnSite");
		defaultContent = getIntent().getStringExtra("defaultContent");
		defaultGroupName = getIntent().getStringExtra("defaultGroupName");
		assign_uid = getIntent().getIntExtra("assign_uid", 0);
		assignName = getIntent().getStringExtra("assign_name");
		// -1 marks a missing pos; setOperationData then finishes the activity without loading
		// anything.
		position = getIntent().getIntExtra("pos", -1);

		dialog = new AlertDialog.Builder(this);
		parentShareAddLayout = (RelativeLayout) findViewById(R.id.parentShareAddLayout);
		editContent = (EditText) findViewById(R.id.editContent);
		loading = (ProgressBar) findViewById(R.id.loading);

		spinnerGroup = (Spinner) findViewById(R.id.spinnerGroup);
		txtDefaultGroup = (TextView) findViewById(R.id.txtDefaultGroup);
		txtDefaultGroup.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		txtDefaultGroup.getPaint().setAntiAlias(true);

		txtDate = (TextView) findViewById(R.id.txtDate);
		// Shows today's date as year / month / day with zero-padded month and day and spaced
		// slashes.
		txtDate.setText(new SimpleDateFormat("yyyy / MM / dd").format(System.currentTimeMillis()));

		Singleton.addExcerpt(this, this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		updateListeners(false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updateListeners(true);
	}

	@Override
	public void setOperationData(IOperationData data)
	{
		op = data;
		updateListeners(true);

		if (position > -1)
		{
			schoolData = CommunityData.getData(op).getFollowList().optJSONObject(position);

			if (schoolData != null) RTILog.e("schoolData", schoolData.toString());

			updateGroup(schoolData);

			if (defaultGroupName == null)
			{
				spinnerGroup.setOnItemSelectedListener(spinnerGroupListener);
				txtDefaultGroup.setVisibility(View.GONE);
			}
			else
			{
				String group = "";

				// Builds "【 name 】 group". assignName wins if non-empty; otherwise the adapter is
				// searched for assign_uid, the last matching row gives the name, and no match
				// leaves the label empty.
				if (assignName != null && assignName.length() > 0) 	group = "【 " + assignName + " 】 " + defaultGroupName;
				else
				{
					for (int i = 0; i < spinnerAdapter.getCount(); i++)
					{
						if (assign_uid == spinnerAdapter.getUid(i))
							group = "【 " + spinnerAdapter.getUname(i) + " 】 " + defaultGroupName;
					}
				}

				txtDefaultGroup.setText(group);
				editContent.setText(defaultContent);

				spinnerGroup.setVisibility(View.GONE);
			}

			// user stays null when DrupalUserData has nothing for op.
			if (DrupalUserData.hasData(op))
				user = DrupalUserData.getData(op).getUserData();
		}
		else finish();
	}

	// ---------------------------------------------------------------------
	// Listener
	// ---------------------------------------------------------------------

	private AdapterView.OnItemSelectedListener spinnerGroupListener = new AdapterView.OnItemSelectedListener()
	{

		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			// Reads the spinner's selected position, not arg2. The request carries the group and
			// user ids with a null third argument; the spinner stays visible until
			// onMsgParentLoadContent hides it.
			int gid = spinnerAdapter.getGid(arg0.getSelectedItemPosition());
			int uid = spinnerAdapter.getUid(arg0.getSelectedItemPosition());
			op.executeAction(new MsgRequest(gid, uid, null));
			loading.setVisibility(View.VISIBLE);
		}

		public void onNothingSelected(AdapterView<?> arg0)
		{

		}

	};

	private MsgWallData.MsgWallListener msgListener = new MsgWallData.MsgWallListener()
	{

		public void onMsgParentShareAdd()
		{
			// 104 only when the group came from the spinner and the loaded content was marked new;
			// all other successes return 105. The toast uses the application context, not the
			// finishing activity.
			if (defaultGroupName == null && isNew) ParentShareAddActivity.this.setResult(104);
			else ParentShareAddActivity.this.setResult(105);

			finish();
			ImageToast.makeNormal(ParentShareAddActivity.this.getApplicationContext(), R.string.upload_success);
		}

		public void onMsgParentLoadContent(String task, boolean editable, String msg_isnew, int code)
		{
			loading.setVisibility(View.GONE);

			// When editable is true and code is not 1, the text box holds a warning built around
			// msg_isnew, and both the text box and the send button are disabled.
			if (editable && code != 1)
			{
				editContent.setText(getString(R.string.warning_over_items_1) + msg_isnew + getString(R.string.warning_over_items_2));
				editContent.setEnabled(false);
				csActionBar.getStr().setEnabled(false);
			}
			else
			{
				editContent.setText(task);
				editContent.setEnabled(true);
				csActionBar.getStr().setEnabled(true);
			}

			// msg_isnew counts as new when null, "0" or the literal text "null".
			if (msg_isnew == null || msg_isnew.equals("0") || msg_isnew.equals("null")) isNew = true;
			else isNew = false;
		}

		public void onMsgError(String msg)
		{
			// loadStop brings back the form that loadStart hid during a send, then a modal dialog
			// shows the message.
			loadStop();
			dialog.setMessage(msg).setPositiveButton(
					getString(R.string.confirm),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					}
					);
			dialog.setCancelable(false);
			dialog.show();
		}

	};

	// ---------------------------------------------------------------------
	// init
	// ---------------------------------------------------------------------

	private void updateListeners(boolean turnOn)
	{
		if (turnOn) Singleton.addListener(this, msgListener);
		else Singleton.removeListener(this, msgListener);
	}

	private void updateGroup(JSONObject schoolData)
	{
		// The adapter is rebuilt from the chosen school's data; loadStop makes sure the form is
		// visible and the spinner hidden.
		spinnerAdapter = new ClassSpinnerAdapter(this,
				android.R.layout.simple_spinner_dropdown_item, schoolData);
		spinnerGroup.setAdapter(spinnerAdapter);
		loadStop();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void loadStart()
	{
		loading.setVisibility(View.VISIBLE);
		parentShareAddLayout.setVisibility(View.GONE);
	}

	private void loadStop()
	{
		loading.setVisibility(View.GONE);
		parentShareAddLayout.setVisibility(View.VISIBLE);
	}

	private void setMenuClickListener()
	{
		csActionBar.getStr().setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CommonFunction.closeKB(ParentShareAddActivity.this);

				// In spinner mode a NullPointerException while reading the selection sets gid to
				// 0, which the check below rejects. In fixed-group mode gid comes from the last
				// row whose gname equals defaultGroupName; with no match gid keeps its earlier
				// value, 0 on first use.
				if (defaultGroupName == null)
				{
					try
					{
						gid = spinnerAdapter.getGid(spinnerGroup.getSelectedItemPosition());
						assign_uid = spinnerAdapter.getUid(spinnerGroup.getSelectedItemPosition());
					}
					catch (NullPointerException e)
					{
						gid = 0;
					}
				}
				else
				{
					for (int i = 0; i < spinnerAdapter.getCount(); i++)
					{
						String gname = ((JSONObject) spinnerAdapter.getItem(i)).optString("gname");
						if (gname.equals(defaultGroupName)) gid = spinnerAdapter.getGid(i);
					}
				}

				// Blocks the send when no valid group is set or the text is empty once emoji are
				// filtered out; for example, text made only of emoji counts as empty.
				if (gid <= 0 || CommonFunction.filterEmoji(editContent.getText().toString()).equals(""))
				{
					dialog.setMessage(getString(R.string.enter_content) + " !")
						.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
								}
							}
							);

					dialog.setCancelable(false);
					dialog.show();
				}
				else
				{
					// Read after filterEmoji has run on the content; true shows the emoji warning
					// instead of sending.
					hasEmoji = CommonFunction.isHasEmoji();

					if (!hasEmoji)
					{
						// Hides the form during the send; on success onMsgParentShareAdd finishes
						// the activity, and on error onMsgError restores the form.
						loadStart();
						op.executeAction(
							new MsgRequest(gid, CommonFunction.filterEmoji(editContent.getText().toString()), 0, assign_uid)
							);
						overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					}
					else
					{
						dialog.setMessage(getString(R.string.hasEmoji) + " !")
							.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.dismiss();
									}
								}
								);

						dialog.setCancelable(false);
						dialog.show();
					}
				}
			}
		});
	}

}
