/*
 * Logs in as uid 7 and runs the bonus requests in turn: accept the bonus terms, load and save the
 * address book, list orders, and add, list and remove favourites. Each send waits for one more
 * listener event, and selected values are then checked in UserBonusData or in the server's data.
 * The full event sequence is compared at the end.
 */
package dli.actor.bonus;

import static org.junit.Assert.assertEquals;

import dli.actor.ServerActors;
import dli.model.bonus.UserBonusData;
import dli.model.singleton.Singleton;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class UserBonusActorTest extends ServerActors {
	@Test
	public void activatesAndKeepsAddressOrdersAndFavourites() throws Exception {
		login("parent.wang", "wang12345");
		Singleton.addListener(host.app, new UserBonusData.UserBonusListener() {
			@Override
			public void onUserAcceptUseBonus(boolean isAccept) {
				events.add("accept " + isAccept);
			}

			@Override
			public void onAddressBookLoaded() {
				events.add("address");
			}

			@Override
			public void onAddressMotify() {
				events.add("address saved");
			}

			@Override
			public void onAddressMotifyError(String errorMsg) {
				events.add(errorMsg);
			}

			@Override
			public void onOrderListLoad() {
				events.add("orders");
			}

			@Override
			public void onFavoriteListLoad() {
				events.add("favourites");
			}

			@Override
			public void onFavoriteAdd(boolean isSuccess, int pid, String msg) {
				events.add("add " + pid + msg);
			}

			@Override
			public void onFavoriteRemove(boolean isSuccess, int pid, String msg) {
				events.add("remove " + pid + msg);
			}
		});
		UserBonusData bonus = UserBonusData.getData(op);
		// Accepting stores agreement 1 on the server's record for uid 7, and the listener receives
		// true.
		send(new UserBonusRequest(true, 7), 1);
		assertEquals(1, host.server.data().find("users", "uid", 7).getInt("agreement"));

		send(new UserBonusRequest(7, UserBonusRequest.ACTION_USERADDRESSBOOK_LOAD), 2);
		assertEquals("Wang Li", bonus.getAddressBook().getString("name"));
		// A save with only a phone is rejected through onAddressMotifyError; the next save, which
		// adds an address, succeeds.
		send(new UserBonusRequest(new JSONObject().put("phone", "0912")), 3);
		send(new UserBonusRequest(new JSONObject().put("phone", "0912").put("address", "1 Park Road")), 4);
		// Reloading the book shows that both fields from the successful save were stored.
		send(new UserBonusRequest(7, UserBonusRequest.ACTION_USERADDRESSBOOK_LOAD), 5);
		assertEquals("1 Park Road", bonus.getAddressBook().getString("address"));
		assertEquals("0912", bonus.getAddressBook().getString("phone"));

		send(new UserBonusRequest(7, UserBonusRequest.ACTION_USERORDERLIST_LOAD), 6);
		assertEquals(240, bonus.getOrderList().getJSONObject(0).getInt("total"));
		// The first add reports pid 3 with an empty message, which gives "add 3".
		send(new UserBonusRequest(7, 3, UserBonusRequest.ACTION_FAVORITE_ADD), 7);
		// Adding the same product again reports pid 0 with the error text, which gives "add 0"
		// followed directly by the message.
		send(new UserBonusRequest(7, 3, UserBonusRequest.ACTION_FAVORITE_ADD), 8);
		send(new UserBonusRequest(7, UserBonusRequest.ACTION_FAVORITE_LOAD), 9);
		assertEquals("Pencil case", bonus.getFavoriteList().getJSONObject(0).getString("title"));
		// Removal reports the pid with an empty message, which gives "remove 3".
		send(new UserBonusRequest(7, 3, UserBonusRequest.ACTION_FAVORITE_DELETE), 10);
		assertEquals(Arrays.asList("accept true", "address", "[錯誤] Please give a name and an address.", "address saved",
				"address", "orders", "add 3", "add 0[錯誤] Pencil case is already in your favourites.", "favourites",
				"remove 3"), events);
	}
}
