/*
 * Lists community groups from a JSON array; each row shows an icon, a name and, unless isFollow is
 * set, a condensed description. When the array is null or empty it still reports one row and draws
 * an empty layout there. It also tells the fragment given to setFragment whether to treat the list
 * as empty. Only a CommunityFragment, FanClubFragment or FormsFragment receives those listEmpty
 * calls.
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

import dli.app.wowbwow.R;
import dli.app.wowbwow.fragment.CommunityFragment;
import dli.app.wowbwow.fragment.FanClubFragment;
import dli.app.wowbwow.fragment.FormsFragment;
import dli.model.operationdata.IOperationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater layoutInflater;
	private JSONArray list;
	private boolean isFollow = false;
	/**
	 * Cleared after the first empty placeholder is built, so only that first placeholder reports
	 * the list as non-empty.
	 */
	private boolean firstLoad = true;
	private IOperationData op;
	
	ImageLoader imageLoader = ImageLoader.getInstance(); 
	DisplayImageOptions options;

	private Fragment fragment;
	
	public CommunityAdapter(Context context, JSONArray list,boolean isFollow) {
		this.context = context;
		layoutInflater = LayoutInflater.from(this.context);
		this.list = list;
		this.isFollow = isFollow;
		
		options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_thub) // resource or drawable
					.showImageForEmptyUri(R.drawable.default_thub) // resource or drawable
					.showImageOnFail(R.drawable.default_thub) // resource or drawable
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.build();
	}
	@Override
	public int getCount() {
		// Reports a non-empty list on every count call. A null or empty list counts as one row so
		// getCustomView can draw the placeholder.
		if(list != null && list.length() >= 1){
			if (fragment instanceof CommunityFragment) {
				((CommunityFragment) fragment).listEmpty(false);
			}
			if (fragment instanceof FanClubFragment) {
				((FanClubFragment) fragment).listEmpty(false);
			}
			if (fragment instanceof FormsFragment) {
				((FormsFragment) fragment).listEmpty(false);
			}
			return list.length();
		}
		else
			return 1;
	}
	
	public void setOP(IOperationData op) {
		this.op = op;
	}

	@Override
	public Object getItem(int position) {
		Object object = null;
		try {
			// An index out of range throws JSONException and returns null.
			object = list.get(position);
		} catch (JSONException e) {
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		long groupId = 0;
		try{
			// group_id is read as a string and parsed, so a missing key, a non-numeric value or a
			// bad position yields 0.
			groupId = Long.parseLong(list.getJSONObject(position).getString("group_id"));
		}catch (Exception e) {
		}
		
		return groupId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView,parent);
	}
	
	public void updateList(JSONArray list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public View getCustomView(int position, View view, ViewGroup parentView) {
		
		if(list != null && list.length() >= 1){
			ViewHolder vh;
			// A view is reused only when its tag is a ViewHolder, since the empty placeholder view
			// carries no holder.
			if (view != null && view.getTag() instanceof ViewHolder) {
				vh = (ViewHolder) view.getTag();
			} else {
				vh = new ViewHolder();
				view = layoutInflater.inflate(R.layout.community_list_item, parentView, false);
				vh.communityImage = (ImageView)view.findViewById(R.id.groupImage);
				vh.communityName = (TextView)view.findViewById(R.id.groupName);
				vh.about = (TextView)view.findViewById(R.id.groupAbout);
				view.setTag(vh);
			}
			
			JSONObject groupData = list.optJSONObject(position);
			if(groupData != null){
			
				// With isFollow set, the about view's visibility is left as the layout or the
				// recycled row had it.
				if(!isFollow){
					// For example, " Hello world\r\n" trims to "Hello world" and then loses its
					// inner space to become "Helloworld".
					String about = groupData.optString("brief").trim().replace(" ", "").replace("\r\n", "");
					if(about != null && about.length() > 0){
						vh.about.setText(about);
						vh.about.setVisibility(View.VISIBLE);
					}
					else
						vh.about.setVisibility(View.GONE);
				}
				
				
				vh.communityName.setText(groupData.optString("name"));
				
				String imagePath = groupData.optString("icon_uri");
				// optString never returns null, so only an empty icon_uri takes the else branch.
				// There the pending load is cancelled so a late image from the recycled row cannot
				// replace the default.
				if(imagePath != null && imagePath.length() > 0){
					imageLoader.displayImage(imagePath,vh.communityImage, options);
				}else{
					imageLoader.cancelDisplayTask(vh.communityImage);
					vh.communityImage.setImageResource(R.drawable.ic_class_default);
				}
			}
			
		}else{
			// empty list: the first time it is not reported as empty yet
			view = layoutInflater.inflate(R.layout.empty, parentView, false);
			
			if (fragment instanceof CommunityFragment) {
				if(firstLoad){
					((CommunityFragment) fragment).listEmpty(false);
					firstLoad = false;
				}
				else
					((CommunityFragment) fragment).listEmpty(true);
			}
			if (fragment instanceof FanClubFragment) {
				if(firstLoad){
					((FanClubFragment) fragment).listEmpty(false);
					firstLoad = false;
				}
				else
					((FanClubFragment) fragment).listEmpty(true);
			}
			if (fragment instanceof FormsFragment) {
				if(firstLoad){
					((FormsFragment) fragment).listEmpty(false);
					firstLoad = false;
				}
				else
					((FormsFragment) fragment).listEmpty(true);
			}
		}
	
		
		
		return view;
	}
	
	/**
	 * Needed for listEmpty reporting; without a fragment, rows and the placeholder are drawn but
	 * no fragment is told.
	 */
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
	
	private class ViewHolder{
		ImageView communityImage;
		boolean isFollow;
		TextView communityName;
		TextView about;
	}

}
