/*
 * Logs in as a parent and loads the shop's product list, then one product's detail, then an
 * unknown product. It checks the events and the data in ProductWallData.
 */
package dli.actor.bonus;

import static org.junit.Assert.assertEquals;

import dli.actor.ServerActors;
import dli.model.bonus.ProductWallData;
import dli.model.singleton.Singleton;

import java.util.Arrays;

import org.junit.Test;

public class ProductActorTest extends ServerActors {
	@Test
	public void listsTheShopsProductsAndLoadsOne() throws Exception {
		login("parent.chen", "chen12345");
		Singleton.addListener(host.app, new ProductWallData.ProductWallListener() {
			@Override
			public void onProductListLoaded(boolean pager) {
				events.add("list " + pager);
			}

			@Override
			public void onProductDetailLoad() {
				events.add("detail");
			}

			@Override
			public void onProductDetailError(String errorMsg) {
				events.add(errorMsg);
			}
		});
		ProductWallData wall = ProductWallData.getData(op);
		// The single list request produces two onProductListLoaded calls, the first with false and
		// the second with true, so the send waits for two events.
		send(new ProductRequest(true), 2);
		assertEquals(3, wall.getProductList().length());
		assertEquals("1", wall.getProductList().getJSONObject(1).getString("track"));
		// Loading product 2 fills both its detail and its related list.
		send(new ProductRequest(2), 3);
		assertEquals("Reading lamp", wall.getProductDetail().getString("title"));
		assertEquals(2, wall.getRelatedList().length());
		// Unknown id 9 ends in onProductDetailError rather than onProductDetailLoad.
		send(new ProductRequest(9), 4);
		assertEquals(Arrays.asList("list false", "list true", "detail", "[錯誤] No such product."), events);
	}
}
