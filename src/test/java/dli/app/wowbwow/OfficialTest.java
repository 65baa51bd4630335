/*
 * Tests the official accounts list opened from the "my" tab's service list: listing, star state,
 * search, following and unfollowing, and paging through one account's messages. open logs a parent
 * in and opens the list with the search field focused. follows reads uid 4's follow array on the
 * server, so each action's server effect can be checked. Adapter counts are written as the number
 * of items plus the extra rows the adapters hold.
 */
package dli.app.wowbwow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dli.app.wowbwow.fragment.CommunityTabTest;

/** Official accounts, from the "my" tab. */
@RunWith(RobolectricTestRunner.class)
public class OfficialTest {
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
	}

	@After
	public void stop() {
		host.close();
	}

	private ListView open() {
		host.login("parent.chen", "chen12345");
		ListView service = (ListView) CommunityTabTest.tab(host, R.string.fragment_title_my).getView().findViewById(R.id.serviceList);
		service.performItemClick(null, 0, 0);
		// Lets the official list load before focus is set and the list returned.
		host.settle();
		// On a device the window gives the search field the first focus.
		shadowOf(host.top()).setCurrentFocus(host.top().findViewById(R.id.officialEdit));
		return (ListView) host.top(OfficialActivity.class).findViewById(R.id.officialListView);
	}

	private String follows() throws Exception {
		return host.server.data().find("users", "uid", 4).getJSONArray("follow").toString();
	}

	@Test
	public void listStarredSearchFollowAndUnfollow() throws Exception {
		ListView l = open();
		// Two accounts plus one more adapter row; the library already carries star "1".
		assertEquals(2 + 1, l.getAdapter().getCount());
		assertEquals("1", ((JSONObject) l.getAdapter().getItem(CommunityTabTest.row(l, "name", "City Library"))).optString("star"));
		((EditText) host.top().findViewById(R.id.officialEdit)).setText("museum");
		host.click(R.id.officialSearch);
		assertEquals(1 + 1, l.getAdapter().getCount());
		assertEquals(0, CommunityTabTest.row(l, "name", "Science Museum"));
		// After the search the museum is the only account, at position 0 with the silver star;
		// tapping that star follows it.
		l.getChildAt(0).findViewById(R.id.starSilver).performClick();
		host.settle();
		assertEquals(host.app.getString(R.string.followed), AppHost.toast());
		assertTrue(follows().contains("32"));
		// Clearing the search restores the full list, where the now-followed museum shows the
		// other star, which unfollows.
		host.click(R.id.officialClear);
		l.getChildAt(CommunityTabTest.row(l, "name", "Science Museum")).findViewById(R.id.star).performClick();
		host.settle();
		assertEquals(host.app.getString(R.string.unfollow), AppHost.toast());
		assertFalse(follows().contains("32"));
		// followRb keeps only followed accounts, so the library, still followed, is the only one
		// left.
		host.click(R.id.followRb);
		assertEquals(1 + 1, l.getAdapter().getCount());
		assertEquals(0, CommunityTabTest.row(l, "name", "City Library"));
	}

	@Test
	public void anAccountsMessagesArePaged() throws Exception {
		// Adds eleven copies of card 111 with ids 200 to 210, titles "News 0" to "News 10" and
		// increasing created values, giving the account more messages than one page holds.
		JSONArray cards = host.server.data().db.getJSONArray("cards");
		for (int i = 0; i < 11; i++)
			cards.put(new JSONObject(host.server.data().find("cards", "id", 111).toString()).put("id", 200 + i).put("title", "News " + i)
					.put("created", 1717000000L + i));
		ListView l = open();
		l.performItemClick(null, CommunityTabTest.row(l, "name", "City Library"), 0);
		host.settle();
		OfficialContent content = host.top(OfficialContent.class);
		assertEquals("City Library", ((TextView) content.findViewById(R.id.officialName)).getText().toString());
		ListView m = (ListView) content.findViewById(R.id.officialMsgList);
		// The first page shows ten messages plus two extra rows; scrolling to the end loads all
		// 13, with "News 0", the oldest added, at position 13.
		assertEquals(1 + 10 + 1, m.getAdapter().getCount());
		CommunityTabTest.scrollToEnd(host, m);
		assertEquals(1 + 13 + 1, m.getAdapter().getCount());
		assertEquals(13, CommunityTabTest.row(m, "title", "News 0"));

		// The star on the account's own page unfollows it on the server.
		host.click(R.id.star);
		assertEquals(host.app.getString(R.string.unfollow), AppHost.toast());
		assertFalse(follows().contains("31"));
	}
}
