/*
 * Supplies a two-page fragment pager. getItem builds a new shop fragment for position 0 and a task
 * fragment for any other position. getCount and getPageTitle both read the titles array, so its
 * length sets the page count and its string resources give the tab labels.
 */
package dli.app.exchange.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import dli.app.exchange.fragment.ExchangeMainFragment;
import dli.app.exchange.fragment.ExchangeTaskFragment;
import dli.app.wowbwow.R;

/**
 * The bonus pages: 0 the shop, 1 the tasks.
 */
public class ExchangeFragmentPagerAdapter extends FragmentPagerAdapter {
	private Context context;
	private int[] titles = { R.string.fragment_title_shop, R.string.fragment_title_task };

	public ExchangeFragmentPagerAdapter(Context context, FragmentManager fm, String tag) {
		super(fm);
		this.context = context;
	}

	@Override
	public Fragment getItem(int position) {
		return position == 0 ? new ExchangeMainFragment() : new ExchangeTaskFragment();
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(titles[position]);
	}
}
