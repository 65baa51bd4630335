/*
 * Builds a download task for the request and starts it: either from a URL and destination, or by
 * taking the task with the request's id from the DownloadList. The request is reported done from
 * the task's finish callback, whatever its outcome.
 */
package dli.actor.net;

import android.content.Context;

import dli.actor.Actor;
import dli.core.app.api.socket.IFileTransferListener;
import dli.core.app.net.UrlDownloadTask;
import dli.model.DownloadList;
import dli.model.DrupalServiceState;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

/**
 * Runs a task of the operation data's DownloadList, or downloads the url of a UrlDownloadRequest;
 * the request is done when the download ends.
 */
public class DownloadListActor extends Actor {
	private Context context;

	public DownloadListActor(Context context) {
		this.context = context;
	}

	@Override
	public boolean canDo(IActionRequest request) {
		return request instanceof DownloadListRequest || request instanceof UrlDownloadRequest;
	}

	@Override
	public boolean execute(final IActionRequest request, IOperationData op) {
		UrlDownloadTask task;
		if (request instanceof UrlDownloadRequest)
			task = new UrlDownloadTask(context, ((UrlDownloadRequest) request).getURL(), ((UrlDownloadRequest) request).getDest());
		else
			task = DownloadList.hasData(op) ? DownloadList.getData(op).takeTask(((DownloadListRequest) request).getId()) : null;
		// With no task, nothing runs and nothing is reported, so the request is refused.
		if (task == null)
			return false;
		// The listener is registered before execute. Only finish matters here, and it completes
		// the request on success or failure.
		task.addFileListener(new IFileTransferListener() {
			@Override
			public void onStart(long total) {
			}

			@Override
			public void onProgress(long value) {
			}

			@Override
			public void onFinish(boolean success, String msg) {
				actionComolete(request);
			}
		});
		if (DrupalServiceState.hasData(op))
			DrupalServiceState.getData(op).startDownload(task);
		task.execute();
		return true;
	}
}
