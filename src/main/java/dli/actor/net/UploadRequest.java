/*
 * Describes one upload, with its source given as a path, a File or a FileOutputStream. The
 * constructor used sets actionType to match and fills only that source's field. The uploader
 * reports back through setResult, timeout and setProgress, which pass each event to the registered
 * UploadListener.
 */
package dli.actor.net;

import dli.actor.book.ActionRequest;
import dli.core.app.api.drupal.DrupalApiResult;

import java.io.File;
import java.io.FileOutputStream;

public class UploadRequest extends ActionRequest {

	/**
	 * Tells the uploader which source getter to read. The other two return null.
	 */
	public static final int ACTION_UPLOAD_BY_PATH = 1;
	public static final int ACTION_UPLOAD_BY_FILE = 2;
	public static final int ACTION_UPLOAD_BY_FOS = 3;
	
	private String filePath;
	private File file;
	/**
	 * Only the two-argument File constructor can set this. Every other construction leaves it
	 * false.
	 */
	private boolean isManage = false;
	private FileOutputStream fileOS;
	
	private UploadListener listener;
	public UploadRequest(String path){
		this.actionType = UploadRequest.ACTION_UPLOAD_BY_PATH;
		this.filePath = path;
	}

	public UploadRequest(File f){
		this.actionType = UploadRequest.ACTION_UPLOAD_BY_FILE;
		this.file = f;
	}
	
	public UploadRequest(File f, boolean isManage){
		this.actionType = UploadRequest.ACTION_UPLOAD_BY_FILE;
		this.file = f;
		this.isManage = isManage;
	}
	
	public UploadRequest(FileOutputStream fos){
		this.actionType = UploadRequest.ACTION_UPLOAD_BY_FOS;
		this.fileOS = fos;
	}
	
	public String getFilePath(){
		return this.filePath;
	}
	
	public File getFile(){
		return this.file;
	}
	
	public boolean isManage(){
		return this.isManage;
	}
	
	public FileOutputStream getFileOutputStream(){
		return this.fileOS;
	}
	
	public void setUploadListener(UploadListener listener){
		this.listener = listener;
	}
	
	public void setResult(DrupalApiResult result){
		// With no listener registered, the event is dropped. Events from before setUploadListener
		// are not stored or replayed.
		if(listener != null)
			listener.onResult(result);
	}
	
	public void timeout(){
		if(listener != null)
			listener.onTimeout();
	}
	
	public void setProgress(int per, int total){
		if(listener != null)
			listener.onProgress(per, total);
	}
	
	/**
	 * Receives a final result, a timeout, or progress given as a pair of ints.
	 */
	public interface UploadListener{
		public void onResult(DrupalApiResult result);
		public void onTimeout();
		public void onProgress(int per, int total);
	}
}
