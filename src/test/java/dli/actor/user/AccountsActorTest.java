/*
 * Loads an empty account list, then saves, updates and rejects accounts, and checks which account
 * is in use and which password is stored. After a further request, it clears the local list and
 * reloads it to check that storage kept bob, now in use, as the only account.
 */
package dli.actor.user;

import static org.junit.Assert.assertEquals;

import dli.actor.ServerActors;
import dli.model.AccountsData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AccountsActorTest extends ServerActors {
	private JSONObject account(String name, String pass) throws Exception {
		return new JSONObject().put("account", name).put("pass", pass);
	}

	@Test
	public void keepsTheStoredAccountsAndTheOneInUse() throws Exception {
		// A one-element array lets the listener store the last error message for the assertions.
		final String[] error = { null };
		Singleton.addListener(host.app, new AccountsData.AccountsListener() {
			@Override
			public void onAccountsError(String msg) {
				error[0] = msg;
			}
		});
		AccountsData accounts = AccountsData.getData(op);
		send(new AccountsRequest());
		assertEquals(0, accounts.getAccounts().length());
		send(new AccountsRequest(account("amy", "a1"), true));
		send(new AccountsRequest(account("bob", "b1"), true));
		// Saving "amy" again with false replaces her password in the existing first entry and
		// leaves the in-use index at 1, bob's.
		send(new AccountsRequest(account("amy", "a2"), false));
		// An empty password is rejected: onAccountsError receives the message asserted below.
		send(new AccountsRequest(account("carl", ""), true));
		assertEquals("錯誤的帳號資料", error[0]);
		assertEquals(1, accounts.getInUse());
		assertEquals("a2", accounts.getAccounts().getJSONObject(0).getString("pass"));

		send(new AccountsRequest(3, 0));
		// The local list is emptied, so the following load has to rebuild it from storage.
		accounts.setAccounts(new JSONArray());
		send(new AccountsRequest());
		assertEquals(1, accounts.getAccounts().length());
		assertEquals("bob", accounts.getInUseDataByIndex().getString("account"));
	}
}
