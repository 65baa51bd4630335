/*
 * Hosts the community tabs: a ViewPager filled by CommunityViewPager with a TabPageIndicator above
 * it. The fragment for a page is fetched with instantiateItem. Depending on its type, it is told
 * to startLoad when its page is selected or to refresh when the refresh button is pressed. Only
 * PopularFragment, FanClubFragment and FormsFragment are handled; other page types are ignored.
 * setOperationData only stores op.
 */
package dli.app.wowbwow.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dli.app.wowbwow.R;
import dli.app.wowbwow.adapter.CommunityViewPager;
import dli.app.wowbwow.extend.PopularFragment;
import dli.controller.IExcerpt;
import dli.model.operationdata.IOperationData;
import dli.ui.tab.TabPageIndicator;

public class CommunityMainFragment extends Fragment implements IExcerpt, ViewPager.OnPageChangeListener {
	
	private LayoutInflater inflater;
	private View rootView;
	private IOperationData op;
	
	private TabPageIndicator indicator;
	private ViewPager viewPager;
	private CommunityViewPager adapter;
	
	private ImageView refresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;

		rootView = inflater.inflate(R.layout.fragment_community_main,
				container, false);
		
		indicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		
		adapter = new CommunityViewPager(getActivity(),getChildFragmentManager());
		viewPager.setAdapter(adapter);
		
		indicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		indicator.setTextStyle(Typeface.NORMAL);
		indicator.setViewPager(viewPager);
		
		// Page changes reach onPageSelected through the indicator, which is tied to the pager just
		// above.
		indicator.setOnPageChangeListener(this);
		
		// Keeps up to two pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(2);
		
		// The first page shown gets no selection callback in this code, so it is started here, and
		// only when it is a PopularFragment.
		Fragment fg = (Fragment)adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
		if(fg instanceof PopularFragment){
			((PopularFragment)fg).startLoad();
		}
		
		refresh =(ImageView) rootView.findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Refreshes whichever page is current; other fragment types do nothing.
				Fragment fg = (Fragment)adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
				if(fg instanceof PopularFragment){
					((PopularFragment)fg).refresh();
				}else if(fg instanceof FanClubFragment){
					((FanClubFragment)fg).refresh();
				}else if(fg instanceof FormsFragment){
					((FormsFragment)fg).refresh();
				}
				
			}
			
		});
		
		return rootView;
	}
	
	public void moveTo(int position){
		// Fetches the target page's fragment from the adapter before the pager moves to that
		// position.
		adapter.instantiateItem(viewPager, position);
		viewPager.setCurrentItem(position);
	}
	
	@Override
	public void setOperationData(IOperationData op) {
		this.op = op;
	}
	
	public void refreshFragmentData(Fragment fg){
		// Null or other fragment types are ignored.
		if(fg != null){
			if(fg instanceof PopularFragment){
				((PopularFragment)fg).refresh();
			}else if(fg instanceof FanClubFragment){
				((FanClubFragment)fg).refresh();
			}else if(fg instanceof FormsFragment){
				((FormsFragment)fg).refresh();
			}
		}
	}

	public void refresh() {
	}
	
	public void updateList() {
		// Always targets page 0, and acts only when that page is a PopularFragment.
		Fragment fg = (Fragment)adapter.instantiateItem(viewPager, 0);
		if(fg instanceof PopularFragment){
			((PopularFragment)fg).updateList();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Every selection calls startLoad again, including on pages that were shown before.
		Fragment fg = (Fragment)adapter.instantiateItem(viewPager, position);
		if(fg instanceof PopularFragment){
			((PopularFragment)fg).startLoad();
		}else if(fg instanceof FanClubFragment){
			((FanClubFragment)fg).startLoad();
		}else if(fg instanceof FormsFragment){
			((FormsFragment)fg).startLoad();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
}
