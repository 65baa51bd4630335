/*
 * Downloads a seed image from the app's configured server in two ways: through a task registered
 * in DownloadList, and through a direct URL request. A service listener attaches a file listener
 * to each task as it starts. That listener writes start and finish to events and keeps the latest
 * progress value.
 */
package dli.actor.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import dli.actor.ServerActors;
import dli.app.wowbwow.R;
import dli.core.app.api.socket.IFileTransferListener;
import dli.core.app.net.UrlDownloadTask;
import dli.model.DownloadList;
import dli.model.DrupalServiceState;
import dli.model.singleton.Singleton;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadListActorTest extends ServerActors {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * A one-element array lets the anonymous listener store the latest progress value, which the
	 * test reads after send returns.
	 */
	private final long[] last = { 0 };

	/** Notes each download's start and end in events, and its last progress in last. */
	private void watchDownloads() {
		Singleton.addListener(host.app, new DrupalServiceState.ServiceListener() {
			@Override
			public void onDownloadStart(UrlDownloadTask task) {
				// Each started task gets its own file listener, so a listener must be registered
				// before the download is requested.
				task.addFileListener(new IFileTransferListener() {
					@Override
					public void onStart(long total) {
						events.add("start " + total);
					}

					@Override
					public void onProgress(long value) {
						last[0] = value;
					}

					@Override
					public void onFinish(boolean success, String msg) {
						events.add("done " + success);
					}
				});
			}
		});
	}

	private URL seed(String name) throws Exception {
		// Takes the R.array.hosts entry picked by R.integer.host and appends the seed path, so the
		// URL points at the server the app is set to use.
		return new URL(host.app.getResources().getStringArray(R.array.hosts)[host.app.getResources().getInteger(R.integer.host)]
				+ "files/seed/" + name);
	}

	@Test
	public void downloadsAFileOfTheServerAndReportsProgress() throws Exception {
		watchDownloads();
		File dest = new File(dir.getRoot(), "school.png");
		// newTask only registers the task and returns its id; the download starts when
		// DownloadListRequest carries that id.
		int id = DownloadList.getData(op).newTask(host.app, seed("school.png"), dest);
		send(new DownloadListRequest(id), 2);
		// The 93-byte file gives a start total of 93, a final progress of 93, and a destination
		// file of the same size.
		assertEquals(Arrays.asList("start 93", "done true"), events);
		assertEquals(93, last[0]);
		assertEquals(93, dest.length());
	}

	@Test
	public void aUrlDownloadRequestWritesTheServedBytes() throws Exception {
		watchDownloads();
		File dest = new File(dir.getRoot(), "copy.png");
		send(new UrlDownloadRequest(seed("school.png"), dest), 2);
		assertEquals("done true", events.get(1));
		// Compares the result byte for byte with the seed file, read from a path relative to the
		// working directory.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/drupalstub/files/seed/school.png")), Files.readAllBytes(dest.toPath()));
	}
}
