/*
 * Sends one local file to a server over a raw socket and reports progress to a listener. After
 * connecting it sends the upload service code, file name and length, then waits for a non-zero
 * status line. It then streams the file bytes and waits for one line naming the stored path.
 * Progress counts up to the file length plus four.
 */
package dli.core.app.api.socket;

import android.os.AsyncTask;

import dli.log.RTILog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 *
 * 網路檔案上傳
 * 
 */
public class SocketUploadTask extends AsyncTask<Void, Long, Boolean>{
	/**
	 * Service code sent as the first line to select an upload.
	 */
	private static final int FILE_SOCKET_UPLOAD = 0x02;
	
	private InetSocketAddress address;
	private Socket socket;
	private File file;
	private OutputStream stream;
	private String msg;
	private IFileTransferListener listener;
	
	public SocketUploadTask(InetSocketAddress address, File file){
		this.address = address;
		this.file = file;
	}
	
	public void setUploadListener(IFileTransferListener listener){
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(listener != null){
			// The four extra steps are connect, header sent, server ready and the final reply.
			listener.onStart(file.length() + 4);
		}
		
	}

	@Override
	protected Boolean doInBackground(Void... param) {
		int timeOut = 3000;
		long progress = 0;
		socket = new Socket();
		try {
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
			publishProgress(++progress);
			int process = 0;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                stream = socket.getOutputStream();
                PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream)));
				writer.println(FILE_SOCKET_UPLOAD);
				writer.println(file.getName());
				// The length is printed without a line break and flushed to finish the header.
				writer.print(file.length());
				writer.flush();
				
				publishProgress(++progress);
				
				// Status lines of 0 are read and skipped; a closed stream makes parseInt throw on
				// null, which is caught as a stream failure.
				while(process == 0){
					process = Integer.parseInt(reader.readLine());
					RTILog.d("trace", "status: " + process);
				}
				publishProgress(++progress);
				RTILog.d("trace", "flush file");
				String serverPath = null;
				byte[] buf = new byte[512];
				int read;
				int bufLen = 0;
				
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
				
				while(true){
					read = bis.read(buf);
					if(read == -1){
						break;
					}else{
						stream.write(buf, 0, read);
						bufLen += read;
						
						// For a 1000-byte file, progress is 3 before the bytes, updates run as 3
						// plus bytes read up to 1003, and the final reply brings it to 1004, the
						// total given to onStart.
						publishProgress(bufLen + progress);
					}
				}
				bis.close();
				
				stream.flush();
				progress += file.length();
				publishProgress(progress);
				
				// Reads the stored path sent by the server; end of stream fails the upload. That path
				// is only logged.
				while(serverPath == null){
					serverPath = reader.readLine();
					if(serverPath == null){
						throw new IOException("stream closed");
					}
					RTILog.d("trace", "server path: " + serverPath);
				}
				
				publishProgress(++progress);
				writer.close();
				socket.close();
				
			} catch (IOException e) {
				msg = "串流失敗";
				return false;
			} catch (NumberFormatException e) {
				msg = "串流失敗";
				return false;
			}
			
			// Success leaves msg unset, so onFinish receives null.
			return true;
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		
		if(listener != null) {
			listener.onProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(listener != null){
			listener.onFinish(result, msg);
			listener = null;
		}
	}
}
