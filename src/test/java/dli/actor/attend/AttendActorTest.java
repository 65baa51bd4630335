/*
 * Logs in as a teacher and drives attendance requests one after another: create an attendance,
 * load it, save marks for two pupils, and save a suggestion string. Each send waits until events
 * holds one more entry, so each step has to produce exactly one listener call, in this order. The
 * server's stored logs and the local suggestion list are checked along the way.
 */
package dli.actor.attend;

import static org.junit.Assert.assertEquals;

import dli.actor.ServerActors;
import dli.model.AttendWallData;
import dli.model.singleton.Singleton;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AttendActorTest extends ServerActors {
	@Test
	public void takesAClassesAttendance() throws Exception {
		login("teacher.lin", "lin12345");
		Singleton.addListener(host.app, new AttendWallData.AttendListener() {
			@Override
			public void onAttendID(int aid) {
				events.add("attendance " + aid);
			}

			@Override
			public void onAttendListLoad() {
				events.add("today");
			}

			@Override
			public void onMemberListLoad() {
				events.add("members");
			}

			@Override
			public void onSuggestListLoad() {
				events.add("suggestions");
			}

			@Override
			public void onError(String msg) {
				events.add(msg);
			}
		});
		send(new AttendRequest(AttendRequest.ACTION_ADD_ATTEND, new JSONObject().put("gid", 11).put("title", "Morning")), 1);
		// This load is answered through onAttendListLoad, which adds "today".
		send(new AttendRequest(false, 0), 2);
		JSONObject amy = new JSONObject().put("uid", 5).put("status", 1);
		// The successful save is reported through onMemberListLoad, which adds "members" as the
		// third event.
		send(new AttendRequest(AttendRequest.ACTION_ATTEND_SAVE, new JSONArray().put(amy), 1), 3);
		// The server keeps logs keyed by uid as a string; uid 5 holds status 1.
		assertEquals(1, host.server.data().find("attends", "aid", 1).getJSONObject("logs").getInt("5"));
		JSONObject chen = new JSONObject().put("uid", 4).put("status", 1);
		// Uid 4 is rejected for this attendance, and the message reaches onError with the
		// bracketed prefix.
		send(new AttendRequest(AttendRequest.ACTION_ATTEND_SAVE, new JSONArray().put(chen), 1), 4);
		send(new AttendRequest(AttendRequest.ACTION_ATTEND_SAVE_SUGGEST_STRING, new JSONObject().put("name", "Late bus")), 5);
		assertEquals("Late bus", ((AttendWallData.IAttendWallOperationData) op).getAttendWallData().getSuggestList().getString(0));
		assertEquals(Arrays.asList("attendance 1", "today", "members", "[錯誤] Chen Hao is not in Class 1A.", "suggestions"), events);
	}
}
