/*
 * Shows exchange history rows from a JSON array. Each row holds the product name, the paid points
 * with a minus sign, the change date, and a status label taken by index from a string array
 * resource. update swaps in a new array and redraws.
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

public class ExchangeRecordListAdapter extends BaseAdapter {

    private Context                 context;
    private JSONArray               list;
    private String[]                status;
    LayoutInflater lyInflater;

    public ExchangeRecordListAdapter(Context context, JSONArray list) {
        this.context = context;
        this.list = list;
        lyInflater = LayoutInflater.from(this.context);
        status = context.getResources().getStringArray(R.array.exchange_status);
    }

    @Override
    public int getCount() {
        // A null array throws inside the try and counts as zero rows.
        int count = 0;
        try {
            count = list.length();
        } catch (Exception e) {

        }
        return count;
    }

    @Override
    public Object getItem(int arg0) {
        JSONObject obj = null;
        try {
            obj = list.getJSONObject(arg0);
        } catch (Exception e) {

        }
        return obj;
    }

    @Override
    public long getItemId(int arg0) {
        // Ids are row positions, so they change when update replaces the array.
        return arg0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are reused through the ViewHolder tag that is set when a row is first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.record_item, parent, false);
            holder = new ViewHolder();
            holder.changeTime = (TextView) convertView.findViewById(R.id.changeTime);
            holder.upcomingTime = (TextView) convertView.findViewById(R.id.upcomingTime);
            holder.logPoint = (TextView) convertView.findViewById(R.id.logPoint);
            holder.log = (TextView) convertView.findViewById(R.id.log);
            holder.upcomingLayer = (RelativeLayout) convertView.findViewById(R.id.upcomingLayer);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        JSONObject obj = list.optJSONObject(pos);
        if (obj != null) {
            holder.log.setText(obj.optString("product"));
            // Missing keys give empty text, so a row without paid shows just the minus sign.
            holder.logPoint.setText("-" + obj.optString("paid"));
            holder.changeTime.setText(getTime(obj.optString("changed")));

            // exchange_state indexes the exchange_status array, so its value must lie within the
            // array's range; a missing state gives 0 and the first label.
            int exchange_state = obj.optInt("exchange_state");
            holder.upcomingTime.setText(status[exchange_state]);
        }
        return convertView;
    }

    public class ViewHolder {
        TextView changeTime;
        TextView upcomingTime;
        TextView log;
        TextView logPoint;
        RelativeLayout upcomingLayer;
    }

    public void update(JSONArray list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @SuppressLint("SimpleDateFormat")
    public String getTime(String user_time) {
        String re_time = null;
        SimpleDateFormat time_sdf = new SimpleDateFormat("yyyy/MM/dd");

        Date d;
        // Treats user_time as seconds since the epoch and formats it as year/month/day in the
        // default time zone; non-numeric text throws NumberFormatException.
        d = new Date(Long.parseLong(user_time) * 1000);
        re_time = time_sdf.format(d);
        return re_time;
    }
}
