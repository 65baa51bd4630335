/*
 * Supplies the two bonus record pages to a pager. getItem builds a new points log fragment for
 * position 0 and an upcoming points fragment for any other position. getCount and getPageTitle
 * both read the titles array, so its length sets the page count and its string resources give the
 * tab labels.
 */
package dli.app.exchange.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import dli.app.exchange.fragment.ExchangRecordFragment;
import dli.app.exchange.fragment.ExchangeUpcomingFragment;
import dli.app.wowbwow.R;

/**
 * The bonus record pages: 0 the points log, 1 the upcoming points.
 */
public class RecordPagerAdapter extends FragmentPagerAdapter {
	private Context context;
	private int[] titles = { R.string.record_tab_log, R.string.record_tab_upcoming };

	public RecordPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.context = context;
	}

	@Override
	public Fragment getItem(int position) {
		return position == 0 ? new ExchangRecordFragment() : new ExchangeUpcomingFragment();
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
