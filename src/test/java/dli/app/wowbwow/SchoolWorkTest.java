/*
 * Drives the app end to end under Robolectric. Each test logs in as a parent through AppHost,
 * walks the screens by clicking list rows, popup items and buttons, and then checks both what the
 * screens show and what AppHost's stub server has stored. The helpers at the bottom find rows by a
 * JSON field and views by class and index, so tests pick rows by content rather than by position.
 * Every MediaPlayer the app creates is recorded through a Robolectric create hook, and each data
 * source reports a fixed two-second length so playback can start without real audio.
 */
package dli.app.wowbwow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import dli.app.view.media.AudioPlayer;
import dli.app.view.media.AudioRec;
import dli.app.wowbwow.extend.Question;
import dli.model.RecData;
import dli.model.singleton.Singleton;

/** A parent's school jobs, started from the school's or the class's page: contact book, homework, recordings, questionnaires. */
@RunWith(RobolectricTestRunner.class)
public class SchoolWorkTest {
	private AppHost host;
	/**
	 * Holds every MediaPlayer the app creates, in creation order. The create listener registered
	 * in start fills it, and last() reads the newest entry.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void start() throws Exception {
		// Gives any data source a 2000 ms duration and a 0 ms preparation delay, so the shadow
		// players have media to play.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(2000, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		// A fresh host and login before each test, so each test starts from the logged-in main
		// tabs; stop closes the host afterwards.
		host = new AppHost();
		host.login("parent.chen", "chen12345");
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void contactBookShowsTheDayPicked() {
		group(1);
		filter(R.string.filter_contactbook);
		ContactBookActivity book = host.top(ContactBookActivity.class);
		// The check is on the list's order as well as its contents, so a change in sorting also
		// fails here.
		assertEquals("[108, 109, 106, 110]", ids(book).toString());

		icon(R.drawable.ic_action_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		// The picker's upper bound is today. Both sides go through getDate on seconds, so only the
		// day is compared and not the time.
		assertEquals(ContactBookActivity.getDate(day.getTimeInMillis() / 1000), ContactBookActivity.getDate(picker.getDatePicker().getMaxDate() / 1000));
		day.add(Calendar.DATE, -1);
		// Picks yesterday. After the positive button and settle, the same list reloads for that
		// day and shows only card 107, and the header date begins with that day.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("[107]", ids(book).toString());
		assertTrue(((TextView) book.findViewById(R.id.msgDate)).getText().toString().startsWith(ContactBookActivity.getDate(day.getTimeInMillis() / 1000)));
	}

	@Test
	public void homeworkListsTheCardsOfEachState() {
		group(1);
		filter(R.string.rec);
		HomeworkActivity work = host.top(HomeworkActivity.class);
		assertEquals("[106, 107]", ids(work).toString());
		// tabs[i] pairs with shown[i]. Card 106 shows only under the first tab and card 107 only
		// under the third, while the second and fourth tabs are empty.
		int[] tabs = { R.id.undoBtn, R.id.doneBtn, R.id.feedbackBtn, R.id.signedkBtn };
		String[] shown = { "[106]", "[]", "[107]", "[]" };
		for (int i = 0; i < tabs.length; i++) {
			host.click(tabs[i]);
			assertEquals(shown[i], ids(work).toString());
		}
		// The loop ends on the last tab, so the empty view shows that tab's text.
		assertEquals(host.app.getString(R.string.empty_tape4), ((TextView) work.findViewById(R.id.empty)).getText().toString());
	}

	/** Some screens open the homework with no extras: it lists the family's homework and opens it. */
	@Test
	public void homeworkOpensWithoutExtras() {
		host.launch(new Intent(host.app, HomeworkActivity.class));
		assertEquals("[106, 107]", ids(host.top()).toString());
		openCard(107);
		// 92 is the score the stub server holds for card 107, which shows this tape was loaded
		// from the card.
		assertEquals("92", ((TextView) host.top(TapeActivity.class).findViewById(R.id.score)).getText().toString());
	}

	@Test
	public void oralHomeworkIsRecordedPlayedSentAndSigned() throws Exception {
		TapeActivity tape = tape(106);
		// The card's content fills bookWrapper with four children before anything is recorded.
		assertEquals(2 + 2, ((ViewGroup) tape.findViewById(R.id.bookWrapper)).getChildCount());
		record();
		assertTrue(tape.findViewById(R.id.btnSubmit).isEnabled());
		host.click(R.id.btnRecPlay);
		// The newest player is the one created by btnRecPlay to play back the recording.
		assertTrue(last().isPlaying());

		host.click(R.id.btnSubmit);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirm dialog's positive button sends the upload, and settle lets the request
		// finish before the toast and the server data are read.
		host.settle();
		assertEquals(host.app.getString(R.string.upload_success), AppHost.toast());
		// The reply is stored under the key "5" in the card's replies, and state 3 is the state
		// expected right after sending.
		JSONObject reply = host.server.data().find("cards", "id", 106).getJSONObject("replies").getJSONObject("5");
		assertEquals(3, reply.getInt("reply_state"));
		AudioPlayer player = (AudioPlayer) tape.findViewById(R.id.oralPlayer);
		host.click(R.id.btnPlay);
		assertTrue(player.mediaPlayer.isPlaying());
		// The oral player's source must be the exact file the server recorded for the reply.
		assertEquals(DataSource.toDataSource(reply.getString("reply_file")), shadowOf(player.mediaPlayer).getDataSource());

		// Edits the server data directly to show a marked reply: state 4, score, comment and the
		// chosen options. The tape is then reopened from the feedback tab.
		reply.put("reply_state", 4).put("score", "88").put("comment", "Well read.").put("choose", new JSONObject("{\"7\":[\"2\"],\"8\":[\"1\"]}"));
		tape.onBackPressed();
		host.settle();
		host.click(R.id.feedbackBtn);
		openCard(106);
		tape = host.top(TapeActivity.class);
		assertEquals("88", ((TextView) tape.findViewById(R.id.score)).getText().toString());
		assertEquals("Well read.", ((TextView) tape.findViewById(R.id.message)).getText().toString());
		// The choose map set above drives improveView, and its first text view is expected to read
		// the matching label.
		assertEquals("Mind the endings", find(tape.findViewById(R.id.improveView), TextView.class, 0).getText().toString());
		host.click(R.id.btnSign);
		assertEquals(View.VISIBLE, tape.findViewById(R.id.signed).getVisibility());
		// Signing writes "5" into the card's signs array on the server and reveals the signed
		// marker.
		assertEquals("[5]", host.server.data().find("cards", "id", 106).getJSONArray("signs").toString());
		tape.onBackPressed();
		host.settle();
		// Once signed, card 106 moves to the signed tab.
		host.click(R.id.signedkBtn);
		assertEquals("[106]", ids(host.top()).toString());
	}

	@Test
	public void aRebuiltTapeReleasesThePlayersOfItsOldItems() throws Exception {
		// Adds an item of type 2 to card 106 before the tape opens, so the tape builds a
		// MediaPlayer for it at mpList index 0.
		host.server.data().find("cards", "id", 106).getJSONObject("data").getJSONObject("content").getJSONArray("items")
				.put(new JSONObject().put("type", 2).put("content", "http://127.0.0.1/hen.mp3"));
		TapeActivity tape = tape(106);
		MediaPlayer item = tape.mpList.get(0);
		record();
		host.click(R.id.btnSubmit);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// After a successful submit the tape rebuilds its items. The new list holds a new player,
		// and the old one must have been released, which leaves its shadow in state END.
		assertTrue(tape.mpList.get(0) != item);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(item).getState());
	}

	@Test
	public void aRefusedReplyShowsWhyAndCanBeSentAgain() throws Exception {
		TapeActivity tape = tape(106);
		record();
		// Marks the reply as state 4 on the server after recording but before sending. The server
		// then refuses the upload, the dialog message ends with its reason, and submit stays
		// enabled.
		host.server.data().find("cards", "id", 106).put("replies", new JSONObject("{\"5\":{\"reply_state\":4}}"));
		host.click(R.id.btnSubmit);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().endsWith("The teacher has already marked this homework."));
		assertTrue(tape.findViewById(R.id.btnSubmit).isEnabled());
	}

	@Test
	public void leavingWhileRecordingStopsTheRecorder() throws Exception {
		TapeActivity tape = tape(106);
		AudioRec rec = (AudioRec) tape.findViewById(R.id.oral_rec);
		host.click(R.id.btnRec);
		assertTrue(rec.isRecording());
		// Back while recording only shows the on_air toast and keeps the activity open.
		tape.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(host.app.getString(R.string.on_air), AppHost.toast());
		assertFalse(tape.isFinishing());

		// Pausing stops the recorder, so the shared RecData no longer reports on air.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(tape);
		host.settle();
		assertFalse(RecData.getData(Singleton.getOperationData()).onAir());
		assertTrue(tape.findViewById(R.id.btnSubmit).isEnabled());
		// Resumes the activity again before stop closes the host.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(tape);
	}

	@Test
	public void questionnaireIsCheckedSentAndShownRead() throws Exception {
		group(11);
		openCard(R.id.officialMsgList, 110);
		Question form = (Question) host.top().findViewById(R.id.question);
		// each question shows once: the first has three options
		assertNull(find(form, RadioButton.class, 3));
		// The form's last child is its submit button. Sending with nothing filled shows the
		// NeedFill toast and stores no answers.
		form.getChildAt(form.getChildCount() - 1).performClick();
		assertTrue(AppHost.toast().startsWith(host.app.getString(R.string.questionnaire_NeedFill)));
		host.settle();
		assertEquals(0, host.server.data().find("questionnaires", "qid", 1).getJSONObject("answers").length());

		// Looked up again from the current top activity instead of reusing the earlier reference.
		form = (Question) host.top().findViewById(R.id.question);
		// Picks radio index 1 and check boxes 0 and 3, all counted from zero across the whole
		// form.
		find(form, RadioButton.class, 1).performClick();
		find(form, CheckBox.class, 0).performClick();
		find(form, CheckBox.class, 3).performClick();
		find(form, EditText.class, 0).setText("More fruit, please.");
		form.getChildAt(form.getChildCount() - 1).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// Answers are stored 1-based per question: radio index 1 becomes "2", check boxes 0 and 3
		// become "1,4" joined by a comma, and the text is kept as typed.
		assertEquals("{\"1\":\"2\",\"2\":\"1,4\",\"3\":\"More fruit, please.\"}",
				host.server.data().find("questionnaires", "qid", 1).getJSONObject("answers").getJSONObject("5").toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button of the follow-up dialog closes it, so the card can be opened again
		// from the list.
		host.settle();

		openCard(R.id.officialMsgList, 110);
		form = (Question) host.top(Questionnaire.class).findViewById(R.id.question);
		// A sent questionnaire reopens read-only: answers are checked but disabled, the text is
		// kept, and submit is hidden.
		assertTrue(find(form, RadioButton.class, 1).isChecked());
		assertFalse(find(form, RadioButton.class, 1).isEnabled());
		assertTrue(find(form, CheckBox.class, 3).isChecked());
		assertEquals("More fruit, please.", find(form, EditText.class, 0).getText().toString());
		assertEquals(View.GONE, form.getChildAt(form.getChildCount() - 1).getVisibility());
	}

	/** Opens the oral homework from the school page's homework list. */
	private TapeActivity tape(int id) {
		group(1);
		filter(R.string.rec);
		openCard(id);
		return host.top(TapeActivity.class);
	}

	/** Records a few seconds: the recorder's file gets the sound, as the microphone would write it. */
	private void record() throws Exception {
		host.click(R.id.btnRec);
		// Writes to the file the shared RecData hands out, between the two clicks that start and
		// stop recording.
		File voice = RecData.getData(Singleton.getOperationData()).getAudioFile();
		FileOutputStream out = new FileOutputStream(voice);
		out.write(new byte[3000]);
		out.close();
		// Lets 500 ms pass between starting and stopping the recording.
		host.wait(500);
		host.click(R.id.btnRec);
	}

	private MediaPlayer last() {
		// Throws if no player has been created yet.
		return players.get(players.size() - 1);
	}

	/** Opens the followed group with the gid from the main tabs' list. */
	private void group(int gid) {
		openItem(R.id.list, "gid", gid);
	}

	private void openCard(int id) {
		openCard(android.R.id.list, id);
	}

	private void openCard(int list, int id) {
		openItem(list, "id", id);
	}

	private void openItem(int id, String key, int value) {
		ListView list = (ListView) host.top().findViewById(id);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof JSONObject && ((JSONObject) list.getAdapter().getItem(i)).optInt(key) == value) {
				list.performItemClick(null, i, i);
				host.settle();
				return;
			}
		// Fails the test at once when no row matches, instead of going on with the wrong screen.
		throw new AssertionError("no row with " + key + " " + value);
	}

	/** Picks the item with the label from the group page's filter popup. */
	private void filter(int label) {
		host.click(R.id.groupSelect);
		// The filter list is the first ListView inside the latest popup window, which is opened by
		// the groupSelect click.
		ListView list = find((View) shadowOf(host.app).getLatestPopupWindow().getContentView(), ListView.class, 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (host.app.getString(label).equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				host.settle();
				return;
			}
		throw new AssertionError("no item " + host.app.getString(label));
	}

	/** The action bar icon that shows the drawable. */
	private ImageView icon(int drawable) {
		// The loop ends only on a match. If no icon matches, find eventually returns null and
		// getDrawable throws a NullPointerException.
		for (int i = 0;; i++) {
			ImageView v = find(host.top().getWindow().getDecorView(), ImageView.class, i);
			// Matches the resource id the shadow drawable was created from, not its pixels.
			if (v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == drawable)
				return v;
		}
	}

	/** The ids of the cards a screen's list shows. */
	private static List<Integer> ids(android.app.Activity a) {
		ListAdapter l = ((ListView) a.findViewById(android.R.id.list)).getAdapter();
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < l.getCount(); i++)
			if (l.getItem(i) instanceof JSONObject)
				ids.add(((JSONObject) l.getItem(i)).optInt("id"));
		return ids;
	}

	/** The n-th view of the class in the tree, depth first. */
	private static <T> T find(View v, Class<T> cls, int n) {
		List<T> all = new ArrayList<T>();
		collect(v, cls, all);
		// n counts from zero. Null is returned when fewer than n + 1 views match.
		return n < all.size() ? all.get(n) : null;
	}

	private static <T> void collect(View v, Class<T> cls, List<T> all) {
		// The parent is added before its children, so index 0 can be the starting view itself.
		if (cls.isInstance(v))
			all.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), cls, all);
	}
}
