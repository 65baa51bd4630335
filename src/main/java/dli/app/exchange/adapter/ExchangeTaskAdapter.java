/*
 * Binds a JSON array of task objects to list rows, one task per row, showing the task image,
 * title, reward bonus and state text, with a button background chosen from round progress. The
 * image is loaded asynchronously through the shared ImageLoader using one set of display options
 * built in the constructor. When the array is null or empty, the adapter reports a single row and
 * inflates a placeholder layout, so the list always shows something. updateList and setSystemTime
 * replace state and then call notifyDataSetChanged to redraw. Per-position accessors read one
 * field of a task and fall back to 0, -1 or null when reading fails.
 */
package dli.app.exchange.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import dli.app.exchange.fragment.ExchangeTaskFragment;
import dli.app.wowbwow.R;
import dli.model.operationdata.IOperationData;
import dli.ui.function.CommonFunction;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeTaskAdapter extends BaseAdapter {

	/** The list. */
	private JSONArray list;

	private Context context;

	private LayoutInflater layoutInflater;

	/** The system time. */
	private static Long systemTime;

	private Fragment fragment;

	/**
	 * Makes the first placeholder render report a non-empty list to the fragment; later
	 * placeholder renders report it empty.
	 */
	private boolean firstLoad = true;

	private IOperationData op;

	ImageLoader imageLoader = ImageLoader.getInstance();

	DisplayImageOptions options;

	/**
	 * Instantiates a new exchange task adapter.
	 * 
	 * @param context
	 *            the context
	 * @param objects
	 *            the task list
	 * @param o
	 *            the operation data
	 */
	public ExchangeTaskAdapter(Context context, JSONArray objects,
			IOperationData o) {
		this.context = context;
		layoutInflater = LayoutInflater.from(this.context);
		list = objects;
		op = o;
		systemTime = System.currentTimeMillis();

		// RGB_565 stores 2 bytes per pixel, half of ARGB_8888. EXACTLY_STRETCHED scales the bitmap
		// to the view size. The same task_default drawable is shown while loading, for an empty
		// URI and on failure.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.task_default)
				.showImageForEmptyUri(R.drawable.task_default)
				.showImageOnFail(R.drawable.task_default)
				.displayer(new SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
	}

	public void updateList(JSONArray objects) {
		list = objects;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// An empty or null list still counts as 1 so getView draws the placeholder row; for
		// example, a null list gives 1 and a 3-item array gives 3.
		int i = 1;
		if (list == null || list.length() < 1) {
			i = 1;
		} else {
			if (fragment instanceof ExchangeTaskFragment) {
				((ExchangeTaskFragment) fragment).listEmpty(false);
			}
			i = list.length();
		}
		return i;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			// An out-of-range position throws JSONException, which is swallowed, so the result is
			// null.
			o = list.get(position);
		} catch (JSONException e) {

		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		long l = 0;
		try {
			if (list != null) {
				// The pid is read as a string and parsed to a long; if the key is missing, the
				// JSONException leaves the ID at 0.
				l = Long.parseLong(list.getJSONObject(position).getString("pid"));
			}

		} catch (JSONException e) {

		}
		return l;
	}

	public int getPid(int position) {

		int i = 0;
		try {
			// getInt accepts a number or a numeric string; a missing key or bad index leaves 0.
			i = list.getJSONObject(position).getInt("pid");

		} catch (JSONException e) {

		}
		return i;
	}

	public int getStatus(int position) {
		int result = -1;
		try {
			// optJSONObject returns null for an out-of-range index, and the resulting
			// NullPointerException is caught, giving -1. A missing "status" key instead gives
			// optInt's default of 0.
			result = (list.optJSONObject(position)).optInt("status");
		} catch (Exception ex) {

		}
		return result;
	}

	public int isShipment(int position) {
		int result = -1;
		try {
			// Same fallbacks as getStatus: a bad index gives -1 and a missing "shipment" key gives
			// 0.
			result = (list.optJSONObject(position)).optInt("shipment");
		} catch (Exception ex) {

		}
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		if (list == null || list.length() < 1) {
			v = layoutInflater.inflate(R.layout.empty, parent, false);
			if (fragment instanceof ExchangeTaskFragment) {
				// Only the first empty render reports listEmpty(false); every later one reports
				// true.
				if (firstLoad) {
					((ExchangeTaskFragment) fragment).listEmpty(false);
					firstLoad = false;
				} else {
					((ExchangeTaskFragment) fragment).listEmpty(true);
				}
			}
		} else {
			ViewHolder vh;
			// A recycled view may be the placeholder row, which has no ViewHolder tag, so it is
			// inflated afresh rather than reused.
			if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) { // Only
																						// inflate
																						// view
																						// if
																						// needed.
			
				v = LayoutInflater.from(context).inflate(
						R.layout.task_list_item, null);
				vh = new ViewHolder();

				vh.taskImg = (ImageView) v.findViewById(R.id.taskImage);

				// Caps the task image at half the screen height in pixels.
				vh.taskImg.setMaxHeight(CommonFunction.getScreenHeightPx(context) / 2);
				vh.taskBT = (RelativeLayout) v.findViewById(R.id.taskBT);
				vh.btText = (TextView) v.findViewById(R.id.btText);
				vh.taskTitle = (TextView) v.findViewById(R.id.taskTitle);
				vh.taskPoint = (TextView) v.findViewById(R.id.taskPoint);
				vh.taskTime = (TextView) v.findViewById(R.id.taskTime);
				vh.expire = (LinearLayout) v.findViewById(R.id.expire);
				vh.cardNew = (ImageView) v.findViewById(R.id.cardState);
				v.setTag(vh);

			} else {
				v = convertView;
				vh = (ViewHolder) v.getTag();
			}

			// get items one by one
			JSONObject item = list.optJSONObject(position);
			if (item != null) {
				String path = item.optString("img_uri");
				imageLoader.displayImage(path,
						vh.taskImg, options);
				// Both branches set visibility because a recycled row keeps the badge state of the
				// task it showed before.
				if (item.has("unread") && item.optBoolean("unread")) {
					vh.cardNew.setVisibility(View.VISIBLE);
				} else {
					vh.cardNew.setVisibility(View.GONE);
				}
				vh.taskTitle.setText(item.optString("title"));
				vh.taskTitle.setEllipsize(TextUtils.TruncateAt.END);
				vh.taskTitle.setMaxLines(2);
				vh.taskPoint.setText(item.optString("reward_bonus"));

				// A missing key reads as 0. Round 2 of 5 gets the in-progress background, and
				// round 5 of 5 gets the finish background. Both missing (0 and 0) also gives
				// finish. Round 6 of 5 matches neither branch, so the row keeps its inflated or
				// recycled background.
				Integer limit = item.optInt("round_limit");
				Integer round = item.optInt("round");

				vh.btText.setText(item.optString("state_text"));
				if (round >= 0 && round < limit) {
					vh.taskBT
							.setBackgroundResource(R.drawable.button_task_inprogress_bg);
				} else if (round.equals(limit)) {
					vh.taskBT
							.setBackgroundResource(R.drawable.button_task_finish_bg);
				}
				Long taskTime = item.optLong("reset_time", 0);
				vh.expire.setVisibility(View.GONE);
			}

		}

		return v;
	}

	public String getTaskTitle(int pos) {
		String result = null;
		try {
			// getString throws for a missing title, and a bad index throws NullPointerException;
			// both are caught, so the result is null.
			result = (list.optJSONObject(pos)).getString("title");
		} catch (Exception ex) {

		}
		return result;
	}
	
	public int getTaskType(int pos) {
		int result = -1;
		try {
			// A bad index gives -1; a missing "type" gives 0.
			result = (list.optJSONObject(pos)).optInt("type");
		} catch (Exception ex) {

		}
		return result;
	}

	/**
	 * Caches a row's child views so findViewById runs only when a row is inflated.
	 */
	private class ViewHolder {
		TextView taskTitle, taskTime, taskPoint, btText;
		ImageView taskImg, cardNew;
		RelativeLayout taskBT;
		LinearLayout expire;
	}

	@SuppressLint("SimpleDateFormat")
	public String getTime(String user_time) {
		String re_StrTime = null;
		SimpleDateFormat time_sdf = new SimpleDateFormat("yyyy/MM/dd");
		// 对时间戳和要转化的日期格式进行转化
		Date d;
		// Treats the input as seconds and multiplies by 1000 for milliseconds. The date is
		// formatted in the default time zone; for example, "86400" becomes 1970/01/02 in UTC.
		long l = Long.parseLong(user_time) * 1000;
		d = new Date(l);
		re_StrTime = time_sdf.format(d);

		return re_StrTime;
	}

	public static Long getTimeConut(Long endTime) {

		// 获取系统时间
		Long tsLong = System.currentTimeMillis();

		// Gives milliseconds elapsed since endTime; the result is positive once endTime has passed
		// and negative before it.
		return tsLong - endTime;
	}

	public void setSystemTime(Long daytime) {
		systemTime = daytime;
		notifyDataSetChanged();
	}

}
