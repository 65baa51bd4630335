/*
 * Renders drawer rows from a list of string maps. Type "0" makes a group header showing its name;
 * any other type makes an item with an icon and a name. One item is highlighted with a selector
 * bar, chosen by selectedIndex.
 */
package dli.app.wowbwow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dli.app.wowbwow.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DrawerAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> data;
	private Context context = null;
	private LayoutInflater myInflater = null;
	/**
	 * -2 means nothing has been chosen yet and highlights position 1 by default; -1 highlights
	 * nothing; any other value highlights that position.
	 */
	int selectedIndex = -2;

	public DrawerAdapter(Context myContext, ArrayList<HashMap<String, String>> mylist){
		context = myContext;
		data = mylist;
		selectedIndex = -2;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void updateList(ArrayList<HashMap<String, String>> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup p) {
		
		// The holder made here is discarded when a recycled view supplies its own tag.
		ViewHolder holder = new ViewHolder();
		
		if(convertView == null) {
			myInflater = LayoutInflater.from(context);
			convertView = myInflater.inflate(R.layout.drawer_item_list, null);

			holder.groupTxt = (TextView)convertView.findViewById(R.id.groupTxt);
			holder.childTxt = (TextView)convertView.findViewById(R.id.childTxt);
			holder.icon = (ImageView)convertView.findViewById(R.id.myimageview);
			holder.itemdRL = (RelativeLayout)convertView.findViewById(R.id.itemRL);
			holder.selectorBar = (ImageView)convertView.findViewById(R.id.selectorBar);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// All three views are hidden first so each branch shows only what its row type needs on a
		// recycled view.
		holder.childTxt.setVisibility(View.GONE);
		holder.groupTxt.setVisibility(View.GONE);
		holder.icon.setVisibility(View.GONE);
		
		// Matches any row whose type string equals "0".
		if("0".equals(data.get(position).get("type"))) {
			holder.itemdRL.setBackgroundColor(context.getResources().getColor(R.color.groupDrawer));
			holder.groupTxt.setVisibility(View.VISIBLE);
			holder.groupTxt.setText(data.get(position).get("name"));

		} else {
			holder.itemdRL.setBackgroundColor(context.getResources().getColor(R.color.childDrawer));
			holder.icon.setVisibility(View.VISIBLE);
			
			// img must be empty or a decimal resource id; an empty value falls back to
			// official_icon.
			if(!"".equals(data.get(position).get("img"))) {
				int resId = Integer.parseInt(data.get(position).get("img"));
				holder.icon.setImageResource(resId);
			}else
				holder.icon.setImageResource(R.drawable.official_icon);
			
			holder.childTxt.setVisibility(View.VISIBLE);
			holder.childTxt.setText(data.get(position).get("name"));
			
			// For example, with selectedIndex -2 only the item at position 1 is highlighted; with
			// 3, only position 3.
			if(selectedIndex!= -1 && position == selectedIndex){
				holder.itemdRL.setBackgroundColor(context.getResources().getColor(R.color.drawer_selector));
				holder.selectorBar.setVisibility(View.VISIBLE);
			}else if(selectedIndex == -2 && position == 1){
				holder.itemdRL.setBackgroundColor(context.getResources().getColor(R.color.drawer_selector));
				holder.selectorBar.setVisibility(View.VISIBLE);
			}
			else{
				holder.itemdRL.setBackgroundColor(context.getResources().getColor(R.color.childDrawer));
				holder.selectorBar.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	private class ViewHolder{
		ImageView icon;
		TextView groupTxt;
		TextView childTxt;
		RelativeLayout itemdRL;
		ImageView selectorBar;
	}
	public void setSelectedIndex(int ind)
    {
		// Only indexes above 0, other than 5, that pass the type check are stored and redrawn.
		// Anything else leaves the current highlight, so this method never stores -1 or -2.
		if(ind > 0 && data.get(ind).get("type") != "0" && ind != 5){
			this.selectedIndex = ind;
			notifyDataSetChanged();
		}
    }
}
