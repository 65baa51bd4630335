/*
 * Tests the community tab and the badges of the main tabs, logged in as a parent, against stub
 * data that each test edits first. Helpers select a main tab by its tag, move the community pager
 * to a page and find that page's list, find a row by a JSON value, load the next page by scrolling
 * to the end, and read private fields by reflection. The helpers tab, row, scrollToEnd and field
 * are public static.
 */
package dli.app.wowbwow.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dli.app.wowbwow.AppHost;
import dli.app.wowbwow.CommunityContent;
import dli.app.wowbwow.MainTabActivity;
import dli.app.wowbwow.Questionnaire;
import dli.app.wowbwow.R;
import drupalstub.DrupalData;

/** The community tab: popular cards, forums and fan clubs; and the tab badges. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTabTest {
	private AppHost host;
	/**
	 * The stub server's data, edited before logging in so the app loads the changed records.
	 */
	private DrupalData data;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		data = host.server.data();
	}

	@After
	public void stop() {
		host.close();
	}

	/** Selects a main tab as its indicator does and gives its fragment. */
	public static Fragment tab(AppHost host, int name) {
		// Each tab's tag is its title string, so the same string both selects the tab and finds
		// its fragment.
		MainTabActivity main = host.top(MainTabActivity.class);
		((FragmentTabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag(main.getString(name));
		// The fragment is looked up only after settling, once the tab host's pending transaction
		// has run.
		host.settle();
		return main.getSupportFragmentManager().findFragmentByTag(main.getString(name));
	}

	/** The list of a page of the community tab (0 popular, 1 forums, 2 fan clubs), moved to. */
	private ListView page(int i) {
		CommunityMainFragment f = (CommunityMainFragment) tab(host, R.string.fragment_title_msg);
		// moveTo only changes the page; settling lets the pager create that page's fragment and
		// view.
		f.moveTo(i);
		host.settle();
		// FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>, so page i
		// is found under that name built with the pager's id.
		View v = f.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
		// The popular page has its own list id; forums and fan clubs share officialListView.
		return (ListView) v.findViewById(i == 0 ? R.id.popularList : R.id.officialListView);
	}

	/** The adapter position of the row whose key has the value, or -1. */
	public static int row(ListView l, String key, String value) {
		// Items that are not a JSONObject are skipped, so they never match.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof JSONObject && value.equals(((JSONObject) l.getAdapter().getItem(i)).optString(key)))
				return i;
		return -1;
	}

	/** Scrolls to the last row and stops there, as a fling to the bottom ends. */
	public static void scrollToEnd(AppHost host, ListView l) throws Exception {
		// The idle state is then sent by hand to the listener the app set, read from AbsListView's
		// private field mOnScrollListener, as when a fling stops at the last row.
		l.setSelection(l.getAdapter().getCount() - 1);
		host.settle();
		((AbsListView.OnScrollListener) field(l, "mOnScrollListener")).onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		host.settle();
	}

	public static Object field(Object o, String name) throws Exception {
		// Walks from the object's class up through its superclasses and returns the first field
		// with the name, whatever its access; once a class with no superclass is reached, the
		// NoSuchFieldException is thrown.
		for (Class<?> c = o.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	private View follow(ListView l, int pos) {
		l.setSelection(pos);
		host.settle();
		// getChildAt counts only the rows on screen, so the adapter position is made relative to
		// the first visible one; selecting the row first puts it on screen.
		return l.getChildAt(pos - l.getFirstVisiblePosition()).findViewById(R.id.groupFollow);
	}

	@Test
	public void popularCardsOpenTheirScreensAndFollowTheirCommunity() throws Exception {
		JSONArray cards = data.db.getJSONArray("cards");
		// Adds card 120 as a copy of card 110 made by a JSON round trip, so the stored card 110 is
		// not changed; only its id, community 22 and title differ.
		cards.put(new JSONObject(data.find("cards", "id", 110).toString()).put("id", 120).put("gid", 22).put("title", "Forum survey"));
		host.login("parent.chen", "chen12345");
		ListView l = page(0);
		assertEquals(5 + 1, l.getAdapter().getCount());
		// performItemClick takes an adapter position, which row gives directly; the survey card
		// opens a Questionnaire.
		l.performItemClick(null, row(l, "title", "Forum survey"), 0);
		host.settle();
		assertNotNull(host.top(Questionnaire.class));
		host.top().onBackPressed();
		host.settle();

		// Only cards of communities not followed offer to follow theirs.
		assertEquals(View.GONE, follow(l, row(l, "title", "Book of the month")).getVisibility());
		// This card shows its follow button; tapping it follows the card's community.
		View forum = follow(l, row(l, "title", "Pick-up times"));
		assertEquals(View.VISIBLE, forum.getVisibility());
		forum.performClick();
		host.settle();
		// The stub now lists community 22 in user 4's follow array, and the card hides its button.
		assertTrue(data.find("users", "uid", 4).getJSONArray("follow").toString().contains("22"));
		assertEquals(View.GONE, follow(l, row(l, "title", "Pick-up times")).getVisibility());
		// The followed community also shows in the group tab's list.
		ListView followed = (ListView) tab(host, R.string.fragment_title_group).getView().findViewById(R.id.list);
		assertTrue(row(followed, "name", "Parents' Forum") > 0);
	}

	@Test
	public void forumsAndFanClubsArePagedAndOpen() throws Exception {
		JSONArray groups = data.db.getJSONArray("groups");
		// Eleven copies of group 21, with ids 40 to 50 and names Club 0 to Club 10.
		for (int i = 0; i < 11; i++)
			groups.put(new JSONObject(data.find("groups", "gid", 21).toString()).put("gid", 40 + i).put("name", "Club " + i));
		host.login("parent.chen", "chen12345");
		ListView l = page(1);
		// The forum count stays at 1 + 1, so none of the copies shows among the forums.
		assertEquals(1 + 1, l.getAdapter().getCount());
		l.performItemClick(null, row(l, "name", "Parents' Forum"), 0);
		host.settle();
		CommunityContent forum = host.top(CommunityContent.class);
		assertEquals("Parents' Forum", ((android.widget.TextView) field(forum, "communityName")).getText().toString());
		forum.onBackPressed();
		host.settle();

		l = page(2);
		// The fan club page first holds 10 + 1; scrolling to the end loads the last two of twelve
		// clubs, group 21 and its eleven copies, giving 12 + 1, with Club 10 at position 11 behind
		// group 21 and Clubs 0 to 9.
		assertEquals(10 + 1, l.getAdapter().getCount());
		scrollToEnd(host, l);
		assertEquals(12 + 1, l.getAdapter().getCount());
		assertEquals(11, row(l, "name", "Club 10"));
	}

	@Test
	public void tabBadgesShowTheServerUnreadCounts() throws Exception {
		JSONArray products = data.db.getJSONArray("products");
		// Every product is marked read by user 4 before logging in; the test then expects the
		// second badge hidden and the other three shown.
		for (int i = 0; i < products.length(); i++)
			products.getJSONObject(i).put("read", new JSONArray().put(4));
		host.login("parent.chen", "chen12345");
		@SuppressWarnings("unchecked")
		List<View> badges = (List<View>) field(host.top(), "badgeViews");
		assertEquals(View.VISIBLE, badges.get(0).getVisibility());
		assertEquals(View.GONE, badges.get(1).getVisibility());
		assertEquals(View.VISIBLE, badges.get(2).getVisibility());
		assertEquals(View.VISIBLE, badges.get(3).getVisibility());
		// Opening the task tab clears the third badge, and opening the message tab clears the
		// fourth.
		tab(host, R.string.fragment_title_task);
		assertEquals(View.GONE, badges.get(2).getVisibility());
		tab(host, R.string.fragment_title_msg);
		assertEquals(View.GONE, badges.get(3).getVisibility());
	}
}
