/*
 * Binds a JSON array of groups to list rows, with the same array backing the counts, items, ids
 * and rows. updateList swaps the array, tells a FollowFragment owner whether it is now empty, then
 * redraws. For that empty signal to reach the fragment, setFragment must be called before
 * updateList. getItemId and hasUnread read the array through getItem, so outside the array they
 * fall back to id 0 and no unread.
 */
package dli.app.wowbwow.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.app.tool.BadgeView;
import dli.app.wowbwow.R;
import dli.app.wowbwow.fragment.FollowFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The followed groups: icon, name, about text and a badge with the group's unread count.
 */
public class FollowAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	private JSONArray list;
	private Fragment fragment;

	/**
	 * The loader is shared. The options below use one placeholder for loading, an empty URI and a
	 * failure, and cache images in memory and on disk.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	public FollowAdapter(Context context, JSONArray list, boolean isFollow) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		this.list = list;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_thub)
				.showImageForEmptyUri(R.drawable.default_thub)
				.showImageOnFail(R.drawable.default_thub)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/** A loaded list; an empty one shows the fragment's empty view. */
	public void updateList(JSONArray list) {
		this.list = list;
		// If the fragment is not a FollowFragment, or none is set, it gets no empty signal. A null
		// array counts as empty, as does one of length 0.
		if (fragment instanceof FollowFragment)
			((FollowFragment) fragment).listEmpty(list == null || list.length() < 1);
		notifyDataSetChanged();
	}

	public boolean hasUnread(int position) {
		JSONObject item = (JSONObject) getItem(position);
		// A group with no "unread" reads as 0, so it counts as read.
		return item != null && item.optInt("unread") > 0;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.length();
	}

	/** The group's JSON, or null for a position outside the list (the header gives -1). */
	@Override
	public Object getItem(int position) {
		return list == null ? null : list.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		JSONObject item = (JSONObject) getItem(position);
		// A group without "gid" gets id 0, the same id a position outside the list gets.
		return item == null ? 0 : item.optLong("gid");
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder vh;
		// Only a newly inflated row builds its holder and badge. Recycled rows reuse the tag, so
		// every field below is set on every call to replace the previous group's values.
		if (view == null) {
			vh = new ViewHolder();
			view = layoutInflater.inflate(R.layout.community_list_item, parent, false);
			vh.image = (ImageView) view.findViewById(R.id.groupImage);
			vh.name = (TextView) view.findViewById(R.id.groupName);
			vh.about = (TextView) view.findViewById(R.id.groupAbout);
			vh.badge = new BadgeView(context, vh.image);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}
		JSONObject groupData = list.optJSONObject(position);
		vh.name.setText(groupData.optString("name"));
		String about = groupData.optString("about_me").trim();
		vh.about.setText(about);
		// About text of only spaces trims to empty and hides the line; for example "  " gives
		// GONE.
		vh.about.setVisibility(about.length() > 0 ? View.VISIBLE : View.GONE);
		String imagePath = groupData.optString("icon_uri");
		// With no icon URI the row shows the class default picture instead of the loader's
		// placeholder.
		if (imagePath.length() > 0)
			imageLoader.displayImage(imagePath, vh.image, options);
		else
			vh.image.setImageResource(R.drawable.ic_class_default);
		int unread = groupData.optInt("unread");
		if (unread > 0) {
			vh.badge.setText(String.valueOf(unread));
			vh.badge.show();
		} else {
			vh.badge.hide();
		}
		return view;
	}

	private class ViewHolder {
		ImageView image;
		TextView name;
		TextView about;
		BadgeView badge;
	}
}
