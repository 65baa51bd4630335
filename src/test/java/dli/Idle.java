package dli;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until background work has told it what the condition waits for. */
public class Idle {
	public static void until(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// Idles once before the first check, so work already queued on the main looper can meet
		// the condition without a sleep.
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.call()) {
			// Fails the test after 15 seconds, so a condition that never holds cannot hang it.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
