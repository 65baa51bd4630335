/*
 * Starts a recording into a file under external storage, lets 350 ms of looper time pass, and
 * stops it. It checks RecData's state and that the listener saw start, progress and stop once
 * each.
 */
package dli.actor.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import dli.actor.ServerActors;
import dli.model.RecData;
import dli.model.singleton.Singleton;

public class RecActorTest extends ServerActors {
	@Test
	public void startsAndStopsARecordingAndReportsEachStep() {
		final ArrayList<String> steps = new ArrayList<String>();
		Singleton.addListener(host.app, new RecData.RecListener() {
			@Override
			public void onRecStart() {
				steps.add("start");
			}

			@Override
			public void onRecProgress(int duration) {
				// Progress arrives repeatedly while recording; it is recorded only once, so the
				// step list has a fixed length.
				if (!steps.contains("progress"))
					steps.add("progress");
			}

			@Override
			public void onRecStop() {
				steps.add("stop");
			}
		});
		RecData rec = RecData.getData(op);
		File file = new File(Environment.getExternalStorageDirectory(), "oral/voice/1-2-3-1.3gp");

		// RecRequest(0, file) starts recording into the file, and RecRequest(1) stops it.
		send(new RecRequest(0, file));
		assertTrue(rec.onAir());
		assertEquals(file, rec.getAudioFile());
		// Moves the main looper's clock forward by 350 ms, so the timed progress updates run and
		// raise the duration to at least 300.
		shadowOf(Looper.getMainLooper()).idleFor(350, TimeUnit.MILLISECONDS);
		assertTrue(rec.getDuration() >= 300);

		send(new RecRequest(1));
		assertFalse(rec.onAir());
		assertEquals("[start, progress, stop]", steps.toString());
	}
}
