/*
 * Reads newline-separated JSON messages from a connected socket on a background thread and hands
 * each one to the listener on the main thread. When reading stops, the listener gets a reason
 * string through onReadClose and the task drops its references.
 */
package dli.core.app.api.socket;

import android.os.AsyncTask;

import dli.log.RTILog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 網路指令接受
 * 
 */

public class SocketListenTask extends AsyncTask<Void, JSONObject, Void> {


    public interface OnReadLineListener{
		void onReadLine(JSONObject data);
		void onReadClose(String msg);
	}
	
	private Socket socket;
	private BufferedReader reader;
	private String streamLine, msg;
	private OnReadLineListener listener;
	
	public SocketListenTask(Socket socket){
		this.socket = socket;
		// Stays empty until reading ends with a reason.
		this.msg = "";
	}
	
	public SocketListenTask setOnReadLineListener(OnReadLineListener listener){
		this.listener = listener;
		return this;
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		try {
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		} catch (IOException e1) {
			msg = "IO Error";
			return null;
		}
		
		while(socket.isConnected()){
			try {
				streamLine = reader.readLine();
			} catch (IOException e) {
				msg = "Stream read error";
				break;
			}
			
			// A null line means the peer closed the stream.
			if(streamLine == null) {
				msg = "disconnect";
				break;
			}else{
				try {
					publishProgress(new JSONObject(streamLine));
				} catch (JSONException ignored) {
				 RTILog.d("trace", "cmd json error");
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(JSONObject... values) {
		RTILog.d("trace", "read onProgressUpdate");
		if(listener != null){
			listener.onReadLine(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if(listener != null){
			listener.onReadClose(msg);
		}
		socket = null;
		streamLine = null;
		reader = null;
	}
}
