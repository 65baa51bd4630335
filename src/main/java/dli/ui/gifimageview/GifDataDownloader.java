/*
 * Downloads bytes on a background thread from the first string argument through
 * ByteArrayHttpClient.get, returning null when that argument is null or the download runs out of
 * memory.
 */
package dli.ui.gifimageview;

import android.os.AsyncTask;
import android.util.Log;

/**
 * AsyncTask for fetching a gif
 *
 */
public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {
    private static final String TAG = "GifDataDownloader";
    
    
    @Override
    protected byte[] doInBackground(String... params) {
        byte[] bytes = null;
        String key = params[0];
        if(null != key){
            // Only OutOfMemoryError is caught here, and in that case bytes stays null.
            try {
                bytes = ByteArrayHttpClient.get(key);
            }catch (OutOfMemoryError e) {
                Log.e(TAG, "GifDecode OOM: " + key, e);
            }
        }
        
        return bytes;
    }
}
