/*
 * Downloads one file over a raw socket into the public Downloads folder. It sends the service code
 * and remote path, then reads a three-line header of status, name and size. It waits until the
 * main thread has announced the transfer before writing any bytes. Bytes are copied until exactly
 * the announced size has arrived, and the client then replies 1 or 0 depending on the saved
 * length. Progress counts up to size plus two: one step for setup and one for the final save.
 */
package dli.core.app.api.socket;

import android.os.AsyncTask;
import android.os.Environment;

import dli.log.RTILog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 *
 * 網路檔案下載
 */
public class SocketDownloadTask extends AsyncTask<Void, Long, Boolean>{
	/**
	 * Service code sent as the first line to select a download.
	 */
	private static final int FILE_SOCKET_DOWNLOAD = 0x01;

	private InetSocketAddress address;
	private Socket socket;
	private String path, line;
	private File file;
	private OutputStream stream;
	private String msg;
	private IFileTransferListener listener;
	
	private ArrayList<String> fileInfo;
	/**
	 * Set on the main thread by the first progress update and polled by the background thread;
	 * volatile makes that write visible across threads.
	 */
	private volatile boolean isInit;
	private int fileSize;
	
	public SocketDownloadTask(InetSocketAddress address, String fileUri){
		this.address = address;
		this.path = fileUri;

		isInit = false;
		fileSize = 0;
	}
	
	public void setDownloadListener(IFileTransferListener listener){
		this.listener = listener;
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
			int status = 0;
			
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				stream = socket.getOutputStream();
				PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream)));

				// 指定服務為檔案下載
				writer.println(FILE_SOCKET_DOWNLOAD);
				// 傳送目標路徑
				writer.println(path);
				// Printed without a line break and flushed, which completes the request.
				writer.print(0);
				writer.flush();

				// 取得目標資訊
				fileInfo = new ArrayList<String>();
				// The reply header is three lines: status, file name and size. A null read means
				// the stream ended before all three arrived.
				while(fileInfo.size() < 3){
					line = reader.readLine();
					if(line != null){
						fileInfo.add(line);
					}else{
						msg = "串流失敗";
						return false;
					}
				}

				status = Integer.parseInt(fileInfo.get(0));
				String fileName;
				switch(status){
				case HttpURLConnection.HTTP_OK:
					fileName = fileInfo.get(1);
					fileSize = Integer.parseInt(fileInfo.get(2));
					// This first publish, with progress 0, makes the main thread call onStart and
					// set isInit.
					publishProgress(progress);

					// Spins until that happens, so no file is created before the listener knows
					// the total.
					while(!isInit){
						// WAIT UI INIT
					}

					RTILog.d("trace", "init info: " + fileName + "(" + fileSize + ")");
					// 若不存在建立下載檔案路徑
					file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					if(!file.exists()){
						if(!file.mkdir()){
							msg = "unable create download folder";
							return false;
						}
					}
					// 檔案儲存路徑
					File downloadDir = file;
					file = new File(downloadDir, fileName);
					// Rejects names that resolve outside the Downloads folder.
					if(!isInsideDir(downloadDir, file)){
						msg = "invalid file name: " + fileName;
						return false;
					}
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

					// 檔案資訊完成，供下載
					writer.print(1);
					writer.flush();
					publishProgress(++progress);
					RTILog.d("trace", "file stream start");

					int bufLen = 0, bufSize = 8192;
					byte[] buf = new byte[bufSize];
					int read;

					while(true){
						read = socket.getInputStream().read(buf);
						// End of stream before the full size has arrived fails the download.
						if(read < 0){
							bos.close();
							msg = "file size error";
							return false;
						}

						// 將檔案串流寫到檔案裡面
						bos.write(buf, 0, read);
						bufLen += read;

						// is it end?
						if(bufLen == fileSize){
							progress += bufLen;
							// 完成下載
							publishProgress(progress);
							RTILog.d("trace", "file stream end");
							break;
						}else{
							// 下載進度
							publishProgress(bufLen + progress);
						}
					}

					// 關閉檔案串流
					bos.close();

					// 若檔案大小一致，回傳正確
					if(file.length() == fileSize){
						// This reply tells the server whether the saved length matches.
						writer.print(1);
					// 若檔案大小異常，回傳失敗
					}else{
						writer.print(0);
					}
					publishProgress(++progress);

					// 關閉串流管道
					writer.close();
					socket.close();

					if(file.length() == fileSize){
						// On success the message carries the saved file's path.
						msg = file.getPath();
						return true;
					}else{
						msg = "file size error";
						return false;
					}

				case HttpURLConnection.HTTP_NOT_FOUND:
				case HttpURLConnection.HTTP_FORBIDDEN:
					// For not-found or forbidden, the second header line is the server's message.
					msg = fileInfo.get(1);
					return false;

				default:
					msg = "unknow  file status: " + status;
					return false;
				}
				
				
			} catch (IOException e) {
				e.printStackTrace();
				msg = "串流失敗";
				return false;
			}
		}
		return false;
	}

	/**
	 * Compares canonical paths, so ".." parts and links are resolved first; the appended separator
	 * keeps a sibling such as "/a/Downloads2/x" from matching base "/a/Downloads".
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		
		if(listener != null) {
			// The first update starts the listener with the total and later ones forward the
			// count; with no listener, isInit is still set so the background thread can go on.
			if(isInit){
				listener.onProgress(values[0]);
			}else{
				// fileSize + 初始化 + 儲存
				listener.onStart(fileSize + 2);
				isInit = true;
			}
		}else{
			isInit = true;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(listener != null){
			listener.onFinish(result, msg);
			// The listener is dropped after onFinish so the task keeps no reference to it.
			listener = null;
		}
	}
}
