/*
 * Shows fragments on their own in a bare Host activity after logging in through AppHost, and
 * checks what they load from the stub server and which screen each list row starts. login gives
 * the Host, show puts a fragment into its content frame and settles, page reaches a pager's child
 * fragment, and opens taps a row and checks the started intent and its extra. Lists inside pager
 * pages are found by searching the page's view tree.
 */
package dli.app.wowbwow.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dli.app.exchange.fragment.ExchangeMainFragment;
import dli.app.exchange.fragment.ExchangeTaskFragment;
import dli.app.tool.BaseActivity;
import dli.app.wowbwow.AppHost;
import dli.app.wowbwow.CardFilterActivity;
import dli.app.wowbwow.CommunityContent;
import dli.app.wowbwow.OfficialContent;
import dli.app.wowbwow.ParentShareAddActivity;
import dli.app.wowbwow.Questionnaire;
import dli.app.wowbwow.R;
import dli.app.wowbwow.TapeActivity;
import dli.model.MsgWallData;
import dli.model.bonus.UserBonusData;
import dli.model.singleton.Singleton;
import dli.ui.tab.TabPageIndicator;

/** The fragments no screen of the app holds, each hosted in a plain activity after logging in. */
@RunWith(RobolectricTestRunner.class)
public class UnhostedFragmentsTest {
	/** A bare host with an action bar: the fragments go into its content frame. */
	public static class Host extends BaseActivity {
		/**
		 * The theme is set before super.onCreate, since Android needs it before any view is made,
		 * so the host has the action-bar style.
		 */
		@Override
		protected void onCreate(Bundle state) {
			setTheme(R.style.AppTheme_ActionBar);
			super.onCreate(state);
		}
	}

	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
	}

	@After
	public void stop() {
		host.close();
	}

	private Host login(String account, String pass) {
		host.login(account, pass);
		// The Host is launched only after the login, so the fragments shown in it run for a
		// logged-in user.
		return host.launch(new Intent(host.app, Host.class));
	}

	private <T extends Fragment> T show(Host a, T fragment) {
		// replace swaps whatever fragment the frame held, so one Host can show several fragments
		// in turn; a commit runs later, so settling makes the fragment's view exist on return.
		a.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		host.settle();
		return fragment;
	}

	private static Fragment page(Fragment parent, int i) {
		ViewPager pager = (ViewPager) parent.getView().findViewById(R.id.viewPager);
		// instantiateItem gives the fragment the pager already holds for that position, or makes
		// one if it has none.
		return (Fragment) ((FragmentPagerAdapter) pager.getAdapter()).instantiateItem(pager, i);
	}

	/** Taps the list row: the screen it starts with the extra; closes that screen once it runs. */
	private void opens(ListView list, int position, Class<?> screen, String key, Object value) {
		list.performItemClick(null, position, 0);
		// Rows start their screen for a result, so the request is read from the top activity's
		// shadow; peek leaves it in the queue.
		Intent started = shadowOf(host.top()).peekNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// The value is boxed, so an int given here only equals an Integer extra.
		assertEquals(value, started.getExtras().get(key));
		host.settle();
		// The started screen is finished only if settling brought it on top, leaving the
		// fragment's Host on top for the next tap.
		if (screen.isInstance(host.top())) {
			host.top().finish();
			host.settle();
		}
	}

	private static ListView list(android.view.View v) {
		// Depth-first: gives the view itself if it is a ListView, else the first ListView found
		// among its children in order, or null.
		if (v instanceof ListView)
			return (ListView) v;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
			if (list(((android.view.ViewGroup) v).getChildAt(i)) != null)
				return list(((android.view.ViewGroup) v).getChildAt(i));
		return null;
	}

	/**
	 * Index of the feed entry with the given id, or -1; every entry is expected to be a JSON
	 * object.
	 */
	private static int row(JSONArray feed, int id) {
		for (int i = 0; i < feed.length(); i++)
			if (feed.optJSONObject(i).optInt("id") == id)
				return i;
		return -1;
	}

	@Test
	public void messageListPagesTheFamilyFeedByDateWithUpcomingPointsAndOpensEachCardType() {
		// Page 0 of the message pager is the feed list.
		MsgListFragment list = (MsgListFragment) page(show(login("parent.chen", "chen12345"), new MsgMainFragment()), 0);
		// The user has 15 upcoming points, and the header shows the bonus label followed by 120.
		assertEquals(15, UserBonusData.getData(Singleton.getOperationData()).getUpcomingPoint());
		assertEquals(host.app.getString(R.string.bonus) + "120",
				((TextView) list.getView().getRootView().findViewById(R.id.qrh)).getText().toString());
		ListView cards = (ListView) list.getView().findViewById(R.id.msgWallList);
		// The first load holds ten cards; scrolling to the end and going idle loads one more, 11
		// in all.
		assertEquals(10, MsgWallData.getData(Singleton.getOperationData()).getMsgList().length());
		cards.setSelection(cards.getCount() - 1);
		host.settle();
		shadowOf(cards).getOnScrollListener().onScrollStateChanged(cards, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		host.settle();
		JSONArray feed = MsgWallData.getData(Singleton.getOperationData()).getMsgList();
		assertEquals(11, feed.length());
		// Each card's date is at least the next one's, so the feed runs newest first.
		for (int i = 1; i < feed.length(); i++)
			assertTrue(feed.optJSONObject(i - 1).optInt("date") >= feed.optJSONObject(i).optInt("date"));
		// Feed index plus the header count gives the list position.
		int top = cards.getHeaderViewsCount();
		// Card 106 opens the tape screen with its own id, card 110 questionnaire 1, and card 108
		// the share screen for user 5.
		opens(cards, top + row(feed, 106), TapeActivity.class, "msgID", 106);
		opens(cards, top + row(feed, 110), Questionnaire.class, "qid", 1);
		opens(cards, top + row(feed, 108), ParentShareAddActivity.class, "assign_uid", 5);
	}

	@Test
	public void filterPageOpensAClassAnOfficialAccountAndACardType() {
		MsgFilterFragment filter = (MsgFilterFragment) page(show(login("parent.chen", "chen12345"), new MsgMainFragment()), 1);
		ExpandableListView list = (ExpandableListView) filter.getView().findViewById(R.id.filterList);
		// Three groups, one for each of the three taps below.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertTrue(((String[]) list.getExpandableListAdapter().getChild(0, 0))[0].contains("Class 1A"));
		// Parallel arrays: the first child of each group, the screen it starts, and the extra that
		// screen must get.
		int[][] taps = { { 0, 0 }, { 1, 0 }, { 2, 0 } };
		Class<?>[] screens = { CardFilterActivity.class, OfficialContent.class, CardFilterActivity.class };
		String[] keys = { "gid", "id", "cardType" };
		int[] values = { 11, 31, 2 };
		// getFlatListPosition turns a packed group and child into the list position
		// performItemClick needs, counting group rows and expanded children.
		for (int i = 0; i < taps.length; i++)
			opens(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(taps[i][0], taps[i][1])),
					screens[i], keys[i], values[i]);
	}

	@Test
	public void communityListsShowTheGeneralListAndOpenACommunity() throws Exception {
		Host a = login("parent.wang", "wang12345");
		// The general list gives Reading Club then Parents' Forum; the second row opens community
		// 22.
		ListView list = (ListView) show(a, new CommunityFragment()).getView().findViewById(R.id.officialListView);
		assertEquals("Reading Club", ((JSONObject) list.getAdapter().getItem(0)).getString("name"));
		assertEquals("Parents' Forum", ((JSONObject) list.getAdapter().getItem(1)).getString("name"));
		opens(list, 1, CommunityContent.class, "id", 22);
		// CommunityTempFragment replaces it in the same Host and lists two communities, the first
		// being 21.
		list = (ListView) show(a, new CommunityTempFragment()).getView().findViewById(R.id.communityList);
		assertEquals(2, list.getCount());
		opens(list, 0, CommunityContent.class, "id", 21);
	}

	@Test
	public void officialListAndASearchWhoseResultsShow() throws Exception {
		OfficialFragment official = show(login("parent.wang", "wang12345"), new OfficialFragment());
		ListView list = (ListView) official.getView().findViewById(R.id.officialListView);
		// getCount includes footer views, so they are taken off before comparing with the two
		// accounts.
		assertEquals(2, list.getCount() - list.getFooterViewsCount());
		// Tapping search, typing museum and tapping officialSearch fills a separate results list.
		official.getView().findViewById(R.id.search).performClick();
		((EditText) official.getView().findViewById(R.id.officialEdit)).setText("museum");
		official.getView().findViewById(R.id.officialSearch).performClick();
		host.settle();
		ListView found = (ListView) official.getView().findViewById(R.id.searchList);
		assertTrue(found.isShown());
		assertEquals(1, found.getCount() - found.getFooterViewsCount());
		assertEquals("Science Museum", ((JSONObject) found.getAdapter().getItem(0)).getString("name"));
		opens(found, 0, CommunityContent.class, "id", 32);
	}

	@Test
	public void cardFilterBonusAndAboutShowTheirContent() throws Exception {
		Host a = login("parent.chen", "chen12345");
		ListView types = (ListView) show(a, new CardFilterFragment()).getView().findViewById(R.id.filterList);
		// Eleven rows in the card type list; row 1 is type 302.
		assertEquals(11, types.getCount());
		opens(types, 1, CardFilterActivity.class, "cardType", 302);
		BonusMainFragment bonus = show(a, new BonusMainFragment());
		// The bonus pager has two badge views, one for each of its two exchange pages.
		assertEquals(2, ((TabPageIndicator) bonus.getView().findViewById(R.id.indicator)).getBadgeViews().size());
		assertTrue(page(bonus, 0) instanceof ExchangeMainFragment && page(bonus, 1) instanceof ExchangeTaskFragment);
		// The product list is found inside page 0's view; its first row after the headers is the
		// stub's first product.
		ListView products = list(page(bonus, 0).getView());
		assertEquals(host.server.data().db.getJSONArray("products").getJSONObject(0).getString("title"),
				((JSONObject) products.getAdapter().getItem(products.getHeaderViewsCount())).getString("title"));
		AboutMeFragment about = show(a, AboutMeFragment.newInstance());
		// The about page shows the first entry of the hosts array.
		assertEquals(host.app.getResources().getStringArray(R.array.hosts)[0], ((TextView) about.getView().findViewById(R.id.webUrl)).getText().toString());
	}
}
