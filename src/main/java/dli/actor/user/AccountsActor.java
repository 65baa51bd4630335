/*
 * Keeps a list of account JSON objects and the index of the one in use in Android
 * SharedPreferences. execute acts only when the operation data carries an AccountsData, and always
 * returns false. It picks load, select, add or delete from the request's action type. Each change
 * is made on that shared AccountsData first, then save writes the list and index, and add and
 * delete reload them from storage.
 */
package dli.actor.user;

import android.content.Context;
import android.content.SharedPreferences;

import dli.actor.Actor;
import dli.model.AccountsData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登入者<br>
 * 
 */
public class AccountsActor extends Actor {
	private SharedPreferences settings;

	/**
	 * Created on the first save and reused for later saves.
	 */
	private SharedPreferences.Editor editor;
	private static final String PREFS_NAME = "Oral_Tutor";
	private static final String PREFS_NAME_IN_USE = "inUse";
	private static final String PREFS_NAME_LIST = "accountList";
	private IOperationData op;
	private AccountsData accounts;
	private JSONArray accountList;

	public AccountsActor(Context c) {
		settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public boolean execute(IActionRequest action, IOperationData op) {
		this.op = op;
		if (AccountsData.hasData(this.op)) {
			accounts = AccountsData.getData(this.op);
			switch (action.getActionType()) {
			case 0:
				load();
				break;
			case 1:
				inUse((AccountsRequest) action);
				break;
			case 2:
				add((AccountsRequest) action);
				break;
			case 3:
				delete((AccountsRequest) action);
				break;
			default:
				break;
			}
		}
		return false;
	}

	@Override
	public boolean canDo(IActionRequest action) {
		return action instanceof AccountsRequest;
	}

	private void load() {
		// A null result means nothing was saved yet; the list then becomes empty and the in-use
		// index is left as it was.
		String list = settings.getString(PREFS_NAME_LIST, null);
		if (list != null)
			try {
				accounts.setAccounts(new JSONArray(list));
				accounts.setInUseIndex(settings.getInt(PREFS_NAME_IN_USE, -1));
			} catch (JSONException e) {
				accounts.accountsError(e.getLocalizedMessage());
			}
		else
			accounts.setAccounts(new JSONArray());
	}

	private void add(AccountsRequest request) {
		JSONObject acc = request.getAccount();
		String user = acc.optString("account");
		boolean canAdd = true;
		// optString gives an empty string for a missing key, so a missing account or password is
		// rejected too.
		if (user.equals("") || acc.optString("pass").equals(""))
			accounts.accountsError("錯誤的帳號資料");
		else {
			accountList = accounts.getAccounts();
			try {
				for (int i = 0; i < accountList.length(); i++) {
					// An entry with the same account name is replaced in place, so re-adding "amy"
					// stored at index 2 overwrites slot 2 and keeps its position.
					if (accountList.optJSONObject(i).optString("account")
							.equals(user)) {
						accountList.put(i, acc);
						if (request.getInUse())
							accounts.setInUseIndex(i);
						canAdd = false;
						break;
					}
				}
				if (canAdd) {
					accountList.put(acc);
					// After the append, the new entry sits at length minus one, so with three
					// entries it is index 3.
					if (request.getInUse())
						accounts.setInUseIndex(accountList.length() - 1);
				}
				save();
				load();
			} catch (JSONException e) {
				accounts.accountsError(e.getLocalizedMessage());
			}
		}
	}

	private void delete(AccountsRequest request) {
		accountList = accounts.getAccounts();
		JSONArray newList = new JSONArray();
		for (int i = 0; i < accountList.length(); i++)
			if (i != request.getIndex())
				newList.put(accountList.opt(i));
		// shift the in-use index when an earlier entry is removed
		int enUse = AccountsData.getData(op).getInUse();
		// Deleting index 1 with in-use 3 gives 2, deleting the in-use entry clears it to -1, and
		// an in-use index below the removed one is kept.
		if (enUse == request.getIndex())
			enUse = -1;
		else if (enUse > request.getIndex() && enUse != 0)
			enUse--;
		accounts.setAccounts(newList);
		accounts.setInUseIndex(enUse);
		save();
		load();
	}

	private void inUse(AccountsRequest request) {
		accounts.setInUseIndex(request.getIndex());
		save();
	}

	private void save() {
		if (editor == null)
			editor = settings.edit();
		editor.putString(PREFS_NAME_LIST, accounts.getAccounts().toString());
		editor.putInt(PREFS_NAME_IN_USE, accounts.getInUse());
		editor.commit();
	}
}
