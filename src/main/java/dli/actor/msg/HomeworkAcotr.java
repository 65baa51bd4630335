/*
 * Uploads a homework file for a message on the wall, then registers the uploaded URI through the
 * "homework/rec/add_log" API. Type 0 takes the uid from the signed-in user, or 0 if there is none,
 * and type 1 takes it from the request. The uid is stored on the actor and copied by each
 * UploadRequestListener, so the submit uses the uid of the upload that finished. Progress, success
 * and errors are shown through the message wall, which must be present for execute to act.
 */
package dli.actor.msg;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.net.UploadRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.log.RTILog;
import dli.mepub.controller.R;
import dli.model.DrupalUserData;
import dli.model.MsgWallData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkAcotr extends Actor {
	private IOperationData op;
	private MsgWallData msgWall;
	private Context context;
	/**
	 * Read by submitHomework; holds whatever the latest execute set until a finishing upload
	 * listener restores its own copy.
	 */
	private int uid;

	public HomeworkAcotr(Context context) {
		this.context = context;
		this.uid = 0;
	}

	@Override
	public boolean execute(IActionRequest action, IOperationData op) {
		boolean result = false;
		this.op = op;
		// Without message wall data, and for any other action type, false is returned and nothing
		// runs.
		if (MsgWallData.hasData(this.op)) {
			msgWall = MsgWallData.getData(this.op);
			switch (action.getActionType()) {
			case 0:
				if (DrupalUserData.hasData(op)) {
					uid = DrupalUserData.getData(op).getUid();
				} else {
					uid = 0;
				}
				uploadHomework((HomeworkRequest) action);
				result = true;
				break;
			case 1:
				uid = ((HomeworkRequest) action).getUid();
				uploadHomework((HomeworkRequest) action);
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public boolean canDo(IActionRequest action) {
		return (action instanceof HomeworkRequest);
	}

	private void uploadHomework(HomeworkRequest request) {
		// The upload starts only if the wall holds a message with this ID; otherwise nothing
		// happens, yet execute still returns true.
		JSONObject msg = msgWall.getMsgDataById(request.getID());
		if (msg != null) {
			File[] files = request.getFiles();
			// only the first file is uploaded
			UploadRequest upload = new UploadRequest(files[0]);
			upload.setUploadListener(new UploadRequestListener(request));
			op.executeAction(upload);
			msgWall.startMsgUpload(request.getID());
		}
	}

	private void submitHomework(HomeworkRequest request, String... uris) {
		String info = null;
		// With a single upload result, uris has length 1, for example ["x"], and the request sends
		// that as the "uri" array.
		if (uris.length > 0) {
			try {
				JSONArray data = new JSONArray();
				for (String uri : uris) {
					data.put(uri);
				}
				DrupalApiRequest dataRequest = new DrupalApiRequest(
						"homework/rec/add_log",
						new JSONObject().put("id", request.getID())
								.put("uid", uid).put("uri", data));
				dataRequest.setApiListener(new SubmitListener(request));
				op.executeAction(dataRequest);
				return;
			} catch (JSONException ex) {
				info = ex.getMessage();
			}
		} else {
			info = "submit homework without file";
		}

		// Reached only after a JSON error or an empty uris; the upload is marked failed and the
		// reason is shown.
		msgWall.stopMsgUpload(request.getID(), false);
		msgWall.msgError(info);
	}

	private class UploadRequestListener implements UploadRequest.UploadListener {
		private HomeworkRequest request;
		/**
		 * The initializer runs when uploadHomework creates the listener, capturing the uid that
		 * execute set for this upload.
		 */
		private int uid = HomeworkAcotr.this.uid;

		public UploadRequestListener(HomeworkRequest request) {
			this.request = request;
		}

		@Override
		public void onTimeout() {
			msgWall.stopMsgUpload(request.getID(), false);
			msgWall.msgError(context.getString(R.string.timeout_try_again));
		}

		@Override
		public void onResult(DrupalApiResult result) {
			if (result.isSuccess()) {
				// Restored before submitting because another execute may have changed the shared
				// uid while this upload ran.
				HomeworkAcotr.this.uid = uid;
				submitHomework(request, result.getString());
			} else {
				msgWall.stopMsgUpload(request.getID(), false);
				msgWall.msgError(result.getMessages());
			}
		}

		@Override
		public void onProgress(int current, int total) {
			msgWall.setMsgFileProgress(request.getID(), current, total);
		}
	}

	private class SubmitListener implements DrupalApiRequest.ApiListener {
		private HomeworkRequest request;

		public SubmitListener(HomeworkRequest request) {
			this.request = request;
		}

		@Override
		public void onResult(DrupalApiResult result) {
			RTILog.d("trace", "homework submit: " + result.isSuccess());
			if (result.isSuccess()) {
				msgWall.stopMsgUpload(request.getID(), true);
				// Only a successful submit completes the action.
				actionComolete(request);
			} else {
				msgWall.stopMsgUpload(request.getID(), false);
				msgWall.msgError(result.getMessages());
			}
		}

		@Override
		public void onTimeout() {
			msgWall.stopMsgUpload(request.getID(), false);
			msgWall.msgError(context.getString(R.string.timeout_try_again));
		}
	}
}
