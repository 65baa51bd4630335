package dli.actor.trash;

import android.os.AsyncTask;
import android.os.Environment;

import dli.actor.Actor;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.File;
import java.io.IOException;

/**
 * Deletes, off the UI thread, every file inside a folder of external storage; the folder stays.
 */
public class TrashClearActor extends Actor {

	@Override
	public boolean canDo(IActionRequest request) {
		return request instanceof TrashClearRequest;
	}

	@Override
	public boolean execute(final IActionRequest request, IOperationData op) {
		// Only type 1 is handled. Other types are refused, and nothing is deleted.
		if (request.getActionType() != 1)
			return false;
		final File dir = new File(Environment.getExternalStorageDirectory(), ((TrashClearRequest) request).getPath());
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// base ends with a separator, so a sibling folder sharing a prefix is not
					// matched: "/sdcard/trash/" rejects "/sdcard/trash2/a". An IOException ends
					// the clear silently, and completion is still reported.
					clear(dir.getCanonicalFile(), dir.getCanonicalPath() + File.separator);
				} catch (IOException e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread and reports completion whether or not anything was
				// deleted.
				actionComolete(request);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return true;
	}

	/**
	 * Only entries whose real path lies under base are removed, so links out of the folder are
	 * not followed.
	 */
	private void clear(File dir, String base) throws IOException {
		File[] files = dir.listFiles();
		// listFiles returns null when dir is not a folder or cannot be read.
		if (files == null)
			return;
		for (File f : files) {
			File real = f.getCanonicalFile();
			if (!real.getPath().startsWith(base))
				continue;
			// Contents are cleared first, because delete fails on a folder that is not empty.
			// Subfolders are removed; only the top folder stays.
			if (real.isDirectory())
				clear(real, base);
			real.delete();
		}
	}
}
