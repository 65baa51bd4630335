/*
 * Hosts a ViewPager of message-wall pages supplied by MsgWallPageAdapter, plus a refresh button
 * that forwards to whichever page is showing. rootView is built once and reused on later
 * onCreateView calls, after being detached from its old parent. updateList and refresh reach into
 * page 0 as a MsgListFragment and page 1 as a MsgFilterFragment, checking the type before each
 * cast.
 */
package dli.app.wowbwow.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dli.app.wowbwow.R;
import dli.app.wowbwow.adapter.MsgWallPageAdapter;
import dli.log.RTILog;
import dli.ui.tab.TabPageIndicator;

public class MsgMainFragment extends Fragment implements TabPageIndicator.OnTabReselectedListener {
	
	private static final String TAG = "MsgMainFragment";

	private ViewPager viewPager;
	private MsgWallPageAdapter adapter;
	private View rootView;
	private ImageView refresh;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// On a restore no view is built; the pager, adapter and button stay null.
		if(savedInstanceState != null){
			return null;
		}
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_msg_main, container, false);
			adapter = new MsgWallPageAdapter(getActivity(), getChildFragmentManager(),TAG);
			viewPager = (ViewPager)rootView.findViewById(R.id.viewPager);
			viewPager.setAdapter(adapter);
			// Setting the offscreen limit to the page count keeps every page created while the
			// user swipes.
			viewPager.setOffscreenPageLimit(adapter.getCount());

			refresh = (ImageView)rootView.findViewById(R.id.refresh);
			refresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// instantiateItem is used here to get the fragment at the current position,
					// and its type decides which refresh() to call.
					Fragment fg = ((Fragment)adapter.instantiateItem(viewPager, viewPager.getCurrentItem()));
					if(fg instanceof MsgListFragment){
						((MsgListFragment)fg).refresh();
					}else if(fg instanceof MsgFilterFragment){
						((MsgFilterFragment)fg).refresh();
					}
				}
			});
			
		}else{
			// A view can have only one parent, so the cached rootView is removed from its old
			// container before it is returned again.
			ViewGroup parent = (ViewGroup)rootView.getParent();
			if(parent != null){
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onTabReselected(int position) {
		
	}

	@Override
	public void onTabSelected(int pos) {
		RTILog.e(TAG, pos + ":" +adapter.instantiateItem(viewPager, pos).toString());	
	}
	
	public void updateList(){
		if(adapter.instantiateItem(viewPager, 0) instanceof MsgListFragment){
			MsgListFragment fg = (MsgListFragment)adapter.instantiateItem(viewPager, 0);
			fg.updateList();
		}
	}

	public void refresh(){
		// The filter page is only rebuilt from already cached data, while the list page runs its
		// own refresh.
		if(adapter.instantiateItem(viewPager, 1) instanceof  MsgFilterFragment){
			MsgFilterFragment fg = (MsgFilterFragment)adapter.instantiateItem(viewPager, 1);
			fg.updateExpandleList();
		}
		if(adapter.instantiateItem(viewPager, 0) instanceof  MsgListFragment){
			MsgListFragment fg = (MsgListFragment)adapter.instantiateItem(viewPager, 0);
			fg.refresh();
		}

	}

}
