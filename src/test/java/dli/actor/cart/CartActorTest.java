/*
 * Logs in as a parent and runs the cart through add, list, update, remove and a rejected add. A
 * list request follows each change, so the cart's local data shows what the server now holds. Each
 * send waits for one more event, and the event order is checked at the end.
 */
package dli.actor.cart;

import static org.junit.Assert.assertEquals;

import dli.actor.ServerActors;
import dli.model.bonus.CartData;
import dli.model.singleton.Singleton;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CartActorTest extends ServerActors {
	@Test
	public void addsListsUpdatesAndRemovesCartItems() throws Exception {
		login("parent.chen", "chen12345");
		Singleton.addListener(host.app, new CartData.CartDataListener() {
			@Override
			public void onCartDataLoaded() {
				events.add("list");
			}

			@Override
			public void onAddToCart() {
				events.add("add");
			}

			@Override
			public void onAddToCartError(String errorMsg) {
				events.add(errorMsg);
			}

			@Override
			public void onRemove() {
				events.add("remove");
			}

			@Override
			public void onMotify() {
				events.add("update");
			}
		});
		CartData cart = CartData.getData(op);
		// The add is checked only through the following list, whose line has quantity 2 and whose
		// cart total is 900.
		send(new CartRequest(1, 2), 1);
		send(new CartRequest(), 2);
		JSONObject item = cart.getCartList().getJSONObject(0);
		assertEquals(2, item.getInt("quantity"));
		assertEquals(900, cart.getCartData().getInt("total"));

		// JSONObject.put changes the held line and returns it, so the same line, now with quantity
		// 5, is sent with the cart's order id as an update.
		send(new CartRequest(cart.getOrderId(), new JSONArray().put(item.put("quantity", 5))), 3);
		send(new CartRequest(), 4);
		assertEquals(5, cart.getCartList().getJSONObject(0).getInt("quantity"));

		// Removes the line by its line_item_id.
		send(new CartRequest(item.getInt("line_item_id")), 5);
		// This add asks for more than the allowed amount and fails, so the list that follows is
		// empty.
		send(new CartRequest(2, 3), 6);
		send(new CartRequest(), 7);
		assertEquals(0, cart.getCartList().length());
		assertEquals(Arrays.asList("add", "list", "update", "list", "remove", "[錯誤] Only 2 of Reading lamp can be ordered.",
				"list"), events);
	}
}
