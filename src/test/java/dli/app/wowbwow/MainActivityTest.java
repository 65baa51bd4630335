/*
 * Launches MainActivity directly after a parent login, with a student's account and password in
 * its extras, then checks the pager and tab badges. It expects three pages, with the follow and
 * community fragments at positions 0 and 1 found by their pager tags, and three badges, the first
 * visible and showing the unread count stored under key "3".
 */
package dli.app.wowbwow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dli.actor.community.CommunityData;
import dli.app.tool.BadgeView;
import dli.app.wowbwow.fragment.CommunityFragment;
import dli.app.wowbwow.fragment.FollowFragment;
import dli.model.singleton.Singleton;
import dli.ui.tab.TabPageIndicator;

/** The older main screen, which nothing opens: started directly after logging in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Made per test in start and closed in stop.
	 */
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void pagesAndTabBadgesShowAndTheStudentFromTheExtrasIsBound() throws Exception {
		host.login("parent.wang", "wang12345");
		MainActivity main = host.launch(new Intent(host.app, MainActivity.class).putExtra("stu_ac", "student.lee")
				.putExtra("stu_pass", "kim12345"));
		// Student 8, from the extras, sits beside the child already bound, so the launch bound it
		// on the server.
		assertEquals("[6,8]", host.server.data().find("users", "name", "parent.wang").getJSONArray("children").toString());
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(main.getString(R.string.fragment_title_my), pager.getAdapter().getPageTitle(2));
		// FragmentPagerAdapter tags each fragment "android:switcher:" plus the pager id and the
		// position.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0") instanceof FollowFragment);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1") instanceof CommunityFragment);
		ArrayList<BadgeView> badges = ((TabPageIndicator) main.findViewById(R.id.indicator)).getBadgeViews();
		assertEquals(3, badges.size());
		assertEquals(View.VISIBLE, badges.get(0).getVisibility());
		// the community count ("3") shares the first tab's badge and is written last
		assertEquals(CommunityData.getData(Singleton.getOperationData()).getUnRead().optString("3"), badges.get(0).getText().toString());
	}
}
