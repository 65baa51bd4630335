/*
 * Logs in as a parent and uploads a recording for message 106. The first upload, for uid 5, has to
 * succeed and log the file under uid 5 on the server. The second, for uid 6, has to fail.
 */
package dli.actor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dli.actor.ServerActors;
import dli.model.MsgWallData;
import dli.model.singleton.Singleton;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HomeworkAcotrTest extends ServerActors {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void uploadsARecordingAndLogsItForThePupil() throws Exception {
		login("parent.chen", "chen12345");
		Singleton.addListener(host.app, new MsgWallData.MsgWallListener() {
			@Override
			public void onMsgUploadStop(int id, boolean success) {
				events.add(id + " " + success);
			}

			@Override
			public void onMsgError(String msg) {
				events.add(msg);
			}
		});
		// Puts message 106 into the wall's local list before uploading.
		MsgWallData.getData(op).setMsgList(new JSONArray().put(new JSONObject().put("id", 106)));
		File rec = dir.newFile("amy.3gp");
		Files.write(rec.toPath(), "a recording".getBytes());
		send(new HomeworkRequest(106, 5, rec), 1);
		// The server keeps recording logs as an array for each uid; the first entry for uid 5 is
		// read.
		JSONObject log = host.server.data().find("cards", "id", 106).getJSONObject("rec_logs").getJSONArray("5").getJSONObject(0);
		assertTrue(log.getString("uri").endsWith("/amy.3gp"));

		// A failed upload gives two events, "106 false" and then the error message, so the wait
		// count jumps from 1 to 3.
		send(new HomeworkRequest(106, 6, rec), 3);
		assertEquals(Arrays.asList("106 true", "106 false", "[錯誤] Access denied."), events);
	}
}
