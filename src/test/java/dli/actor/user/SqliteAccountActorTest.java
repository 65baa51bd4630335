/*
 * Stores, updates, reloads and deletes the account of uid 7 through SqliteAccountRequest, and
 * checks AccountsData after each step.
 */
package dli.actor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dli.actor.ServerActors;
import dli.model.AccountsData;

public class SqliteAccountActorTest extends ServerActors {
	private JSONObject account(String name) throws Exception {
		return new JSONObject().put("uid", 7).put("account", name).put("pass", "secret");
	}

	@Test
	public void storesUpdatesLoadsAndDeletesTheAccountInUse() throws Exception {
		AccountsData accounts = AccountsData.getData(op);
		assertEquals(0, accounts.getAccounts().length());
		// An in-use value of -1 means no account is in use.
		assertEquals(-1, accounts.getInUse());

		// Saving with true makes uid 7 the account in use.
		send(new SqliteAccountRequest(7, account("amy"), true));
		assertEquals(7, accounts.getInUse());
		assertEquals("amy", accounts.getInUseData().getString("account"));

		send(new SqliteAccountRequest(7, account("amy.lee"), false));
		// The local list is emptied, so the following load has to read the updated row back from
		// storage.
		accounts.setAccounts(new JSONArray());
		send(new SqliteAccountRequest());
		assertEquals(1, accounts.getAccounts().length());
		assertEquals("amy.lee", accounts.getInUseData().getString("account"));

		// Deleting uid 7 empties the list, resets the in-use value to -1, and clears the in-use
		// data.
		send(new SqliteAccountRequest(7));
		assertEquals(0, accounts.getAccounts().length());
		assertEquals(-1, accounts.getInUse());
		assertNull(accounts.getInUseData());
	}
}
