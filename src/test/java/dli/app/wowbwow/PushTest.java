package dli.app.wowbwow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
	}

	@After
	public void stop() {
		host.close();
	}

	private JSONArray devices(String name) {
		return host.server.data().find("users", "name", name).optJSONArray("devices");
	}

	/** The text of the latest notification, after the text view is checked. */
	private Notification latest() {
		List<Notification> all = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return all.get(all.size() - 1);
	}

	private String text(Notification n) {
		return ((TextView) n.contentView.apply(host.app, null).findViewById(R.id.noti_text)).getText().toString();
	}

	@Test
	public void gcmRegistersShowsMessagesAndUnbinds() throws Exception {
		host.login("parent.wang", "wang12345");
		JSONArray d = devices("parent.wang");
		assertEquals(1, d.length());
		assertEquals("gcm", d.getJSONObject(0).getString("service"));
		host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(host.app.getPackageName()).putExtra("contentText", "Homework is out"));
		host.settle();
		Notification n = latest();
		assertEquals("Homework is out", text(n));
		n.contentIntent.send();
		assertEquals(HelloActivity.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
		host.settle();
		assertNotNull(host.top(MainTabActivity.class));
		logout();
		assertEquals(0, devices("parent.wang").length());
	}

	private void logout() {
		((TabHost) host.top().findViewById(R.id.tabhost)).setCurrentTabByTag(host.app.getString(R.string.fragment_title_my));
		host.settle();
		ListView settings = (ListView) host.top().findViewById(R.id.settingList);
		settings.performItemClick(null, 2, 2);
		host.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}
}
