/*
 * Lists the main-screen tabs in declaration order, each pairing a flag, a title string, an icon
 * and the fragment class to show. The flag is true only for FOLLOW and MY, so a caller that
 * filters on isShowOnNoBonus keeps just those two.
 */
package dli.app.wowbwow.extend;

import dli.app.exchange.fragment.ExchangeMainFragment;
import dli.app.exchange.fragment.ExchangeTaskFragment;
import dli.app.wowbwow.R;
import dli.app.wowbwow.fragment.CommunityMainFragment;
import dli.app.wowbwow.fragment.FollowFragment;
import dli.app.wowbwow.fragment.MyFragment;

/**
 * index page label class
 * 主页Tab枚举类
 */
public enum MainTab {
	/**
	 * 关注列表
	 */
	FOLLOW(true,
			R.string.fragment_title_group,
			R.drawable.tab_icon_follow, FollowFragment.class),
	/**
	 * 当前fragment为兑换界面
	 */
	EXCHANGE(
			false,
			R.string.fragment_title_shop,
			R.drawable.tab_icon_exchange,
			ExchangeMainFragment.class),
	/**
	 * 任务
	 */
	TASK(false,
			R.string.fragment_title_task,
			R.drawable.tab_icon_task,
			ExchangeTaskFragment.class ),

	/**
	 * 当前fragment为社区页面模块
	 */
	COMMUNITY(false,
			R.string.fragment_title_msg, R.drawable.tab_icon_community,
			CommunityMainFragment.class),
	

	/**
	 * 我的
	 */
	MY(true,
			R.string.fragment_title_my, R.drawable.tab_icon_my,
			MyFragment.class );
	/**
	 * Set once per constant by the constructor; unlike the other fields, it has no setter.
	 */
	private boolean showOnNoBonus;
	private int resName;// 名字
	private int resIcon;// 图标
	private Class<?> clz;

	private MainTab(boolean showOnNoBonus, int resName, int resIcon, Class<?> clz) {
		this.showOnNoBonus = showOnNoBonus;
		this.resName = resName;
		this.resIcon = resIcon;
		this.clz = clz;
	}

	public boolean isShowOnNoBonus() {
		return showOnNoBonus;
	}

	public int getResName() {
		return resName;
	}

	/**
	 * Enum constants are single shared instances, so this setter and the other setters change the
	 * value for every user of the constant for the rest of the process.
	 */
	public void setResName(int resName) {
		this.resName = resName;
	}

	public int getResIcon() {
		return resIcon;
	}

	public void setResIcon(int resIcon) {
		this.resIcon = resIcon;
	}

	public Class<?> getClz() {
		return clz;
	}

	public void setClz(Class<?> clz) {
		this.clz = clz;
	}

}
