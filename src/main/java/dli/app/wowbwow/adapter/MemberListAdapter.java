/*
 * Shows family member accounts from a JSON array as list rows, each with a display name, a school
 * icon, and either a current-account marker or a delete button. getView binds each row; the inUse
 * uid picks the row marked as current, and the inDelete flag switches every row to show its delete
 * button. A delete button opens a confirmation dialog. Confirming it sends a FamilyRequest through
 * the operation data object, records the removed uid and the hasChange flag for the caller to
 * read, and starts the activity's loading state when that activity is a MemberManagerActivity.
 * setOperationData must be called before any deletion is confirmed.
 */
package dli.app.wowbwow.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.actor.user.FamilyRequest;
import dli.app.wowbwow.MemberManagerActivity;
import dli.app.wowbwow.R;
import dli.app.wowbwow.extend.MyDialog;
import dli.model.operationdata.IOperationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberListAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private JSONArray list;
	private Context _context;
	/**
	 * inDelete switches all rows into delete mode. hasChange becomes true once any deletion is
	 * confirmed and is never reset in this class.
	 */
	private boolean inDelete = false, hasChange = false;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private IOperationData op;
	private Activity activity;
	/**
	 * uid of the account currently in use; it is compared with each row's "uid" to decide which
	 * row gets the marker.
	 */
	private int inUse;
	/**
	 * uid from the most recently confirmed deletion, read back through getDelUid.
	 */
	private int del_uid;

	/**
	 * Shared negative-button handler: it only closes the dialog and sends no request.
	 */
	private DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	public MemberListAdapter(Context context, JSONArray list, int inUse) {
		layoutInflater = LayoutInflater.from(context);
		_context = context;
		// A null array becomes empty, so getCount returns 0 instead of failing.
		this.list = list == null ? new JSONArray() : list;
		this.inUse = inUse;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_school_default)
				.showImageForEmptyUri(R.drawable.ic_school_default)
				.showImageOnFail(R.drawable.ic_school_default)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	}

	public void updateList(JSONArray list, int inUse) {
		this.list = list;
		this.inUse = inUse;
		notifyDataSetChanged();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return list.length();
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			o = list.get(position);
		} catch (JSONException e) {
		}

		return o;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the account's uid, not the position; a row without a "uid" gives 0.
		return list.optJSONObject(position).optInt("uid");
	}

	public int getDelUid() {
		return del_uid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = new ViewHolder();

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.user_cell, parent,
					false);
			vh.userRealName = (TextView) convertView
					.findViewById(R.id.userRealName);
			vh.userAccountName = (TextView) convertView
					.findViewById(R.id.userAccountName);
			vh.userImage = (ImageView) convertView.findViewById(R.id.userImage);
			vh.imgUserLoginStatus = (ImageView) convertView
					.findViewById(R.id.imgUserLoginStatus);
			vh.btnUserDelete = (ImageButton) convertView
					.findViewById(R.id.btnUserDelete);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		JSONObject accountData = list.optJSONObject(position);

		if (accountData != null) {
			JSONObject local_name = accountData.optJSONObject("local_name");
			JSONObject school = accountData.optJSONObject("school");
			// local_name may arrive as a JSON string instead of an object
			if (null == local_name) {
				try {
					local_name = new JSONObject(accountData
							.optString("local_name"));
				} catch (JSONException e) {
					e.printStackTrace();
					// A string that cannot be parsed falls back to an empty object, so the name
					// below comes from "name".
					local_name = new JSONObject();
				}
			}

			StringBuilder name = new StringBuilder();
			// Prefers the "zh_hant" name. For example, local_name {"zh_hant":""} or one without
			// that key uses the account's "name" instead.
			if (local_name.optString("zh_hant").equals("")) {
				name.append(accountData.optString("name"));
			} else {
				name.append(local_name.optString("zh_hant"));
			}
			vh.userAccountName.setText("");
			// With a school, the label becomes "<name> / <school name>" and the image is the
			// school's "icon" URL, or the default user image when that is empty.
			if (null != school) {
				name.append(" / " + school.optString("name"));
				
				String path = school.optString("icon");
				
				if (path != null && path.length() > 0) {
					imageLoader.displayImage(path, vh.userImage, options);
				} else {
					vh.userImage.setImageResource(R.drawable.ic_user_default);
				}
			}

			vh.userRealName.setText(name.toString());
			vh.userAccountName.setText(accountData.optString("name"));
		}

		// Outside delete mode, only the in-use row shows the login marker and no row shows a
		// delete button. In delete mode, every row, in use or not, shows a delete button bound to
		// its own position.
		if (inUse == accountData.optInt("uid") && inDelete == false) {
			vh.btnUserDelete.setVisibility(android.view.View.GONE);
			vh.imgUserLoginStatus.setVisibility(android.view.View.VISIBLE);
		} else if (inUse == accountData.optInt("uid") && inDelete == true) {
			vh.btnUserDelete.setVisibility(android.view.View.VISIBLE);
			vh.imgUserLoginStatus.setVisibility(android.view.View.GONE);
			vh.btnUserDelete.setOnClickListener(new cancelButtonListener(
					position));
		} else if (inDelete == true) {
			vh.btnUserDelete.setVisibility(android.view.View.VISIBLE);
			vh.imgUserLoginStatus.setVisibility(android.view.View.GONE);
			vh.btnUserDelete.setOnClickListener(new cancelButtonListener(
					position));
		} else {
			vh.btnUserDelete.setVisibility(android.view.View.GONE);
			vh.imgUserLoginStatus.setVisibility(android.view.View.GONE);
		}

		return convertView;
	}

	public boolean hasChange() {
		return hasChange;
	}

	/**
	 * Only stores the flag; rows switch on the next redraw, such as after setInUse, setAccounts or
	 * updateList.
	 */
	public void onDelete(boolean inDelete) {
		this.inDelete = inDelete;
	}

	/**
	 * Replaces the whole array and redraws all rows.
	 */
	public void setAccounts(JSONArray list) {
		this.list = list;
		dataChange();
	}

	public void setInUse(int uid) {
		inUse = uid;
		dataChange();
	}

	public boolean isSameAccount(int uid) {
		return inUse == uid;
	}

	public void setOperationData(IOperationData op) {
		this.op = op;
	}

	public JSONArray getList() {
		return list;
	}

	private void dataChange() {
		notifyDataSetChanged();
	}

	private class ViewHolder {
		TextView userRealName;
		TextView userAccountName;
		ImageView userImage;
		ImageView imgUserLoginStatus;
		ImageButton btnUserDelete;

	}

	class cancelButtonListener implements View.OnClickListener {
		private int position;
		private String _account;
		private int _uid;
		private JSONObject accountData;
		private JSONObject local_name;

		/**
		 * Reads the row's uid, account and local_name when the row is bound, so the dialog later
		 * uses those values.
		 */
		cancelButtonListener(int pos) {
			this.position = pos;
			accountData = list.optJSONObject(position);
			_uid = accountData.optInt("uid");
			_account = accountData.optString("account");
			local_name = accountData.optJSONObject("local_name");
			if (null == local_name) {
				try {
					local_name = new JSONObject(accountData
							.optString("local_name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		public int getdelPostion() {
			return position;
		}

		@Override
		public void onClick(View v) {
			MyDialog MyAlertDialog = new MyDialog(_context);
			// The title is filled with the row's "zh_hant" name.
			MyAlertDialog.setTitle(_context.getString(R.string.child_remove, local_name.optString("zh_hant")));
			MyAlertDialog
					.setMessage(_context.getString(R.string.child_remove_account_detail));
			MyAlertDialog.setPositiveButton(_context.getString(R.string.confirm),
					new okButtonListener(_account, _uid));
			MyAlertDialog.setNegativeButton(_context.getString(R.string.cancel),
					cancelClick);
			// Not cancelable, so the dialog closes only through confirm or cancel.
			MyAlertDialog.setCancelable(false);
			MyAlertDialog.show();
		}
	}

	class okButtonListener implements DialogInterface.OnClickListener {
		private String _account;
		private int _uid;

		/**
		 * Holds the account and uid that confirming will remove.
		 */
		public okButtonListener(String account, int del) {
			_uid = del;
			_account = account;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Sets the change flag and stores the uid for getDelUid before the request is sent.
			hasChange = true;
			del_uid = this._uid;
			
			op.executeAction(new FamilyRequest(4, _uid));
			
			// Loading starts only when the activity given to setActivity is a
			// MemberManagerActivity; otherwise the dialog just closes.
			if (activity instanceof MemberManagerActivity) {
				((MemberManagerActivity) activity).startLoading();
			}

			dialog.dismiss();
		}
	}
}
