/*
 * Turns one JSON item into a view: type 0 becomes an HTML WebView, type 1 an image loaded through
 * the shared ImageLoader, type 2 an audio panel, and anything else a placeholder text. The audio
 * path builds one MediaPlayer in initContent, prepares it asynchronously, and wires the play/stop
 * buttons in initPlay. This class is itself the player's error, buffering and prepared listener.
 * Those callbacks, the completion listener and the two click handlers all share the content, play,
 * stop and pb fields, so they only work once an audio item has set them.
 */
package dli.app.wowbwow.extend;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.R;

import java.io.IOException;

import org.json.JSONObject;

public class TapeView extends LinearLayout implements MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Player for the current audio item; null until a type 2 item has been set, and replaced on
     * each later one.
     */
    private MediaPlayer content;
    private ToggleButton play;
    private ImageButton stop;
    private ProgressBar pb;
    Context _context;
    JSONObject item;
    int item_type;
    String item_content;

    /**
     * Display options for image items; built once in the constructor and reused for every image.
     */
    DisplayImageOptions options;
    ImageLoader imageLoader;
    ImageLoaderConfiguration config;

    /**
     * Hands out the player owned by this view, so it is null before any audio item has been set.
     */
    public MediaPlayer getMP()
    {
        return content;
    }

    public TapeView(Context context)
    {
        super(context);
        this._context=context;
        imageLoader=ImageLoader.getInstance();
        // The same default drawable stands in while loading, for an empty URI and on failure;
        // images are cached in memory and on disk and stretched to fill the view.
        options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.default_thub)
        .showImageForEmptyUri(R.drawable.default_thub)
        .showImageOnFail(R.drawable.default_thub)
        .cacheInMemory()
        .cacheOnDisc()
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .build();
    }

    /**
     * Returns a new child view for the item rather than adding it to this layout; the caller
     * places it.
     */
    public View setJSONObject(JSONObject item)
    {
        this.item=item;
        if (item!=null)
        {
            // optInt gives 0 and optString gives "" when a key is missing, so an item with no
            // "type" takes the HTML branch.
            item_type=item.optInt("type");
            item_content=item.optString("content");
        }
        switch (item_type)
        {
            case 0:
                // HTML ignores raw line breaks, so "a\r\nb" becomes "a<br>b" to keep the break on
                // screen.
                String mHtmlString=item_content.replace("\r\n", "<br>");
                WebView webView=new WebView(_context);
                webView.getSettings().setDefaultFontSize(20);
                webView.setBackgroundColor(Color.TRANSPARENT);
                // A null base URL loads the markup as plain data with UTF-8 text.
                webView.loadDataWithBaseURL(null, mHtmlString, "text/html",
                    "utf-8", null);
                return webView;
            case 1:
                ImageView itemImage=new ImageView(_context);
                // Weight 1 lets the image share leftover width with its siblings while filling the
                // parent's height.
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
                params.weight=1;
                params.gravity=Gravity.CENTER;
                itemImage.setLayoutParams(params);
                // Loads item_content as an image URI, showing the stub drawable until the load
                // finishes or fails.
                imageLoader.displayImage(item_content, itemImage, options);
                return itemImage;
            case 2:
                LinearLayout audio=new LinearLayout(_context);
                LayoutInflater.from(_context).inflate(R.layout.pageitem_audio, audio);
                LinearLayout.LayoutParams p =new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
                p.gravity=Gravity.CENTER;
                audio.setLayoutParams(p);
                // The spinner shows while the stream buffers; onBufferingUpdate hides it and shows
                // the buttons.
                pb=new ProgressBar(_context);
                pb.setMax(100);
                audio.addView(pb);
                // initContent runs before initPlay, but its listeners touch play and stop, so both
                // must be set before any player callback arrives.
                initContent();
                initPlay(audio);
                return audio;
            default:
                TextView def=new TextView(_context);
                def.setText("Nothing~~~");
                return def;
        }
    }

    /**
     * Drops any earlier player before building a new one, so only one MediaPlayer is held per
     * view.
     */
    protected void initContent()
    {
        if (content != null) {
            content.release();
        }
        content=new MediaPlayer();
        content.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // When playback ends the toggle returns to its unchecked "play" state and stop is
                // disabled, so the next tap restarts from the beginning.
                play.setChecked(false);
                stop.setEnabled(false);
            }
        });
        // These three callbacks land on this object; see onError, onBufferingUpdate and onPrepared
        // below.
        content.setOnErrorListener(this);
        content.setOnBufferingUpdateListener(this);
        content.setOnPreparedListener(this);
        content.reset();
        try {
            content.setDataSource(item_content);
            content.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (IllegalArgumentException  | SecurityException  | IllegalStateException e) {
            // If setDataSource throws, the player stays idle, so the prepareAsync call below
            // throws IllegalStateException and shows the same toast again.
            ImageToast.makeNormal(getContext(), "You might not set the URI correctly!");
        } catch (IOException e) {
            // An I/O failure here is only printed; prepareAsync still runs.
            e.printStackTrace();
        }
        try {
            // Preparation is asynchronous; onPrepared enables the buttons once it finishes.
            content.prepareAsync();
        } catch (IllegalStateException e) {
            ImageToast.makeNormal(getContext(), "You might not set the URI correctly!");
        }
    }

    /**
     * Looks the buttons up inside the inflated audio layout; they start disabled and hidden until
     * the player reports buffering and readiness.
     */
    private void initPlay(View view)
    {
        play = (ToggleButton) view.findViewById(R.id.pageItemAudioPlay);
        play.setOnClickListener(toggleHandler);
        stop = (ImageButton) view.findViewById(R.id.pageItemAudioStop);
        stop.setOnClickListener(stopHandler);

        play.setEnabled(false);
        stop.setEnabled(false);
        //默认不显示，收到缓冲进度后显示
        play.setVisibility(View.GONE);
        stop.setVisibility(View.GONE);
    }

    private View.OnClickListener toggleHandler= new View.OnClickListener ()
    {
        @Override
        public void onClick(View view)
        {
            // The toggle's new checked state picks the action: checked starts or resumes playback
            // and enables stop, unchecked pauses.
            if (play.isChecked()) {
                content.start();
                stop.setEnabled(true);
            } else {
                content.pause();
            }
        }
    };

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Each known error code shows its own toast; other codes show nothing.
        switch (what) {
        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
            ImageToast.makeNormal(getContext(), "You MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK not set the URI correctly!");
            break;
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            ImageToast.makeNormal(getContext(), "MEDIA_ERROR_SERVER_DIED");
            break;
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            ImageToast.makeNormal(getContext(), "MEDIA_ERROR_UNKNOWN");
            break;
        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
            ImageToast.makeNormal(getContext(), "MEDIA_LOAD_TIMEOUT");
            break;
        default:
            break;
        }
        // Returning false means the error is not handled, so MediaPlayer then calls the completion
        // listener, which resets the buttons.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        play.setEnabled(true);
        stop.setEnabled(true);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The first buffering report swaps the spinner for the controls; later reports set the
        // same visibility again.
        play.setVisibility(View.VISIBLE);
        stop.setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);
    }

    private View.OnClickListener stopHandler= new View.OnClickListener ()
    {
        @Override
        public void onClick(View view)
        {
            // Stop only acts while playing: it pauses, rewinds to 0 and unchecks the toggle; in
            // every case the stop button then disables itself.
            if (content.isPlaying()) {
                content.pause();
                content.seekTo(0);
                play.setChecked(false);
            }
            view.setEnabled(false);
        }
    };
}
