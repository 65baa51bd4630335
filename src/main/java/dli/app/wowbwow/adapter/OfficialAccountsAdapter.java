/*
 * Shows official accounts from a JSON array, each row either as a large featured banner or as a
 * compact entry with icon, name, follower count and follow state. getView uses the featured layout
 * only when the entry's "top" is "1" and isState is 0. Both layouts show a gold star for followed
 * accounts and a silver star for the rest. Tapping a star sends an OfficialRequest with the
 * entry's "code" through the operation data object, so setOperationData must be called first.
 * setIsState and setOfficialList change what is shown and redraw.
 */
package dli.app.wowbwow.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.actor.user.OfficialRequest;
import dli.app.wowbwow.R;
import dli.model.operationdata.IOperationData;
import dli.ui.function.CommonFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficialAccountsAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private JSONArray list;
	private Context _context;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Window height used to cap the featured banner's height.
	 */
	private int winHeight;
	/**
	 * 0 allows featured rows; any other value shows every entry in the compact layout.
	 */
	private int isState;
	private IOperationData op;

	public OfficialAccountsAdapter(Context context, JSONArray list,
			int winHeight) {
		layoutInflater = LayoutInflater.from(context);
		_context = context;
		// A null array becomes empty, so getCount returns 0.
		this.list = null == list ? new JSONArray() : list;
		this.winHeight = winHeight;
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.official_banner)
				.showImageForEmptyUri(R.drawable.official_banner)
				.showImageOnFail(R.drawable.official_banner)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	}

	@Override
	public int getCount() {
		return list.length();
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			o = list.get(position);
		} catch (JSONException e) {
		}

		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setIsState(int mIsState) {
		isState = mIsState;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String countStatus = new String();
		ViewHolder vh;

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.official_list_cell,
					parent, false);
			vh = new ViewHolder();
			vh.relCommend = (RelativeLayout) convertView
					.findViewById(R.id.relCommend);
			vh.commendImage = (ImageView) convertView
					.findViewById(R.id.commendImage);
			vh.cName = (TextView) convertView.findViewById(R.id.cName);
			vh.cStar = (ImageButton) convertView.findViewById(R.id.cStar);
			vh.cStarSilver = (ImageButton) convertView
					.findViewById(R.id.cStarSilver);
			vh.cCount = (TextView) convertView.findViewById(R.id.cCount);
			vh.relOfficial = (RelativeLayout) convertView
					.findViewById(R.id.relOfficial);
			vh.icon = (ImageView) convertView.findViewById(R.id.officialIcon);
			vh.star = (ImageButton) convertView.findViewById(R.id.star);
			vh.starSilver = (ImageButton) convertView
					.findViewById(R.id.starSilver);
			vh.name = (TextView) convertView.findViewById(R.id.officialName);
			// Bold is set on the name's paint once, at inflation, and stays with the view when it
			// is recycled.
			vh.tpName = vh.name.getPaint();
			vh.tpName.setFakeBoldText(true);
			vh.count = (TextView) convertView.findViewById(R.id.officialCount);
			vh.starStatus = (TextView) convertView.findViewById(R.id.starStatus);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		JSONObject officialData = list.optJSONObject(position);
		if (null != officialData) {
			// follower count is shown rounded down to a multiple of 5
			if (officialData.optInt("count") / 5 == 0) {
				countStatus = "1 +";
			} else {
				countStatus = officialData.optInt("count") / 5 * 5 + " +";
			}
			if (officialData.optString("top").equals("1") && isState == 0) {
				// Featured layout: the compact block is hidden and the banner block is filled
				// instead.
				vh.relCommend.setVisibility(View.VISIBLE);
				vh.relOfficial.setVisibility(View.GONE);
				vh.cName.setText(officialData.optString("name"));

				if (officialData.optString("star").equals("1")) {
					vh.cStar.setVisibility(View.VISIBLE);
					vh.cStarSilver.setVisibility(View.GONE);
				} else {
					vh.cStar.setVisibility(View.GONE);
					vh.cStarSilver.setVisibility(View.VISIBLE);
				}
				// Both star listeners are set on every bind. The gold star calls
				// cancelStarListener and the silver one followBtnListener; only the visible star
				// can be tapped.
				vh.cStar.setOnClickListener(new cancelStarListener(position));
				vh.cStarSilver
						.setOnClickListener(new followBtnListener(position));

				vh.cCount.setText(_context.getString(R.string.follow) + " "
						+ countStatus);
				// The banner is capped at a share of the window height; for example, winHeight
				// 1920 gives 614 on a tablet and 528 otherwise.
				if (CommonFunction.isTablet(_context)) {
					vh.commendImage.setMaxHeight((int) (winHeight * 0.32));
				} else {
					vh.commendImage.setMaxHeight((int) (winHeight * 0.275));
				}
				// An empty "image" shows a fixed bundled drawable through the loader instead of a
				// URL.
				if (officialData.optString("image").equals("")) {
					imageLoader.displayImage("drawable://2130837813",
							vh.commendImage, options);
				} else {
					imageLoader.displayImage(officialData.optString("image"),
							vh.commendImage, options);
				}
			} else {
				// Compact layout, used for entries that are not "top" or whenever isState is not
				// 0.
				vh.relCommend.setVisibility(View.GONE);
				vh.relOfficial.setVisibility(View.VISIBLE);
				vh.name.setText(officialData.optString("name"));
				vh.count.setText(_context.getString(R.string.follow) + " "
						+ countStatus);

				if (officialData.optString("icon").equals("")) {
					imageLoader.displayImage("drawable://2130837814", vh.icon,
							options);
				} else {
					imageLoader.displayImage(officialData.optString("icon"),
							vh.icon, options);
				}

				// The status text shows followed or follow to match whichever star is visible.
				if (officialData.optString("star").equals("1")) {
					vh.star.setVisibility(View.VISIBLE);
					vh.starSilver.setVisibility(View.GONE);
					vh.starStatus.setText(_context.getString(R.string.followed));
				} else {
					vh.star.setVisibility(View.GONE);
					vh.starSilver.setVisibility(View.VISIBLE);
					vh.starStatus.setText(_context.getString(R.string.follow));
				}
				vh.star.setOnClickListener(new cancelStarListener(position));
				vh.starSilver
						.setOnClickListener(new followBtnListener(position));
			}
		}
		return convertView;
	}

	/**
	 * Replaces the array and redraws. Listeners look up their entry at click time, so a stored
	 * position now refers to the new array.
	 */
	public void setOfficialList(JSONArray list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public void setOperationData(IOperationData op) {
		this.op = op;
	}

	static class ViewHolder {
		ImageView commendImage;
		TextView cName;
		TextView cCount;

		RelativeLayout relOfficial;
		ImageView icon;
		TextView name;
		TextView count;
		ImageButton star;
		ImageButton starSilver;
		ImageButton cStar;
		ImageButton cStarSilver;
		TextPaint tpName;
		RelativeLayout relCommend;
		TextView starStatus;
	}

	/**
	 * Reads the entry at the stored position when clicked, not when bound, and sends request type
	 * 0 with that entry's "code".
	 */
	class cancelStarListener implements View.OnClickListener {
		private int position;

		cancelStarListener(int pos) {
			this.position = pos;
		}

		@Override
		public void onClick(View v) {
			op.executeAction(new OfficialRequest(0, list.optJSONObject(
							position).optString("code")));
		}
	}

	/**
	 * Works like cancelStarListener but sends request type 1.
	 */
	class followBtnListener implements View.OnClickListener {
		private int position;

		followBtnListener(int pos) {
			this.position = pos;
		}

		@Override
		public void onClick(View v) {
			op.executeAction(new OfficialRequest(1, list.optJSONObject(
							position).optString("code")));
		}
	}
}
