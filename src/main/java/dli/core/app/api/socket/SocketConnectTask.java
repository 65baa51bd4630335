/*
 * Opens a TCP connection off the main thread and wraps the socket's output in a buffered
 * PrintWriter. It then reports success and a status message to a listener on the main thread. The
 * caller reads getSocket and getWriter after that callback, as the socket service does.
 */
package dli.core.app.api.socket;

import android.os.AsyncTask;

import dli.log.RTILog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 *
 * 建立網路連接
 * 
 */
public class SocketConnectTask extends AsyncTask<Integer, Void, Boolean>{
	public interface OnExecuteListener{
		void onConnect(SocketConnectTask task, boolean connected, String msg);
	}
	
	private SocketAddress address;
	private Socket socket;
	private PrintWriter writer;
	private String msg;
	private OnExecuteListener listener;
	
	public SocketConnectTask(SocketAddress address){
		this.address = address;
	}
	
	/**
	 * Returns this so the call can be chained into execute.
	 */
	public SocketConnectTask setOnConnectListener(OnExecuteListener listener){
		this.listener = listener;
		return this;
	}

	@Override
	protected Boolean doInBackground(Integer... param) {
		// Connect timeout in milliseconds; the first execute argument overrides the 3000 default.
		int timeOut = 3000;
		if(param.length > 0){
			timeOut = param[0];
		}
		socket = new Socket();
		try {
			// an address given unresolved is looked up here, off the main thread
			if(address instanceof InetSocketAddress && ((InetSocketAddress) address).isUnresolved())
				address = new InetSocketAddress(((InetSocketAddress) address).getHostName(), ((InetSocketAddress) address).getPort());
			socket.connect(address, timeOut);
			RTILog.d("trace", "connet: " + socket.isConnected());
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
			msg = "連線失敗";
			return false;
		} catch (IOException e1) {
			e1.printStackTrace();
			msg = "連線失敗";
			return false;
		}
		
		if(socket.isConnected()){
			try {
				writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
			} catch (IOException e) {
				msg = "串流失敗";
				return false;
			}
			// The task succeeds only when the new writer reports no error; otherwise it returns
			// false.
			if(!writer.checkError()){
				msg = "建立連線";
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// With no listener set, the outcome is neither logged nor delivered.
		if(listener != null){
			RTILog.d("trace", msg);
			listener.onConnect(this, result, msg);	
		}
	}
	
	public Socket getSocket(){
		return socket;
	}
	
	public PrintWriter getWriter(){
		return writer;
	}
}
