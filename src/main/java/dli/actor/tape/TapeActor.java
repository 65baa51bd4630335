/*
 * Runs four kinds of tape request against the server: loading a card, uploading a file and posting
 * it as a reply, and signing a message either directly or for a given uid. execute stores the
 * operation data, takes the tape and message-wall data from it into fields shared with every
 * callback, and then dispatches on the action type. Each branch builds a DrupalApiRequest or
 * UploadRequest, attaches a listener and passes it to op.executeAction. Results arrive later and
 * are written into tapeData or msgWall, or are reported as errors there. Uploading happens in two
 * stages: the upload listener hands the returned string to submitTape, and the submit listener
 * ends the upload state and completes the action.
 */
package dli.actor.tape;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.net.UploadRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.MsgWallData;
import dli.model.TapeData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TapeActor extends Actor {
	private Context context;
	
	/**
	 * These three fields are replaced on every execute call, and the listeners read them when they
	 * fire, so a callback sees whatever the most recent call stored.
	 */
	private IOperationData op;
	private TapeData tapeData;
	/**
	 * These hold the last sign request's values; the sign listeners work from final copies taken
	 * at call time instead.
	 */
	private int msgID;
	private int uid;
	/**
	 * Set by loadTape from the request and read by the load listener when the result arrives.
	 */
	private boolean isUpdata;
	
	private MsgWallData msgWall;
	
	public TapeActor(Context context) {
		this.context = context;
	}
	
	@Override
	public boolean execute(IActionRequest request, IOperationData data) {
		op = data;
		// Operation data without tape data falls through and returns false without doing any work.
		if(op instanceof TapeData.ITapeOperationData){
			tapeData = ((TapeData.ITapeOperationData)op).getTapeData();
			msgWall = MsgWallData.getData(op);
			// Unknown action types also return false. Load returns loadTape's result, which is
			// false in every path, while the other three cases return true after queueing their
			// request.
			switch(request.getActionType()){
			case TapeRequest.ACTION_TAPE_LOAD:
				return loadTape((TapeRequest)request);
			case TapeRequest.ACTION_TAPE_UPLOAD:
				uploadTape((TapeRequest)request);
				return true;
			case TapeRequest.ACTION_TAPE_SIGN:
				signTape((TapeRequest)request);
				return true;
			case TapeRequest.ACTION_TAPE_PARENT_SIGN:
				signTapeFromParent((TapeRequest)request);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean canDo(IActionRequest request) {
		if(request instanceof TapeRequest)
			return true;
		return false;
	}
	
	/**
	 * Sends card/load with mid set to the tape ID, data_id set to the uid, and mode set to 1. An
	 * ID that is not positive, such as 0, reports "out of tape index" and sends nothing.
	 */
	private boolean loadTape(TapeRequest request){
		if(request.getTapeID() > 0){
			isUpdata = request.isUpdata();
			try {
				DrupalApiRequest dataRequest = new DrupalApiRequest("card/load", new JSONObject().put("mid", request.getTapeID())
						.put("data_id", request.getUid())
						.put("mode", 1));
				dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
					
					@Override
					public void onTimeout() {
						tapeData.TapeError(context.getString(R.string.timeout_try_again));
					}
					
					@Override
					public void onResult(DrupalApiResult result) {
						if(result.isSuccess()){
							try {
								if(result.getJsonObject() != null){
									// In update mode the body is also written into the message
									// wall before the tape data; otherwise only the tape data is
									// set.
									if(isUpdata){
										msgWall.setMsgData(result.getJsonObject());
										tapeData.setTapeDate(result.getJsonObject());
									}else{
										tapeData.setTapeDate(result.getJsonObject());
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// A JSONException while storing the result reports the raw result
								// string as the error.
								tapeData.TapeError(result.getString());
							}
						}else{
							// A failed result with no data goes to TapeError, and one that carries
							// data goes to netError.
							if(result.getData() == null){
								tapeData.TapeError(result.getMessages());
							}else{
								if(result.getData() != null){
									tapeData.netError(result.getMessages());
								}
							}
						}
					}
				});
				op.executeAction(dataRequest);
			} catch (JSONException e) {
				tapeData.TapeError(e.getMessage());
			}
		}else{
			tapeData.TapeError("out of tape index");
		}
		return false;
	}
	
	/**
	 * Does nothing if the message ID is not on the wall. Only the first file is sent, so the files
	 * array must hold at least one element.
	 */
	private void uploadTape(TapeRequest request){
		JSONObject msg = msgWall.getMsgDataById(request.getMsgID());
		if(msg != null){
			File[] files = request.getFiles();
			UploadRequest uploadRequest = new UploadRequest(files[0]);
			uploadRequest.setUploadListener(new UploadRequestListener(request));
			op.executeAction(uploadRequest);
			// Marked as uploading after the request is queued; the listeners or submitTape
			// later stop it with a success flag.
			msgWall.startMsgUpload(request.getMsgID());
		}
	}
	
	/**
	 * Posts card/reply with mid and the first uri as the reply. reply_uid is added only for a
	 * non-zero uid, and an empty uris array stops the upload as failed.
	 */
	private void submitTape(TapeRequest request,String... uris){
		if(uris.length > 0){
			try {
				JSONObject args = new JSONObject();
				args.put("mid", request.getMsgID());
				args.put("reply", uris[0]);
				if(request.getUid() != 0)
					args.put("reply_uid", request.getUid());
				DrupalApiRequest dataRequest = new DrupalApiRequest("card/reply", args);
				dataRequest.setApiListener(new SubmitListener(request));
				op.executeAction(dataRequest);
			} catch (JSONException e) {
				msgWall.msgError(e.getMessage());
			}
		}else{
			msgWall.stopMsgUpload(request.getMsgID(), false);
			msgWall.msgError("submit homework without file");
		}
	}
	
	private void signTape(TapeRequest request){
		// Sends card/sign with mid only. On success the local message copy gets data.signed = 1
		// and is written back; any extra in the result is passed to hasExtra.
		if(request.getMsgID() > 0){
			msgID = request.getMsgID();
			final int signMsgID = msgID;
			try {
				DrupalApiRequest dataRequest = new DrupalApiRequest("card/sign", new JSONObject().put("mid", msgID));
				dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
					
					@Override
					public void onTimeout() {
						msgWall.msgError(context.getString(R.string.timeout_try_again));
					}
					
					@Override
					public void onResult(DrupalApiResult result) {
						if(result.isSuccess()){
							try {
								// Uses the message ID captured for this call.
								JSONObject msg = msgWall.getMsgDataById(signMsgID);
								if(msg != null){
									msg.optJSONObject("data").put("signed", 1);
									msgWall.setMsgData(msg);
								}else{
									msgWall.msgError("null message");
								}
								if(result.getExtra() != null){
									msgWall.hasExtra(result.getExtra());
								}
							} catch (JSONException e) {
								msgWall.msgError(e.getMessage());
							}
						}else{
							if(result.getData() == null){
								msgWall.msgError(result.getMessages());
							}else{
								if(result.getData() != null){
									msgWall.netError(result.getMessages());
								}
							}
						}
					}
				});
				op.executeAction(dataRequest);
			} catch (JSONException e) {
				msgWall.msgError(e.getMessage());
			}
		}else{
			msgWall.msgError("out of message index");
		}
	}
	
	private void signTapeFromParent(TapeRequest request){
		// Like signTape, but it also sends uid and looks the message up by both mid and uid, so
		// the same mid can refer to different users' entries.
		if(request.getMsgID() > 0){
			msgID = request.getMsgID();
			uid = request.getUid();
			final int signMsgID = msgID;
			final int signUid = uid;
			try {
				DrupalApiRequest dataRequest = new DrupalApiRequest("card/sign", new JSONObject().put("mid", msgID).put("uid", uid));
				dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
					
					@Override
					public void onTimeout() {
						msgWall.msgError(context.getString(R.string.timeout_try_again));
					}
					
					@Override
					public void onResult(DrupalApiResult result) {
						if(result.isSuccess()){
							try {
								JSONObject msg = msgWall.getMsgDataByMidAndUid(signMsgID, signUid);
								if(msg != null){
									msg.optJSONObject("data").put("signed", 1);
									msgWall.setMsgData(msg);
								}else{
									msgWall.msgError("null message");
								}
								if(result.getExtra() != null){
									msgWall.hasExtra(result.getExtra());
								}
							} catch (JSONException e) {
								msgWall.msgError(e.getMessage());
							}
						}else{
							if(result.getData() == null){
								msgWall.msgError(result.getMessages());
							}else{
								if(result.getData() != null){
									msgWall.netError(result.getMessages());
								}
							}
						}
					}
				});
				op.executeAction(dataRequest);
			} catch (JSONException e) {
				msgWall.msgError(e.getMessage());
			}
		}else{
			msgWall.msgError("out of message index");
		}
	}
	
	
	/**
	 * Links the two upload stages: success forwards the result string to submitTape as the reply
	 * uri, while timeout and failure stop the upload as failed. Progress is forwarded per message
	 * ID.
	 */
	private class UploadRequestListener implements UploadRequest.UploadListener{
		private TapeRequest request;
		
		public UploadRequestListener(TapeRequest request){
			this.request = request;
		}
		
		@Override
		public void onTimeout() {
			msgWall.stopMsgUpload(request.getMsgID(), false);
			msgWall.msgError(context.getString(R.string.timeout_try_again));
		}

		@Override
		public void onResult(DrupalApiResult result) {
			if(result.isSuccess()){
				submitTape(request,result.getString());
			}else{
				msgWall.stopMsgUpload(request.getMsgID(), false);
				if(result.getData() == null){
					msgWall.msgError(result.getMessages());
				}else{
					if(result.getData() != null){
						msgWall.netError(result.getMessages());
					}
				}
			}
		}

		@Override
		public void onProgress(int progress, int total_) {
			msgWall.setMsgFileProgress(request.getMsgID(), progress, total_);
		}

	}
	
	/**
	 * Only a successful reply stops the upload with true and calls actionComolete; a failure stops
	 * it with false and reports the error.
	 */
	private class SubmitListener implements DrupalApiRequest.ApiListener{
		private TapeRequest request;
		public SubmitListener(TapeRequest request){
			this.request = request;
		}

		@Override
		public void onResult(DrupalApiResult result) {
			if(result.isSuccess()){
				msgWall.stopMsgUpload(request.getMsgID(), true);
				actionComolete(request);
			}else{
				msgWall.stopMsgUpload(request.getMsgID(), false);
				if(result.getData() == null){
					msgWall.msgError(result.getMessages());
				}else{
					if(result.getData() != null){
						msgWall.netError(result.getMessages());
					}
				}
			}
			
		}

		@Override
		public void onTimeout() {
			msgWall.msgError(context.getString(R.string.timeout_try_again));
		}
	}
	
}
