/*
 * Fixed two-page pager. Position 0 builds a MsgListFragment and any other position builds a
 * MsgFilterFragment.
 */
package dli.app.wowbwow.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import dli.app.wowbwow.fragment.MsgFilterFragment;
import dli.app.wowbwow.fragment.MsgListFragment;

/**
 * The message wall pages: 0 the message list, 1 the filters.
 */
public class MsgWallPageAdapter extends FragmentPagerAdapter {
	public MsgWallPageAdapter(Context context, FragmentManager fm, String tag) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return position == 0 ? new MsgListFragment() : new MsgFilterFragment();
	}

	@Override
	public int getCount() {
		// The count is fixed at 2, matching the two fragments above.
		return 2;
	}
}
