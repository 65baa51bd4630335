/*
 * Adds a report to card 105 and to the first comment on card 101, then logs in as a teacher. It
 * lists reported posts, reads a post's reasons and cancels that report, then lists reported
 * comments and cancels one. A final reload has to show no reported posts. Each send waits for one
 * more event, and the event order is checked at the end.
 */
package dli.actor.suck;

import static org.junit.Assert.assertEquals;

import dli.actor.ServerActors;
import dli.model.SuckData;
import dli.model.singleton.Singleton;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SuckActorTest extends ServerActors {
	@Test
	public void listsReportedCardsAndCommentsShowsReasonsAndCancels() throws Exception {
		// The same one-entry report array is attached both to the post and to the comment.
		JSONArray spam = new JSONArray().put(new JSONObject().put("uid", 4).put("reason", "Spam"));
		host.server.data().find("cards", "id", 105).put("reports", spam);
		host.server.data().find("cards", "id", 101).getJSONArray("comments").getJSONObject(0).put("reports", spam);
		login("teacher.lin", "lin12345");
		Singleton.addListener(host.app, new SuckData.SuckListener() {
			@Override
			public void onSuckPostLoaded() {
				events.add("posts");
			}

			@Override
			public void onSuckPostProgress() {
				events.add("posts, more to come");
			}

			@Override
			public void onSuckCommentLoaded() {
				events.add("comments");
			}

			@Override
			public void onSuckReasonLoaded() {
				events.add("reasons");
			}

			@Override
			public void onSuckReasonCancel() {
				events.add("cancel");
			}
		});
		SuckData sucks = SuckData.getData(op);
		send(new SuckRequest(SuckRequest.ACTION_LOAD_SUCK_POST_LIST, 0, true), 1);
		// The only reported post is 105, so it appears first.
		assertEquals(105, sucks.getSuckPostList().getJSONObject(0).getInt("id"));
		send(new SuckRequest(SuckRequest.ACTION_LOAD_POST_SUCK_REASON, 105), 2);
		assertEquals("Spam", sucks.getReasonList().getJSONObject(0).getString("reason"));
		send(new SuckRequest(SuckRequest.ACTION_CANCEL_POST_SUCK, 105), 3);
		// After cancelling, the local post list no longer holds 105.
		assertEquals(0, sucks.getSuckPostList().length());

		send(new SuckRequest(SuckRequest.ACTION_LOAD_SUCK_COMMENT_LIST, 0, true), 4);
		// The comment is identified by cm_id 1, which the cancel request below uses.
		assertEquals(1, sucks.getSuckCommentList().getJSONObject(0).getInt("cm_id"));
		send(new SuckRequest(SuckRequest.ACTION_CANCEL_COMMENT_SUCK, 1), 5);
		// Reloading from the server still shows no reported posts, so the earlier cancel was
		// stored on the server.
		send(new SuckRequest(SuckRequest.ACTION_LOAD_SUCK_POST_LIST, 0, true), 6);
		assertEquals(0, sucks.getSuckPostList().length());
		assertEquals(Arrays.asList("posts", "reasons", "cancel", "comments", "cancel", "posts"), events);
	}
}
