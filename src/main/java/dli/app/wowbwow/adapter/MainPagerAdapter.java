/*
 * Picks each page's fragment by the title resource at that position, so the title order decides
 * the page order. Any title not matched falls back to FollowFragment. setTitle and setImage must
 * replace the arrays before the pager reads them. The titles array gives the page count, and the
 * icon arrays are indexed by the same positions, so they must be at least as long.
 */
package dli.app.wowbwow.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import dli.app.exchange.fragment.ExchangeMainFragment;
import dli.app.exchange.fragment.ExchangeTaskFragment;
import dli.app.wowbwow.R;
import dli.app.wowbwow.fragment.CommunityFragment;
import dli.app.wowbwow.fragment.FollowFragment;
import dli.app.wowbwow.fragment.MyFragment;
import dli.ui.tab.IconPagerAdapter;

/**
 * The main pages, one per title: following, shop, tasks, community and me by default. setTitle
 * and setImage choose fewer pages (the pages follow the titles).
 */
public class MainPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
	private Context context;
	private FragmentManager fm;
	private int[] titles = { R.string.fragment_title_group, R.string.fragment_title_shop, R.string.fragment_title_task,
			R.string.fragment_title_msg, R.string.fragment_title_my };
	private int[] selected = { R.drawable.tab_icon_follow, R.drawable.tab_icon_exchange, R.drawable.tab_icon_task,
			R.drawable.tab_icon_community, R.drawable.tab_icon_my };
	/**
	 * By default both states use the same array object, so a tab's icon does not change when it is
	 * selected.
	 */
	private int[] unselected = selected;

	public MainPagerAdapter(Context context, FragmentManager fm, String tag) {
		super(fm);
		this.context = context;
		this.fm = fm;
	}

	public void setTitle(int[] titles) {
		this.titles = titles;
	}

	public void setImage(int[] selected, int[] unselected) {
		this.selected = selected;
		this.unselected = unselected;
	}

	@Override
	public Fragment getItem(int position) {
		// For example, with titles {group, msg}, position 1 gives a CommunityFragment and position
		// 0 a FollowFragment.
		int title = titles[position];
		if (title == R.string.fragment_title_shop)
			return new ExchangeMainFragment();
		if (title == R.string.fragment_title_task)
			return new ExchangeTaskFragment();
		if (title == R.string.fragment_title_msg)
			return new CommunityFragment();
		if (title == R.string.fragment_title_my)
			return new MyFragment();
		return new FollowFragment();
	}

	/** The page's fragment if it was already made, else null; never makes one. */
	public Object isItemInstantiate(ViewGroup container, int position) {
		// The tag matches the one FragmentPagerAdapter gives its fragments: the container id
		// followed by getItemId.
		return fm.findFragmentByTag("android:switcher:" + container.getId() + ":" + getItemId(position));
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(titles[position]);
	}

	@Override
	public int getIconSelectResId(int index) {
		return selected[index];
	}

	@Override
	public int getIconUnSelectResId(int index) {
		return unselected[index];
	}

	@Override
	public int getTabIndicator() {
		// With a transparent indicator, the selected tab stands out only by its icon and text
		// state.
		return android.R.color.transparent;
	}

	@Override
	public int getTextSelect() {
		return R.drawable.main_tab_text;
	}
}
