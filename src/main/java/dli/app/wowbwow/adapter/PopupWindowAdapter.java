/*
 * Feeds a popup list with rows that show either text plus an icon or text alone. Callers fill it
 * in one of three ways: setClassFilter builds a fixed text-only filter menu from string resources,
 * while setItems and updateItems take lists the caller supplies. getView then picks one of two
 * text views according to the shared showImage flag. For the filter menu, getCardType maps a
 * clicked position back to a type code through arrays kept index-aligned with the label arrays,
 * and canTalk chooses which pair of arrays is in use.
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

public class PopupWindowAdapter extends BaseAdapter {

	public static final int MSG_SITUATION_RECOMMEND = 1;

	public static final int MSG_SITUATION_SCHOOL = 2;

	public static final int MSG_SITUATION_OFFICAL = 3;

	public static final int MSG_SITUATION_CONTACTBOOK = 4;

	private ArrayList<String> itemName; // 支援tv資訊

	private ArrayList<Integer> itemImage; // 支援iv資訊

	private boolean showImage = true;

	private Context context;

	private boolean canTalk = true;

	/**
	 * Labels of the full filter menu; entry i pairs with cardType[i], so both arrays must keep the
	 * same 12-entry order.
	 */
	private int[] cardStr = { R.string.group_select, R.string.filter_school,
			R.string.filter_class, R.string.filter_contactbook, R.string.rec, R.string.communication,
			R.string.filter_award, R.string.comment, R.string.filter_attend,
			R.string.filter_recommend, R.string.menu_notice, R.string.menu_questionnaire };

	private int[] cardType = { -1, 2, 302, 4, 400, 303, 307, 304, 301, 1, 101 , 305 };

	/**
	 * Variant without the communication entry, used when canTalk is false; it pairs index by index
	 * with cardType2, both 11 entries long.
	 */
	private int[] cardStr2 = { R.string.group_select, R.string.filter_school,
			R.string.filter_class, R.string.filter_contactbook, R.string.rec, R.string.filter_award,
			R.string.comment, R.string.filter_attend,
			R.string.filter_recommend, R.string.menu_notice ,R.string.menu_questionnaire };

	private int[] cardType2 = { -1, 2, 302, 4, 400, 307, 304, 301, 1, 101 , 305};

	public PopupWindowAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Rebuilds the labels from the chosen array and leaves itemImage empty with showImage false,
	 * so getView never reads an icon for this menu.
	 */
	public void setClassFilter(boolean canTalk) {
		itemName = new ArrayList<String>();
		itemImage = new ArrayList<Integer>();
		this.canTalk = canTalk;

		if (canTalk) {
			for (int i = 0; i < cardStr.length; i++) {
				itemName.add(context.getString(cardStr[i]));
			}

		} else {
			for (int i = 0; i < cardStr2.length; i++) {
				itemName.add(context.getString(cardStr2[i]));
			}
		}

		showImage = false;
		notifyDataSetChanged();
	}

	/**
	 * Example: position 5 gives 303 (communication) when canTalk is true, but 307 (award) when it
	 * is false, because the shorter arrays drop that entry and shift the rest up. Only meaningful
	 * after setClassFilter; a position past the array end throws.
	 */
	public int getCardType(int position) {
		return canTalk ? cardType[position] : cardType2[position];
	}

	public void setItems(ArrayList<String> itemName,
			ArrayList<Integer> itemImage) {
		this.itemName = itemName;

		// A null image list switches rows to text-only; the previous itemImage is kept but no
		// longer read.
		if (itemImage != null) {
			this.itemImage = itemImage;
			showImage = true;
		} else {
			showImage = false;
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null itemName makes size() throw, and the catch turns that into a count of 0 rows.
		int count = 0;
		try {
			count = itemName.size();
		} catch (Exception e) {
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing for a null list or an out-of-range position.
		Object obj = null;
		try {
			obj = itemName.get(position);
		} catch (Exception e) {
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.popupwindow_items, parent, false);

			holder = new ViewHolder();
			holder.itemImage = (ImageView) convertView
					.findViewById(R.id.itemImage);
			holder.itemName = (TextView) convertView.findViewById(R.id.itemName);
			holder.itemName2 = (TextView) convertView
					.findViewById(R.id.itemName2);
			holder.div = (View) convertView.findViewById(R.id.div);
			holder.div2 = (View) convertView.findViewById(R.id.div2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// In image mode itemImage needs an entry for every position in itemName.
		if (showImage) {
			holder.itemName.setText(itemName.get(position));
			holder.itemName.setVisibility(View.VISIBLE);
			holder.itemName2.setVisibility(View.GONE);
			holder.itemImage.setVisibility(View.VISIBLE);
			holder.itemImage.setImageResource(itemImage.get(position));
		} else {
			holder.itemName2.setText(itemName.get(position));
			holder.itemName.setVisibility(View.GONE);
			holder.itemName2.setVisibility(View.VISIBLE);
			holder.itemImage.setVisibility(View.GONE);
		}

		// The last row shows no divider; every other row shows the divider that matches its row
		// style.
		if (position == itemName.size() - 1) {
			holder.div.setVisibility(View.GONE);
			holder.div2.setVisibility(View.GONE);
		} else {
			if (showImage)
				holder.div.setVisibility(View.VISIBLE);
			else
				holder.div2.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Unlike setItems, this leaves showImage as it was, so itemImage must suit the current row
	 * style.
	 */
	public void updateItems(ArrayList<String> itemName,
			ArrayList<Integer> itemImage) {
		this.itemName = itemName;
		this.itemImage = itemImage;

		notifyDataSetChanged();
	}

	private class ViewHolder {
		ImageView itemImage;
		TextView itemName, itemName2;
		View div, div2;
	}
}
