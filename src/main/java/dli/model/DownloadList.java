package dli.model;

import android.content.Context;
import android.util.SparseArray;

import dli.core.app.net.UrlDownloadTask;
import dli.model.operationdata.IOperationData;

import java.io.File;
import java.net.URL;

/**
 * Download tasks by id, each run by DownloadListActor.
 */
public class DownloadList {
	private SparseArray<UrlDownloadTask> tasks = new SparseArray<UrlDownloadTask>();
	private int lastId;

	/**
	 * Keeps a task downloading url into dest and returns its id.
	 */
	public synchronized int newTask(Context context, URL url, File dest) {
		tasks.put(++lastId, new UrlDownloadTask(context, url, dest));
		return lastId;
	}

	/**
	 * Hands the task out once; null for an unknown id or one already taken.
	 */
	public synchronized UrlDownloadTask takeTask(int id) {
		UrlDownloadTask task = tasks.get(id);
		tasks.remove(id);
		return task;
	}

	public static interface IDownloadList {
		DownloadList getDownloadList();
	}

	public static boolean hasData(IOperationData op) {
		return op != null && op instanceof IDownloadList && ((IDownloadList) op).getDownloadList() != null;
	}

	public static DownloadList getData(IOperationData op) {
		return op != null && op instanceof IDownloadList ? ((IDownloadList) op).getDownloadList() : null;
	}
}
