/*
 * Lets the user edit an existing comment. onCreate fills an EditText from the "comment" and "cmId"
 * extras and sets up a custom toolbar whose submit button sends a MsgCardRequest built from code
 * 11, the comment id and the current text. The request goes through op, which is assigned only in
 * setOperationData. Replies arrive on cardListener, which is registered with Singleton in onResume
 * and removed in onPause. A successful edit sets result 111 and finishes the activity.
 */
package dli.app.wowbwow;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import dli.actor.msg.MsgCardRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.controller.IExcerpt;
import dli.model.MsgWallData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

public class CommentEditActivity extends BaseActivity implements IExcerpt {
    private CustomActionBar csActionBar;
    private EditText commentEdit;
    private String originalComment;
    private String editComment;
    private boolean hasEmoji;
    private int cmId;
    /**
     * Stays null until setOperationData runs, so the submit click depends on that call having
     * happened first.
     */
    private IOperationData op;// for send request to server

    /**
     * Receives the server reply for the edit request. It is only registered while the activity is
     * resumed, so replies that arrive while paused are not shown here.
     */
    private MsgWallData.MsgWallListener cardListener = new MsgWallData.MsgWallListener() {

        @Override
        public void onError(String msg) {
            ImageToast.makeNormal(getApplicationContext(), msg);
        }

        @Override
        public void onCommentEdit() {
            ImageToast.makeNormal(getApplicationContext(), "CommentEdit");
            // Result code 111 tells the activity that started this one that the comment changed
            // and its list may need reloading.
            CommentEditActivity.this.setResult(111);
            finish();
        }
    };

    @Override
    protected void onCreate() {
        setContentView(R.layout.activity_add_comment);
        // customize action bar
        csActionBar = new CustomActionBar(getApplicationContext(), this);
        Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);

        setSupportActionBar(actionbar);
        getSupportActionBar().setCustomView(csActionBar.getView());
        getSupportActionBar()
                .setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);

        csActionBar.setTitle(getString(R.string.comment_edit_label));
        csActionBar.setStr(R.string.edit_submit);
        // Hides the keyboard first, then sends the text exactly as typed, including an empty
        // string if the field was cleared.
        csActionBar.getStr().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CommonFunction.closeKB(CommentEditActivity.this);
                    op.executeAction(new MsgCardRequest(11, cmId, commentEdit.getText().toString()));
            }
        });

        // get intent extras
        originalComment = getIntent().getExtras().getString("comment");
        cmId = getIntent().getExtras().getInt("cmId");


        commentEdit = (EditText) findViewById(R.id.commentEdit);
        commentEdit.setText(originalComment);

        // Registers this activity with Singleton as an IExcerpt, which is how setOperationData can
        // later be called on it.
        Singleton.addExcerpt(this, this);

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateListeners(false);
    }

    /**
     * Adds or removes cardListener in Singleton, which is the only listener this activity uses.
     */
    private void updateListeners(boolean turnOn) {
        if (turnOn) {
            Singleton.addListener(this, cardListener);
        } else {
            Singleton.removeListener(this, cardListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateListeners(true);

    }


    /**
     * Keeps the operation handle that the submit button uses to send MsgCardRequest.
     */
    @Override
    public void setOperationData(IOperationData data) {
        op = data;
    }
}
