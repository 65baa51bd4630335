/*
 * Lists message filter choices as group headers and filter entries built from a two-dimensional
 * string array. Rows are copied into maps keyed "type", "name" and "img". getView shows a header
 * label for type "0", or an icon, label and arrow for type "1". updateList rebuilds the list from
 * a new array and redraws.
 */
package dli.app.wowbwow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dli.app.wowbwow.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgFilterListAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> serviceList;
	private HashMap<String, String> hm;
	private Context _context;

	/**
	 * Replaces the list with a fresh one; the array must not be null, and each inner array needs
	 * three elements.
	 */
	public void updateList(String[][] list) {
		serviceList = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < list.length; i++) {

			hm = new HashMap<String, String>();

			hm.put("type", list[i][0]);
			hm.put("name", list[i][1]);
			hm.put("img", list[i][2]);
			serviceList.add(hm);
		}
		notifyDataSetChanged();
	}

	/**
	 * The array must not be null; each inner array holds type, name, and an image resource id or
	 * an empty string.
	 */
	public MsgFilterListAdapter(Context context, String[][] list) {
		_context = context;
		serviceList = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < list.length; i++) {
			hm = new HashMap<String, String>();
			hm.put("type", list[i][0]);
			hm.put("name", list[i][1]);
			hm.put("img", list[i][2]);
			serviceList.add(hm);
		}
	}

	private String getString(Integer resId) {
		return _context.getString(resId);
	}

	public String getName(int position) {
		return serviceList.get(position).get("name");
	}

	@Override
	public int getCount() {
		return serviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return serviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift when the list is rebuilt.
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;

		if (convertView == null) {
			convertView = LayoutInflater.from(_context).inflate(
					R.layout.fragment_msg_filter_item, parent, false);
			vh = new ViewHolder();

			vh.icon = (ImageView) convertView.findViewById(R.id.service_icon);
			vh.group = (TextView) convertView.findViewById(R.id.service_group);
			vh.service = (TextView) convertView.findViewById(R.id.service_text);
			vh.div = convertView.findViewById(R.id.childDivider);
			vh.arrorw = (ImageView) convertView.findViewById(R.id.arrorw);

			convertView.setTag(vh);
		}

		else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Reset before binding, because a recycled row may have shown the other type.
		vh.icon.setVisibility(View.GONE);
		vh.group.setVisibility(View.GONE);
		vh.service.setVisibility(View.GONE);
		vh.arrorw.setVisibility(View.GONE);

		// type "0" is a group header, type "1" a filter entry
		if (serviceList.get(position).get("type").equals("0")) {
			vh.group.setVisibility(View.VISIBLE);
			vh.group.setText(serviceList.get(position).get("name"));
			vh.div.setVisibility(View.INVISIBLE);
		} else if (serviceList.get(position).get("type").equals("1")) {
			vh.arrorw.setVisibility(View.VISIBLE);
			vh.icon.setVisibility(View.VISIBLE);
			vh.service.setVisibility(View.VISIBLE);

			// An empty "img" falls back to the settings icon; otherwise it is parsed as an int
			// resource id.
			if (!serviceList.get(position).get("img").equals("")) {
				int resId = Integer.parseInt(serviceList.get(position).get(
						"img"));
				vh.icon.setImageResource(resId);
			} else {
				vh.icon.setImageResource(R.drawable.ic_more_setting);
			}
			vh.service.setText(serviceList.get(position).get("name"));
		}

		// Only the last row hides its divider; for example, position 4 of a 5-entry list.
		if (position + 1 == serviceList.size()) {
			vh.div.setVisibility(View.INVISIBLE);
		} else {
			vh.div.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView icon;
		ImageView arrorw;
		TextView group;
		TextView service;
		View div;
	}
}
