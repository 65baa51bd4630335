/*
 * Checks push registration, notifications and unbinding for both push services the app uses: GCM
 * by default and XG when run with the zh-rCN qualifiers. Each test logs in and checks that the
 * server lists one device of the expected service for that user. It then broadcasts a message the
 * way the service delivers one, taps the notification showing its text, and expects HelloActivity
 * to start and the main tabs to be on top. Logging out through the "my" tab leaves the user with
 * no devices.
 */
package dli.app.wowbwow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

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

	/**
	 * Fails if any listed device uses another service; a missing list counts as empty.
	 */
	private JSONArray devices(String name, String service) throws Exception {
		JSONArray d = host.server.data().find("users", "name", name).optJSONArray("devices");
		for (int i = 0; d != null && i < d.length(); i++)
			assertEquals(service, d.getJSONObject(i).getString("service"));
		return d == null ? new JSONArray() : d;
	}

	/** Delivers a push as its service would. */
	private void push(Intent intent) {
		// settle runs the receiver and the work it posts, so the notification exists afterwards.
		host.app.sendBroadcast(intent);
		host.settle();
	}

	/** Taps the notification that shows the text; returns the name of the activity it starts. */
	private String tap(String text) throws PendingIntent.CanceledException {
		// Matches by inflating each notification's custom content view and reading its noti_text
		// field.
		for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (text.equals(((TextView) n.contentView.apply(host.app, null).findViewById(R.id.noti_text)).getText().toString())) {
				n.contentIntent.send();
				// Idling lets the sent PendingIntent start its activity, whose class is read
				// before settle moves on.
				ShadowLooper.idleMainLooper();
				String started = shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName();
				host.settle();
				return started;
			}
		throw new AssertionError("No notification shows " + text);
	}

	/**
	 * Logs out by opening the "my" tab, tapping row 3 of the setting list and confirming the
	 * dialog.
	 */
	private void logout() {
		((TabHost) host.top().findViewById(R.id.tabhost)).setCurrentTabByTag(host.app.getString(R.string.fragment_title_my));
		host.settle();
		((ListView) host.top().findViewById(R.id.settingList)).performItemClick(null, 3, 3);
		host.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	@Test
	public void gcmRegistersShowsMessagesAndUnbinds() throws Exception {
		host.login("parent.wang", "wang12345");
		assertEquals(1, devices("parent.wang", "gcm").length());
		// A GCM message arrives as the RECEIVE action with the package as its category; the text
		// goes in contentText.
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(host.app.getPackageName()).putExtra("contentText", "Homework is out"));
		assertEquals(HelloActivity.class.getName(), tap("Homework is out"));
		assertNotNull(host.top(MainTabActivity.class));
		logout();
		assertEquals(0, devices("parent.wang", "gcm").length());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void xgInChinaRegistersShowsMessagesAndUnbinds() throws Exception {
		host.login("parent.chen", "chen12345");
		assertEquals(1, devices("parent.chen", "qqxg").length());
		// One base message intent aimed at the app's package; each copy adds its content, and the
		// second also sets the notification flag.
		Intent message = new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(host.app.getPackageName());
		push(new Intent(message).putExtra("content", "Class starts at nine"));
		assertEquals(HelloActivity.class.getName(), tap("Class starts at nine"));
		push(new Intent(message).putExtra("content", "Sports day").putExtra("notification", true));
		assertEquals(HelloActivity.class.getName(), tap("Sports day"));
		assertNotNull(host.top(MainTabActivity.class));
		logout();
		assertEquals(0, devices("parent.chen", "qqxg").length());
	}
}
