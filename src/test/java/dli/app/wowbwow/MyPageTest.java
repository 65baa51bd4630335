/*
 * Exercises the "my" tab's screens through AppHost: profile editing with validation, region
 * pickers and a cropped photo upload; changing the password; adding and removing children;
 * registering a parent from a student's login; the about and guide screens; and logging out. my
 * logs in and switches the tab host to the "my" tab, returning the fragment view that row and the
 * tests search. stored reads the app's local user table directly, so tests can see which accounts
 * remain after a password change or logout. Server effects are checked on the JSON records of
 * host.server.data().
 */
package dli.app.wowbwow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import dli.app.tool.cropper.CropActivity;
import dli.app.wowbwow.extend.AddressData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPageTest {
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

	/** Logs in and opens the "my" tab; its view. */
	private View my(String account, String pass) {
		host.login(account, pass);
		// The tab host switches by tag, and the "my" tab's tag is its title string; the same
		// string tags the fragment looked up below.
		MainTabActivity main = host.top(MainTabActivity.class);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag(main.getString(R.string.fragment_title_my));
		// Lets the fragment attach and build its view before it is read.
		host.settle();
		return main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.fragment_title_my)).getView();
	}

	/** Taps the row of the "my" tab's lists that reads the text. */
	private void row(View my, int text) {
		// Searches the account list, then the setting list; the first row whose name matches is
		// clicked.
		for (int id : new int[] { R.id.accountList, R.id.settingList }) {
			ListView l = (ListView) my.findViewById(id);
			// A list with no adapter is skipped rather than failing.
			for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
				if (host.app.getString(text).equals(((dli.app.wowbwow.adapter.MoreListAdapter) l.getAdapter()).getName(i))) {
					// Passes a freshly built row view, since the list may not have laid out a
					// child at that position.
					l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
					host.settle();
					return;
				}
		}
		// Reached only when neither list has a row with that text.
		throw new AssertionError("no row " + host.app.getString(text));
	}

	private void type(int id, String text) {
		((EditText) host.top().findViewById(id)).setText(text);
	}

	/**
	 * Selects the region by name; idling the main looper runs the posted selection callback before
	 * the next spinner is read.
	 */
	private static void pick(Spinner s, String name) {
		for (int i = 0; i < s.getCount(); i++)
			if (name.equals(((AddressData) s.getItemAtPosition(i)).getName())) {
				s.setSelection(i);
				org.robolectric.shadows.ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no region " + name);
	}

	/**
	 * which is a DialogInterface button constant such as BUTTON_POSITIVE.
	 */
	private static void button(AlertDialog d, int which) {
		d.getButton(which).performClick();
	}

	@Test
	public void editTheProfile() throws Exception {
		View my = my("parent.wang", "wang12345");
		my.findViewById(R.id.user).performClick();
		host.settle();
		UserEditActivity edit = host.top(UserEditActivity.class);
		assertNotNull(edit);
		// The toolbar submit text; its enabled state follows the form's validity.
		TextView submit = (TextView) edit.findViewById(R.id.menuStr);
		// Submit stays disabled with the mail "wang@home", and again with a full mail but a
		// five-digit phone; it enables only once name, nickname, mail and phone are all set.
		type(R.id.editUserMail, "wang@home");
		assertFalse(submit.isEnabled());
		type(R.id.editUserMail, "wang@home.example");
		type(R.id.editUserPhone, "12345");
		assertFalse(submit.isEnabled());
		type(R.id.editUserName, "Wang Li-Hua");
		type(R.id.editNickName, "Lily");
		type(R.id.editUserMail, "lily@home.example");
		type(R.id.editUserPhone, "0912345678");
		assertTrue(submit.isEnabled());
		// Each level is picked after the one above it, top down.
		pick((Spinner) edit.findViewById(R.id.cn1), "Guangdong");
		pick((Spinner) edit.findViewById(R.id.cn2), "Shenzhen");
		pick((Spinner) edit.findViewById(R.id.cn3), "Nanshan");
		type(R.id.txtAddress, "8 Park Road");
		submit.performClick();
		host.settle();
		assertEquals(host.app.getString(R.string.edit_update_success), AppHost.toast());
		JSONObject u = host.server.data().find("users", "name", "parent.wang");
		// The region levels are stored as ids 3, 22 and 104, and the street address with its
		// spaces removed.
		assertEquals("Lily 0912345678 3 22 104 8ParkRoad", u.getString("nickname") + " " + u.getJSONObject("phones").getString("mobile") + " "
				+ u.getJSONArray("address").getJSONObject(0).getString("region_lv1") + " " + u.getJSONArray("address").getJSONObject(0).getString("region_lv2")
				+ " " + u.getJSONArray("address").getJSONObject(0).getString("region_lv3") + " " + u.getJSONArray("address").getJSONObject(0).getString("address"));
		// a photo from the gallery, cropped square and uploaded
		edit.findViewById(R.id.imgLayer).performClick();
		// Item 1 of the source chooser is the gallery, which makes the app start a GET_CONTENT
		// request for images.
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choose).clickOnItem(1);
		host.settle();
		File photo = new File(host.app.getCacheDir(), "gallery.png");
		// A 300x200 picture, so the square crop gives a 200x200 upload.
		Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(photo);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The result intent must equal the app's gallery request for Robolectric to deliver it.
		shadowOf(edit).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		host.settle();
		// The crop screen's confirm control is found by position: the second child of the second
		// child of the content root.
		ViewGroup crop = (ViewGroup) ((ViewGroup) host.top(CropActivity.class).getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) crop.getChildAt(1)).getChildAt(1).performClick();
		host.settle();
		assertEquals(host.app.getString(R.string.userImg_update_success), AppHost.toast());
		// The uploaded picture is read back from the URL the server stored for the user.
		java.io.InputStream in = new java.net.URL(u.getJSONObject("picture").getString("full_url")).openStream();
		Bitmap up = android.graphics.BitmapFactory.decodeStream(in);
		in.close();
		assertEquals(200, up.getWidth());
		assertEquals(200, up.getHeight());
		edit.onBackPressed();
		host.settle();
		// The tab shows the full name as stored, with its spaces removed.
		assertEquals("WangLi-Hua", ((TextView) my.findViewById(R.id.userName)).getText().toString());
	}

	/** The uids of the accounts the app keeps. */
	private String stored() {
		// Opens the app's "Oral" database file directly; flags 0 means read-write.
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(host.app.getDatabasePath("Oral").getPath(), null, 0);
		android.database.Cursor c = db.rawQuery("SELECT _uid FROM dli_user", null);
		// Space-separated uids, trimmed, so one account gives "7" and none gives "".
		String uids = "";
		while (c.moveToNext())
			uids += c.getInt(0) + " ";
		c.close();
		db.close();
		return uids.trim();
	}

	@Test
	public void changeThePassword() throws Exception {
		View my = my("parent.wang", "wang12345");
		// After login the local table holds only uid 7.
		assertEquals("7", stored());
		my.findViewById(R.id.user).performClick();
		host.settle();
		host.click(R.id.pwLayout);
		// First a mismatched confirmation, refused with the app's own message; then a wrong old
		// password, refused with the server's message.
		type(R.id.txtOld, "wrong123");
		type(R.id.txtNew, "fresh123");
		type(R.id.txtConfirm, "fresh12");
		host.click(R.id.menuStr);
		assertEquals(host.app.getString(R.string.changePW_confrim_fail), AppHost.toast());
		type(R.id.txtConfirm, "fresh123");
		host.click(R.id.menuStr);
		assertTrue(AppHost.toast().contains("The current password is not correct."));
		type(R.id.txtOld, "wang12345");
		host.click(R.id.menuStr);
		// Confirming the change leads to the login screen with the account name filled in.
		button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		host.settle();
		UserLogin login = host.top(UserLogin.class);
		assertNotNull(login);
		assertEquals("parent.wang", ((TextView) login.findViewById(R.id.txtAccount)).getText().toString());
		// The local account is gone, and the GCM registration id, still held on the device, no
		// longer appears in the server's user record.
		assertEquals("", stored());
		String key = com.google.android.gcm.GCMRegistrar.getRegistrationId(host.app);
		assertTrue(key.length() > 0);
		assertFalse(host.server.data().find("users", "name", "parent.wang").toString().contains(key));
		host.login("parent.wang", "fresh123");
		assertNotNull(host.top(MainTabActivity.class));
	}

	/**
	 * Joins each row's real-name text with ";" after it.
	 */
	private static String rows(ListView l) {
		String s = "";
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			s += ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.userRealName)).getText() + ";";
		return s;
	}

	@Test
	public void addAndRemoveChildren() throws Exception {
		my("parent.wang", "wang12345").findViewById(R.id.member).performClick();
		host.settle();
		ListView list = (ListView) host.top(MemberManagerActivity.class).findViewById(R.id.userListView);
		assertEquals("Wang Leo / Sunny Hill Primary School;", rows(list));
		host.click(R.id.addUser);
		type(R.id.txtAccount, "student.lee");
		type(R.id.txtPass, "wrong123");
		host.click(R.id.menuStr);
		// A wrong child password is reported in an alert dialog, not a toast.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("unrecognized username or password"));
		type(R.id.txtPass, "kim12345");
		host.click(R.id.menuStr);
		assertEquals(host.app.getString(R.string.addChildSuccess), AppHost.toast());
		assertNotNull(host.top(MemberManagerActivity.class));
		assertEquals("Wang Leo / Sunny Hill Primary School;Lee Kim / Sunny Hill Primary School;", rows(list));
		host.click(R.id.menuStr);
		// Finds the row whose item id is 6, presses its delete button, then confirms in the
		// dialog.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemId(i) == 6)
				list.getAdapter().getView(i, null, list).findViewById(R.id.btnUserDelete).performClick();
		button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		host.settle();
		assertEquals("Lee Kim / Sunny Hill Primary School;", rows(list));
		// The server's child list loses 6 and keeps 8.
		assertEquals("[8]", host.server.data().find("users", "name", "parent.wang").getJSONArray("children").toString());
	}

	@Test
	public void aParentRegisteredFromAStudentsAccountHasTheStudentBound() throws Exception {
		// A student's login shows a dialog whose negative button leads on to the parent
		// registration form filled in below.
		host.login("student.lee", "kim12345");
		button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		host.settle();
		type(R.id.txtAccount, "lee.parent@home.example");
		type(R.id.txtPass, "lee12345");
		type(R.id.txtName, "Lee Parent");
		((TextView) host.top().findViewById(R.id.txtIdentity)).setText("Father");
		// Submit, then confirm; the new parent lands on the main tabs with student 8 as its only
		// child.
		host.top().findViewById(R.id.menuStr).performClick();
		button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		host.settle();
		MainTabActivity main = host.top(MainTabActivity.class);
		assertNotNull(main);
		assertEquals("[8]", host.server.data().find("users", "name", "lee.parent@home.example").getJSONArray("children").toString());
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag(main.getString(R.string.fragment_title_my));
		host.settle();
		host.click(R.id.member);
		assertEquals("Lee Kim / Sunny Hill Primary School;", rows((ListView) host.top().findViewById(R.id.userListView)));
	}

	@Test
	public void aboutAndTheGuide() throws Exception {
		View my = my("parent.wang", "wang12345");
		row(my, R.string.more_about);
		// The version shown equals the package's versionName, and the web link equals the first
		// entry of the hosts array.
		AboutMeActivity about = host.top(AboutMeActivity.class);
		assertEquals(host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName,
				((TextView) about.findViewById(R.id.version)).getText().toString());
		assertEquals(host.app.getResources().getStringArray(R.array.hosts)[0], ((TextView) about.findViewById(R.id.webUrl)).getText().toString());
		about.onBackPressed();
		host.settle();
		row(my, R.string.more_introduce);
		GuideActivity guide = host.top(GuideActivity.class);
		android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) guide.findViewById(R.id.guidePages);
		// Five pages: four clicks on next reach index 4, where next is hidden; before goes back to
		// 3 and shows it again.
		assertEquals(5, pages.getAdapter().getCount());
		for (int i = 0; i < 4; i++)
			host.click(R.id.next);
		assertEquals(4, pages.getCurrentItem());
		assertEquals(View.GONE, guide.findViewById(R.id.next).getVisibility());
		host.click(R.id.before);
		assertEquals(3, pages.getCurrentItem());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.next).getVisibility());
		host.click(R.id.leave);
		assertNotNull(host.top(MainTabActivity.class));
	}

	@Test
	public void logOut() throws Exception {
		View my = my("parent.wang", "wang12345");
		// Reads the server's private sessions map by reflection to see uid 7's session before and
		// after logout.
		java.lang.reflect.Field f = drupalstub.DrupalData.class.getDeclaredField("sessions");
		f.setAccessible(true);
		java.util.Map<?, ?> sessions = (java.util.Map<?, ?>) f.get(host.server.data());
		assertTrue(sessions.containsValue(7));
		row(my, R.string.more_logout);
		button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		host.settle();
		assertNotNull(host.top(IntroduceActivity.class));
		assertFalse(sessions.containsValue(7));
		String key = com.google.android.gcm.GCMRegistrar.getRegistrationId(host.app);
		assertTrue(key.length() > 0);
		assertFalse(host.server.data().find("users", "name", "parent.wang").toString().contains(key));
		assertEquals("", stored());
		// Relaunching from HelloActivity lands on the intro screen, so no login outlived the
		// logout.
		host.relaunch(HelloActivity.class);
		assertNotNull(host.top(IntroduceActivity.class));
	}
}
