package dli.actor.user;

import dli.actor.book.ActionRequest;

import org.json.JSONObject;

/**
 * Asks SqliteAccountActor to load, delete, create or update a stored account.
 */
public class SqliteAccountRequest extends ActionRequest {
	/**
	 * The types start at 1, so the base class default of 0 matches none of them.
	 */
	public static final int ACTION_CREATE = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_DELETE = 3;
	public static final int ACTION_LOAD = 4;
	private int uid;
	private JSONObject values;

	/**
	 * Loads the stored accounts and the one in use.
	 */
	public SqliteAccountRequest() {
		this.actionType = ACTION_LOAD;
	}

	/**
	 * Removes the stored account of uid.
	 */
	public SqliteAccountRequest(int uid) {
		this.actionType = ACTION_DELETE;
		this.uid = uid;
	}

	/**
	 * Stores values as the account of uid and puts it in use; isCreate adds it when it is new.
	 */
	public SqliteAccountRequest(int uid, JSONObject values, boolean isCreate) {
		// isCreate picks only the type; uid and values are stored the same way for both.
		this.actionType = isCreate ? ACTION_CREATE : ACTION_UPDATE;
		this.uid = uid;
		this.values = values;
	}

	public int getUid() {
		return uid;
	}

	public JSONObject getValues() {
		return values;
	}
}
