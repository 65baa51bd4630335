/*
 * A custom layout that plays one audio URL through a MediaPlayer and drives a seek bar, a
 * play/pause button and position and duration labels. setAudio tears down any earlier player,
 * starts asynchronous preparation and shows a loading view. onPrepared then inflates the controls,
 * sized to the track's duration. While playing, a Handler reruns playUpdate every 100 ms to move
 * the bar and label. pause, stop, completion, errors and detaching from the window all cancel that
 * loop, and stop, errors and detaching also release the player, so setAudio must be called again
 * before play does anything.
 */
package dli.app.view.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dli.core.util.DataFormat;
import dli.log.RTILog;
import dli.mepub.controller.R;

import java.io.IOException;
import java.net.URL;

public class AudioPlayer extends RelativeLayout implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private SeekBar skbProgress;
    public MediaPlayer mediaPlayer;

    /**
     * Created lazily by play and set to null by stop, so a non-null value means play has run since
     * the last stop.
     */
    private Handler queue;
    private boolean playing;
    /**
     * Set to the current position on play and on each seek, and raised by playUpdate whenever
     * playback moves past it.
     */
    private int lastDuration;

    public AudioPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioPlayer(Context context) {
        super(context);
        init();
    }

    private void init() {
        View.inflate(getContext(), R.layout.audio_player, this);
    }

    /**
     * Returns true once preparation has started, not when it succeeds; a later failure arrives
     * through onError. It returns false if the source or stream setup throws.
     */
    public boolean setAudio(URL src) {
        playing = false;
        // Cancels the update loop and releases the current player before the new one is built.
        stop();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            RTILog.e("url", src.toString());

            mediaPlayer.setDataSource(src.toString());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Returning true marks every info event as handled, so they are ignored.
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
            // show the loading view until the player is prepared
            removeAllViews();
            View.inflate(getContext(), R.layout.loading_wrapper, this);
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        initAudioView();
    }

    /**
     * Replaces the loading view with fresh controls, so view lookups from here on find the new
     * widgets. Buffering updates are only hooked up now, when the seek bar exists.
     */
    private void initAudioView() {
        removeAllViews();

        mediaPlayer.setOnBufferingUpdateListener(this);
        View.inflate(getContext(), R.layout.audio_player, this);
        skbProgress = (SeekBar) findViewById(R.id.mediaSeek);
        try {
            // The bar works in milliseconds, so its maximum is the track length in ms; an
            // exception here is printed and the bar keeps its old maximum.
            skbProgress.setMax(mediaPlayer.getDuration());
        } catch (Exception e) {

            e.printStackTrace();
        }

        skbProgress.setOnSeekBarChangeListener(seekbarListener);
        ((TextView) findViewById(R.id.mediaDuration))
                .setText(DataFormat.toDurationString(mediaPlayer.getDuration()));
        ((ImageButton) findViewById(R.id.btnPlay))
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The icon shows the action after the toggle: stop while playing, play
                        // while paused.
                        if (playing) { // playing
                            pause();
                            ((ImageButton) findViewById(R.id.btnPlay))
                                    .setImageResource(R.drawable.audioplayer_play);
                        } else { // paused
                            play();
                            ((ImageButton) findViewById(R.id.btnPlay))
                                    .setImageResource(R.drawable.audioplayer_stop);

                        }
                    }

                });

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Runs only if playback was active, so a completion after pause changes nothing.
        if (playing) {
            skbProgress.setProgress(mediaPlayer.getDuration());
            ((ImageButton) findViewById(R.id.btnPlay))
                    .setImageResource(R.drawable.audioplayer_play);
            ((TextView) findViewById(R.id.mediaPosition))
                    .setText(DataFormat.toDurationString(0L));
            // The rewind to zero is delayed 100 ms, so the full bar shows briefly before it jumps
            // back.
            queue.postDelayed(stopDelay, 100);
            pause();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
        RTILog.e("arg0", "" + mp.getDuration());
        if (skbProgress != null && mp != null) {
            // Converts a 0–100 buffer percentage to milliseconds; for example, 40% of a 250000 ms
            // track gives a secondary progress of 100000.
            skbProgress.setSecondaryProgress((int) (bufferingProgress / 100d * mp
                    .getDuration()));
        }
        RTILog.e("bufferingProgress", "" + bufferingProgress);
    }

    public void play() {
        if (mediaPlayer != null) {
            lastDuration = mediaPlayer.getCurrentPosition();
            mediaPlayer.start();
            playing = true;
            if (queue == null) {
                queue = new Handler();
            }
            // Runs the first refresh at once; playUpdate then schedules itself again every 100 ms.
            playUpdate.run();

        }

    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        if (queue != null) {
            // Removing the pending callback ends the refresh loop, and playing=false stops any run
            // already queued.
            queue.removeCallbacks(playUpdate);
        }
        playing = false;

    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (queue != null) {
            queue.removeCallbacks(playUpdate);
            // Dropping the Handler means the next play builds a new one on the calling thread's
            // looper.
            queue = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the player when the view leaves the window, so no audio or callbacks outlive
        // it.
        stop();
    }

    private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            ((TextView) findViewById(R.id.mediaPosition))
                    .setText(DataFormat.toDurationString(seekBar.getProgress()));
            lastDuration = seekBar.getProgress();
            // Seeks to the dropped position but does not resume; the user must press play again.
            mediaPlayer.seekTo(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            // Pauses only while a Handler exists, that is after play and before any stop.
            if (queue != null) {
                pause();
                ((ImageButton) findViewById(R.id.btnPlay))
                        .setImageResource(R.drawable.audioplayer_play);

            }
        }

        // Fires for both user drags and playUpdate's own changes, so the label follows either.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {

            ((TextView) findViewById(R.id.mediaPosition))
                    .setText(DataFormat.toDurationString(progress));

        }
    };
    private Runnable playUpdate = new Runnable() {
        private final static int VOL_DELAY = 100;

        @Override
        public void run() { // refresh the playback position
            // Checked on each run, so a callback posted just before pause does not reschedule
            // itself.
            if (playing) {
                int p = mediaPlayer.getCurrentPosition();
                if (p > lastDuration) {
                    lastDuration = p;
                }
                skbProgress.setProgress(p);
                ((TextView) findViewById(R.id.mediaPosition))
                        .setText(DataFormat.toDurationString(p));
                // Posts itself again, which keeps the 100 ms loop going until pause or stop
                // removes it.
                queue.postDelayed(playUpdate, 100);
            }
        }
    };
    private Runnable stopDelay = new Runnable() {
        @Override
        public void run() {
            skbProgress.setProgress(0);
            // The player may have been released by stop during the 100 ms delay.
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(0);
            }
        }
    };

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String message;
        switch (extra) {

        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:

            message = "不支援的媒體";
            break;
        case MediaPlayer.MEDIA_ERROR_MALFORMED:
            message = "媒體編碼不符";
            break;
        case MediaPlayer.MEDIA_ERROR_IO:

            message = "媒體檔案或串流錯誤";
            break;
        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
            message = "媒體服務逾時";
            break;

        default:
            switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                message = "媒體服務沒有回應";
                break;
            default:
                message = "媒體服務出現未知的錯誤";
            }
            break;

        }
        // Rebuilds the controls with play and seek disabled, so the released player cannot be
        // used.
        removeAllViews();
        View.inflate(getContext(), R.layout.audio_player, this);
        findViewById(R.id.btnPlay).setEnabled(false);
        findViewById(R.id.mediaSeek).setEnabled(false);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

}
