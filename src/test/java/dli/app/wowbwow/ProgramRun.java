package dli.app.wowbwow;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as its launcher does, against the stand-in server: HelloActivity, then what
 * the app starts; logs in with -Daccount= and -Dpass= when given. Prints each screen reached and
 * saves its screenshot under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramRun {
	/**
	 * The last screen reported, so each new screen is printed and captured once.
	 */
	private Activity shown;

	@Test
	public void run() throws Exception {
		AppHost host = new AppHost();
		// The host is closed even when a step fails.
		try {
			host.launch(HelloActivity.class);
			show(host);
			String account = System.getProperty("account"), pass = System.getProperty("pass");
			if (account != null && pass != null) {
				// Both properties are needed; a first screen with a login button is tapped through
				// before logging in.
				if (host.top(UserLogin.class) == null && host.top().findViewById(R.id.login) != null) {
					host.click(R.id.login);
					show(host);
				}
				host.login(account, pass);
				show(host);
			}
			assertNotNull(host.top());
		} finally {
			host.close();
		}
	}

	private void show(AppHost host) {
		if (host.top() != shown) {
			shown = host.top();
			System.out.println("screen: " + shown.getClass().getSimpleName() + " -> " + host.screenshot());
		}
	}
}
