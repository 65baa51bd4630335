/*
 * Downloads a URL with an HTTP GET on a background thread into a file or a supplied stream, and
 * reports start, progress and finish to registered listeners. Each constructor opens the output
 * stream up front; if that fails it stores a message and leaves destFOS null, which doInBackground
 * checks before connecting. The first published value is the content length, delivered as onStart,
 * and later values are cumulative byte counts delivered as onProgress. onPostExecute passes the
 * result and any stored message to each listener, then nulls the list.
 */
package dli.core.app.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import dli.core.app.api.socket.IFileTransferListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tw.dli.R;

/**
 * an AsyncTask implementation for HTTP url download.
 */
public class UrlDownloadTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String METHOD = "GET";
    private static final int BUFFER_SIZE = 1024;

    private URL url;
    private File dest;
    private Context context;
    private String msg;

    private FileOutputStream destFOS;

    /**
     * Set to null after completion; addFileListener recreates it and the other users check for
     * null.
     */
    private List<IFileTransferListener> listenerPool = new ArrayList<IFileTransferListener>();
    private boolean isInit;

    public UrlDownloadTask(Context context, URL url) {
        this.context = context;
        this.url = url;

        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // mkdir creates only the last path level, so existence is checked again before a name
            // is chosen.
            if (!dir.exists()) dir.mkdir();
            if (dir.exists()) {
                int duplicate = 1;
                // getFile keeps the URL path and query, so a URL path such as /a/b.pdf maps to
                // Downloads/a/b.pdf.
                this.dest = new File(dir, url.getFile());
                File parent = dest.getParentFile();
                String name = dest.getName();
                // Existing files get a numbered prefix starting at 2, e.g. b.pdf, then [2]b.pdf,
                // then [3]b.pdf.
                while (dest.exists()) {
                    dest = new File(parent, "[" +  ++duplicate + "]" + name);
                }
                // Rejects names that resolve outside the downloads directory, e.g. through "..".
                // The throw goes to the catch below, which clears dest and destFOS.
                if (!isInsideDir(dir, dest)) throw new FileNotFoundException(dest.getPath());
                destFOS = new FileOutputStream(dest);

            } else this.msg = context.getString(R.string.err_mkdir_download);

        } catch (IOException e) {
            this.msg = e.getLocalizedMessage();
            this.dest = null;
            this.destFOS = null;
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator stops a sibling such as Downloads2 from matching the prefix
        // Downloads.
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    public UrlDownloadTask(Context context, URL url, File dest) {
        this.context = context;
        this.url = url;
        this.dest = dest;
        try {
            this.destFOS = new FileOutputStream(dest);
        } catch (FileNotFoundException e) {
            msg = e.getLocalizedMessage();
            this.destFOS = null;
        }
    }

    public UrlDownloadTask(Context context, URL url, FileOutputStream destFOS) {
        this.context = context;
        this.url = url;
        // With no File, a failed download has nothing to delete.
        this.dest = null;
        this.destFOS = destFOS;
    }

    public UrlDownloadTask(Context context, URL url, String destPath) {
        this.context = context;
        this.url = url;
        this.dest = new File(destPath);
        try {
            this.destFOS = new FileOutputStream(dest);
        } catch (FileNotFoundException e) {
            msg = e.getLocalizedMessage();
            this.destFOS = null;
        }
    }

    public URL getURL() { return this.url; }
    public File getDest() { return this.dest; }
    public void addFileListener(IFileTransferListener listener) {
        if (listenerPool == null) listenerPool = new ArrayList<IFileTransferListener>();
        if (!listenerPool.contains(listener))
            listenerPool.add(listener);
    }
    public void removeFileListener(IFileTransferListener listener) {
        if (listenerPool != null && listenerPool.contains(listener))
            listenerPool.remove(listener);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Boolean result = false;

        if (this.destFOS != null) {
            HttpURLConnection link = null;
            InputStream fsock = null;
            int length = 0;
            try {
                link = (HttpURLConnection) url.openConnection();
                link.setRequestMethod(METHOD);
                link.connect();
                fsock = link.getInputStream();
            } catch (IOException e) {
                // On a connection failure fsock stays null, so the transfer is skipped and the
                // result stays false.
                this.msg = this.context.getString(R.string.err_download_not_available);
            }

            if (fsock != null) {
                try {
                    // HttpURLConnection returns -1 when the length is unknown, and listeners get
                    // that value in onStart.
                    length = link.getContentLength();
                    this.publishProgress(length);

                    int loaded = 0;
                    int process = 0;
                    byte buffer[] = new byte[BUFFER_SIZE];
                    // read returns -1 at end of stream. The loop also stops on 0.
                    while ((process = fsock.read(buffer)) > 0) {
                        this.destFOS.write(buffer, 0, process);
                        loaded += process;
                        // Publishes the running total, e.g. 1024, then 2048, then 2560 after a
                        // final 512-byte read.
                        this.publishProgress(loaded);
                    }

                    // closing streams
                    fsock.close();
                    this.destFOS.close();
                    result = true;
                } catch (IOException e) {
                    this.msg = this.context.getString(R.string.err_download_save_fail);
                }
            }

        } else if (this.msg == null) {
            // Keeps a reason already stored by a constructor and falls back to the generic save
            // error otherwise.
            this.msg = this.context.getString(R.string.err_download_save_fail);
        }

        // Removes a partly written or empty file after any failure, so only complete downloads
        // remain.
        if (!result && this.dest != null && this.dest.exists()) this.dest.delete();
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progressInfo) {
        if (listenerPool != null) {
            // The first update carries the content length, and every later one carries bytes
            // loaded so far.
            if (isInit)
                for (IFileTransferListener listener : listenerPool)
                    listener.onProgress(progressInfo[0]); // Current download size
            else {
                for (IFileTransferListener listener : listenerPool)
                    listener.onStart(progressInfo[0]);
                isInit = true;
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        for (IFileTransferListener listener : listenerPool)
            listener.onFinish(success, this.msg);
        // Listeners are not called again after this, and later progress updates are skipped by the
        // null check.
        listenerPool = null;
    }
}
