/*
 * Robolectric tests of a community's card wall and of a single card, reached from the main tabs'
 * followed list through AppHost and its fake server. Each test seeds or changes the server's JSON
 * before or during the run, acts on the top activity with helpers that tap list rows by their
 * data, pick popup and dialog items and scroll lists to load more, and then checks both what the
 * screens show and what the server stored. The tests cover paging of walls and comments, the card
 * filter, following, likes, favourites, signing, comments with pictures, reports, sticky, delete
 * and recover, saving a full-screen picture, links and adverts. After each action the test calls
 * host.settle so the app and its server exchange finish before anything is asserted.
 */
package dli.app.wowbwow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** A community's card wall and a card, started from the main tabs' followed list. */
@RunWith(RobolectricTestRunner.class)
public class CommunityCardTest {
	/**
	 * A fresh app and fake server for each test, built in start and closed in stop.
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

	@Test
	public void aFollowedGroupShowsItsHeaderAndCardsPageByPage() throws Exception {
		// Adds eleven older notes to the Reading Club, so its wall holds more cards than one page.
		for (int i = 0; i < 11; i++)
			host.server.data().db.getJSONArray("cards").put(new JSONObject().put("id", 200 + i).put("gid", 21)
					.put("uid", 4).put("type", 101).put("title", "Old note " + i).put("created", 1700000000 + i));
		host.login("parent.wang", "wang12345");
		tap(R.id.list, "Reading Club");
		assertEquals("Reading Club", text(R.id.communityName).toString());
		// The header shows the group's name, its description in an expandable text view, and a
		// loaded icon.
		assertEquals("A book a month", ((dli.ui.expandabletextview.ExpandableTextView) host.top().findViewById(R.id.expand_text_view)).getText().toString());
		assertNotNull(((android.widget.ImageView) host.top().findViewById(R.id.communityIcon)).getDrawable());
		ListView wall = list(R.id.officialMsgList);
		// The first page shows 10 cards. Old note 10, the latest of the added notes, comes right
		// after the three seeded cards.
		assertEquals(10, cards(wall).size());
		assertEquals("[Library visit, Book of the month, Points for books, Old note 10]", cards(wall).subList(0, 4).toString());
		scrollToEnd(wall);
		// Scrolling to the end loads the rest: 3 seeded cards and 11 notes make 14, with the
		// oldest note last.
		assertEquals(14, cards(wall).size());
		assertEquals("Old note 0", cards(wall).get(13));
		host.top().onBackPressed();
		host.settle();
		// Leaving the wall marks its cards as read on the server; card 113's read list now holds
		// the user's id, checked as text.
		assertTrue(host.server.data().find("cards", "id", 113).getJSONArray("read").toString().contains("7"));
		assertFalse(host.top(MainTabActivity.class) == null);
		// Back on the followed list, the Reading Club row no longer shows any unread count.
		assertEquals(0, ((JSONObject) list(R.id.list).getAdapter().getItem(row(list(R.id.list), "Reading Club"))).optInt("unread"));
	}

	@Test
	public void theFilterNarrowsASchoolWallByCardType() {
		host.login("parent.chen", "chen12345");
		tap(R.id.list, "Sunny Hill");
		assertTrue(cards(list(R.id.officialMsgList)).contains("Field trip on Friday"));
		// The group selector opens a popup; the class filter leaves only the one class card.
		host.top().findViewById(R.id.groupSelect).performClick();
		popup(host.app.getString(R.string.filter_class));
		assertEquals("[Permission slip]", cards(list(R.id.officialMsgList)).toString());
	}

	@Test
	public void aGroupIsUnfollowedAndFollowedFromItsPage() throws Exception {
		host.login("parent.wang", "wang12345");
		tap(R.id.list, "Reading Club");
		menu();
		// Unfollowing asks for confirmation first; after it the follow bar shows and the server's
		// follow list lacks group 21.
		popup(host.app.getString(R.string.menu_unfollow));
		ok();
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.followLayout).getVisibility());
		assertFalse(host.server.data().find("users", "uid", 7).getJSONArray("follow").toString().contains("21"));
		// Tapping the follow bar follows the group again and hides the bar.
		host.click(R.id.followLayout);
		assertEquals(View.GONE, host.top().findViewById(R.id.followLayout).getVisibility());
		assertTrue(host.server.data().find("users", "uid", 7).getJSONArray("follow").toString().contains("21"));
		menu();
		popup(host.app.getString(R.string.menu_unfollow));
		ok();
		host.top().onBackPressed();
		host.settle();
		// After a second unfollow the main list no longer shows the Reading Club.
		assertEquals("[Sunny Hill Primary School, Class 2B, Parents' Forum]", groups().toString());
	}

	@Test
	public void aCardShowsItsContentPictureLikesAndCommentsPageByPage() throws Exception {
		// Twelve comments, two more than the first page of comments holds.
		pictureCard(12);
		host.login("parent.wang", "wang12345");
		tap(R.id.list, "Reading Club");
		tap(R.id.officialMsgList, "Our garden");
		assertEquals("Our garden", text(R.id.msgTitle).toString());
		assertEquals("Roses in June", text(R.id.msgDetail).toString());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.img_thub2).getVisibility());
		// The like count reads 1 because the fixture card is liked by its author.
		assertEquals("1" + host.app.getString(R.string.msgLikeCount), text(R.id.msgLikeCount).toString());
		assertEquals(10, rows(list(R.id.commentList)).size());
		scrollToEnd(list(R.id.commentList));
		// Scrolling the comments to the end loads the last two, so row 11 is the twelfth comment.
		assertEquals(12, rows(list(R.id.commentList)).size());
		assertEquals("Lovely 12", rows(list(R.id.commentList)).get(11).getString("comment"));
	}

	@Test
	public void aCardAndACommentAreLikedAndFavouritedAndACardIsSigned() throws Exception {
		host.login("parent.chen", "chen12345");
		tap(R.id.list, "Class 1A");
		tap(R.id.officialMsgList, "Field trip on Friday");
		JSONObject k = host.server.data().find("cards", "id", 101);
		// Card 101 starts out liked by this user, so the first tap removes the like and hides the
		// count, and the second puts it back.
		host.click(R.id.likeLayout);
		assertEquals("[]", k.getJSONArray("likes").toString());
		assertEquals(View.GONE, host.top().findViewById(R.id.msgLikeCount).getVisibility());
		host.click(R.id.likeLayout);
		assertEquals("1" + host.app.getString(R.string.msgLikeCount), text(R.id.msgLikeCount).toString());
		// Favouriting adds one entry to the card's favourites; a second tap removes it again.
		host.click(R.id.favoriteLayout);
		assertEquals("4/5", k.getJSONArray("favorites").getString(0));
		host.click(R.id.favoriteLayout);
		assertEquals("[]", k.getJSONArray("favorites").toString());
		commentOption(0, R.id.option_like);
		// A comment's like count is kept under the key totol, and it toggles between 1 and 0.
		assertEquals(1, rows(list(R.id.commentList)).get(0).getInt("totol"));
		commentOption(0, R.id.option_like);
		assertEquals(0, rows(list(R.id.commentList)).get(0).getInt("totol"));
		host.top().onBackPressed();
		host.settle();
		tap(R.id.officialMsgList, "Permission slip");
		assertEquals(host.app.getString(R.string.sign), text(R.id.msgSaP).toString());
		// Signing adds an entry to the card's signs, and the button text changes to the signed
		// text.
		host.click(R.id.msgSaP);
		assertEquals("[5]", host.server.data().find("cards", "id", 109).getJSONArray("signs").toString());
		assertEquals(host.app.getString(R.string.msg_signed), text(R.id.msgSaP).toString());
	}

	@Test
	public void commentsAreAddedWithTextAndPictureEditedAndDeleted() throws Exception {
		host.login("parent.wang", "wang12345");
		tap(R.id.list, "Reading Club");
		tap(R.id.officialMsgList, "Book of the month");
		android.widget.EditText edit = (android.widget.EditText) host.top().findViewById(R.id.commentEdit);
		// The submit button stays disabled for empty or blank text and is enabled only once real
		// text is typed.
		assertFalse(host.top().findViewById(R.id.commentSubmit).isEnabled());
		edit.setText("   ");
		assertFalse(host.top().findViewById(R.id.commentSubmit).isEnabled());
		edit.setText("We loved it");
		host.click(R.id.commentSubmit);
		assertEquals("We loved it", rows(list(R.id.commentList)).get(0).getString("comment"));
		// A sent comment shows as the first row and the input box is cleared.
		assertEquals("", edit.getText().toString());

		host.click(R.id.commentAddImage);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
		java.io.File picked = new java.io.File(host.app.getCacheDir(), "picked.png");
		java.io.FileOutputStream out = new java.io.FileOutputStream(picked);
		out.write(png(60, 40));
		out.close();
		// The request intent is rebuilt here, with the picker's action and type, and must match
		// the intent the app started, because Robolectric looks up the pending request by it.
		shadowOf(host.top()).receiveResult(new android.content.Intent().setType("image/*").setAction(android.content.Intent.ACTION_GET_CONTENT),
				android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
		host.settle();
		// The crop screen's OK button is found by class and text, then pressed to send the picture
		// comment.
		find(host.top().getWindow().getDecorView(), android.widget.Button.class, host.app.getString(android.R.string.ok)).performClick();
		host.settle();
		JSONObject picture = rows(list(R.id.commentList)).get(1);
		assertEquals(1, picture.getInt("content_type"));
		// A picture comment has content_type 1 and its comment is a URL the fake server can serve.
		assertTrue(new java.net.URL(picture.getString("comment")).openStream().read() >= 0);

		commentOption(0, R.id.option_edit);
		((android.widget.EditText) host.top().findViewById(R.id.commentEdit)).setText("We loved it, thank you");
		// Editing opens a screen whose send button saves the changed text in place of the old
		// comment.
		host.click(R.id.menuStr);
		assertEquals("We loved it, thank you", rows(list(R.id.commentList)).get(0).getString("comment"));
		commentOption(0, R.id.option_del);
		ok();
		// A deleted comment stays in the list, its text replaced by a removal notice.
		assertEquals("This comment has been removed.", rows(list(R.id.commentList)).get(0).getString("comment"));
	}

	@Test
	public void aCardAndACommentAreReportedWithAReason() throws Exception {
		JSONObject k = host.server.data().find("cards", "id", 103);
		// Gives card 103 one comment by another user, so there is a comment to report.
		k.put("comments", new JSONArray().put(new JSONObject().put("cm_id", 50).put("uid", 4).put("comment", "Chapter one tonight").put("created", 1717600000)));
		host.login("parent.wang", "wang12345");
		tap(R.id.list, "Reading Club");
		tap(R.id.officialMsgList, "Book of the month");
		menu();
		popup(host.app.getString(R.string.card_option_suck));
		assertEquals(host.app.getString(R.string.card_suck_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Reporting shows a hint first; after OK a list of reasons opens, and item 1 stores the
		// second reason's text.
		ok();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.settle();
		assertEquals(host.app.getString(R.string.comment_suck_option_2), k.getJSONArray("reports").getJSONObject(0).getString("reason"));
		assertEquals(host.app.getString(R.string.suck_send_success), AppHost.toast());
		commentOption(0, R.id.option_suck);
		assertEquals(host.app.getString(R.string.comment_suck_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ok();
		// The comment's list of reasons is then answered with item 0, which stores the first
		// reason's text in that comment's reports.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.settle();
		assertEquals(host.app.getString(R.string.comment_suck_option_1), k.getJSONArray("comments").getJSONObject(0).getJSONArray("reports").getJSONObject(0).getString("reason"));
		tap(R.id.commentList, "Chapter one tonight");
		// Once a comment has been reported, its report option reads as under review.
		assertEquals(host.app.getString(R.string.comment_options_review), ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.option_suck)).getText().toString());
	}

	@Test
	public void theManagerMakesACardStickyDeletesOneAndBringsItBack() throws Exception {
		// His own unread card would have the wall scroll to it; that smooth scroll can run on when
		// the wall is behind a card, where it never ends under Robolectric's vsync.
		host.server.data().find("cards", "id", 113).put("read", new JSONArray().put(4));
		host.login("parent.chen", "chen12345");
		tap(R.id.list, "Reading Club");
		tap(R.id.officialMsgList, "Book of the month");
		menu();
		popup(host.app.getString(R.string.card_option_sticky));
		// Only the wall's managers see sticky. Making the card sticky sets the flag on the server,
		// and back on the wall the card is shown first.
		assertEquals(1, host.server.data().find("cards", "id", 103).getInt("sticky"));
		host.top().onBackPressed();
		host.settle();
		assertEquals("Book of the month", cards(list(R.id.officialMsgList)).get(0));
		tap(R.id.officialMsgList, "Library visit");
		menu();
		// Deleting asks for confirmation, then closes the card and leaves a removal notice in its
		// place on the wall.
		popup(host.app.getString(R.string.card_option_disable));
		ok();
		assertNull(host.top(CardDetailActivity.class));
		assertEquals("[Book of the month, This card has been removed., Points for books]", cards(list(R.id.officialMsgList)).toString());
		// Tapping the removal notice offers recovery; after OK the card's title comes back at the
		// same place.
		tap(R.id.officialMsgList, "This card has been removed.");
		ok();
		assertEquals(host.app.getString(R.string.recover_success), AppHost.toast());
		assertEquals("[Book of the month, Library visit, Points for books]", cards(list(R.id.officialMsgList)).toString());
	}

	@Test
	public void aCardsPictureOpensFullScreenAndIsSavedAndItsLinkOpens() throws Exception {
		// A picture card with no comments, so only the picture is loaded.
		pictureCard(0);
		host.login("parent.wang", "wang12345");
		tap(R.id.list, "Reading Club");
		tap(R.id.officialMsgList, "Our garden");
		host.click(R.id.img_thub2);
		final android.widget.ImageView photo = (android.widget.ImageView) host.top(ShowOneImage.class).findViewById(R.id.dragImg);
		// The full-screen picture loads on another thread, so the test polls until it has a
		// drawable.
		until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return photo.getDrawable() != null;
			}
		});
		// The shown drawable keeps the stored picture's width of 40.
		assertEquals(40, photo.getDrawable().getIntrinsicWidth());
		host.click(R.id.save);
		ok();
		assertEquals(host.app.getString(R.string.saveFinish), AppHost.toast());
		// Saving inserts one row into the external images store with a PNG type.
		org.robolectric.shadows.ShadowContentResolver.InsertStatement saved = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0);
		assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
		assertEquals("image/png", saved.getContentValues().getAsString(android.provider.MediaStore.Images.Media.MIME_TYPE));
		host.top().onBackPressed();
		host.settle();
		// Two backs leave the picture screen and then the card, so the wall is on top again.
		host.top().onBackPressed();
		host.settle();
		tap(R.id.officialMsgList, "Library visit");
		assertEquals("Library events", text(R.id.msgGoToTitle).toString());
		host.click(R.id.msgGoTo);
		// The link opens in a web view screen that loads the card's goto URL.
		assertEquals("http://localhost/library/events", shadowOf((android.webkit.WebView) host.top(GoToActivity.class).findViewById(R.id.aboutMeView)).getLastLoadedUrl());
	}

	@Test
	public void anAdvertsLinkIsReportedAndOpened() throws Exception {
		host.server.data().find("cards", "id", 113).put("goto_uri", "http://localhost/books");
		host.login("parent.wang", "wang12345");
		tap(R.id.list, "Reading Club");
		tap(R.id.officialMsgList, "Points for books");
		// Opening an advert's link first records an entry in the server's ad_reports, then starts
		// the link screen.
		host.click(R.id.msgGoTo);
		JSONObject report = host.server.data().db.getJSONArray("ad_reports").getJSONObject(0);
		assertEquals(1, report.getInt("ad_id"));
		assertEquals(3, report.getInt("op"));
		assertNotNull(host.top(GoToActivity.class));
	}

	@Test
	public void aCardIsReportedOnceAndOnlyItsManagersMayPinOrDeleteIt() throws Exception {
		host.login("parent.wang", "wang12345");
		tap(R.id.list, "Reading Club");
		tap(R.id.officialMsgList, "Book of the month");
		// The card is reported twice. The menu of this non-manager never offers sticky or delete,
		// and the second report gets the server's already-reported message.
		for (int i = 0; i < 2; i++) {
			menu();
			assertFalse(offered(host.app.getString(R.string.card_option_sticky)) || offered(host.app.getString(R.string.card_option_del)));
			popup(host.app.getString(R.string.card_option_suck));
			ok();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			host.settle();
		}
		assertTrue(AppHost.toast().endsWith("You have already reported this."));
		// Only the first report is stored on the server.
		assertEquals(1, host.server.data().find("cards", "id", 103).getJSONArray("reports").length());
	}

	// ---- helpers: what a user taps and sees ----

	/** Taps the menu icon of the top screen's action bar. */
	private void menu() {
		// The menu icon is the first ImageView found depth-first under the icon group.
		find(host.top().findViewById(R.id.iconGroup), android.widget.ImageView.class).performClick();
		host.settle();
	}

	/** The names in the main tabs' followed list. */
	private java.util.List<String> groups() {
		java.util.List<String> out = new java.util.ArrayList<String>();
		ListAdapter a = list(R.id.list).getAdapter();
		// Empty positions are skipped, so only real groups are named.
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) != null)
				out.add(((JSONObject) a.getItem(i)).optString("name"));
		return out;
	}

	/** Taps a comment, then an option of the dialog it opens. */
	private void commentOption(int comment, int option) {
		// Finds the comment's row by its text, so a comment whose text is also contained in an
		// earlier row would tap that row instead.
		tap(R.id.commentList, rows(list(R.id.commentList)).get(comment).optString("comment"));
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(option).performClick();
		host.settle();
	}

	/** Runs the app until the condition holds (work on other threads, such as image loads). */
	private void until(java.util.concurrent.Callable<Boolean> c) throws Exception {
		// Polls up to 200 times, 50 ms apart (about ten seconds), and settles between tries so the
		// other thread's results reach the main looper.
		for (int i = 0; i < 200 && !c.call(); i++) {
			Thread.sleep(50);
			host.settle();
		}
		// Asserts once more, so a condition that never held fails the test here.
		assertTrue(c.call());
	}

	private ListView list(int id) {
		return (ListView) host.top().findViewById(id);
	}

	/**
	 * Returns the raw CharSequence; callers call toString before comparing.
	 */
	private CharSequence text(int id) {
		return ((TextView) host.top().findViewById(id)).getText();
	}

	/** A picture card of the Reading Club (id 300, liked by its author) with some comments. */
	private void pictureCard(int comments) throws Exception {
		JSONArray ms = new JSONArray();
		// With zero comments the loop does not run and the card gets an empty comments array.
		for (int i = 1; i <= comments; i++)
			ms.put(new JSONObject().put("cm_id", 100 + i).put("uid", 4).put("comment", "Lovely " + i).put("created", 1718000000 + i));
		// The picture is put in the server's store first, and the card's data.uri is the URL the
		// store gives back.
		host.server.data().db.getJSONArray("cards").put(new JSONObject().put("id", 300).put("gid", 21).put("uid", 4)
				.put("type", 100).put("title", "Our garden").put("content", "Roses in June").put("created", 1718000000)
				.put("likes", new JSONArray().put(4)).put("comments", ms).put("data", new JSONObject()
						.put("uri", host.server.data().store("garden.png", png(40, 30), 4).getString("url"))));
	}

	/**
	 * Builds the PNG with the desktop ImageIO on the test JVM; TYPE_INT_RGB pixels start out
	 * black.
	 */
	private static byte[] png(int w, int h) throws java.io.IOException {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	/** The rows (cards or comments) a list shows. */
	private static java.util.List<JSONObject> rows(ListView l) {
		java.util.List<JSONObject> out = new java.util.ArrayList<JSONObject>();
		// Items that are not JSON objects are skipped, so their positions do not appear in the
		// result.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof JSONObject)
				out.add((JSONObject) l.getAdapter().getItem(i));
		return out;
	}

	/** The titles of the cards a wall shows. */
	private static java.util.List<String> cards(ListView l) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (JSONObject o : rows(l))
			out.add(o.optString("title"));
		return out;
	}

	/** The list position of the row whose data holds the text. */
	private static int row(ListView l, String text) {
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) != null && l.getAdapter().getItem(i).toString().contains(text))
				return i;
		throw new AssertionError(text + " is not in the list " + rows(l));
	}

	private void tap(int listId, String text) {
		ListView l = list(listId);
		int i = row(l, text);
		// No row view is passed, so this works even when the row is off screen.
		l.performItemClick(null, i, l.getAdapter().getItemId(i));
		host.settle();
	}

	/** Scrolls to the last row and stops there, as a finger would. */
	private void scrollToEnd(ListView l) {
		l.setSelection(l.getCount() - 1);
		// Waits a fixed 100 ms for the jump to be laid out before reporting that scrolling went
		// idle.
		host.wait(100);
		AbsListView.OnScrollListener s = ReflectionHelpers.getField(l, "mOnScrollListener");
		// Reporting idle to the list's own listener is what makes the list load its next page, as
		// in the comment paging test.
		s.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		host.settle();
	}

	/** Picks the item of the popup list that shows last. */
	private void popup(String label) {
		// The popup most recently shown in the app is searched; a missing label fails the test.
		ListView l = popupList();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (label.equals(l.getAdapter().getItem(i))) {
				l.performItemClick(null, i, l.getAdapter().getItemId(i));
				host.settle();
				return;
			}
		fail(label + " is not offered");
	}

	private boolean offered(String label) {
		// Checks the labels without tapping anything, so the popup stays open for the next pick.
		for (int i = 0; i < popupList().getAdapter().getCount(); i++)
			if (label.equals(popupList().getAdapter().getItem(i)))
				return true;
		return false;
	}

	private ListView popupList() {
		// Takes the first ListView inside the content of the popup window shown last.
		return (ListView) find(shadowOf(host.app).getLatestPopupWindow().getContentView(), ListView.class);
	}

	private static View find(View v, Class<?> cls) {
		return find(v, cls, null);
	}

	/** The first view of the class (showing the text, if one is given) in the tree. */
	private static View find(View v, Class<?> cls, String text) {
		// When a text is given the view is cast to TextView, so a text should only be passed with
		// a TextView class.
		if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = find(((android.view.ViewGroup) v).getChildAt(i), cls, text);
				if (f != null)
					return f;
			}
		return null;
	}

	private void ok() {
		// Presses the positive button of the latest alert dialog, which confirms the prompts these
		// tests reach.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}
}
