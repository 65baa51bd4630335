package dli.actor.user;

import dli.actor.book.ActionRequest;

import org.json.JSONObject;

/**
 * Asks AccountsActor to load the account list (0), put an entry in use (1), add an account (2) or
 * delete an entry (3).
 */
public class AccountsRequest extends ActionRequest {
	private JSONObject account;
	private boolean inUse;
	private int index;

	public AccountsRequest() {
		this.actionType = 0;
	}

	/**
	 * actionType 1 puts the entry at index in use, 3 deletes it.
	 */
	public AccountsRequest(int actionType, int index) {
		// The type is not checked, so the same index field serves 1, 3 and any other type passed
		// in.
		this.actionType = actionType;
		this.index = index;
	}

	/**
	 * The add type is always 2; index stays 0 and is not read for it.
	 */
	public AccountsRequest(JSONObject account, boolean inUse) {
		this.actionType = 2;
		this.account = account;
		this.inUse = inUse;
	}

	public JSONObject getAccount() {
		return account;
	}

	public boolean getInUse() {
		return inUse;
	}

	public int getIndex() {
		return index;
	}
}
