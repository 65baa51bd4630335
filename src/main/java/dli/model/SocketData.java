/*
 * Keeps a connection flag and fans out connection changes, server pushes and upload or download
 * starts to each registered SocketListener. Calls are made directly, in registration order, on the
 * caller's thread, rather than through dispatched events as the other models do.
 */
package dli.model;

import dli.core.app.api.socket.SocketDownloadTask;
import dli.core.app.api.socket.SocketUploadTask;
import dli.log.RTILog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SocketData {

	public interface SocketListener {
		void onConnect(boolean status, String msg); // 连接状态通知
		
		void onRequest(String type, JSONObject value); // 服务器推送

		void onUploadStart(SocketUploadTask task); // 上传文件

		void onDownloadStart(SocketDownloadTask task);
	}

	private List<SocketListener> _socketListener = new ArrayList<SocketData.SocketListener>();
	private boolean connected = false;

	public SocketData() {

	}

	public void setConnectStatus(boolean status, String msg) {
		RTILog.d("trace", "setConnectStatus");
		// The flag is set before notifying, so a listener calling isConnect inside onConnect sees
		// the new status.
		this.connected = status;
		for (SocketListener listener : _socketListener) {
			listener.onConnect(status, msg);
		}
	}
	
	public void onRequest(String type, JSONObject value) {
		for (SocketListener listener : _socketListener) {
			listener.onRequest(type, value);
		}
	}

	public void startUpload(SocketUploadTask task) {
		for (SocketListener listener : _socketListener) {
			listener.onUploadStart(task);
		}
	}
	
	public void startDownload(SocketDownloadTask task) {
		for (SocketListener listener : _socketListener) {
			listener.onDownloadStart(task);
		}
	}

	public boolean isConnect() {
		return this.connected;
	}

	/**
	 * A new listener is told the current status at once with an empty message, so it needs no
	 * later change to learn it; an already registered listener is skipped and gets no second
	 * callback.
	 */
	public void addSocketListener(SocketListener listener) {
		if (_socketListener == null)
			_socketListener = new ArrayList<SocketData.SocketListener>();
		if (!_socketListener.contains(listener)) {
			_socketListener.add(listener);
			listener.onConnect(this.connected, "");
		}
	}

	public void removeSocketListener(SocketListener listener) {
		if (_socketListener != null && _socketListener.contains(listener)) {
			_socketListener.remove(listener);
		}
	}
}
