/*
 * Keeps one line-based JSON socket to a server and reacts to network changes. A connect request
 * resolves the host, records the api port and the next port for file transfers, and starts a
 * connect task. When that task finishes, the new socket replaces any old one, a listen task
 * forwards each received line's action and param to the socket data, and all pending connect
 * requests are completed. API requests are written as one JSON line, file requests start upload or
 * download tasks on the file port, and a client request or a closed read ends the link. The
 * network receiver compares the new network with the stored one; in link mode 0 it reconnects
 * after a break, while other modes drop the link.
 */
package dli.actor.api.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import dli.actor.Actor;
import dli.core.app.Compatibility;
import dli.core.app.api.socket.SocketConnectTask;
import dli.core.app.api.socket.SocketDownloadTask;
import dli.core.app.api.socket.SocketListenTask;
import dli.core.app.api.socket.SocketUploadTask;
import dli.log.RTILog;
import dli.model.SocketData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;
import dli.model.operationdata.ISocketOperationData;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketApiActor extends Actor {

	private Socket socket;
	/**
	 * Connect requests waiting for the connect task; on each onConnect all of them are completed
	 * and the list is cleared, whether the connect succeeded or failed.
	 */
	private LinkedList<SocketConnectRequest> connetRequest = new LinkedList<SocketConnectRequest>();
	private PrintWriter writer;
	private SocketListenTask readTask;
	private SocketData socketData;
	private BroadcastReceiver receiver;
	private NetworkInfo networkInfo;
	/**
	 * Copied from each connect request. Mode 0 reconnects to the saved address once the network
	 * returns after a break, and any other mode drops a live socket when the network changes.
	 */
	private int linkMode;
	/**
	 * Set when the network drops or changes under a live socket. It makes disconnect skip the
	 * shutdown calls, keep apiAddress for a later reconnect and report network lost; a successful
	 * connect clears it.
	 */
	private boolean linkBreak;
	/**
	 * Last Wi-Fi IP seen by isNetworkChange; it starts at zero and is updated only when a Wi-Fi
	 * network keeps its type and connected state.
	 */
	private int wifiIP;
	private InetSocketAddress apiAddress;
	private InetSocketAddress fileAddress;
	private SocketConnectTask.OnExecuteListener connectListener = 
			new SocketConnectTask.OnExecuteListener() {
				
				@Override
				public void onConnect(SocketConnectTask task, boolean result, String msg) {
					RTILog.d("trace","task: onConnect["+result+"]: "+msg);
					if(result){
						// Any earlier socket is closed and its listener detached before the new
						// socket and writer replace it. Reading then starts on a separate task.
						if(readTask != null){
							readTask.setOnReadLineListener(null);
						}
						if(socket != null && socket != task.getSocket()){
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						linkBreak = false;
						socket = task.getSocket();
						writer = task.getWriter();
						readTask = new SocketListenTask(socket)
							.setOnReadLineListener(readLineListener);
						Compatibility.execute(readTask,2);
					}
					
					// Runs after both success and failure, so no waiting connect request is left
					// pending.
					Iterator<SocketConnectRequest> iterator = connetRequest.iterator();
					SocketConnectRequest request;
					while(iterator.hasNext()){
						request = iterator.next();
						actionComolete(request);
					}
					
					connetRequest.clear();
					updateStatus(result,msg);
				}
			};
	private SocketListenTask.OnReadLineListener readLineListener = 
			new SocketListenTask.OnReadLineListener() {
				
				@Override
				public void onReadLine(final JSONObject data) {
					// Each received line is a JSON object; a missing action gives an empty string
					// and a missing or non-object param gives null.
					socketData.onRequest(data.optString("action"), 
							data.optJSONObject("param"));
				}

				@Override
				public void onReadClose(final String result) {
					disconnect();
				}
			};
	
	public SocketApiActor(Context context) {
		networkInfo = getNetwork(context);
		receiver = new NetworkReceiver();
		linkBreak = false;
	}
	
	public BroadcastReceiver getNetworkReceiver(){
		return receiver;
	}
	
	/**
	 * Reports a change when connectivity appears or vanishes, the network type or connected flag
	 * differs, or, on Wi-Fi, the IP differs from the last one seen. For example, two Wi-Fi
	 * broadcasts with the same IP and state give no change.
	 */
	private boolean isNetworkChange(Context context){
		NetworkInfo newInfo = getNetwork(context);
		boolean isChange = false;
		
		if(networkInfo == null
				&& newInfo != null){
			isChange = true;
		}else
		if(networkInfo != null
				&& newInfo == null){
			isChange = true;
		}else 
		if(networkInfo != null
				&& newInfo != null){
			if(networkInfo.getType() != newInfo.getType()){
				isChange = true;
			}else 
			if(networkInfo.isConnected() != newInfo.isConnected()){
				isChange = true;
			}else 
			if(newInfo.getType() == ConnectivityManager.TYPE_WIFI){
				WifiManager wifiManager = (WifiManager) context.
						getSystemService(Context.WIFI_SERVICE);
				int ip = wifiManager.getConnectionInfo().getIpAddress();
				if(wifiIP != ip){
					wifiIP = ip;
					isChange = true;
				}
			}
		}
		// Stored on every call, so each broadcast is compared with the one before it.
		networkInfo = newInfo;
		return isChange;
	}
	
	private NetworkInfo getNetwork(Context context){
		ConnectivityManager conn = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return conn.getActiveNetworkInfo();
	}
	
	@Override
	public boolean execute(IActionRequest action,IOperationData operation) {
		boolean doing = false;
		
		// socketData is refreshed from each operation that provides it; upload, download and
		// status updates read it.
		if(operation instanceof ISocketOperationData){
			socketData = ((ISocketOperationData) operation)
					.getSocketData();
		}
		
		if(action instanceof SocketConnectRequest){
			SocketConnectRequest connectRequest = (SocketConnectRequest) action;
			doing = connect(connectRequest);
		}else{
			if(action instanceof SocketFileRequest){
				
				SocketFileRequest fileRequest = (SocketFileRequest) action;
				// Type 1 uploads and type 2 downloads; any other type does nothing.
				switch(action.getActionType()){
				case 1:
					upload(fileRequest.getFilePath());
					break;
				case 2:
					download(fileRequest.getFilePath());
					break;
				}
			}
			
			if(action instanceof SocketApiRequest){
				SocketApiRequest apiRequest = (SocketApiRequest) action;
				send(apiRequest.getSocketAction(),apiRequest.getData());
			}
			
			if(action instanceof SocketClientRequest){
				disconnect();
			}
		}
		
		return doing;
	}

	@Override
	public boolean canDo(IActionRequest action) {
		boolean able = false;
		if(action instanceof SocketConnectRequest
				|| action instanceof SocketFileRequest){
			able = true;
		}else
		if(action instanceof SocketApiRequest){
			switch(action.getActionType()){
			case 0:
				able = true;
				break;
			}
		}else
		if(action instanceof SocketClientRequest){
			switch(action.getActionType()){
			case 2:
				able = true;
				break;
			}
		}
		return able;
	}
	
	private boolean connect(SocketConnectRequest request){
		boolean doing = false;
		linkMode = request.getMode();
		try {
			apiAddress = new InetSocketAddress(InetAddress.getByName(
					request.getHost()), request.getPort());
			// file transfers use the port right after the api port
			fileAddress = new InetSocketAddress(InetAddress.getByName(
					request.getHost()), request.getPort()+1);
			// The request is queued only when a connect task was started; otherwise connect has
			// already reported a failed status.
			if(connect(apiAddress)){
				connetRequest.add(request);
			}
		} catch (UnknownHostException e) {
			RTILog.d("trace", "主機位址解析失敗");
			updateStatus(false,"主機位址解析失敗");
		}
		return doing;
	}
	
	private boolean connect(InetSocketAddress address){
		boolean doing = false;
		// Uses the network info stored by the constructor or the last broadcast, not a fresh
		// query.
		if(networkInfo != null && networkInfo.isConnected()){
			
			new SocketConnectTask(address)
				.setOnConnectListener(connectListener)
				.execute();
			doing = true;
		}else{
			RTILog.d("trace", "沒有網路連線");
			updateStatus(false,"沒有網路連線");
		}
		return doing;
	}
	
	private void send(String action,JSONObject param){
		RTILog.d("trace","send:"+param);
		// Each message is sent as one JSON line of the form {action, param}; without a connected
		// socket it is only logged.
		if(socket != null && socket.isConnected()){
			JSONObject data = new JSONObject();
			try {
				data.put("action", action);
				data.put("param", param);
				writer.println(data.toString());
				writer.flush();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			RTILog.d("trace", "socket not connected");
		}
	}
	
	private void upload(String filename){
		RTILog.d("trace", "upload: "+filename);
		if(socketData.isConnect()){
			File f = new File(filename);
			if(f.exists()){
				SocketUploadTask task = new SocketUploadTask(fileAddress, f);
				socketData.startUpload(task);
				Compatibility.execute(task,1);
			}else{
				RTILog.d("trace", "file not found");
			}
			
		}else{
			RTILog.d("trace", "socket disconnect");
		}
	}
	
	private void download(String filename){
		if(socketData.isConnect()){
			SocketDownloadTask task = new SocketDownloadTask(fileAddress, filename);
			socketData.startDownload(task);
			Compatibility.execute(task,1);
		}
	}
	
	/**
	 * A normal disconnect shuts down both halves and clears apiAddress, so no automatic reconnect
	 * follows. After a link break the socket is closed directly and apiAddress is kept.
	 */
	private void disconnect(){
		String log = "disconnect";
		if(socket != null 
				&& socket.isConnected() 
				&& !socket.isClosed()){
			
			if(!linkBreak){
				try {
					socket.shutdownOutput();
					socket.shutdownInput();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			// Status comes from isClosed after close, so a successful close reports disconnected;
			// the socket is then dropped so a later connect starts fresh.
			try {
				socket.close();
				if(linkBreak){
					log = "network lost";
				}else{
					apiAddress = null;
				}
				updateStatus(!socket.isClosed(), log);
				socket = null;
				log = "socket close";
			} catch (IOException e) {
				e.printStackTrace();
				log = "socket close fail";
				updateStatus(!socket.isClosed(), log);
			}
		}else{
			log = "socket not connected";
			updateStatus(false, log);
			socket = null;
		}
		RTILog.d("trace", log);
	}
	
	private void updateStatus(boolean connect,String log){
		if(socketData != null){
			socketData.setConnectStatus(connect,log);
		}
	}
	
	private class NetworkReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// With a live socket, mode 0 reconnects only after a break, and other modes mark a
			// break and disconnect. A lost network also marks a break and disconnects. With no
			// socket, mode 0 reconnects to the saved address after a break.
			if(isNetworkChange(context)){// 網路狀態變化時
				
				if(socket != null
						&& socket.isConnected()){
					if(networkInfo != null 
							&& networkInfo.isConnected()){
						if(linkMode == 0){
							if(linkBreak && apiAddress != null){
								RTILog.d("trace", "reconnect");
								connect(apiAddress);
							}
						}else{
							RTILog.d("trace", "diff lan");
							linkBreak = true;
							disconnect();
						}
					}else{
						RTILog.d("trace", "linkBreak");
						linkBreak = true;
						disconnect();
					}
				}else{
					if(linkMode == 0 
							&& linkBreak && apiAddress != null){
						RTILog.d("trace", "reconnect");
						connect(apiAddress);
					}
				}
			}
			
		}
		
	}
}
