package dli.app.wowbwow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dli.app.tool.BadgeView;
import dli.app.wowbwow.fragment.FollowFragment;
import dli.ui.tab.TabPageIndicator;

/** The older main screen, started directly after logging in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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
	public void pagesBadgesAndTheStudentFromTheExtrasIsBound() throws Exception {
		long t0=System.currentTimeMillis();host.login("parent.wang", "wang12345");System.out.println("LOGIN "+(System.currentTimeMillis()-t0));
		MainActivity main = host.launch(new Intent(host.app, MainActivity.class).putExtra("stu_ac", "student.lee")
				.putExtra("stu_pass", "kim12345"));
		assertTrue(host.server.data().find("users", "name", "parent.wang").getJSONArray("children").toString().contains("8"));
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(main.getString(R.string.fragment_title_my), pager.getAdapter().getPageTitle(2));
		System.out.println("FRAGS " + main.getSupportFragmentManager().getFragments()+" t="+System.currentTimeMillis());
		ArrayList<BadgeView> badges = ((TabPageIndicator) main.findViewById(R.id.indicator)).getBadgeViews();
		assertEquals(3, badges.size());
		System.out.println("badge0 " + badges.get(0).getVisibility() + " " + badges.get(0).getText());
		host.screenshot();
	}
}
