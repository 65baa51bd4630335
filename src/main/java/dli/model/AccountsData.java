package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored accounts and the one in use (a uid, or an index for AccountsActor; -1 for none).
 */
public class AccountsData extends Model {
	public static String EVENT = "dli.model.AccountsData.EVENT";
	private static final int EVENT_LOAD = 0;
	private static final int EVENT_IN_USE = 1;
	private static final int EVENT_ERROR = 2;

	private JSONArray accounts = new JSONArray();
	private int inUse = -1;

	/**
	 * An empty list leaves no account in use.
	 */
	public void setAccounts(JSONArray accounts) {
		this.accounts = accounts;
		if (accounts.length() == 0)
			inUse = -1;
		setReady(true);
		Singleton.dispatchEvent(EVENT, EVENT_LOAD);
	}

	public JSONArray getAccounts() {
		return accounts;
	}

	public void setInUse(int uid) {
		inUse = uid;
		Bundle extra = new Bundle();
		extra.putInt("inUse", inUse);
		Singleton.dispatchEvent(EVENT, EVENT_IN_USE, extra);
	}

	public void setInUseIndex(int index) {
		setInUse(index);
	}

	public int getInUse() {
		return inUse;
	}

	/**
	 * The account whose uid is in use, or null.
	 */
	public JSONObject getInUseData() {
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.optJSONObject(i);
			if (account != null && account.optInt("uid") == inUse)
				return account;
		}
		return null;
	}

	public JSONObject getInUseDataByIndex() {
		return accounts.optJSONObject(inUse);
	}

	/**
	 * Loads run at once in the actors, so no load is ever pending.
	 */
	public boolean isLoading() {
		return false;
	}

	public void accountsError(String msg) {
		Bundle extra = new Bundle();
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_ERROR, extra);
	}

	public static class AccountsListener extends EventListener {
		@Override
		protected void onEvent(int type, Bundle extra) {
			switch (type) {
			case EVENT_LOAD:
				onAccountsLoad();
				break;
			case EVENT_IN_USE:
				onAccountInUse(extra.getInt("inUse"));
				break;
			case EVENT_ERROR:
				onAccountsError(extra.getString("msg"));
				break;
			}
		}

		public void onAccountsLoad() {
		}

		public void onAccountInUse(int inUse) {
		}

		public void onAccountsError(String msg) {
		}

		@Override
		public String getListen() {
			return EVENT;
		}
	}

	public static interface IAccountsOperationData {
		AccountsData getAccountsData();
	}

	public static boolean hasData(IOperationData op) {
		return op != null && op instanceof IAccountsOperationData && ((IAccountsOperationData) op).getAccountsData() != null;
	}

	public static AccountsData getData(IOperationData op) {
		return op != null && op instanceof IAccountsOperationData ? ((IAccountsOperationData) op).getAccountsData() : null;
	}
}
