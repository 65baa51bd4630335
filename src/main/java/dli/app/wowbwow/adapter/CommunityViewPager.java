/*
 * Supplies the three community tabs to a pager. getItem builds a new popular, forum or fan club
 * fragment for position 0, 1 or any other. getCount and getPageTitle read the titles array, so its
 * length sets the tab count and its string resources give the labels.
 */
package dli.app.wowbwow.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import dli.app.wowbwow.R;
import dli.app.wowbwow.extend.PopularFragment;
import dli.app.wowbwow.fragment.FanClubFragment;
import dli.app.wowbwow.fragment.FormsFragment;

/**
 * The community tabs: 0 popular cards, 1 forums, 2 fan clubs.
 */
public class CommunityViewPager extends FragmentPagerAdapter {
	private Context context;
	private int[] titles = { R.string.community_tab_popular, R.string.community_tab_forms, R.string.community_tab_fan_club };

	public CommunityViewPager(Context context, FragmentManager fm) {
		super(fm);
		this.context = context;
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new PopularFragment();
		case 1:
			return new FormsFragment();
		default:
			return new FanClubFragment();
		}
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
