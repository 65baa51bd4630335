/*
 * Downloads an image from a URL on an AsyncTask and reports progress, failures or the decoded
 * Bitmap to an OnImageLoaderListener. A separate static routine writes a Bitmap to a file and
 * reports to an OnBitmapSaveListener. A shared set of in-flight URLs stops the same URL from being
 * fetched twice at once. The URL is added when a task starts and removed when it finishes or is
 * cancelled. Every failure travels as an ImageError carrying one of its integer codes.
 */
package dli.app.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

public class BasicImageDownloader {

    private OnImageLoaderListener mImageLoaderListener;
    /**
     * Holds the URLs of running downloads. It is read in download() and changed in the tasks'
     * onPreExecute, onPostExecute and onCancelled callbacks.
     */
    private Set<String> mUrlsInProgress = new HashSet<String>();
    private final String TAG = getClass().getSimpleName();

    public BasicImageDownloader(@NonNull OnImageLoaderListener listener) {
        mImageLoaderListener = listener;
    }

    public void download(@NonNull final String imageUrl, final boolean displayProgress) {

      // A duplicate request is dropped with only a warning, so the caller's listener receives no
      // callback for it.
      if (mUrlsInProgress.contains(imageUrl)) {
        Log.w(TAG, "a download for this url is already running, " +
            "no further download will be started");
        return;
      }

      new AsyncTask<Void, Integer, Bitmap>() {
        // Set on the background thread before cancel(), so that onCancelled can hand it to the
        // listener.
        private ImageError error;

        @Override
        protected void onPreExecute() {
          mUrlsInProgress.add(imageUrl);
          Log.d(TAG, "starting download");
        }

        // Runs in place of onPostExecute once the task is cancelled. Removing the URL lets a later
        // retry start.
        @Override
        protected void onCancelled() {
          mUrlsInProgress.remove(imageUrl);
          mImageLoaderListener.onError(error);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
          // The single value is the percentage published by the read loop below.
          mImageLoaderListener.onProgressChange(values[0]);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
          Bitmap bitmap = null;
          try {
            URL url = new URL(imageUrl);
            URLConnection conn = url.openConnection();
            int there = 0;
            if (displayProgress) {
              conn.connect();
              // getContentLength returns -1 when the server sends no length, and a percentage
              // needs a positive length.
              there = conn.getContentLength();
              if (there <= 0) {
                error = new ImageError("Invalid content length. The URL is probably not pointing to a file")
                    .setErrorCode(ImageError.ERROR_INVALID_FILE);
                // cancel() does not stop this method. It only makes the framework call onCancelled
                // instead of onPostExecute.
                this.cancel(true);
              }
              InputStream is = new BufferedInputStream(conn.getInputStream(), 8192);
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              byte data[] = new byte[8192];
              long total = 0;
              // The first pass has count 0, writes nothing and publishes 0%. The loop ends when
              // read returns -1. With a length of 20000, reads of 8192 bytes publish 40%, 81% and
              // then 100%. total is a long so that total * 100 cannot overflow an int.
              for (int count = 0; count != -1; count = is.read(data, 0, data.length)) {
                total += count;
                baos.write(data, 0, count);
                publishProgress((int) (total * 100 / there));
              }
              BitmapFactory.Options options = new BitmapFactory.Options();
              // ARGB_4444 stores two bytes per pixel instead of four.
              options.inPreferredConfig = Bitmap.Config.ARGB_4444;     // this will use less memory;
              // decodeByteArray returns null for data it cannot decode. onPostExecute then reports
              // that as ERROR_DECODE_FAILED.
              bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), options);
              baos.flush();
              baos.close();
              is.close();
            } else {    // without progress update, you don't need to read the entire bytearray
              InputStream is = conn.getInputStream();
              bitmap = BitmapFactory.decodeStream(is);
              is.close();
            }
          } catch (Throwable error) {
          	// If the task was already cancelled with an invalid-length error, that first error is
          	// kept and not overwritten.
          	if(!this.isCancelled()){
	              this.error = new ImageError(error)
	                  .setErrorCode(ImageError.ERROR_GENERAL_EXCEPTION);
	              cancel(true);
          	}
          }
          // Returns null on failure. After a cancel, this result never reaches onPostExecute.
          return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
          if (result == null) {
            Log.e(TAG, "factory returned a null result");
            mImageLoaderListener.onError(new ImageError("downloaded file could not be decoded as bitmap")
                .setErrorCode(ImageError.ERROR_DECODE_FAILED));
          } else {
            mImageLoaderListener.onComplete(result);
          }
          mUrlsInProgress.remove(imageUrl);
          System.gc();
        }

      }.execute((Void) null);

    }

    /**
     * The overwrite, directory, parent-folder and file-creation checks all run on the caller's
     * thread, and each reports its error at once and stops. Only the compression runs in the
     * background. Its outcome arrives through onBitmapSaved or onBitmapSaveError.
     */
    public static void writeToDisk(@NonNull final File imageFile, @NonNull final Bitmap image,
                                   @NonNull final OnBitmapSaveListener listener,
                                   @NonNull final Bitmap.CompressFormat format, boolean shouldOverwrite) {
        if (imageFile.isFile() && imageFile.exists()) {
            if (!shouldOverwrite) {
                listener.onBitmapSaveError(new ImageError("file already exists, write operation cancelled")
                        .setErrorCode(ImageError.ERROR_FILE_EXISTS));
                return;
            } else if (!imageFile.delete()) {
                listener.onBitmapSaveError(new ImageError("could not delete existing file, " +
                        "most likely the write permission was denied")
                        .setErrorCode(ImageError.ERROR_PERMISSION_DENIED));
                return;
            }
        }

        // An existing directory skipped the check above because isFile() is false for it, so it is
        // rejected here.
        if (imageFile.isDirectory()) {
            listener.onBitmapSaveError(new ImageError("the specified path points to a directory, " +
                    "should be a file").setErrorCode(ImageError.ERROR_IS_DIRECTORY));

        } else {
            File parent = imageFile.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                listener.onBitmapSaveError(new ImageError("could not create parent directory")
                        .setErrorCode(ImageError.ERROR_PERMISSION_DENIED));
                return;
            }
            try {
                // Creating the empty file up front surfaces permission problems before any
                // background work starts.
                if (!imageFile.createNewFile()) {
                    listener.onBitmapSaveError(new ImageError("could not create file")
                            .setErrorCode(ImageError.ERROR_PERMISSION_DENIED));
                    return;
                }
            } catch (IOException e) {
                listener.onBitmapSaveError(new ImageError(e)
                        .setErrorCode(ImageError.ERROR_GENERAL_EXCEPTION));
                return;
            }
            AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
                private ImageError error;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        FileOutputStream fos = new FileOutputStream(imageFile);
                        // Quality 100 is the best setting for lossy formats. PNG ignores it.
                        image.compress(format, 100, fos);
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        this.error = new ImageError(e)
                                .setErrorCode(ImageError.ERROR_GENERAL_EXCEPTION);
                        // Cancelling sends the stored error to onCancelled instead of calling
                        // onBitmapSaved.
                        this.cancel(true);
                    }
                    return null;
                }

                @Override
                protected void onCancelled() {
                    listener.onBitmapSaveError(error);
                }

                @Override
                protected void onPostExecute(Void result) {
                    listener.onBitmapSaved();
                }
            };

            // From Honeycomb on, execute() runs tasks one at a time. The thread pool lets this
            // save run alongside other tasks instead of queueing behind them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                myTask.execute((Void) null);
            }
        }
    }

    public interface OnImageLoaderListener {
        public void onError(ImageError error);

        public void onProgressChange(int percent);

        public void onComplete(Bitmap result);
    }

    public interface OnBitmapSaveListener {
        public void onBitmapSaved();

        public void onBitmapSaveError(ImageError error);
    }

    /**
     * A Throwable used as an error value. setErrorCode returns this so it can be chained onto the
     * constructor. If no code is set, it reads 0, the same as ERROR_INVALID_FILE.
     */
    public static final class ImageError extends Throwable {

        public static final int ERROR_GENERAL_EXCEPTION = -1;
        public static final int ERROR_INVALID_FILE = 0;
        public static final int ERROR_DECODE_FAILED = 1;
        public static final int ERROR_FILE_EXISTS = 2;
        public static final int ERROR_PERMISSION_DENIED = 3;
        public static final int ERROR_IS_DIRECTORY = 4;
        private int errorCode;

        public ImageError(@NonNull String message) {
            super(message);
        }

        public ImageError(@NonNull Throwable error) {
            // Copies the wrapped throwable's message, cause and stack trace. The wrapped throwable
            // itself does not become the cause.
            super(error.getMessage(), error.getCause());
            this.setStackTrace(error.getStackTrace());
        }

        public ImageError setErrorCode(int code) {
            this.errorCode = code;
            return this;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

    }

}
