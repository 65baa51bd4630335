package dli.app.wowbwow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
	public void firstLaunchOpensTheIntroduction() {
		host.launch(HelloActivity.class);
		assertNotNull(host.top(IntroduceActivity.class));
	}

	@Test
	public void logInOpensTheMainTabs() {
		host.login("parent.wang", "");
		assertEquals(host.app.getString(R.string.input_pass_plz), AppHost.toast());
		host.login("parent.wang", "wrong");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("unrecognized username or password"));
		assertNull(host.top(MainTabActivity.class));
		host.login("parent.wang", "wang12345");
		MainTabActivity tabs = host.top(MainTabActivity.class);
		android.widget.ListView followed = (android.widget.ListView) tabs.findViewById(R.id.list);
		assertTrue(followed.getAdapter().getCount() > 0);
		assertTrue(host.server.data().find("users", "name", "parent.wang").toString().contains("\"service\":\"gcm\""));
		((android.widget.TabHost) tabs.findViewById(R.id.tabhost)).setCurrentTabByTag(tabs.getString(R.string.fragment_title_my));
		host.settle();
		assertEquals("parent.wang", ((android.widget.TextView) tabs.findViewById(R.id.userAccount)).getText().toString());
	}
}
