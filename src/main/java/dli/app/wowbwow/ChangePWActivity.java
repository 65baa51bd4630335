/*
 * Runs the change-password screen. As the user types, three fields for the old, new and confirm
 * passwords are checked, and the action-bar text button submits them as a UserRequest through the
 * shared operation data. On success, a non-cancelable dialog's confirm button sends a
 * PushMsgcheckRequest and a SqliteAccountRequest for the user. The push listener's
 * delete-registration callbacks, on success or failure, then send another UserRequest, set result
 * 102 and reopen the login screen with the account name. Listeners are added on resume and removed
 * on pause, and setOperationData supplies op and the current user.
 */
package dli.app.wowbwow;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import dli.actor.push.msg.PushMsgcheckRequest;
import dli.actor.user.SqliteAccountRequest;
import dli.actor.user.UserRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.Alert;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.extend.MyDialog;
import dli.controller.IExcerpt;
import dli.model.DrupalUserData;
import dli.model.PushMsgData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePWActivity extends BaseActivity implements IExcerpt {

    /**
     * Tags that tell each EditTextWatcher which field it watches.
     */
    private static final int ACTION_OLD = 0;
    private static final int ACTION_NEW = 1;
    private static final int ACTION_CONFIRM = 2;
    private JSONObject user;
    private EditText txtOld;
    private EditText txtNew;
    private EditText txtConfirm;
    private String strOld;
    private String strNew;
    private String strConfirm;
    /**
     * The watchers set these when a trimmed field reaches 4 characters; check only submits when
     * all three are true.
     */
    private boolean passOld = false;
    private boolean passNew = false;
    private boolean passConfirm = false;
    private CustomActionBar customActionBar;
    private ProgressBar loading;
    private IOperationData op;
    /**
     * Assigned only after a successful change. The push listener callbacks do nothing while it is
     * null, so they navigate only after that point.
     */
    private String _account;
    private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {
        @Override
        public void onUserError(String response) {
            Alert.show(ChangePWActivity.this, response);
        }

        @Override
        public void changePW(boolean success, String response) {
            // The spinner is hidden first on both outcomes; on failure, the response text itself
            // is toasted.
            loadStop();
            if (success) {
                _account = user.optString("name");
                MyDialog MyAlertDialog = new MyDialog(ChangePWActivity.this);
                MyAlertDialog.setMessage(getString(R.string.changePW_success));

                // The listener captures the name and uid from user at this moment.
                MyAlertDialog.setPositiveButton(getString(R.string.confirm),
                        new okButtonListener(user.optString("name"),user.optInt("uid")));
                MyAlertDialog.setCancelable(false);
                MyAlertDialog.show();
            } else {
                ImageToast.makeNormal(getApplicationContext(), response);
            }
        }

        @Override
        public void onNetError(String err) {

        }

    };
    private PushMsgData.PushMsgListener pushMsgListener = new PushMsgData.PushMsgListener() {
        @Override
        public void onAddRegSuccess() {
        }

        @Override
        public void onAddRegFail() {
        }

        @Override
        public void onDelRegSuccess() {

            // Both delete-registration outcomes take the same path: the user request, result 102,
            // and a login screen opened with CLEAR_TOP carrying the account and a changePW flag.
            if (_account != null) {
                op.executeAction(new UserRequest(3));

                Intent intent = new Intent();
                intent.setClass(ChangePWActivity.this, UserLogin.class);
                intent.putExtra("account", _account);
                intent.putExtra("changePW", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The result is set before finish, which is when the caller receives it.
                ChangePWActivity.this.setResult(102);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            }
        }

        @Override
        public void onDelRegFail() {
            if (_account != null) {
                op.executeAction(new UserRequest(3));

                Intent intent = new Intent();
                intent.setClass(ChangePWActivity.this, UserLogin.class);
                intent.putExtra("account", _account);
                intent.putExtra("changePW", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ChangePWActivity.this.setResult(102);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }

        @Override
        public void onNetError(String err) {
            super.onNetError(err);
        }
    };

    @Override
    public void onCreate() {
        setContentView(R.layout.activity_user_changepw);
        customActionBar = new CustomActionBar(getApplicationContext(), this);

        Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
        setSupportActionBar(actionbar);
        getSupportActionBar().setCustomView(customActionBar.getView());
        getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM);
        customActionBar.setTitle(R.string.changePW_title);

        customActionBar.setStr(R.string.changePW_menu);

        customActionBar.getStr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the spinner, hides the keyboard only when a view holds focus
                // (getCurrentFocus can be null), then runs check.
                loadStart();
                if (ChangePWActivity.this.getCurrentFocus() != null) {
                    InputMethodManager im = (InputMethodManager) ChangePWActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(ChangePWActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                check();
            }
        });

        // Grey and disabled until the old-password watcher sees at least 4 characters.
        customActionBar.getStr().setTextColor(Color.GRAY);
        customActionBar.getStr().setEnabled(false);

        loading = (ProgressBar) findViewById(R.id.loading);

        txtOld = (EditText) findViewById(R.id.txtOld);
        txtOld.addTextChangedListener(new EditTextWatcher(ACTION_OLD));
        txtNew = (EditText) findViewById(R.id.txtNew);
        txtNew.addTextChangedListener(new EditTextWatcher(ACTION_NEW));
        txtConfirm = (EditText) findViewById(R.id.txtConfirm);
        txtConfirm.addTextChangedListener(new EditTextWatcher(ACTION_CONFIRM));


        // Registers this excerpt with Singleton. op and user are assigned only in
        // setOperationData, so check and the dialogs depend on that call having happened.
        Singleton.addExcerpt(this, this);
    }

    @Override
    public void setOperationData(IOperationData op) {
        this.op = op;
        // Listeners are added here as well as in onResume, so they are active as soon as op
        // arrives.
        updateListeners(true);
        user = DrupalUserData.getData(op).getUserData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listener registration follows the visible lifecycle: removed here, added back in
        // onResume.
        updateListeners(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateListeners(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void updateListeners(boolean turnOn) {
        if (turnOn) {
            Singleton.addListener(this, userListener);
            Singleton.addListener(this, pushMsgListener);
        } else {
            Singleton.removeListener(this, userListener);
            Singleton.removeListener(this, pushMsgListener);
        }
    }

    /**
     * Checks in order whether the new password is empty, shorter than 4, or different from
     * confirm; each failure toasts and stops the spinner. For example, new "abc" gets the
     * too-short toast, while new "abcd" with confirm "abcd" and an old password of 4 or more
     * characters sends request 7 with old_pass and new_pass. Values are trimmed, so "abcd  "
     * counts as 4.
     */
    public void check() {
        strOld = txtOld.getText().toString().trim();
        strNew = txtNew.getText().toString().trim();
        strConfirm = txtConfirm.getText().toString().trim();
        if (strNew.length() == 0) {
            ImageToast.makeNormal(getApplicationContext(), R.string.changePW_new_empty);
            loadStop();
        } else if (strNew.length() < 4) {
            ImageToast.makeNormal(getApplicationContext(), R.string.changePW_new_less);
            loadStop();
        } else if (!strNew.equals(strConfirm)) {
            ImageToast.makeNormal(getApplicationContext(), R.string.changePW_confrim_fail);
            loadStop();
        } else if (passOld && passNew && passConfirm) {

            JSONObject obj = new JSONObject();
            try {
                obj.put("old_pass", strOld);
                obj.put("new_pass", strNew);
            } catch (JSONException e) {
                // On a JSON error the request is still sent, with a null body.
                obj = null;
            }
            op.executeAction(new UserRequest(7, obj));
        }
    }

    private void loadStart() {
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
    }

    private void loadStop() {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    private DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Confirm handler of the success dialog: sends the push check request for the captured
     * account, then the account request for the captured uid.
     */
    class okButtonListener implements DialogInterface.OnClickListener {
        private int _uid;
        private String _account;

        /**
         * The second argument is stored as the uid.
         */
        public okButtonListener(String account, int del) {
            _uid = del;
            _account = account;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            op.executeAction(new PushMsgcheckRequest(1, _account));
            op.executeAction(new SqliteAccountRequest(_uid));

        }
    }

    /**
     * One instance per field, keyed by actionType. Only the old-password watcher toggles the
     * submit button; the other two only set their pass flags.
     */
    private class EditTextWatcher implements TextWatcher {
        private int actionType = -1;

        public EditTextWatcher(int actiontype) {
            actionType = actiontype;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (actionType == ACTION_OLD) {
                strOld = txtOld.getText().toString().trim();

                // The threshold is 4 trimmed characters: "abc" disables the button and "abcd"
                // enables it.
                if (strOld.length() < 4) {
                    passOld = false;
                    customActionBar.getStr().setTextColor(Color.GRAY);
                    customActionBar.getStr().setEnabled(false);
                } else if (strOld.length() >= 4) {
                    passOld = true;
                    customActionBar.getStr().setTextColor(getResources().getColor(R.color.white));
                    customActionBar.getStr().setEnabled(true);
                }
            } else if (actionType == ACTION_NEW) {
                strNew = txtNew.getText().toString().trim();

                if (strNew.length() >= 4) {
                    passNew = true;
                } else {
                    passNew = false;
                }
            } else if (actionType == ACTION_CONFIRM) {
                strConfirm = txtConfirm.getText().toString().trim();

                if (strConfirm.length() >= 4) {
                    passConfirm = true;
                } else {
                    passConfirm = false;
                }
            }

        }

        /**
         * Strips spaces as they are typed: if the text changed, it is replaced and the cursor
         * moves to the end. setText calls this watcher again, but that pass finds no spaces and
         * stops, so there is no loop.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String result = s.toString().replaceAll(" ", "");
            if (!s.toString().equals(result)) {
                if (actionType == ACTION_OLD) {
                    txtOld.setText(result);
                    txtOld.setSelection(result.length());
                } else if (actionType == ACTION_NEW) {
                    txtNew.setText(result);
                    txtNew.setSelection(result.length());
                } else if (actionType == ACTION_CONFIRM) {
                    txtConfirm.setText(result);
                    txtConfirm.setSelection(result.length());

                }
            }

            // Re-applies the button state after stripping, since removing inner spaces can change
            // the length; "ab cd" becomes "abcd".
            if (actionType == ACTION_OLD) {
                if (txtOld.getText().toString().trim().length() < 4) {
                    customActionBar.getStr().setTextColor(Color.GRAY);
                    customActionBar.getStr().setEnabled(false);
                } else if (txtOld.getText().toString().trim().length() >= 4) {
                    customActionBar.getStr().setTextColor(getResources().getColor(R.color.white));
                    customActionBar.getStr().setEnabled(true);
                }
            }

        }

    }

}
