/*
 * Creates files in the target folder, in a subfolder of it, in a nearby voice folder and in a
 * sibling folder whose name starts the same way. It then clears the target folder and checks what
 * remains. The clear finishes in the background, so the test polls for up to about two seconds
 * while pumping the main looper.
 */
package dli.actor.trash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;

import dli.actor.ServerActors;

public class TrashClearActorTest extends ServerActors {
	/**
	 * Creates any missing parent folders and an empty file, and returns the file.
	 */
	private File file(File dir, String name) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	@Test
	public void emptiesTheFolderGivenAndNothingElse() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root, "oral/mepub");
		file(dir, "book1");
		file(dir, "sub/book2");
		File voice = file(root, "oral/voice/1.3gp");
		File sibling = file(root, "oral/mepub2/keep");

		send(new TrashClearRequest(1, "oral/mepub"));
		// Polls at most 100 times, 20 ms apart, and stops early once the folder is empty.
		for (int i = 0; i < 100 && dir.list().length > 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(0, dir.list().length);
		// Only the folder's contents are removed; the folder itself stays.
		assertTrue(dir.isDirectory());
		assertTrue(voice.exists());
		// "oral/mepub2" begins with the same text as "oral/mepub" but has to survive the clear.
		assertTrue(sibling.exists());
	}
}
