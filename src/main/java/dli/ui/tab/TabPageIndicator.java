package dli.ui.tab;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import dli.app.tool.BadgeView;

/**
 * A row of TabViews, one per page of a ViewPager, titled by the adapter's page titles. With an
 * IconPagerAdapter each tab also shows an icon that changes with the selection. Text size and
 * style, and SHOW_DIVIDER, apply to tabs built after they are set, so set them before
 * setViewPager.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	public interface OnTabReselectedListener {
		/** A tap on the tab that is already selected. */
		void onTabReselected(int position);

		/** A tap on another tab. */
		void onTabSelected(int position);
	}

	public boolean SHOW_DIVIDER = true;

	private final LinearLayout tabLayout;
	private final ArrayList<TabView> tabs = new ArrayList<TabView>();
	private final ArrayList<BadgeView> badgeViews = new ArrayList<BadgeView>();
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private OnTabReselectedListener tabReselectedListener;
	private int selectedTabIndex;
	private int textUnit = -1, textSize = 0, textStyle = -1;

	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int oldSelected = viewPager.getCurrentItem();
			int newSelected = ((TabView) view.getTag()).getIndex();
			viewPager.setCurrentItem(newSelected);
			if (tabReselectedListener != null) {
				if (oldSelected == newSelected)
					tabReselectedListener.onTabReselected(newSelected);
				else
					tabReselectedListener.onTabSelected(newSelected);
			}
		}
	};

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabLayout = new LinearLayout(context);
		GradientDrawable divider = new GradientDrawable();
		divider.setColor(0x33000000);
		divider.setSize(1, 1);
		tabLayout.setDividerDrawable(divider);
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setOnTabReselectedListener(OnTabReselectedListener listener) {
		tabReselectedListener = listener;
	}

	/** One badge per tab, in tab order. */
	public ArrayList<BadgeView> getBadgeViews() {
		return badgeViews;
	}

	public void isShowDivider(boolean show) {
		SHOW_DIVIDER = show;
		tabLayout.setShowDividers(show ? LinearLayout.SHOW_DIVIDER_MIDDLE : LinearLayout.SHOW_DIVIDER_NONE);
	}

	public void setTextSize(int size) {
		textSize = size;
	}

	public void setTextSize(int unit, int size) {
		textUnit = unit;
		textSize = size;
	}

	/** A Typeface style such as Typeface.NORMAL. */
	public void setTextStyle(int typefaceStyle) {
		textStyle = typefaceStyle;
	}

	@Override
	public void setViewPager(ViewPager view) {
		if (viewPager == view)
			return;
		if (viewPager != null)
			viewPager.setOnPageChangeListener(null);
		viewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		tabLayout.removeAllViews();
		tabs.clear();
		badgeViews.clear();
		isShowDivider(SHOW_DIVIDER);
		PagerAdapter adapter = viewPager.getAdapter();
		IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			TabView tab = new TabView(getContext());
			tab.mIndex = i;
			tab.setTextSize(textUnit, textSize);
			tab.setTextTypeFace(textStyle);
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			if (iconAdapter != null) {
				tab.setImg(iconAdapter.getIconUnSelectResId(i));
				tab.setTabIndicator(iconAdapter.getTabIndicator());
				tab.setTextSelector(iconAdapter.getTextSelect());
			} else {
				tab.setImgVis(View.GONE);
			}
			badgeViews.add(tab.getBadgeView());
			View root = tab.getRootView();
			root.setTag(tab);
			root.setOnClickListener(tabClickListener);
			tabLayout.addView(root, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			tabs.add(tab);
		}
		if (selectedTabIndex >= count)
			selectedTabIndex = Math.max(0, count - 1);
		setCurrentItem(selectedTabIndex);
		requestLayout();
	}

	@Override
	public void setCurrentItem(int item) {
		if (item < 0)
			return;
		selectedTabIndex = item;
		viewPager.setCurrentItem(item);
		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; i < tabs.size(); i++) {
			TabView tab = tabs.get(i);
			tab.getRootView().setSelected(i == item);
			if (adapter instanceof IconPagerAdapter) {
				IconPagerAdapter icons = (IconPagerAdapter) adapter;
				tab.setImg(i == item ? icons.getIconSelectResId(i) : icons.getIconUnSelectResId(i));
			}
		}
		if (item < tabs.size()) {
			View selected = tabs.get(item).getRootView();
			smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}
}
