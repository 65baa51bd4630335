package dli.actor.net;

import dli.actor.book.ActionRequest;

import java.io.File;
import java.net.URL;

/**
 * Downloads url into dest, for operation data without a DownloadList.
 */
public class UrlDownloadRequest extends ActionRequest {
	private URL url;
	private File dest;

	/**
	 * DownloadListActor builds its own task from url and dest, with no DownloadList involved.
	 */
	public UrlDownloadRequest(URL url, File dest) {
		this.actionType = 0;
		this.url = url;
		this.dest = dest;
	}

	public URL getURL() {
		return url;
	}

	public File getDest() {
		return dest;
	}
}
