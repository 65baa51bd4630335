/*
 * Turns a two-dimensional string array into a list of group headers and service entries. Each
 * inner array is copied into a map with the keys "type", "name" and "img". getView shows either a
 * header label, or an icon, label and arrow, depending on the type. A null array in the
 * constructor gives an empty list, and updateList replaces the whole list and redraws.
 */
package dli.app.wowbwow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.app.wowbwow.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MoreListAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> serviceList;
	private HashMap<String, String> hm;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	private Context _context;

	/**
	 * Each inner array needs at least three elements: type, name, and an image resource id as a
	 * decimal string or an empty string.
	 */
	public MoreListAdapter(Context context, String[][] list) {
		_context = context;
		serviceList = new ArrayList<HashMap<String, String>>();
		if ( list != null ) {
			for (int i = 0; i < list.length; i++) {
	
				hm = new HashMap<String, String>();
	
				hm.put("type", list[i][0]);
				hm.put("name", list[i][1]);
				hm.put("img", list[i][2]);
				serviceList.add(hm);
			}
		}
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_thub)
				.showImageForEmptyUri(R.drawable.default_thub)
				.showImageOnFail(R.drawable.default_thub)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	}

	private String getString(Integer resId) {
		return _context.getString(resId);
	}

	public String getName(int position) {
		// Returns the "name" of the entry at that position, whether it is a header or a service.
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
		// The id is the position itself, so ids shift whenever the list is rebuilt.
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;

		if (convertView == null) {
			convertView = LayoutInflater.from(_context).inflate(
					R.layout.fragment_more_item, parent, false);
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

		// Every part starts hidden because a recycled row keeps the visibility it had for the row
		// it showed before.
		vh.icon.setVisibility(View.GONE);
		vh.group.setVisibility(View.GONE);
		vh.service.setVisibility(View.GONE);
		vh.arrorw.setVisibility(View.GONE);

		// type "0" is a group header, type "1" a service entry
		if (serviceList.get(position).get("type").equals("0")) {
			vh.group.setVisibility(View.VISIBLE);
			vh.group.setText(serviceList.get(position).get("name"));
			vh.div.setVisibility(View.INVISIBLE);
		} else if (serviceList.get(position).get("type").equals("1")) {
			vh.arrorw.setVisibility(View.VISIBLE);
			vh.icon.setVisibility(View.VISIBLE);
			vh.service.setVisibility(View.VISIBLE);
			
			// A non-empty "img" is parsed as an int resource id, and a non-numeric value throws
			// NumberFormatException. An empty one uses the settings icon.
			if ( !serviceList.get(position).get("img").equals("")) {
				int resId = Integer.parseInt(serviceList.get(position).get(
						"img"));
				vh.icon.setImageResource(resId);
			} else {
				vh.icon.setImageResource(R.drawable.ic_more_setting);
			}
				vh.service.setText(serviceList.get(position).get("name"));
		}

		// Only the last row hides its divider; every other row shows one, header rows included.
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

	/**
	 * Builds a new list instead of editing the old one, then redraws; the array must not be null.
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

}
