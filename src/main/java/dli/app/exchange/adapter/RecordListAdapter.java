/*
 * Shows a JSON array of point-change log entries, one per row: a signed point amount, the change
 * date, the log text and, for some entries, an expiry line. getCount swallows errors, so a null
 * array shows no rows. updateList swaps the array and triggers a redraw. Item IDs are simply
 * positions.
 */
package dli.app.exchange.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dli.app.wowbwow.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordListAdapter extends BaseAdapter {

	private JSONArray list;
	private Context context;

	public RecordListAdapter(Context context, JSONArray objects) {
		this.context = context;
		this.list = objects;
	}

	public void updateList(JSONArray objects) {
		list = objects;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int l = 0;
		try {
			// A null list throws NullPointerException here, which is caught, so the count is 0.
			l = list.length();
		} catch (Exception ex) {
		}
		return l;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			// An out-of-range position or a null list is caught, giving null.
			o = list.get(position);
		} catch (Exception ex) {
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		long l = position;

		return l;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;
		ViewHolder vh;
		if (convertView == null) {
			// Only inflate view if needed.
			v = (LayoutInflater.from(context).inflate(
					R.layout.record_item, parent, false));
			vh = new ViewHolder();

			vh.changeTime = (TextView) v.findViewById(R.id.changeTime);
			vh.upcomingTime = (TextView) v.findViewById(R.id.upcomingTime);
			vh.logPoint = (TextView) v.findViewById(R.id.logPoint);
			vh.log = (TextView) v.findViewById(R.id.log);
			vh.upcomingLayer = (RelativeLayout) v.findViewById(R.id.upcomingLayer);

			// bind holder to view
			v.setTag(vh);
		} else{
			v = convertView;
			vh = (ViewHolder)v.getTag();
		}

		// Visibility is reset on every bind because a recycled row may still show the expiry line
		// of an earlier entry.
		v.setVisibility(View.VISIBLE);
		vh.upcomingLayer.setVisibility(View.INVISIBLE);

		JSONObject logItem = list.optJSONObject(position);
		if (logItem != null) {
			// optString returns "" for a missing key, so change_point is preferred, then
			// remaining_bonus, and 0 if both are absent.
			Integer change_point = 0;
			if (logItem.optString("change_point").length() > 0)
				change_point = Integer
						.parseInt(logItem.optString("change_point"));
			else if (logItem.optString("remaining_bonus").length() > 0)
				change_point = Integer.parseInt(logItem
						.optString("remaining_bonus"));

			// Only positive values get a plus sign: 5 shows "+5", -3 shows "-3", and 0 shows "0".
			if (change_point > 0)
				vh.logPoint.setText("+" + change_point);
			else
				vh.logPoint.setText(change_point + "");

			// "changed" holds a timestamp in seconds, which getTime formats as a date.
			vh.changeTime.setText(getTime(logItem.optString("changed")));

			// A value longer than one character that is not the text "null" is shown as a date.
			// "0" is one character long, so it falls to the next branch and shows the undated
			// label. An empty string or "null" leaves the expiry line hidden.
			if (logItem.optString("expire") != null
					&& logItem.optString("expire").length() > 1
					&& !logItem.optString("expire").equals("null")) {
				vh.upcomingLayer.setVisibility(View.VISIBLE);
				vh.upcomingTime.setText(getTime(logItem.optString("expire")));
			} else if (logItem.optString("expire").equals("0")) {
				vh.upcomingLayer.setVisibility(View.VISIBLE);
				vh.upcomingTime
						.setText(context.getString(R.string.record_undated));
			}

			vh.log.setText(logItem.optString("log"));
		}

		return v;
	}

	/**
	 * Holds a row's child views so they are looked up once per inflated row.
	 */
	public class ViewHolder {
		RelativeLayout upcomingLayer;
		TextView changeTime, upcomingTime, logPoint, log;
	}

	@SuppressLint("SimpleDateFormat")
	public String getTime(String user_time) {
		String re_StrTime = null;
		// 这里的格式可以随便转化，要什么格式就什么格式
		SimpleDateFormat time_sdf = new SimpleDateFormat("yyyy/MM/dd");
		// 对时间戳和要转化的日期格式进行转化
		Date d;
		// Treats the input as seconds and multiplies by 1000 for a millisecond Date. The result is
		// formatted as yyyy/MM/dd in the default time zone.
		long l = Long.parseLong(user_time) * 1000;
		d = new Date(l);
		re_StrTime = time_sdf.format(d);

		return re_StrTime;
	}

}
