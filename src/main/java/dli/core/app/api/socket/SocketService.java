/*
 * Android service that holds one socket connection and passes incoming JSON messages to its
 * registered listeners. A start intent carrying "host" and an optional "port" opens the connection
 * through SocketConnectTask. On success the socket and writer are stored and a SocketListenTask
 * begins reading. Bound clients reach the service through SocketBinder to add listeners, send
 * lines or disconnect. When reading ends, the socket is closed and cleared, and every listener is
 * told the connection is gone.
 */
package dli.core.app.api.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import dli.log.RTILog;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 網路連線服務
 * 
 */
public class SocketService extends Service{
	
	/**
	 * Returned by onBind so bound clients can get this service instance.
	 */
	public class SocketBinder extends Binder{
		
		public SocketService getService(){
			return SocketService.this;
		}
	}
	
	public interface SocketListener{
		public void onConnect(boolean isConnect, String msg);
		
		public void onData(JSONObject data);
	}
	
	private final IBinder socketBinder = new SocketBinder();
    private ArrayList<SocketListener> listenerList;
    private Socket socket;
    private SocketListenTask readTask;
    private PrintWriter writer;
    
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // A null intent, or a start while a socket is held, opens nothing; the port defaults to
	    // 80.
	    if(socket==null && intent != null) {
            try {
				connect(intent.getExtras().getString("host"), intent.getExtras().getInt("port", 80));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return socketBinder;
	}
	
	public void setSocketListener(SocketListener listener){
		if(listenerList == null){
			listenerList = new ArrayList<SocketListener>();
		}
		// Adding the same listener twice has no effect.
		if(!listenerList.contains(listener)){
			listenerList.add(listener);
		}
	}
	
	public void removeSockettListener(SocketListener listener){
		if(listenerList != null){
			listenerList.remove(listener);
		}
	}

	private void connect(String host, int port) throws UnknownHostException {
		RTILog.d("trace", "connect:" + host);
		
		InetSocketAddress address = InetSocketAddress.createUnresolved(host, port);
		// The name is looked up and the connection made off the main thread. The socket is stored
		// only when connectListener reports success.
		new SocketConnectTask(address).setOnConnectListener(connectListener).execute();
	}
	
	public void send(String text){
		RTILog.d("trace", "send:" + text);
		
		// The text goes out as one line and is flushed; without a connected socket it is only
		// logged.
		if(socket != null && socket.isConnected()){
			writer.println(text);
			writer.flush();
		}else{
			RTILog.d("trace", "socket not connected");
		}
	}

	public void send(String action, JSONObject data){
		RTILog.d("trace", "send:" + data);

		if(socket != null && socket.isConnected()){
            // Wraps the data as {"action": action, "param": data} on a single line.
            JSONObject post = new JSONObject();

            try {
                post.put("action", action);

                post.put("param", data);
                writer.println(post.toString());

                writer.flush();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
			RTILog.d("trace", "socket not connected");
		}
	}
	
	public void disconnect(){
		RTILog.d("trace", "disconnect");
		
		if(socket != null && socket.isConnected() && !socket.isClosed()){
			try {
				socket.shutdownOutput();
				socket.shutdownInput();
				socket.close();
				RTILog.d("trace", "socket close");
			} catch (IOException e) {
				RTILog.d("trace", "socket close fail");
			}
		}else{
			RTILog.d("trace", "socket not connected");
		}
		// The socket is cleared and the service stopped even when no connection was open.
		socket = null;
		stopSelf();
	}
	
	public boolean isConnect(){
		// False when no socket is stored.
		return socket!=null?socket.isConnected():false;
	}
	
	@Override
	public void onDestroy() {
		RTILog.d("trace", "socket service onDestroy");
		super.onDestroy();
		disconnect();
	}

	private SocketConnectTask.OnExecuteListener connectListener = new SocketConnectTask.OnExecuteListener(){

		@Override
		public void onConnect(SocketConnectTask task, boolean connected, String msg) {
			if(connected){
				// The task's socket and writer become the shared ones used by send and disconnect.
				socket = task.getSocket();
				writer = task.getWriter();

				readTask = new SocketListenTask(socket).setOnReadLineListener(readLineListener);
				readTask.execute();
			}
			
			if(listenerList != null){
				for (SocketListener listener : listenerList) {
					// Every listener hears the outcome, success or failure, with the task's
					// message.
					listener.onConnect(connected, msg);					
				}
			}
		}
		
	};
	
	private SocketListenTask.OnReadLineListener readLineListener = new SocketListenTask.OnReadLineListener(){


		@Override
		public void onReadLine(JSONObject data) {

			if(listenerList != null){
				RTILog.d("trace", "onData[" + listenerList.size() + "]");
				for(SocketListener listener : listenerList){
					listener.onData(data);
				}
			}
		}


		@Override
		public void onReadClose(String msg) {
			// Closing here also releases a socket whose peer has already closed; clearing it
			// afterwards makes send and isConnect see no connection.
			if(socket != null){
				try {
					socket.close();
				} catch (IOException e) {
					RTILog.d("trace", "socket close fail");
				}
				socket = null;
			}
			if(listenerList != null){
				for (SocketListener listener : listenerList) {
					// Listeners learn of the end through onConnect with false and the listen
					// task's reason.
					listener.onConnect(false, msg);
				}
			}
		}
	};
}
