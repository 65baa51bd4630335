/*
 * Robolectric tests that drive the app's card-writing screens as a user would, against the fake
 * server that AppHost holds, and then check both the screens and the server's JSON data. A new
 * AppHost is built before each test and closed after it. The helpers tap list rows by a JSON
 * value, open the action bar's popup and pick an item by its label, search view trees for a text,
 * and scroll a list so it loads its next page. The tests cover text, picture and link cards,
 * parent shares for a child's class, a post the server refuses, the favourites list, and the card
 * filter screen by type and by class. After each action the test calls host.settle, so later
 * assertions see the finished state.
 */
package dli.app.wowbwow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dli.app.tool.cropper.CropActivity;

/** Writing cards and parent shares, my favourites, cards by type or by a child's class. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardWriteTest {
	/**
	 * The app under test and its fake server, replaced before every test and closed after it, so
	 * no data or screen carries over from one test to the next.
	 */
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
	}

	@After
	public void stop() {
		host.close();
	}

	/**
	 * Resolves a string resource through the app, so assertions compare against the same text the
	 * screens show.
	 */
	private String str(int id) {
		return host.app.getString(id);
	}

	/**
	 * Looks the field up on whichever activity is on top at call time, so it must be called only
	 * once the screen holding the field has been reached.
	 */
	private void type(int id, String text) {
		((EditText) host.top().findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	/**
	 * getDeclaredField searches only the given class and not its superclasses, so callers pass the
	 * exact declaring class: the activity's own class for its popups, AbsListView for the scroll
	 * listener.
	 */
	private static Object field(Class<?> cls, Object o, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Taps the row of the list whose item (a JSON object) has the value under the key. */
	private void tap(ListView l, String key, String value) {
		// Walks every adapter position, not only the rows on screen, so a match is found even when
		// it is scrolled out of view.
		for (int i = 0; i < l.getCount(); i++) {
			Object o = l.getItemAtPosition(i);
			// Items that are not JSON objects are skipped, and optString gives an empty string for
			// a missing key, so a row without the key never matches a non-empty value.
			if (o instanceof JSONObject && value.equals(((JSONObject) o).optString(key))) {
				// getChildAt counts only visible children, so the adapter position is shifted by
				// the first visible position; with the first visible at 2, position 5 is child 3.
				l.performItemClick(l.getChildAt(i - l.getFirstVisiblePosition()), i, l.getItemIdAtPosition(i));
				// Lets the screen or handler started by the click finish before the caller checks
				// the result.
				host.settle();
				return;
			}
		}
		throw new AssertionError("no row " + value);
	}

	/**
	 * Depth-first search that returns the first TextView, Button included, whose whole text equals
	 * the given text, or null when none does.
	 */
	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = withText(((ViewGroup) v).getChildAt(i), text);
			if (r != null)
				return r;
		}
		return null;
	}

	/** Logs in as parent.chen and opens a followed group from the first tab. */
	private CommunityContent openGroup(String name) {
		host.login("parent.chen", "chen12345");
		tap((ListView) host.top().findViewById(R.id.list), "name", name);
		return host.top(CommunityContent.class);
	}

	/** Taps the action bar's last icon, then the item of the popup it shows. */
	private void menu(String popup, int item) throws Exception {
		// The activity is captured before the click, so the popup is read from the screen that
		// owns the action bar even if the top activity changes.
		Activity a = host.top();
		ViewGroup icons = (ViewGroup) a.findViewById(R.id.iconGroup);
		((ViewGroup) icons.getChildAt(icons.getChildCount() - 1)).getChildAt(0).performClick();
		host.settle();
		// The popup is held in a private field of the activity, named by the caller, such as
		// cardOption or morePopup.
		ListPopupWindow w = (ListPopupWindow) field(a.getClass(), a, popup);
		ListAdapter items = w.getListView().getAdapter();
		// Each adapter item is compared as a string with the resource label, so this works only
		// where the popup's items are the label strings themselves.
		for (int i = 0; i < items.getCount(); i++)
			if (str(item).equals(items.getItem(i))) {
				w.performItemClick(i);
				host.settle();
				return;
			}
		throw new AssertionError("no item " + str(item));
	}

	/** Scrolls the list to its last row and lets it come to rest there. */
	private void scrollToEnd(ListView l) throws Exception {
		// setSelection jumps straight to the last row and does not report any scroll state change
		// on its own.
		l.setSelection(l.getCount() - 1);
		host.settle();
		((AbsListView.OnScrollListener) field(AbsListView.class, l, "mOnScrollListener")).onScrollStateChanged(l,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// After layout, the list's own scroll listener is fetched from AbsListView's private field
		// and told that scrolling went idle, as a lifted finger would report. In the tests here
		// this is what makes a list fetch its next page (11 rows become 13), and the second settle
		// lets that page arrive.
		host.settle();
	}

	/**
	 * Reads the whole stream into memory in 4096-byte chunks, stops once read returns zero or
	 * less, and closes the stream before returning.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}

	@Test
	public void aTextCardIsCheckedPostedToTheWallAndEdited() throws Exception {
		CommunityContent wall = openGroup("Reading Club");
		host.click(R.id.fab);
		// Sending with nothing filled in is refused with the first hint; the title and then the
		// content are checked in that order, and only with both set does the card go out.
		host.click(R.id.menuStr);
		assertEquals(str(R.string.card_add_hint_1), AppHost.toast());
		type(R.id.cardTitle, "Our trip");
		host.click(R.id.menuStr);
		assertEquals(str(R.string.card_add_hint_2), AppHost.toast());
		type(R.id.cardContent, "We went to the zoo.");
		host.click(R.id.menuStr);
		assertEquals(str(R.string.card_add_success_hint), AppHost.toast());
		// On success the add screen closes and the same wall instance is back on top.
		assertSame(wall, host.top());
		JSONObject card = host.server.data().find("cards", "title", "Our trip");
		// The card is stored under the Reading Club's group id, the same gid 21 that
		// CommunityCardTest edits for that club.
		assertEquals(21, card.getInt("gid"));
		assertEquals("We went to the zoo.", card.getString("content"));
		ListView list = (ListView) wall.findViewById(R.id.officialMsgList);
		// The new card is the wall's item at position 1.
		assertEquals(card.getInt("id"), ((JSONObject) list.getItemAtPosition(1)).getInt("id"));

		tap(list, "title", "Our trip");
		// Opens the card's own popup and picks edit, which brings back the add screen filled with
		// the card's current title and content.
		menu("cardOption", R.string.card_option_edit);
		assertEquals("Our trip", text(R.id.cardTitle));
		assertEquals("We went to the zoo.", text(R.id.cardContent));
		type(R.id.cardTitle, "Our zoo trip");
		type(R.id.cardContent, "We saw the lions.");
		host.click(R.id.menuStr);
		assertEquals(str(R.string.card_edited_hint), AppHost.toast());
		assertNotNull(host.top(CardDetailActivity.class));
		assertEquals("Our zoo trip", text(R.id.msgTitle));
		// The card was fetched before the edit, so these checks rely on find returning the
		// server's live JSON object rather than a snapshot.
		assertEquals("Our zoo trip", card.getString("title"));
		assertEquals("We saw the lions.", card.getString("content"));
	}

	@Test
	public void aPictureCardIsPickedCroppedUploadedAndShownOnTheWall() throws Exception {
		CommunityContent wall = openGroup("Reading Club");
		host.click(R.id.fab);
		CardAddActivity add = host.top(CardAddActivity.class);
		type(R.id.cardTitle, "Our drawing");
		// The picture button opens a chooser dialog; its album entry starts a content picker for a
		// result.
		host.click(R.id.extraImage);
		ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
		// the gallery's part: it answers the picker with a small PNG
		ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		File png = new File(host.app.getFilesDir(), "drawing.png");
		// A 40 by 30 blue bitmap is saved as a PNG in the app's files directory for the picker to
		// return.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		host.settle();
		// The crop screen is confirmed with its OK button, found by text because the test does not
		// know its id.
		withText(host.top(CropActivity.class).getWindow().getDecorView(), str(android.R.string.ok)).performClick();
		host.settle();
		assertSame(add, host.top());
		View preview = ((ViewGroup) add.findViewById(R.id.imageDisPlay)).getChildAt(0);
		// The first child of the preview area shows the picked picture before the card is sent.
		assertEquals(View.VISIBLE, preview.findViewById(R.id.extraImage).getVisibility());

		host.click(R.id.menuStr);
		assertSame(wall, host.top());
		JSONObject card = host.server.data().find("cards", "title", "Our drawing");
		// Picture cards are stored with type 100, the same type CommunityCardTest's picture card
		// fixture uses.
		assertEquals(100, card.getInt("type"));
		String uri = card.getJSONObject("data").getString("uri");
		// The stored picture is downloaded again through the URL the server saved, to check what
		// was actually uploaded.
		byte[] stored = read(new URL(uri).openStream());
		Bitmap cropped = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		// The 40 by 30 picture arrives as 32 by 24, the same 4:3 shape at 0.8 of its size.
		assertEquals(32, cropped.getWidth());
		assertEquals(24, cropped.getHeight());
		ListView list = (ListView) wall.findViewById(R.id.officialMsgList);
		JSONObject row = (JSONObject) list.getItemAtPosition(1);
		assertEquals(uri, row.getJSONObject("data").getString("uri"));
		// Building row 1's view directly shows whether the wall renders a thumbnail for the new
		// card.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.img_thub2).getVisibility());
	}

	@Test
	public void aLinkCardIsPostedWithItsLinkAndAnEmojiLinkIsRefused() throws Exception {
		CommunityContent wall = openGroup("Reading Club");
		host.click(R.id.fab);
		type(R.id.cardTitle, "Library books");
		host.click(R.id.extraLink);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText link = (EditText) shadowOf(dialog).getView();
		// The text ends in a surrogate pair, a single emoji, so the link must be refused.
		link.setText("example.org/\uD83D\uDE00");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// The refusal comes as an alert whose message contains the hasEmoji text; no link is kept.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(str(R.string.hasEmoji)));
		host.click(R.id.extraLink);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("example.org/books");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("http://example.org/books", text(R.id.extraLinkUrl));

		host.click(R.id.menuStr);
		assertSame(wall, host.top());
		JSONObject card = host.server.data().find("cards", "title", "Library books");
		// The link is sent to the server under goto_uri, not in the card's content.
		assertEquals("http://example.org/books", card.getString("goto_uri"));
		ListView list = (ListView) wall.findViewById(R.id.officialMsgList);
		assertEquals(card.getInt("id"), ((JSONObject) list.getItemAtPosition(1)).getInt("id"));
		View row = list.getAdapter().getView(1, null, list);
		// The wall row for a link card shows the link block with the full URL as its title.
		assertEquals(View.VISIBLE, row.findViewById(R.id.msgGoTo).getVisibility());
		assertEquals("http://example.org/books", ((TextView) row.findViewById(R.id.msgGoToTitle)).getText().toString());
	}

	@Test
	public void aParentShareIsWrittenForAClassPickedOnTheSchoolPageAndFromItsCard() throws Exception {
		openGroup("Sunny Hill Primary School");
		// On the school's page the popup's communication item opens the parent share screen.
		menu("morePopup", R.string.communication);
		Spinner classes = (Spinner) host.top(ParentShareAddActivity.class).findViewById(R.id.spinnerGroup);
		// Only one class is offered, labelled with the child's name and class.
		assertEquals(1, classes.getCount());
		assertEquals("【 Chen Amy 】 Class 1A", ((TextView) classes.getSelectedView().findViewById(R.id.txt_group_name)).getText().toString());
		// today's share the teacher has not answered yet comes back for editing
		assertEquals("Amy read two chapters tonight.", text(R.id.editContent));
		// Emptying the content and sending is refused with an alert that starts with the
		// enter_content text.
		type(R.id.editContent, "");
		host.click(R.id.menuStr);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(str(R.string.enter_content)));
		type(R.id.editContent, "Amy read three chapters.");
		host.click(R.id.menuStr);
		assertEquals(str(R.string.upload_success), AppHost.toast());
		assertNotNull(host.top(CommunityContent.class));
		// Card 108 still holds one task, so resending the same day's unanswered share replaced it
		// rather than adding a second.
		JSONArray tasks = host.server.data().find("cards", "id", 108).getJSONObject("data").getJSONArray("tasks");
		assertEquals(1, tasks.length());
		assertEquals("Amy read three chapters.", tasks.getJSONObject(0).getString("task"));

		// Closing the school page returns to the main tabs, where the class itself is opened next.
		host.top().finish();
		host.settle();
		tap((ListView) host.top().findViewById(R.id.list), "name", "Class 1A");
		tap((ListView) host.top().findViewById(R.id.officialMsgList), "id", "108");
		assertNotNull(host.top(ParentShareAddActivity.class));
		// Opened from its card, the share screen shows the class as fixed text instead of a
		// spinner.
		assertEquals("【 Chen Amy 】 Class 1A", text(R.id.txtDefaultGroup));
		assertEquals("Amy read three chapters.", text(R.id.editContent));
		type(R.id.editContent, "Amy read three chapters and drew the hen.");
		host.click(R.id.menuStr);
		assertEquals(str(R.string.upload_success), AppHost.toast());
		// tasks was read before this edit, so the check relies on the server changing that same
		// array in place.
		assertEquals("Amy read three chapters and drew the hen.", tasks.getJSONObject(0).getString("task"));
	}

	@Test
	public void aFullDayOfSharesLocksTheShareScreen() throws Exception {
		// The same answered task, with a comment and a status, is put three times into card 108 to
		// fill the day.
		JSONObject answered = new JSONObject().put("task", "Read.").put("comment", "Well done.").put("status", "1");
		host.server.data().find("cards", "id", 108).getJSONObject("data")
				.put("tasks", new JSONArray().put(answered).put(answered).put(answered));
		openGroup("Sunny Hill Primary School");
		menu("morePopup", R.string.communication);
		// The share box shows a warning built from two strings around the count 3, and both the
		// box and the send button are disabled.
		assertEquals(str(R.string.warning_over_items_1) + "3" + str(R.string.warning_over_items_2), text(R.id.editContent));
		assertFalse(host.top().findViewById(R.id.editContent).isEnabled());
		assertFalse(host.top().findViewById(R.id.menuStr).isEnabled());
	}

	@Test
	public void aCardTheServerRefusesKeepsTheScreenOpenToSendAgain() throws Exception {
		host.login("parent.wang", "wang12345");
		tap((ListView) host.top().findViewById(R.id.list), "name", "Reading Club");
		host.click(R.id.fab);
		// meanwhile the club's manager lets only managers post
		host.server.data().find("groups", "gid", 21).put("post_perm", 0);
		type(R.id.cardTitle, "Swap books");
		type(R.id.cardContent, "Bring one, take one.");
		host.click(R.id.menuStr);
		// The toast ends with the server's own message.
		assertTrue(AppHost.toast().endsWith("Only the group's managers can post here."));
		assertNotNull(host.top(CardAddActivity.class));
		// The screen stays open, the send button is enabled again and the typed title is kept, so
		// the user can send again.
		assertTrue(host.top().findViewById(R.id.menuStr).isEnabled());
		assertEquals("Swap books", text(R.id.cardTitle));
	}

	@Test
	public void myFavouritesListTheFavouritedCardsOpenOneAndRefreshAnew() throws Exception {
		// Marks cards 103 and 101 as favourited, in the entry format the server data uses.
		host.server.data().find("cards", "id", 103).put("favorites", new JSONArray().put("4/4"));
		host.server.data().find("cards", "id", 101).put("favorites", new JSONArray().put("4/5"));
		host.login("parent.chen", "chen12345");
		((TabHost) host.top().findViewById(R.id.tabhost)).setCurrentTabByTag(str(R.string.fragment_title_my));
		host.settle();
		View row = withText(host.top().getWindow().getDecorView(), str(R.string.my_favorite));
		// Walks up from the label to the view whose parent is the ListView, because
		// performItemClick needs that row view and its position.
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		ListView my = (ListView) row.getParent();
		my.performItemClick(row, my.getPositionForView(row), 0);
		host.settle();
		MyFavoriteActivity favourites = host.top(MyFavoriteActivity.class);
		ListView list = (ListView) favourites.findViewById(R.id.msgWallList);
		// The favourites screen lists three rows, with Book of the month first.
		assertEquals(3, list.getCount());
		assertEquals("Book of the month", ((JSONObject) list.getItemAtPosition(0)).getString("title"));
		assertEquals(5, ((JSONObject) list.getItemAtPosition(1)).getInt("assign_uid"));

		tap(list, "title", "Field trip on Friday");
		assertEquals("Field trip on Friday", text(R.id.msgTitle));
		host.top().finish();
		host.settle();
		assertSame(favourites, host.top());
		// Coming back from a card leaves the favourites screen and its list as they were.
		assertEquals("Field trip on Friday", ((JSONObject) list.getItemAtPosition(1)).getString("title"));

		// Card 103 is removed from the favourites on the server only; the screen does not learn of
		// it until it refreshes.
		host.server.data().find("cards", "id", 103).put("favorites", new JSONArray());
		((ViewGroup) ((ViewGroup) favourites.findViewById(R.id.iconGroup)).getChildAt(0)).getChildAt(0).performClick();
		host.settle();
		assertEquals(2, list.getCount());
		assertEquals("Field trip on Friday", ((JSONObject) list.getItemAtPosition(0)).getString("title"));
	}

	@Test
	public void cardsOfOneTypeArePagedAndCardsOfAChildsClassOpenTheirScreens() throws Exception {
		// Clones card 110 eleven times with ids 200 to 210, titles Survey 0 to Survey 10 and
		// rising created values, so the type has more cards than one page holds.
		JSONArray cards = host.server.data().db.getJSONArray("cards");
		for (int i = 0; i < 11; i++)
			cards.put(new JSONObject(host.server.data().find("cards", "id", 110).toString()).put("id", 200 + i)
					.put("title", "Survey " + i).put("created", 1717000000 + i));
		host.login("parent.chen", "chen12345");
		// as MsgFilterFragment starts it for a card type
		host.top().startActivityForResult(new Intent(host.app, CardFilterActivity.class).putExtra("cardType", 305)
				.putExtra("cardName", "Questionnaires"), 0);
		host.settle();
		ListView list = (ListView) host.top(CardFilterActivity.class).findViewById(android.R.id.list);
		// The first page shows 11 rows; scrolling to its end loads more, giving 13.
		assertEquals(11, list.getCount());
		scrollToEnd(list);
		assertEquals(13, list.getCount());
		// Survey 0 has the smallest created value of the clones and is tapped only after the
		// second page has loaded.
		tap(list, "title", "Survey 0");
		Questionnaire questionnaire = host.top(Questionnaire.class);
		// Opening a questionnaire card starts the questionnaire screen with the card's qid and the
		// child's assign_uid as extras.
		assertEquals(1, questionnaire.getIntent().getIntExtra("qid", 0));
		assertEquals(5, questionnaire.getIntent().getIntExtra("assign_uid", 0));
		questionnaire.finish();
		// Both the questionnaire and the filter screen are closed, so the next filter screen
		// starts from the main tabs.
		host.top().finish();
		host.settle();

		// as MsgFilterFragment starts it for a child's class
		host.top().startActivityForResult(new Intent(host.app, CardFilterActivity.class).putExtra("uid", 5)
				.putExtra("gid", 11).putExtra("name", "Chen Amy"), 0);
		host.settle();
		list = (ListView) host.top(CardFilterActivity.class).findViewById(android.R.id.list);
		assertEquals(11, list.getCount());
		// All rows but the last must belong to class 11, the gid passed in.
		for (int i = 0; i < list.getCount() - 1; i++)
			assertEquals(11, ((JSONObject) list.getItemAtPosition(i)).getInt("assign_gid"));
		tap(list, "title", "Read aloud: The Little Red Hen");
		TapeActivity tape = host.top(TapeActivity.class);
		// A read-aloud card opens the recording screen with the card's id as msgID and the child's
		// uid.
		assertEquals(106, tape.getIntent().getIntExtra("msgID", 0));
		assertEquals(5, tape.getIntent().getIntExtra("assign_uid", 0));
	}
}
