/*
 * Shows a fixed menu of four record categories, each row's text taken from a string resource.
 * getItemId returns that resource ID so a click handler can tell rows apart. Every row except the
 * last shows a divider below it.
 */
package dli.app.exchange.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dli.app.wowbwow.R;

public class RecordCenterListAdapter extends BaseAdapter {

	private Context context;
	private Integer[] mores={
		R.string.record_exchange,
		R.string.bonusRecord,
		R.string.record_edit,
		R.string.record_report
	};

	public RecordCenterListAdapter(Context context) {
		this.context = context;
	}

	public int getCount() {
		return mores.length;
	}

	public Object getItem(int position) {
		// Returns the position itself, boxed, rather than any stored object.
		return position;
	}

	public long getItemId(int position) {
		// The ID is the string resource ID of the row, not its position.
		return mores[position].intValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) { // Only inflate view if needed.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.exchange_activity_recordcenter_item, parent, false);
			vh = new ViewHolder();
			vh.serviceText = (TextView) convertView
					.findViewById(R.id.service_text);
			vh.div=convertView.findViewById(R.id.childDivider);
			// 绑定Holder对象
			convertView.setTag(vh);
		} else // 取出Holder对象
		{
			vh = (ViewHolder) convertView.getTag();
		}
		// The divider is reset first because a recycled view keeps its old visibility. With 4
		// rows, positions 0 to 2 show the divider and position 3 hides it.
		vh.div.setVisibility(View.INVISIBLE);
		vh.serviceText.setText(context.getString(mores[position]));
		if(position!=mores.length-1){
			vh.div.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * ViewHolder
	 * 
	 */
	private class ViewHolder {
		TextView serviceText;
		View div;
	}
}
