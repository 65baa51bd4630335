/*
 * Handles user-account actions against a Drupal service: execute routes each request by its action
 * type to a handler that builds a DrupalApiRequest or UploadRequest, attaches a listener and hands
 * it to the operation data's executeAction. The listener callbacks report outcomes into the shared
 * DrupalUserData through calls such as setUserData, userError and netError. Login, and register
 * while someone is signed in, first run a logout; pendingRquest and registerAfterLogout hold the
 * waiting request until _logout's success callback replays it. Ad suggestion strings are stored as
 * a JSON array string in SharedPreferences and copied back into the user data on load.
 */
package dli.actor.user;

import android.content.Context;
import android.content.SharedPreferences;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.net.UploadRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.AccountsData;
import dli.model.DrupalUserData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrupalUserActor extends Actor {
	/**
	 * Opened in the constructor with MODE_PRIVATE; editor is created on the first write by save or
	 * clearSuggest and reused for every later write.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private static final String PREFS_NAME = "Wowbwow_Seeting";
	private static final String PREFS_NAME_LIST = "ad_suggestList";
	/**
	 * op and user are overwritten on every execute call, and the anonymous listeners read these
	 * fields when their callbacks fire, so a callback uses whatever the most recent execute set.
	 */
	private IOperationData op;
	private Context context;
	private DrupalUserData user;
	/**
	 * The login or register request waiting for a logout to finish; registerAfterLogout decides
	 * which of the two _logout replays.
	 */
	private UserRequest pendingRquest;
	private boolean registerAfterLogout;

	public DrupalUserActor(Context c) {
		this.context = c;
		settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public boolean execute(IActionRequest action, IOperationData op) {
		// op is stored before the type check, so even operation data that is then ignored replaces
		// the field.
		this.op = op;
		if (this.op instanceof DrupalUserData.IUserOperationData) {
			user = ((DrupalUserData.IUserOperationData) this.op).getDrupalUserData();
			// Action types 1 to 11 each map to one handler; unknown types do nothing. The casts
			// assume a UserRequest, which is the only action canDo accepts.
			switch (action.getActionType()) {
			case 1:
				load();
				break;
			case 2:
				login((UserRequest) action);
				break;
			case 3:
				logout();
				break;
			case 4:
				register((UserRequest) action);
				break;
			case 5:
				update((UserRequest) action);
				break;
			case 6:
				forgetPW((UserRequest) action);
				break;
			case 7:
				changePW((UserRequest) action);
				break;
			case 8:
				changePhoto((UserRequest) action);
				break;
			case 9:
				saveSuggest((UserRequest) action);
				break;
			case 10:
				loadSuggestList((UserRequest) action);
				break;
			case 11:
				clearSuggest();
				break;
			default:
				break;
			}
		}
		// Returns false whichever handler ran, including when nothing was handled.
		return false;
	}

	@Override
	public boolean canDo(IActionRequest action) {
		return action instanceof UserRequest;
	}

	private void load() {
		DrupalApiRequest req = new DrupalApiRequest("user/loadClient", null,
				1);
		req.setApiListener(new DrupalApiRequest.ApiListener() {
			@Override
			public void onTimeout() {
				user.userError(DrupalUserActor.this.context
						.getString(R.string.timeout_try_again));
			}

			@Override
			public void onResult(DrupalApiResult res) {
				if (res.isSuccess()) {
					// a login/register is waiting: log out first, then retry it
					if (pendingRquest != null)
						_logout();
					else
						try {
							// A JSONException here is only printed, so a bad payload reaches the
							// user data neither as new data nor as an error.
							user.setUserData(res.getJsonObject());
						} catch (JSONException e) {
							e.printStackTrace();
						}
				} else
					user.userError("使用者資料載入失敗");
			}
		});
		op.executeAction(req);
	}

	private void login(UserRequest request) {
		// A uid of 0 means nobody is signed in, so the login goes out at once; otherwise the
		// request waits for the logout, with the flag cleared so _logout replays it as a login.
		if (user.getUid() == 0)
			_login(request);
		else {
			pendingRquest = request;
			registerAfterLogout = false;
			_logout();
		}
	}

	private void logout() {
		if (user.getUid() > 0) {
			// Clearing the waiting request stops _logout's success callback from starting a login
			// or register afterwards.
			pendingRquest = null;
			_logout();
		} else
			user.userError("尚未登入");

	}

	private void register(UserRequest request) {
		pendingRquest = request;
		// Unlike login, the request is stored even when uid is 0, and _register never clears it,
		// so load's success callback later finds it still set.
		registerAfterLogout = user.getUid() != 0;
		if (user.getUid() == 0)
			_register(request);
		else
			_logout();
	}

	private void _register(UserRequest request) {
		try {
			JSONObject args = new JSONObject();
			args.put("name", request.getName());
			if (request.getMail() != null)
				args.put("mail", request.getMail());
			// main_title is sent only for names of two or more characters, so a one-character name
			// is left out.
			if (request.getUserName() != null
					&& request.getUserName().length() > 1)
				args.put("main_title", request.getUserName());
			args.put("pass1", request.getPass());
			args.put("pass2", request.getPass2());
			// The single role is sent as a one-element array under roles.
			if (request.getRole() != null && request.getRole().length() > 0)
				args.put("roles", new JSONArray().put(request.getRole()));
			if (request.getIdentity() != null
					&& request.getIdentity().length() > 0)
				args.put("family_title", request.getIdentity());
			// bonus_agreement is only ever sent as true; a false agreement is omitted rather than
			// sent.
			if (request.getBonusAgreement()) {
				args.put("bonus_agreement", request.getBonusAgreement());
			}
			if (request.getPhone() != null && request.getPhone().length() > 0) {
				JSONArray phones = new JSONArray();
				phones.put(request.getPhone());
				args.put("phones", phones);
			}
			DrupalApiRequest req = new DrupalApiRequest("user/register", args,
					2);
			req.setApiListener(new DrupalApiRequest.ApiListener() {

				@Override
				public void onResult(DrupalApiResult res) {
					if (res.isSuccess()) {
						if (res.getExtra() != null)
							DrupalUserActor.this.user.hasExtra(res.getExtra());
						// Type 1 is the action that execute routes to load, so a successful
						// registration is followed by a reload through op.
						op.executeAction(new UserRequest(1));
					} else {
						// registration failed: log the previously used account back in
						JSONObject obj = AccountsData.getData(op)
								.getInUseDataByIndex();
						// Nothing is re-sent when no in-use account is returned; the error is
						// reported in both cases.
						if (obj != null) {
							op.executeAction(new UserRequest(obj
									.optString("account"), obj
									.optString("pass")));
						}

						DrupalUserActor.this.user.userError(res.getMessages());
					}

				}

				@Override
				public void onTimeout() {
					user.userError(DrupalUserActor.this.context
							.getString(R.string.timeout_try_again));
				}
			});
			op.executeAction(req);
		} catch (Exception e) {
			e.printStackTrace();
			user.userError(e.getMessage());
		}
	}

	private void _login(UserRequest request) {
		// the waiting request is this one: a failed attempt must not leave it for a later load
		pendingRquest = null;
		try {
			JSONObject args = new JSONObject();
			args.put("name", request.getName());
			args.put("pass", request.getPass());
			args.put("userData", true);
			// app_ver is added only when non-empty; getAppVer is assumed to return a non-null
			// string here.
			if (this.user.getAppVer().length() > 0)
				args.put("app_ver", this.user.getAppVer());
			DrupalApiRequest req = new DrupalApiRequest("user/login", args,
					2);
			req.setApiListener(new DrupalApiRequest.ApiListener() {

				@Override
				public void onTimeout() {
					user.userError(DrupalUserActor.this.context
							.getString(R.string.timeout_try_again));

				}

				@Override
				public void onResult(DrupalApiResult res) {
					if (res.isSuccess()) {
						// With an extra, the data is stored without an event and hasExtra is
						// signalled; without one, setUserData stores it with the usual
						// notification.
						if (res.getExtra() != null) {
							try {
								user.setUserDataNoEvent(res.getJsonObject());
								user.hasExtra(res.getExtra());
							} catch (JSONException e) {
								user.userError(e.getLocalizedMessage());
							}
						} else
							try {
								user.setUserData(res.getJsonObject());
							} catch (JSONException e) {
								user.userError(e.getLocalizedMessage());
							}
					} else {
						JSONObject loginData = null;
						// A failed parse is swallowed and leaves loginData null, which the next
						// check relies on.
						try {
							loginData = res.getJsonObject();
						} catch (Exception e) {
						}
						// The checks run in order: an extra with no parseable login data goes to
						// hasExtra; otherwise no data means a user error and data present means a
						// network error. For example, a failure carrying an extra and a parseable
						// object skips hasExtra and is reported by the data check.
						if (res.getExtra() != null && loginData == null)
							user.hasExtra(res.getExtra());
						else if (res.getData() == null)
							user.userError(res.getMessages());
						else if (res.getData() != null) {
							user.netError(res.getMessages());
						}
					}

				}
			});
			op.executeAction(req);
		} catch (JSONException e) {
			e.printStackTrace();
			user.userError(e.getMessage());
		}
	}

	private void _logout() {
		DrupalApiRequest req = new DrupalApiRequest("user/logout");
		req.setApiListener(new DrupalApiRequest.ApiListener() {
			@Override
			public void onResult(DrupalApiResult res) {
				if (res.isSuccess()) {
					// Local session state is cleared before any waiting request is replayed.
					user.setUid(0);
					user.setUserData(null);
					// The register flag is checked first and cleared before _register runs; the
					// login path needs no reset here because _login clears pendingRquest itself.
					// If the logout fails, the waiting request stays set.
					if (pendingRquest != null && registerAfterLogout) {
						registerAfterLogout = false;
						_register(pendingRquest);
					} else if (pendingRquest != null)
						_login(pendingRquest);
				} else if (res.getData() == null)
					user.userError(res.getMessages());
				else if (res.getData() != null) {
					user.netError(res.getMessages());
				}
			}

			@Override
			public void onTimeout() {
				user.userError(DrupalUserActor.this.context
						.getString(R.string.timeout_try_again));
			}
		});
		op.executeAction(req);
	}

	private void update(UserRequest request) {
		DrupalApiRequest req = new DrupalApiRequest("user/update",
				request.getEditObj());
		req.setApiListener(new DrupalApiRequest.ApiListener() {
			@Override
			public void onResult(DrupalApiResult res) {
				if (res.isSuccess()) {
					// The reload is dispatched before userUpdate is told of the success.
					op.executeAction(new UserRequest(1));
					user.userUpdate(res.isSuccess(), "");
				} else if (res.getData() == null)
					user.userUpdate(res.isSuccess(), res.getMessages());
				else if (res.getData() != null) {
					user.netError(res.getMessages());
				}
			}

			@Override
			public void onTimeout() {
				user.userError(DrupalUserActor.this.context
						.getString(R.string.timeout_try_again));
			}
		});
		op.executeAction(req);
	}

	private void forgetPW(UserRequest request) {
		DrupalApiRequest req = new DrupalApiRequest("user/passForget",
				request.getObj());
		req.setApiListener(new DrupalApiRequest.ApiListener() {
			@Override
			public void onResult(DrupalApiResult res) {
				if (res.isSuccess()) {
					// Results are reported through isSuccess under code 6, the same number as this
					// action's type; changePW uses 7 the same way.
					user.isSuccess(6, res.isSuccess(), null);
				} else if (res.getData() == null) {
					user.isSuccess(6, res.isSuccess(),
							res.getMessages());
				} else if (res.getData() != null) {
					user.netError(res.getMessages());
				}
			}
			@Override
			public void onTimeout() {
				user.userError(DrupalUserActor.this.context
						.getString(R.string.timeout_try_again));
			}
		});
		op.executeAction(req);
	}

	private void changePW(UserRequest request) {
		DrupalApiRequest req = new DrupalApiRequest("user/passUpdate",
				request.getObj(), 2);
		req.setApiListener(new DrupalApiRequest.ApiListener() {
			@Override
			public void onResult(DrupalApiResult res) {
				if (res.isSuccess()) {
					user.isSuccess(7, res.isSuccess(), "null");
				} else if (res.getData() == null) {
					user.isSuccess(7, res.isSuccess(),
							res.getMessages());
				} else if (res.getData() != null) {
					user.netError(res.getMessages());
				}
			}

			@Override
			public void onTimeout() {
				user.userError(DrupalUserActor.this.context
						.getString(R.string.timeout_try_again));
			}
		});
		op.executeAction(req);
	}

	private void changePhoto(UserRequest request) {
		File cameraFile = request.getFile();
		// The photo goes out in two steps: the file upload here, then UploadRequestListener passes
		// the upload response to submitPhoto, which links the returned file to the user.
		UploadRequest req = new UploadRequest(cameraFile, true);
		req.setUploadListener(new UploadRequestListener(request));
		op.executeAction(req);
	}

	private void submitPhoto(UserRequest request, JSONObject data) {
		if (data != null)
			try {
				JSONObject obj = new JSONObject();
				// Only fid is copied, as an int; a response without it sends an empty object to
				// user/picture.
				if (data.has("fid"))
					obj.put("fid", data.optInt("fid"));
				DrupalApiRequest req = new DrupalApiRequest("user/picture", obj);
				req.setApiListener(new DrupalApiRequest.ApiListener() {

					@Override
					public void onTimeout() {
						user.userError(DrupalUserActor.this.context
								.getString(R.string.timeout_try_again));
					}

					@Override
					public void onResult(DrupalApiResult res) {
						if (res.isSuccess()) {
							op.executeAction(new UserRequest(1));
							user.changePhoto(res.isSuccess(), null);
						} else if (res.getData() == null)
							user.userError(res.getMessages());
						else if (res.getData() != null) {
							user.netError(res.getMessages());
						}
					}

				});
				op.executeAction(req);
			} catch (JSONException e) {
				e.printStackTrace();
				user.userError(e.getMessage());
			}
		else
			user.userError("upload img fail");
	}

	private class UploadRequestListener implements UploadRequest.UploadListener {
		/**
		 * Holds the request from changePhoto so the upload callback can hand it to submitPhoto.
		 */
		private UserRequest request;

		public UploadRequestListener(UserRequest request) {
			this.request = request;
		}

		@Override
		public void onTimeout() {
			user.userError(DrupalUserActor.this.context
					.getString(R.string.timeout_try_again));
		}

		@Override
		public void onResult(DrupalApiResult res) {
			if (res.isSuccess())
				try {
					submitPhoto(this.request, res.getJsonObject());
				} catch (JSONException e) {
					user.userError("JSONException");
					e.printStackTrace();
				}
			else if (res.getData() == null)
				user.userError(res.getMessages());
			else if (res.getData() != null) {
				user.netError(res.getMessages());
			}

		}

		@Override
		public void onProgress(int bytesWritten, int totalSize) {

		}
	}

	private void saveSuggest(UserRequest request) {
		// The duplicate check uses the list held in the user data, not the stored preference
		// string.
		JSONArray suggest = this.user.getSuggestList();
		if (suggest == null)
			suggest = new JSONArray();
		boolean isSame = false;
		if (suggest != null && suggest.length() > 0) {
			for (int i = 0, len = suggest.length(); i < len; i++) {
				// Exact string match; for example, with the list ["a","b"], adding "b" stops here
				// and nothing is saved, while adding "c" stores ["a","b","c"].
				if (suggest.optString(i).equals(request.getAdString())) {
					isSame = true;
					break;
				}
			}
		}
		if (!isSame) {
			suggest.put(request.getAdString());
			save(suggest.toString());
			// Type 10 routes to loadSuggestList, which re-reads the saved string into the user
			// data.
			op.executeAction(new UserRequest(10));
		}
	}

	private void save(String suggest) {
		if (editor == null)
			editor = settings.edit();
		editor.putString(PREFS_NAME_LIST, suggest);
		// commit writes synchronously on the calling thread and its boolean result is not checked.
		editor.commit();
	}

	private void loadSuggestList(UserRequest request) {
		// A missing key yields an empty list; a corrupt stored string reports an error and still
		// sets the empty list, because suggest keeps its initial value.
		String storedList = settings.getString(PREFS_NAME_LIST, null);
		JSONArray suggest = new JSONArray();
		if (storedList != null) {
			try {
				suggest = new JSONArray(storedList);
			} catch (JSONException e) {
				user.userError(e.getMessage());
			}
		}
		this.user.setAdSuggestList(suggest);
	}

	private void clearSuggest() {
		if (editor == null)
			editor = settings.edit();
		this.user.setAdSuggestList(new JSONArray());
		// Putting null for a key in a SharedPreferences editor removes it, so the reload that
		// follows finds no key and sets an empty list again.
		editor.putString(PREFS_NAME_LIST, null);
		editor.commit();
		op.executeAction(new UserRequest(10));
	}
}
