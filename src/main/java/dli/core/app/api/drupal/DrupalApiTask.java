/*
 * Runs one DrupalService request on a background thread and hands the result to an optional
 * listener. Both setters return the task for chaining and must be called before execute. AsyncTask
 * runs the pre-execute and result callbacks on the main thread.
 */
package dli.core.app.api.drupal;

import android.os.AsyncTask;

public class DrupalApiTask extends AsyncTask<DrupalApiCmd, Void, DrupalApiResult> {
	public interface OnPreExecuteListener {
		void onPreExecute();
	}
    
	public interface OnResultListener {
		void onResult(DrupalApiResult api);
	}

	private OnPreExecuteListener _preListener;
	private OnResultListener _listener;
	private DrupalService _service;

	// = Constructor =
	public DrupalApiTask(DrupalService service) {
		_service = service;
	}

	// = Set On Result Listener =
	public DrupalApiTask setOnResultHandler(OnResultListener listener) {
		_listener = listener;
		return this;
	}

	// = Set On PreExecute Listener =
	public DrupalApiTask setOnPreExecuteListener(OnPreExecuteListener preListener) {
		_preListener = preListener;
		return this;
	}

	@Override
	protected void onPreExecute() {
		if (_preListener != null)
			_preListener.onPreExecute();
		super.onPreExecute();
	}

	// = doInBackground =
	@Override
	protected DrupalApiResult doInBackground(DrupalApiCmd... cmd) {
        // Only the first command is sent; calling with none throws.
        return _service.request(cmd[0]);
	}

	// = After =
	@Override
	protected void onPostExecute(DrupalApiResult result) {
		if (_listener != null)
			_listener.onResult(result);
	}

}
