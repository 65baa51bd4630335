/*
 * Shows a fixed menu of filter entries, each with an icon and a label. Three parallel arrays are
 * read at the same position: label string resource, drawable and message type code. getItem and
 * getItemId both return the type code, so a click handler gets the code directly. getView caches
 * the row's child views in a ViewHolder stored as the view tag, so a reused row skips the lookups.
 * The arrays must keep the same order and length, and getCount takes its value from itemImage.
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

public class CardFilterAdapter extends BaseAdapter {

	/**
	 * itemType writes the school and recommend codes as the literals 2 and 1, and uses
	 * MSG_SITUATION_CONTACTBOOK (4) by name for its last entry.
	 */
	public static final int MSG_SITUATION_RECOMMEND = 1;
	public static final int MSG_SITUATION_SCHOOL = 2;
	public static final int MSG_SITUATION_OFFICAL = 3;
	public static final int MSG_SITUATION_CONTACTBOOK = 4;

	private Context context;
	private int[] itemStr = { 
			R.string.filter_school,
			R.string.filter_class, 
			R.string.filter_recommend, 
			R.string.rec,
			R.string.communication, 
			R.string.filter_attend, 
			R.string.comment,
			R.string.filter_award, 
			R.string.menu_notice, 
			R.string.menu_questionnaire,
			R.string.filter_contactbook};
	/**
	 * Its length drives getCount, so itemStr and itemType must have at least as many entries, or
	 * getView and getItem go out of bounds.
	 */
	private int[] itemImage = { 
			R.drawable.ic_school,
			R.drawable.ic_todo,
			R.drawable.ic_content, 
			R.drawable.ic_assign, 
			R.drawable.ic_parent, 
			R.drawable.ic_attend, 
			R.drawable.ic_record, 
			R.drawable.ic_award,
			R.drawable.ic_push, 
			R.drawable.ic_questinonnaire,
			R.drawable.filter_contactbook};
	// Message type codes, one per filter entry
	private int[] itemType = { 
			2, 
			302, 
			1, 
			400,
			303,
			301,
			304, 
			307,
			101,
			305,
			MSG_SITUATION_CONTACTBOOK };

	public CardFilterAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return itemImage.length;
	}

	@Override
	public Object getItem(int position) {
		// Boxes the type code as an Integer, for example position 1 gives 302.
		return itemType[position];
	}

	@Override
	public long getItemId(int position) {
		// The type code doubles as the row id, for example position 8 gives 101.
		return itemType[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			// Inflating with a null parent means the parent's layout params are not applied to the
			// row root.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.bonus_activity_more_item, null);
			vh = new ViewHolder();
			vh.icon = (ImageView) convertView.findViewById(R.id.service_icon);
			vh.group = (TextView) convertView.findViewById(R.id.service_group);
			vh.service = (TextView) convertView
					.findViewById(R.id.service_text);
			vh.div = (View) convertView.findViewById(R.id.childDivider);
			vh.arrorw = (ImageView) convertView.findViewById(R.id.arrorw);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// The group header is hidden on every row. arrorw is cached but not touched here.
		vh.group.setVisibility(View.GONE);
		vh.icon.setImageResource(itemImage[position]);
		vh.service.setText(itemStr[position]);
		// With 11 entries only position 10 hides its divider; INVISIBLE keeps its space. The else
		// branch resets visibility on recycled rows.
		if ((position+1)==itemStr.length)
			vh.div.setVisibility(View.INVISIBLE);
		else
			vh.div.setVisibility(View.VISIBLE);
		return convertView;
	}

	public String getItemString(int position) {
		// Resolves the label resource to text, for example position 0 gives the filter_school
		// string.
		return context.getResources().getString(itemStr[position]);
	}
	
	private class ViewHolder {
		TextView group;
		ImageView icon;
		TextView service;
		View div;
		ImageView arrorw;
	}

}
