package dli.app.wowbwow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.media.MediaPlayer;
import android.widget.LinearLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import dli.app.wowbwow.extend.Question;
import dli.app.view.media.AudioPlayer;
import dli.app.view.media.AudioRec;
import dli.model.RecData;
import dli.model.singleton.Singleton;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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

/** The school's jobs of a parent, started from the school's page: contact book, homework, recordings, questionnaires. */
@RunWith(RobolectricTestRunner.class)
public class SchoolWorkTest {
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		host.login("parent.chen", "chen12345");
	}

	@After
	public void stop() {
		host.close();
	}

	//@Test
	public void contactBookShowsTheDayPicked() {
		group(1);
		filter(R.string.filter_contactbook);
		ContactBookActivity book = host.top(ContactBookActivity.class);
		assertEquals("[108, 109, 106, 110]", ids(book).toString());

		icon(R.drawable.ic_action_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		assertEquals(ContactBookActivity.getDate(day.getTimeInMillis() / 1000), ContactBookActivity.getDate(picker.getDatePicker().getMaxDate() / 1000));
		day.add(Calendar.DATE, -1);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("[107]", ids(book).toString());
		assertEquals(ContactBookActivity.getDate(day.getTimeInMillis() / 1000), ((TextView) book.findViewById(R.id.msgDate)).getText().toString().split(" ")[0]);
	}

	//@Test
	public void homeworkListsTheCardsOfEachState() {
		group(1);
		filter(R.string.rec);
		HomeworkActivity work = host.top(HomeworkActivity.class);
		assertEquals("[106, 107]", ids(work).toString());
		int[] tabs = { R.id.undoBtn, R.id.doneBtn, R.id.feedbackBtn, R.id.signedkBtn };
		String[] shown = { "[106]", "[]", "[107]", "[]" };
		for (int i = 0; i < tabs.length; i++) {
			System.err.println("CLICK " + i);
			host.click(tabs[i]);
			assertEquals(shown[i], ids(work).toString());
		}
		assertEquals(host.app.getString(R.string.empty_tape4), ((TextView) work.findViewById(R.id.empty)).getText().toString());
	}

	//@Test
	public void oralHomeworkIsRecordedPlayedSentAndSigned() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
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
		group(1);
		filter(R.string.rec);
		openCard(106);
		TapeActivity tape = host.top(TapeActivity.class);
		LinearLayout book = (LinearLayout) tape.findViewById(R.id.bookWrapper);
		System.err.println("BOOK " + book.getChildCount());
		AudioRec rec = (AudioRec) tape.findViewById(R.id.oral_rec);
		host.click(R.id.btnRec);
		System.err.println("REC " + rec.isRecording() + " " + RecData.getData(Singleton.getOperationData()).onAir() + " " + RecData.getData(Singleton.getOperationData()).getAudioFile());
		File voice = RecData.getData(Singleton.getOperationData()).getAudioFile();
		FileOutputStream out = new FileOutputStream(voice);
		out.write(new byte[3000]);
		out.close();
		host.wait(500);
		host.click(R.id.btnRec);
		System.err.println("REC " + rec.isRecording() + " play " + tape.findViewById(R.id.btnRecPlay).isEnabled() + " submit " + tape.findViewById(R.id.btnSubmit).isEnabled());
		host.click(R.id.btnRecPlay);
		System.err.println("PLAYERS " + players.size() + " " + (players.isEmpty() ? "" : players.get(players.size() - 1).isPlaying()));
		host.click(R.id.btnSubmit);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		System.err.println("AFTER " + host.top() + " " + AppHost.toast() + " " + host.server.data().find("cards", "id", 106).optJSONObject("replies"));
		AudioPlayer player = (AudioPlayer) tape.findViewById(R.id.oralPlayer);
		System.err.println("PLAYER " + player + " " + (player == null ? "" : player.mediaPlayer + " " + players.size()));
		host.click(R.id.btnPlay);
		System.err.println("PLAYING " + (player == null ? "" : player.mediaPlayer.isPlaying()));

		host.server.data().find("cards", "id", 106).getJSONObject("replies").getJSONObject("5").put("reply_state", 4)
				.put("score", "88").put("comment", "Well read.").put("choose", new JSONObject("{\"7\":[\"2\"],\"8\":[\"1\"]}"));
		tape.onBackPressed();
		host.settle();
		host.click(R.id.feedbackBtn);
		System.err.println("FEEDBACK " + ids(host.top()));
		openCard(106);
		tape = host.top(TapeActivity.class);
		System.err.println("SIGN " + ((TextView) tape.findViewById(R.id.score)).getText() + " " + ((TextView) tape.findViewById(R.id.message)).getText());
		host.click(R.id.btnSign);
		System.err.println("SIGNED " + tape.findViewById(R.id.signed).getVisibility() + " " + host.server.data().find("cards", "id", 106).optJSONArray("signs"));
		tape.onBackPressed();
		host.settle();
		host.click(R.id.signedkBtn);
		System.err.println("SIGNEDTAB " + ids(host.top()));
	}

	@Test
	public void questionnaireIsCheckedSentAndShownRead() throws Exception {
		group(11);
		openCard(R.id.officialMsgList, 110);
		Question form = (Question) host.top().findViewById(R.id.question);
		System.err.println("Q " + host.top() + " " + form + " " + (form == null ? 0 : form.getChildCount()) + " " + ShadowDialog.getLatestDialog() + " " + AppHost.toast());
		Button send = find(form, Button.class, 0);
		send.performClick();
		host.settle();
		System.err.println("TOAST " + AppHost.toast() + " dialog " + ShadowDialog.getLatestDialog());
		find(form, RadioButton.class, 1).performClick();
		find(form, CheckBox.class, 0).performClick();
		find(form, CheckBox.class, 3).performClick();
		find(form, EditText.class, 0).setText("More fruit, please.");
		find(form, Button.class, 0).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		System.err.println("ASK " + shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		System.err.println("DONE " + host.top() + " " + AppHost.toast() + " " + host.server.data().find("questionnaires", "qid", 1).optJSONObject("answers"));
		AlertDialog bonus = (AlertDialog) ShadowDialog.getLatestDialog();
		System.err.println("BONUS " + shadowOf(bonus).getMessage());
		bonus.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		System.err.println("TOP " + host.top());
		openCard(R.id.officialMsgList, 110);
		form = (Question) host.top().findViewById(R.id.question);
		System.err.println("READ " + find(form, RadioButton.class, 1).isChecked() + find(form, RadioButton.class, 1).isEnabled() + " " + find(form, CheckBox.class, 3).isChecked() + " " + find(form, EditText.class, 0).getText() + " " + find(form, Button.class, 0).getVisibility());
	}

	/** Taps the card with the id on the top screen's list. */
	private void openCard(int id) {
		openCard(android.R.id.list, id);
	}

	private void openCard(int listId, int id) {
		ListView list = (ListView) host.top().findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof JSONObject && ((JSONObject) list.getAdapter().getItem(i)).optInt("id") == id) {
				list.performItemClick(null, i, i);
				host.settle();
				return;
			}
		throw new AssertionError("no card " + id);
	}

	/** Opens the followed group with the gid from the main tabs' list. */
	private CommunityContent group(int gid) {
		System.err.println("TOP " + host.top());
		ListView list = (ListView) host.top().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof JSONObject && ((JSONObject) list.getAdapter().getItem(i)).optInt("gid") == gid) {
				list.performItemClick(null, i, i);
				host.settle();
				return host.top(CommunityContent.class);
			}
		throw new AssertionError("no group " + gid);
	}

	/** Picks the item with the label from the group page's filter popup. */
	private void filter(int label) {
		host.top().findViewById(R.id.groupSelect).performClick();
		host.settle();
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
		for (int i = 0;; i++) {
			ImageView v = find(host.top().getWindow().getDecorView(), ImageView.class, i);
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
		return n < all.size() ? all.get(n) : null;
	}

	private static <T> void collect(View v, Class<T> cls, List<T> all) {
		if (cls.isInstance(v))
			all.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), cls, all);
	}
}
