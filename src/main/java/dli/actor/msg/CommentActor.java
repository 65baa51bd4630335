/*
 * Grades an assignment item from a CommentRequest. Type 0 posts the comment straight to the
 * "card/correct" API. Type 1 first uploads a voice file and, when that succeeds, posts the comment
 * with the upload's result string as "comment_rec". The listener inner classes use the op,
 * assignList and msgWall fields that the latest execute call set. A successful save issues
 * follow-up assignment-list and message requests for the group in use, while save errors go to the
 * assignment list and, for voice comments, also to the message wall.
 */
package dli.actor.msg;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.net.UploadRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.AssignListData;
import dli.model.GroupsData;
import dli.model.MsgWallData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActor extends Actor {
	private IOperationData op;
	private AssignListData assignList;
	private MsgWallData msgWall;
	private Context context;

	public CommentActor(Context context) {
		this.context = context;
	}

	@Override
	public boolean execute(IActionRequest action, IOperationData op) {
		this.op = op;
		// Without assignment list data nothing is done and false is returned, since the error
		// paths write to assignList.
		if (AssignListData.hasData(this.op)) {
			assignList = AssignListData.getData(this.op);
			switch (action.getActionType()) {
			case 0:
				return saveComment((CommentRequest) action, null);
			case 1:
				// If the operation has no message wall, msgWall keeps whatever an earlier call
				// set, possibly null, so every use checks it.
				if (MsgWallData.hasData(op)) {
					msgWall = MsgWallData.getData(op);
				}
				uploadVoice((CommentRequest) action);
				// Returns true as soon as the upload is queued; the comment is saved later from
				// UploadRequestListener.
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean canDo(IActionRequest action) {
		return (action instanceof CommentRequest);
	}

	private boolean saveComment(CommentRequest request, String voiceUri) {
		try {
			JSONObject data = new JSONObject().put("mid", request.getMid())
					.put("uid", request.getUid())
					.put("improve_choose", request.getImprove())
					.put("rank_choose", request.getRank())
					.put("score", request.getScore())
					.put("comment", request.getMessage());
			// Only the voice path passes a URI; type 0 passes null, so no recording field is sent.
			if (voiceUri != null) {
				data.put("comment_rec", voiceUri);
			}
			DrupalApiRequest save = new DrupalApiRequest("card/correct", data);
			save.setApiListener(new SaveListener(request));
			op.executeAction(save);

			return true;
		} catch (JSONException ex) {
			assignList.itemError(request.getMid(), request.getUid(),
					ex.getMessage());
		}
		return false;
	}

	private void uploadVoice(CommentRequest request) {
		UploadRequest upload = new UploadRequest(request.getVoice());
		upload.setUploadListener(new UploadRequestListener(request));
		op.executeAction(upload);
		// The wall's progress display for this mid starts only after the upload is queued, and
		// only when a wall exists.
		if (msgWall != null) {
			msgWall.startMsgUpload(request.getMid());
		}
	}

	private class UploadRequestListener implements UploadRequest.UploadListener {
		private CommentRequest request;

		public UploadRequestListener(CommentRequest request) {
			this.request = request;
		}

		@Override
		public void onTimeout() {
			if (msgWall != null) {
				msgWall.stopMsgUpload(request.getMid(), false);
				msgWall.msgError(context.getString(R.string.timeout_try_again));
			}
			// An upload timeout still completes the action even though no save was attempted.
			actionComolete(request);
		}

		@Override
		public void onResult(DrupalApiResult result) {
			if (result.isSuccess()) {
				// The upload's result string becomes the voice URI; completion then happens in
				// SaveListener.
				saveComment(request, result.getString());
			} else {
				if (msgWall != null) {
					msgWall.stopMsgUpload(request.getMid(), false);
					msgWall.msgError(result.getMessages());
				}
				actionComolete(request);
			}
		}

		@Override
		public void onProgress(int current, int total) {
			if (msgWall != null) {
				msgWall.setMsgFileProgress(request.getMid(), current, total);
			}
		}
	}

	private class SaveListener implements DrupalApiRequest.ApiListener {
		private CommentRequest request;

		public SaveListener(CommentRequest request) {
			this.request = request;
		}

		@Override
		public void onResult(DrupalApiResult result) {
			if (result.isSuccess()) {
				// gid stays 0 when no group data exists.
				int gid = 0;
				if (GroupsData.hasData(op)) {
					gid = GroupsData.getData(op).getInUse();
				}
				// Only voice comments started an upload on the wall, so only they are marked
				// finished here.
				if (request.getVoice() != null && msgWall != null) {
					msgWall.stopMsgUpload(request.getMid(), true);
				}
				op.executeAction(new AssignListRequest(gid, request.getMid()));
				op.executeAction(new MsgRequest(gid, null));
			} else {
				assignList.itemError(request.getMid(), request.getUid(),
						result.getMessages());
				if (request.getVoice() != null && msgWall != null) {
					msgWall.stopMsgUpload(request.getMid(), false);
					msgWall.msgError(result.getMessages());
				}
			}
			// The action is completed on both success and failure.
			actionComolete(request);
		}

		@Override
		public void onTimeout() {
			assignList.itemError(request.getMid(), request.getUid(),
					context.getString(R.string.timeout_try_again));
			if (request.getVoice() != null && msgWall != null) {
				msgWall.stopMsgUpload(request.getMid(), false);
				msgWall.msgError(context.getString(R.string.timeout_try_again));
			}
			actionComolete(request);
		}
	}
}
