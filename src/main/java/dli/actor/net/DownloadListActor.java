package dli.actor.net;

import dli.actor.Actor;
import dli.core.app.api.socket.IFileTransferListener;
import dli.core.app.net.UrlDownloadTask;
import dli.model.DownloadList;
import dli.model.DrupalServiceState;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

/**
 * Runs a task of the operation data's DownloadList; the request is done when the download ends.
 */
public class DownloadListActor extends Actor {

	@Override
	public boolean canDo(IActionRequest request) {
		return request instanceof DownloadListRequest;
	}

	@Override
	public boolean execute(final IActionRequest request, IOperationData op) {
		UrlDownloadTask task = DownloadList.hasData(op) ? DownloadList.getData(op).takeTask(((DownloadListRequest) request).getId()) : null;
		if (task == null)
			return false;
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
