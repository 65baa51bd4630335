/*
 * Feeds an ExpandableListView of message filters. groups is an ordered list of string resource
 * ids, and rows maps each such id to its String rows. The card group is handed whole to a
 * CardFilterAdapter, including its child views. setGroups and updateList replace data and then
 * notify the list. Group headers and plain child rows share one layout, each hiding the views the
 * other uses. Card children are a separate view type, so those views are never recycled into the
 * other rows.
 */
package dli.app.wowbwow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import dli.app.wowbwow.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The message filters in groups. A group is named by its string resource: R.string.filter_filter
 * (class rows {name, icon, uid, group_id}), R.string.msg_filter_group (official rows {name, icon})
 * and R.string.msg_filter_card (the card types of CardFilterAdapter). An icon is a drawable id
 * written as a number, or an image URL. getChild and getName take a group position or a group's
 * resource id.
 */
public class FilterExpandListAdapter extends BaseExpandableListAdapter {
	private Context context;
	private ArrayList<Integer> groups = new ArrayList<Integer>();
	/**
	 * Keyed by the group's string resource id; a group with no entry shows no children.
	 */
	private HashMap<Integer, String[][]> rows = new HashMap<Integer, String[][]>();
	private CardFilterAdapter cards;
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_thub)
			.showImageForEmptyUri(R.drawable.default_thub)
			.showImageOnFail(R.drawable.default_thub)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	public FilterExpandListAdapter(Context context) {
		this.context = context;
		cards = new CardFilterAdapter(context);
	}

	public void setGroups(ArrayList<Integer> groups) {
		this.groups = groups;
		notifyDataSetChanged();
	}

	public void updateList(int groupStrRes, String[][] list) {
		rows.put(groupStrRes, list);
		notifyDataSetChanged();
	}

	/**
	 * A valid position maps to its resource id, and any other value is taken as a resource id
	 * already; Android resource ids lie far above any list position.
	 */
	private int groupRes(int group) {
		return group >= 0 && group < groups.size() ? groups.get(group) : group;
	}

	/**
	 * Unparsable or null text counts as 0.
	 */
	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	public int getUid(int childPosition) {
		// Reads column 2 of a class row, so it needs rows stored for R.string.filter_filter.
		return toInt(rows.get(R.string.filter_filter)[childPosition][2]);
	}

	public int getGid(int childPosition) {
		return toInt(rows.get(R.string.filter_filter)[childPosition][3]);
	}

	public String getName(int group, int childPosition) {
		int res = groupRes(group);
		// Card names come from CardFilterAdapter; other groups use column 0 of their row.
		return res == R.string.msg_filter_card ? getCardName(childPosition) : rows.get(res)[childPosition][0];
	}

	public String getCardName(int childPosition) {
		return cards.getItemString(childPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int res = groups.get(groupPosition);
		if (res == R.string.msg_filter_card)
			return cards.getCount();
		// A group not yet filled by updateList shows no children.
		return rows.get(res) == null ? 0 : rows.get(res).length;
	}

	/** The group's string resource id. */
	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	/** The card type (an Integer) in the card group, else the row. */
	@Override
	public Object getChild(int group, int childPosition) {
		int res = groupRes(group);
		return res == R.string.msg_filter_card ? cards.getItem(childPosition) : rows.get(res)[childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The resource id doubles as the group id.
		return groups.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getChildTypeCount() {
		// Type 0 is the shared filter row and type 1 is the card view, so recycled views return
		// only to rows of their own kind.
		return 2;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return groups.get(groupPosition) == R.string.msg_filter_card ? 1 : 0;
	}

	private View row(View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_msg_filter_item, parent, false);
		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		convertView = row(convertView, parent);
		// One layout serves headers and children, so each kind must reset every view that the
		// other kind hides.
		TextView group = (TextView) convertView.findViewById(R.id.service_group);
		group.setVisibility(View.VISIBLE);
		// Uses the resource id overload of setText, so the header shows the group's string.
		group.setText(groups.get(groupPosition));
		convertView.findViewById(R.id.service_icon).setVisibility(View.GONE);
		convertView.findViewById(R.id.service_text).setVisibility(View.GONE);
		convertView.findViewById(R.id.arrorw).setVisibility(View.GONE);
		convertView.findViewById(R.id.childDivider).setVisibility(View.INVISIBLE);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (groups.get(groupPosition) == R.string.msg_filter_card)
			return cards.getView(childPosition, convertView, parent);
		convertView = row(convertView, parent);
		String[] item = rows.get(groups.get(groupPosition))[childPosition];
		convertView.findViewById(R.id.service_group).setVisibility(View.GONE);
		ImageView icon = (ImageView) convertView.findViewById(R.id.service_icon);
		icon.setVisibility(View.VISIBLE);
		// An all-digit icon is a drawable resource id. Anything else goes to the image loader,
		// which shows the placeholder while loading, for an empty URI and on failure.
		if (item[1].matches("\\d+"))
			icon.setImageResource(Integer.parseInt(item[1]));
		else
			ImageLoader.getInstance().displayImage(item[1], icon, options);
		TextView text = (TextView) convertView.findViewById(R.id.service_text);
		text.setVisibility(View.VISIBLE);
		text.setText(item[0]);
		convertView.findViewById(R.id.arrorw).setVisibility(View.VISIBLE);
		// The last child hides its divider but keeps its space.
		convertView.findViewById(R.id.childDivider).setVisibility(isLastChild ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}
}
