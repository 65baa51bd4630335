/*
 * Reports a transfer's total at the start, its progress, and the final result.
 */
package dli.core.app.api.socket;

public interface IFileTransferListener {
	public void onStart(long total);
	public void onProgress(long value);
	public void onFinish(boolean success, String msg);
}
