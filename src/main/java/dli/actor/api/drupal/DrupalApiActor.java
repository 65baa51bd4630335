/*
 * Runs Drupal service work for three request kinds. A connect request creates the DrupalService
 * for its host and marks the service state as up when the operation data exposes one. An upload
 * request of type 2 starts an upload task. An API request is turned into a DrupalApiCmd on a
 * background task, whose result or cancellation goes to the request before it is marked complete.
 * Uploads and API calls use the service from the last connect, so a connect has to run first.
 */
package dli.actor.api.drupal;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import dli.actor.Actor;
import dli.actor.net.UploadRequest;
import dli.core.app.Compatibility;
import dli.core.app.api.drupal.DrupalApiCmd;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.core.app.api.drupal.DrupalService;
import dli.core.app.api.drupal.HugeUploadTask;
import dli.model.DrupalServiceState;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.File;

public class DrupalApiActor extends Actor {

	private Context context;
	/**
	 * Created by each connect request and replaced by the next; uploads and API calls use
	 * whichever one is current when they start.
	 */
	private DrupalService service;
	private DrupalServiceState.IServiceStateOperationData serviceOP;
	
	public DrupalApiActor(Context context) {
		this.context = context;
	}

	@Override
	public boolean execute(IActionRequest action,IOperationData operation) {
		if(action instanceof DrupalConnectRequest){
			DrupalConnectRequest connectRequest = (DrupalConnectRequest)action;
			service = new DrupalService(context, connectRequest.getHost());
			if(operation instanceof DrupalServiceState.IServiceStateOperationData){
				serviceOP = (DrupalServiceState.IServiceStateOperationData)operation;
				serviceOP.getServiceState().setState(true);
			}
		}
		
		if(action instanceof UploadRequest){
			switch(action.getActionType()){
			case 2:
				UploadRequest uploadRequest = (UploadRequest)action;
				upload(uploadRequest);
				break;
			}
		}
		
		// Only API requests return true, since their completion comes later from ApiTask; connect
		// and upload requests return false.
		boolean doing = false;
		
		if(action instanceof DrupalApiRequest){
			DrupalApiRequest apiRquest = (DrupalApiRequest)action;
			Compatibility.execute(new ApiTask(apiRquest),1);
			doing = true;
		}
		return doing;
	}

	@Override
	public boolean canDo(IActionRequest action) {
		return action instanceof DrupalConnectRequest
				|| action instanceof UploadRequest
				|| action instanceof DrupalApiRequest;
	}
	
	private void upload(UploadRequest uploadRequest){
		// On Honeycomb and later the upload is put on the shared thread pool executor; older
		// versions start it with plain execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			uploadOnExecutor(uploadRequest);
		}else{
			new UploadTask(service, uploadRequest).execute(uploadRequest.getFile());
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void uploadOnExecutor(UploadRequest uploadRequest){
		new UploadTask(service, uploadRequest).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uploadRequest.getFile());
	}
	
	private class UploadTask extends HugeUploadTask {

		private UploadRequest request;
		
		public UploadTask(DrupalService service,UploadRequest request) {
			super(service, request.isManage());
			this.request = request;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Reads the first two progress values, so each update the upload task publishes must
			// carry at least two.
			request.setProgress(progress[0], progress[1]);
		}

		@Override
		protected void onPostExecute(DrupalApiResult result) {
			super.onPostExecute(result);
			request.setResult(result);
		}
		
	}
	
	private class ApiTask extends AsyncTask<Void, Void, DrupalApiResult>{
		
		private DrupalApiRequest request;
		
		public ApiTask(DrupalApiRequest request) {
			this.request = request;
		}
		
		@Override
		protected DrupalApiResult doInBackground(Void... params) {
			DrupalApiCmd cmd = new DrupalApiCmd(request.getApiCmd(),request.getEncrypt());
			// A pager is set only for a positive page size; zero, the default when setPager was
			// never called, means no paging.
			if(request.getPageSize() > 0){
				cmd.setPager(request.getPageSize(),request.getPageNo());
			}
			if(request.getData() != null){
				cmd.setParams(request.getData());
			}
			publishProgress();
			return service.request(cmd);
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			
		}
		
		@Override
		protected void onPostExecute(DrupalApiResult result) {
			super.onPostExecute(result);
			request.setResult(result);
			actionComolete(request);
		}
		
		@Override
		protected void onCancelled() {
			// Cancellation is reported to the listener as a timeout, and the request is then
			// completed just as on success.
			super.onCancelled();
			request.timeout();
			actionComolete(request);
		}
	}
}
