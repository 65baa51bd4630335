/*
 * Drives the app's start screens end to end in Robolectric against the stub server an AppHost
 * wraps: the introduction's three buttons, logging in, registering, the forgotten-password dialog
 * and the update dialog shown after logging in. Each test builds its own AppHost in start and
 * closes it in stop. After each action that starts or finishes a screen, the tests call settle
 * before they look at the top activity, a dialog or a toast.
 */
package dli.app.wowbwow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The app under test and its stub server, built anew before every test.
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

	/**
	 * Message text of the newest alert dialog that Robolectric recorded.
	 */
	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Sets the text of an EditText in the current top activity; the cast fails if the id names
	 * another kind of view.
	 */
	private void type(int id, String text) {
		((EditText) host.top().findViewById(id)).setText(text);
	}

	@Test
	public void introductionOpensLogInRegisterAndWhoAreYou() {
		host.launch(HelloActivity.class);
		assertNotNull(host.top(IntroduceActivity.class));
		host.click(R.id.login);
		assertNotNull(host.top(UserLogin.class));
		// Closes the login screen and settles, so the introduction is on top again before its next
		// button is clicked.
		host.top().finish();
		host.settle();
		host.click(R.id.register);
		assertNotNull(host.top(UserRegister.class));
		host.top().finish();
		host.settle();
		host.click(R.id.oldUser);
		assertNotNull(host.top(VerificationActivity.class));
	}

	@Test
	public void logInOpensTheMainTabsAndLaunchingAgainLogsInByItself() {
		// An empty password is refused with a toast, while a wrong one is answered by the server
		// in an alert; neither opens the main tabs.
		host.login("parent.wang", "");
		assertEquals(host.app.getString(R.string.input_pass_plz), AppHost.toast());
		host.login("parent.wang", "wrong");
		assertTrue(alert().contains("unrecognized username or password"));
		assertNull(host.top(MainTabActivity.class));
		host.login("parent.wang", "wang12345");
		MainTabActivity tabs = host.top(MainTabActivity.class);
		assertTrue(((ListView) tabs.findViewById(R.id.list)).getAdapter().getCount() > 0);
		// After logging in, the user's stored record on the stub server names the gcm service.
		assertTrue(host.server.data().find("users", "name", "parent.wang").toString().contains("\"service\":\"gcm\""));
		((TabHost) tabs.findViewById(R.id.tabhost)).setCurrentTabByTag(tabs.getString(R.string.fragment_title_my));
		// Switching to the my tab and settling builds that tab's views, which show the account
		// name.
		host.settle();
		assertEquals("parent.wang", ((TextView) tabs.findViewById(R.id.userAccount)).getText().toString());

		// Launching again without logging in lands on the main tabs, so the login outlives the
		// first launch.
		host.relaunch(HelloActivity.class);
		assertNotNull(host.top(MainTabActivity.class));
	}

	@Test
	public void registerRefusesATakenAccountAndOpensTheMainTabsForANewOne() {
		host.launch(HelloActivity.class);
		host.click(R.id.register);
		// The stub data already holds this account, so the server refuses it with an alert.
		type(R.id.txtAccount, "chen@home.example");
		type(R.id.txtPass, "secret1");
		type(R.id.txtName, "New Parent");
		((TextView) host.top().findViewById(R.id.txtIdentity)).setText("Father");
		// The menu item asks for confirmation; the positive button of that newest dialog sends the
		// form.
		host.top().findViewById(R.id.menuStr).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(alert().contains("is already taken"));
		// Only the account changes; the other fields keep what was typed before.
		type(R.id.txtAccount, "new@home.example");
		host.top().findViewById(R.id.menuStr).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertNotNull(host.top(MainTabActivity.class));
		assertNotNull(host.server.data().find("users", "name", "new@home.example"));
	}

	@Test
	public void forgotPasswordShowsTheServersAnswer() {
		host.launch(HelloActivity.class);
		host.click(R.id.login);
		host.click(R.id.forget);
		// The test keeps this dialog and its input view for both sends.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("nobody");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// An unknown name gives some refusal toast; only that its text is not empty is checked.
		String refused = AppHost.toast();
		assertTrue(refused.length() > 0);
		((EditText) shadowOf(ask).getView()).setText("wang@home.example");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(host.app.getString(R.string.forget_sucess), AppHost.toast());
	}

	@Test
	public void anAvailableUpdateAsksAndLaterGoesOn() throws Exception {
		// The stub's client record now offers version 1.1 with a minimum of 0.9; with these
		// numbers the test expects the optional-update text.
		host.server.data().db.getJSONObject("client").put("version", "1.1").put("min_version", "0.9");
		host.login("parent.wang", "wang12345");
		// The update dialog holds back the main tabs until it is answered.
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.app_can_update), ((TextView) update.findViewById(R.id.update_content)).getText().toString());
		assertNull(host.top(MainTabActivity.class));
		// Cancel means later: the login then goes on to the main tabs.
		update.findViewById(R.id.update_id_cancel).performClick();
		host.settle();
		assertNotNull(host.top(MainTabActivity.class));
	}

	@Test
	public void aRequiredUpdateHasNoLater() throws Exception {
		// With a minimum of 1.5 the test expects the must-update text, and the cancel button is
		// hidden, so there is no way past the dialog.
		host.server.data().db.getJSONObject("client").put("version", "2.0").put("min_version", "1.5");
		host.login("parent.wang", "wang12345");
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.app_need_update), ((TextView) update.findViewById(R.id.update_content)).getText().toString());
		assertEquals(View.GONE, update.findViewById(R.id.update_id_cancel).getVisibility());
	}
}
