/*
 * Hosts a tabbed ViewPager of exchange pages with a refresh button. The public methods walk every
 * adapter position and act on the page by its fragment type: ExchangeMainFragment for the shop
 * list and ExchangeTaskFragment for tasks. All of them rely on adapter and viewPager, which are
 * only set when onCreateView builds the view.
 */
package dli.app.wowbwow.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dli.app.exchange.adapter.ExchangeFragmentPagerAdapter;
import dli.app.exchange.fragment.ExchangeMainFragment;
import dli.app.exchange.fragment.ExchangeTaskFragment;
import dli.app.wowbwow.R;
import dli.ui.tab.TabPageIndicator;

public class BonusMainFragment extends Fragment {

	@SuppressWarnings("unused")
	private static final String TAG = BonusMainFragment.class.getSimpleName();

	// 自定义title
	private TabPageIndicator tabPageIndicator;
	private ExchangeFragmentPagerAdapter adapter;
	private View rootView;
	private ViewPager viewPager;
	// 刷新按钮
	private ImageView refresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When restoring from saved state no view is built, so adapter and viewPager stay null in
		// that case.
		if (savedInstanceState != null)
		{
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_bonus_main, container, false);
		// Child fragment manager ties the pages' lifecycle to this fragment; the last argument
		// tags the adapter with this fragment's name.
		adapter = new ExchangeFragmentPagerAdapter(getActivity(),getChildFragmentManager(),"BonusMainFragment");
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
		viewPager.setAdapter(adapter);
		tabPageIndicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
		tabPageIndicator.SHOW_DIVIDER = false;
		tabPageIndicator.setTextSize(20);
		// The indicator reads its tabs from the pager, so the pager needs its adapter first.
		tabPageIndicator.setViewPager(viewPager);

		refresh = (ImageView) rootView.findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Fetches the fragment for the visible page and refreshes it only if it is a shop
				// or task page; other types are ignored.
				Fragment fg = (Fragment) adapter.instantiateItem(viewPager,viewPager.getCurrentItem());
				if (fg instanceof ExchangeMainFragment) {
					((ExchangeMainFragment)fg).refresh();
				} else if ( fg instanceof ExchangeTaskFragment) {
					((ExchangeTaskFragment)fg).refresh();
				}
			}
		});
		return rootView;
	}
	/**
	 * 显示商品列表
	 */
	public void moveToShop() {
		// The loop does not stop at the first match, so if several pages are shop pages the last
		// one is shown.
		for (int i=0;i<adapter.getCount();i++) {
			Fragment fg = (Fragment) adapter.instantiateItem(viewPager, i);
			if (fg instanceof ExchangeMainFragment) {
				viewPager.setCurrentItem(i);
			}
		}
	}
	/**
	 * 显示任务页面
	 */
	public void moveToTask() {
		// As with moveToShop, the last task page found becomes current.
		for (int i=0;i<adapter.getCount();i++) {
			Fragment fg = (Fragment) adapter.instantiateItem(viewPager, i);
			if (fg instanceof ExchangeTaskFragment) {
				viewPager.setCurrentItem(i);
			}
		}
	}
	/**
	 * 刷新任务页面
	 */
	public void reloadTask() {
		// Refreshes every task page; the current tab is left as it is.
		for (int i=0;i<adapter.getCount();i++) {
			Fragment fg = (Fragment) adapter.instantiateItem(viewPager, i);
			if (fg instanceof ExchangeTaskFragment) {
				((ExchangeTaskFragment)fg).refresh();
			}
		}
	}
	public void reloadExchangeList() {
		for (int i=0;i<adapter.getCount();i++) {
			Fragment fg = (Fragment) adapter.instantiateItem(viewPager, i);
			if (fg instanceof ExchangeMainFragment) {
				((ExchangeMainFragment)fg).refresh();
			}
		}
	}
	/**
	 * Each shop or task page updates its bonus display; other page types are skipped.
	 */
	public void updateBonus() {
		for (int i=0;i<adapter.getCount();i++) {
			Fragment fg = (Fragment) adapter.instantiateItem(viewPager, i);
			if (fg instanceof ExchangeMainFragment) {
				((ExchangeMainFragment)fg).updateBonus();
			} else if ( fg instanceof ExchangeTaskFragment) {
				((ExchangeTaskFragment)fg).updateBonus();
			}
		}
	}
}
