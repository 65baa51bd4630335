package dli.actor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dli.actor.AppActors;
import dli.model.AccountsData;
import dli.model.singleton.Singleton;

public class SqliteAccountActorTest extends AppActors {
	private JSONObject account(String name) throws Exception {
		return new JSONObject().put("uid", 7).put("account", name).put("pass", "secret");
	}

	@Test
	public void storesUpdatesLoadsAndDeletesTheAccountInUse() throws Exception {
		controller.addActor(new SqliteAccountActor(app));
		final int[] inUse = { 0 };
		Singleton.addListener(app, new AccountsData.AccountsListener() {
			@Override
			public void onAccountInUse(int uid) {
				inUse[0] = uid;
			}
		});
		AccountsData accounts = AccountsData.getData(op);
		assertEquals(-1, accounts.getInUse());

		send(new SqliteAccountRequest(7, account("amy"), true));
		assertEquals(7, inUse[0]);
		assertEquals("amy", accounts.getInUseData().getString("account"));

		send(new SqliteAccountRequest(7, account("amy.lee"), false));
		accounts.setAccounts(new JSONArray());
		send(new SqliteAccountRequest());
		assertEquals(1, accounts.getAccounts().length());
		assertEquals("amy.lee", accounts.getInUseData().getString("account"));

		send(new SqliteAccountRequest(7));
		assertEquals(0, accounts.getAccounts().length());
		assertEquals(-1, accounts.getInUse());
		assertNull(accounts.getInUseData());
	}
}
