/*
 * Keeps the device's saved accounts in a local SQLite table, one row per uid holding the account's
 * JSON, and publishes them into the shared AccountsData model. execute picks an operation by
 * action type. Each write opens and closes the database itself, stores the uid in shared
 * preferences as the account in use, and then reloads the list through load. When no uid is
 * stored, load reads an older account list from preferences and asks the server for each name, and
 * ApiListen writes each reply into the table.
 */
package dli.actor.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.model.AccountsData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;
import dli.sqlite.database.DliDataBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 帐户的操作执行者
 */
public class SqliteAccountActor extends Actor {

	private DliDataBase dbHelper;

	/**
	 * Set by every execute call; loadByName sends its server requests through it.
	 */
	private IOperationData op;

	private Context context;

	private static final String PREFS_NAME = "Oral_Tutor";

	private static final String PREFS_NAME_LIST = "accountList";

	/**
	 * Preference key for the in-use uid; when it is missing or -1, load falls back to the older
	 * list under PREFS_NAME_LIST.
	 */
	private static final String PREFS_NAME_IN_USE = "uid";

	private AccountsData accounts;

	private static final String db_name = "Oral";
	private static final String tab_name = "dli_user";
	/**
	 * tab_column, tab_type and tab_attr line up by index: _uid INTEGER PRIMARY KEY, data TEXT not
	 * null, gid INTEGER default -1. Writes use tab_column_query, so gid keeps its default.
	 */
	private static final String tab_column[] = { "_uid", "data", "gid" };
	private static final String[] tab_column_query = { "_uid", "data" };
	private static final String tab_type[] = { "INTEGER", "TEXT", "INTEGER" };
	private static final String tab_attr[] = { "PRIMARY KEY", "not null",
			"default -1" };

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	/**
	 * Creates the table at construction and leaves the database closed; each later operation opens
	 * it again.
	 */
	public SqliteAccountActor(Context context) {
		this.context = context;
		settings = context.getSharedPreferences(PREFS_NAME, 0);
		dbHelper = new DliDataBase(this.context, db_name);
		dbHelper.open();
		dbHelper.creatTable(tab_name, tab_column, tab_type, tab_attr);
		dbHelper.close();
	}

	/**
	 * Does nothing unless the operation data holds an AccountsData. Codes 0 and 5 only open or
	 * close the database, and unknown codes are ignored. It returns false in every case.
	 */
	@Override
	public boolean execute(IActionRequest request, IOperationData operationData) {
		op = operationData;
		if (AccountsData.hasData(op)) {
			accounts = AccountsData.getData(op);
			switch (request.getActionType()) {

			case 1:
				creat((SqliteAccountRequest) request);
				break;

			case 4:
				load();
				break;

			case 3:
				delete((SqliteAccountRequest) request);
				break;

			case 2:
				update((SqliteAccountRequest) request);
				break;

			case 0:
				dbHelper.open();
				break;

			case 5:
				dbHelper.close();
				break;
			}
		}
		return false;
	}

	@Override
	public boolean canDo(IActionRequest request) {

		return request instanceof SqliteAccountRequest;
	}

	/**
	 * 查询所有帐户，并组合成一个JSONArray
	 */
	private JSONArray sql_load() {
		// Element i comes from row i's data column. A row that is not valid JSON is logged and
		// skipped, and because put writes by index, a later row still lands at its own position
		// with null filling the gap. A missing or empty table gives an empty array.
		JSONArray jsonArray = new JSONArray();
		dbHelper.open();
		Cursor cursor;
		if (dbHelper.tabbleIsExist(tab_name)) {
			cursor = dbHelper.fetchAll(tab_name, tab_column);
			if (cursor != null && cursor.getCount() > 0) {
				int len = cursor.getCount();
				for (int i = 0; i < len; i++) {
					if (cursor != null && cursor.moveToFirst()) {
						cursor.moveToPosition(i);
						JSONObject obj;
						try {
							obj = new JSONObject(cursor.getString(cursor
									.getColumnIndex(tab_column_query[1])));
							if (obj != null) {
								jsonArray.put(i, obj);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		dbHelper.close();
		return jsonArray;
	}

	/**
	 * The reply carries only server fields, so the password and both flags travel in the ApiListen
	 * instance.
	 */
	private void loadByName(String name, String pass, boolean inUse,
			boolean isLast) {
		JSONObject jOb = new JSONObject();
		try {
			jOb.put("name", name);
			DrupalApiRequest dARequest = new DrupalApiRequest("user/loadName",
					jOb, 1);
			ApiListen apiListen = new ApiListen(pass, inUse, isLast);
			dARequest.setApiListener(apiListen);
			op.executeAction(dARequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将通过用户名加载到的帐户信息保存到SQLite中
	 * 
	 * @param inUse
	 *            是否为InUse用户
	 * @param userData
	 *            返回的数据信息
	 * @param isLast
	 *            是否为遍历之后的最后一个姓名
	 */
	private void changeUserDataSaveType(boolean inUse, JSONObject userData,
			boolean isLast) {
		// Inserts only when no row has this uid, so a repeated reply keeps the first copy. After
		// the last name the older keys are removed, and once PREFS_NAME_LIST is gone load runs
		// again and reads from the table if a uid was stored.
		String uid = userData.optString("uid");

		dbHelper.open();
		if (dbHelper.tabbleIsExist(tab_name)
				&& !dbHelper.rawExists(tab_name, tab_column[0], String.valueOf(uid))) {// 查询添加的数据源是否已经在数据库中
			dbHelper.creat(tab_name, tab_column_query, new String[] {
					String.valueOf(uid), userData.toString() });
		}
		dbHelper.close();
		if (inUse) {
			save((Integer.valueOf(uid)));
		}
		if (isLast) {
			delete();
		}
		if (!settings.contains(PREFS_NAME_LIST)) {
			load();
		}
	}

	/**
	 * 从SQLite中查找有无当前用户的信息
	 */
	private void load() {
		JSONArray array = new JSONArray();
		// setInUse is called only when the table returned rows.
		int inUse = settings.getInt(PREFS_NAME_IN_USE, -1);
		if (inUse > -1) {
			array = sql_load();
			if (array.length() > 0) {
				accounts.setAccounts(array);
				accounts.setInUse(inUse);
			} else {
				accounts.setAccounts(array);
			}
		} else {

			// 从清除local data前的shared preference中获取之前的用户名和密码
			String accountList = settings.getString(PREFS_NAME_LIST, null);
			if (accountList != null) {
				// inUse here is a position in the old list, not a uid.
				int oInUse = settings.getInt("inUse", -1);
				JSONArray jsonArray = new JSONArray();
				try {
					jsonArray = new JSONArray(accountList);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (jsonArray.length() > 0) {
					int len = jsonArray.length();
					// With three entries and inUse 1, entry 0 is sent with both flags false, entry
					// 1 as in use, and entry 2 as last.
					for (int i = 0; i < len; i++) {
						JSONObject obj = jsonArray.optJSONObject(i);
						boolean isLast = false;
						boolean mInUse = false;
						if (i == len - 1) {
							isLast = true;
						}
						if (oInUse == i) {
							mInUse = true;
						}
						loadByName(obj.optString("account"),
								obj.optString("pass"), mInUse, isLast);
					}
				} else {
					accounts.setAccounts(array);
				}
			} else {
				accounts.setAccounts(array);
			}
		}
	}

	/**
	 * When the uid is already present, this delegates to update, which runs save and load itself
	 * before they run again here. Nothing is saved when the table is missing.
	 */
	private void creat(SqliteAccountRequest accountRequest) {

		String values = accountRequest.getValues().toString();
		String account = String.valueOf(accountRequest.getUid());
		dbHelper.open();
		if (dbHelper.tabbleIsExist(tab_name)) {
			if (!dbHelper.rawExists(tab_name, tab_column[0], account)) {
				dbHelper.creat(tab_name, tab_column_query, new String[] {
						account, values });

			} else if (dbHelper.rawExists(tab_name, tab_column[0], account)) {
				update(accountRequest);
			}
			save(accountRequest.getUid());
			load();
		}

		dbHelper.close();
	}

	/**
	 * Rewrites the matching row's _uid and data, then stores the uid and reloads even when the
	 * table did not exist.
	 */
	private void update(SqliteAccountRequest accountRequest) {
		dbHelper.open();
		if (dbHelper.tabbleIsExist(tab_name)) {
			final String account = String.valueOf(accountRequest.getUid());
			String values = accountRequest.getValues().toString();
			dbHelper.update(tab_name, tab_column[0], account, tab_column_query,
					new String[] { account, values });
		}
		dbHelper.close();

		save(accountRequest.getUid());
		load();
	}

	/**
	 * The stored in-use uid is not changed here.
	 */
	private void delete(SqliteAccountRequest accountRequest) {

		dbHelper.open();
		if (dbHelper.tabbleIsExist(tab_name)) {
			String account = String.valueOf(accountRequest.getUid());
			dbHelper.delete(tab_name, tab_column[0], new String[] { account });
		}
		dbHelper.close();

		load();
	}

	/**
	 * commit writes synchronously, so the uid is already stored when the following load reads it.
	 */
	private void save(int uid) {

		if (editor == null) {
			editor = settings.edit();
		}

		editor.putInt(PREFS_NAME_IN_USE, uid);

		editor.commit();

	}

	private void delete() {
		if (editor == null) {
			editor = settings.edit();
		}
		editor.remove(PREFS_NAME_LIST);
		editor.remove("inUse");
		editor.commit();
	}

	/**
	 * Builds the stored account from a successful user/loadName reply: the reply's name becomes
	 * account, and the old password is added. Failed replies and timeouts store nothing, and if
	 * that name was last, the old keys remain.
	 */
	public class ApiListen implements DrupalApiRequest.ApiListener {

		private String _pass;
		private boolean _inUse;
		private boolean _isLast;

		public ApiListen(String pass, boolean inUse, boolean isLast) {
			_pass = pass;
			_inUse = inUse;
			_isLast = isLast;
		}

		@Override
		public void onResult(DrupalApiResult result) {
			if (result.isSuccess()) {
				JSONObject userObj = new JSONObject();
				try {
					int uid = result.getJsonObject().optInt("uid");
					userObj.put("uid", uid);
					userObj.put("account", result.getJsonObject().optString(
							"name"));
					userObj.put("pass", _pass);
					userObj.put("picture", result.getJsonObject().optString(
							"picture"));
					userObj.put("mail", result.getJsonObject()
							.optString("mail"));

					userObj.put("local_name", result.getJsonObject()
							.optJSONObject("local_name"));
					userObj.put("school", result.getJsonObject()
							.optJSONObject("school"));
					changeUserDataSaveType(_inUse, userObj, _isLast);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void onTimeout() {

		}
	}
}
