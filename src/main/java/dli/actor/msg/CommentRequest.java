/*
 * Carries a teacher's correction of one member's reply: improvement items, ranks, a score, a
 * message and an optional voice file.
 */
package dli.actor.msg;

import dli.actor.book.ActionRequest;

import java.io.File;

import org.json.JSONArray;

/**
 * A teacher's correction of a member's reply to card mid: 0 saves it, 1 uploads the voice comment
 * first.
 */
public class CommentRequest extends ActionRequest {
	private int mid, uid;
	private JSONArray improve, rank;
	private String score, message;
	private File voice;

	public CommentRequest(int mid, int uid, JSONArray improve, JSONArray rank, String score, String message, File voice) {
		// The type follows the voice file: null gives 0 and any file gives 1, so the type is
		// chosen by passing or omitting a voice file.
		this.actionType = voice == null ? 0 : 1;
		this.mid = mid;
		this.uid = uid;
		this.improve = improve;
		this.rank = rank;
		this.score = score;
		this.message = message;
		this.voice = voice;
	}

	public int getMid() {
		return mid;
	}

	public int getUid() {
		return uid;
	}

	public JSONArray getImprove() {
		return improve;
	}

	public JSONArray getRank() {
		return rank;
	}

	public String getScore() {
		return score;
	}

	public String getMessage() {
		return message;
	}

	public File getVoice() {
		return voice;
	}
}
