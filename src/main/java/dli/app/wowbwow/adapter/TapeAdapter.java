/*
 * Turns each JSON object of a JSONArray into a TapeView row and records the MediaPlayer each row
 * exposes, so callers can reach the players through getMPList.
 */
package dli.app.wowbwow.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dli.app.wowbwow.extend.TapeView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TapeAdapter extends BaseAdapter {

	private JSONArray items;

	private Context context;

	private ArrayList<MediaPlayer> mpList;

	public TapeAdapter(Context context, JSONArray items) {
		this.items = items;
		this.context = context;
		mpList = new ArrayList<MediaPlayer>();
	}

	@Override
	public int getCount() {
		// A null array counts as empty.
		return items != null ? items.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;

		if (items != null) {
			try {
				obj = items.get(position);
			} catch (JSONException e) {
			}
		}

		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<MediaPlayer> getMPList() {
		return mpList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored: each call builds a fresh TapeView and appends its player if it
		// has one, so repeated calls for the same position add further entries.
		TapeView tv = new TapeView(context);
		View tapeView = tv.setJSONObject(items.optJSONObject(position));

		if (tv.getMP() != null) {
			mpList.add(tv.getMP());
		}

		return tapeView;
	}
}
