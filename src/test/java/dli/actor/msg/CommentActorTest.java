/*
 * Adds a reply by uid 5 to card 106, logs in as a teacher, and sends a comment request with
 * choices, a score, text and a voice file. It checks that the server now holds the marked reply. A
 * second request for uid 6, who has no reply, has to fail through onItemError. Upload results and
 * item errors go to two different listeners, but both write to the same events list.
 */
package dli.actor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dli.actor.ServerActors;
import dli.model.AssignListData;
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

public class CommentActorTest extends ServerActors {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void marksAReplyWithAVoiceComment() throws Exception {
		// Before login, gives uid 5 a reply in state 3, so there is a reply to mark; uid 6 gets
		// none.
		host.server.data().find("cards", "id", 106).put("replies",
				new JSONObject().put("5", new JSONObject().put("reply_state", 3).put("reply_file", "amy.3gp")));
		login("teacher.lin", "lin12345");
		Singleton.addListener(host.app, new MsgWallData.MsgWallListener() {
			@Override
			public void onMsgUploadStop(int id, boolean success) {
				events.add(id + " " + success);
			}
		});
		Singleton.addListener(host.app, new AssignListData.AssignListListener() {
			@Override
			public void onItemError(int msgID, int uID, String msg) {
				events.add(msgID + "/" + uID + " " + msg);
			}
		});
		File voice = dir.newFile("well-done.3gp");
		Files.write(voice.toPath(), "a voice comment".getBytes());
		send(new CommentRequest(106, 5, new JSONArray().put("1"), new JSONArray().put("2"), "90", "Well read", voice), 1);
		JSONObject reply = host.server.data().find("cards", "id", 106).getJSONObject("replies").getJSONObject("5");
		// Marking moves the reply from state 3 to 4.
		assertEquals(4, reply.getInt("reply_state"));
		// The two choice arrays are stored under keys "7" and "8", in the order they were passed.
		assertEquals("{\"7\":[\"1\"],\"8\":[\"2\"]}", reply.getJSONObject("choose").toString());
		// The stored file path ends with the uploaded file's name.
		assertTrue(reply.getString("comment_rec_file").endsWith("/well-done.3gp"));

		// No voice file is given here; the failure is reported as "msgID/uID message", here "106/6
		// …".
		send(new CommentRequest(106, 6, new JSONArray(), new JSONArray(), "80", "Good", null), 2);
		assertEquals(Arrays.asList("106 true", "106/6 [錯誤] Wang Leo has no reply to mark."), events);
	}
}
