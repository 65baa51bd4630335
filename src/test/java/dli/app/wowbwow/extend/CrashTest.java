/*
 * Checks the app's crash handling: an exception left uncaught on a background thread kills the
 * process and opens the crash screen with the exception's text. That screen's dialog button
 * schedules the start screen and then tries to end the JVM, which the test blocks with a security
 * manager so the run goes on.
 */
package dli.app.wowbwow.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import dli.app.wowbwow.AppHost;
import dli.app.wowbwow.HelloActivity;
import dli.app.wowbwow.R;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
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
	public void aCrashOpensTheCrashScreenWhoseButtonRestartsTheApp() throws Exception {
		host.launch(HelloActivity.class);
		// A plain thread with no handler of its own, so the exception reaches the default uncaught
		// exception handler.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("Broken on purpose");
			}
		});
		worker.start();
		// The uncaught handler runs on the worker thread before it ends, so join also waits for
		// the handler.
		worker.join();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		host.settle();
		CrashMsgActivity crash = host.top(CrashMsgActivity.class);
		// The exception's text reaches the crash screen in the ex extra.
		assertTrue(crash.getIntent().getStringExtra("ex").contains("IllegalStateException: Broken on purpose"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.crashMsg), shadowOf(dialog).getMessage().toString());
		// The restart ends the process with System.exit, which here would end the tests.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
				// Only exit permission names start with exitVM, so every other check passes,
				// including setting the manager back to null below.
				if (perm.getName().startsWith("exitVM"))
					throw new SecurityException(perm.getName());
			}
		});
		try {
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			// Reached only if nothing tried to exit; the expected SecurityException skips this and
			// is swallowed below.
			fail("The restart did not end the process");
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		// The restart started the start screen before it tried to exit.
		assertEquals(HelloActivity.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
		host.settle();
		// Once settled after the restart, no crash screen is on top.
		assertNull(host.top(CrashMsgActivity.class));
	}
}
