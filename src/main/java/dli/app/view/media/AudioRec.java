/*
 * A compound view that records audio into a file by sending RecRequest actions through the
 * operation data, and plays that file back with a MediaPlayer. Recording state arrives through
 * recListener, which is registered with Singleton in setOperationData, while playback state comes
 * from PlayerListener callbacks and a Handler-driven Runnable that polls the play position every
 * 100 ms. The recording and playing flags, maxDuration and lastDuration are shared by both halves
 * to enable, disable and relabel the buttons. setOperationData and setOutput must be called before
 * the record button does anything, because recClick needs op and is attached only in setOutput.
 */
package dli.app.view.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dli.actor.sound.RecRequest;
import dli.controller.IExcerpt;
import dli.core.util.DataFormat;
import dli.log.RTILog;
import dli.mepub.controller.R;
import dli.model.RecData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.io.File;
import java.io.IOException;

public class AudioRec extends RelativeLayout implements IExcerpt {

    private IOperationData op;

    /**
     * Length of the prepared file in milliseconds, taken from the player in onPrepared and 0 when
     * there is no file; it is the seek bar maximum and the scale for buffering progress.
     */
    private int maxDuration;
    /**
     * Highest play position seen since the last play or seek; the seek bar is driven from this
     * value rather than the raw position.
     */
    private int lastDuration;
    private boolean recording;
    private boolean playing;
    private RecData recData;
    private MediaPlayer player;
    /**
     * Created lazily in play() on the calling thread's looper and set to null in stop(), so a null
     * queue means playback has not run since the last stop.
     */
    private Handler queue;

    /**
     * Target of recording and data source of playback; set by setOutput.
     */
    private File source;
    private ProgressBar volBar;
    private ImageButton btnRec;
    private SeekBar skbProgress;
    private ImageButton btnPlay;
    private TextView txtPlayDru;
    private TextView txtPlayPos;
    private TextView txtRecDru;

    private PlayerListener playerListener;
    /**
     * Both confirmation dialogs are built on first use and reused for every later prompt.
     */
    private AlertDialog lowConfirm;
    private AlertDialog recConfirm;

    public AudioRec(Context context) {
        super(context);
        init();
    }

    public AudioRec(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioRec(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The layout is inflated before any findViewById call, because the child views exist only
     * after inflation.
     */
    private void init() {
        playerListener = new PlayerListener();

        playing = false;
        recording = false;
        maxDuration = 0;

        inflate(getContext(), R.layout.audio_rec, this);
        volBar = (ProgressBar) findViewById(R.id.volume);
        btnRec = (ImageButton) findViewById(R.id.btnRec);
        skbProgress = (SeekBar) findViewById(R.id.playSeek);
        btnPlay = (ImageButton) findViewById(R.id.btnRecPlay);
        txtPlayDru = (TextView) findViewById(R.id.playDuration);
        txtPlayPos = (TextView) findViewById(R.id.playPosition);
        txtRecDru = (TextView) findViewById(R.id.recDuration);
        initRecView();
    }

    /**
     * The duration label shows only while recording; the volume bar is scaled 0 to 15, and
     * ProgressBar clamps larger values to that maximum.
     */
    private void initRecView() {
        if (txtRecDru != null) {
            if (recording)
                txtRecDru.setVisibility(VISIBLE);
            else
                txtRecDru.setVisibility(INVISIBLE);
        }

        // init volume state
        volBar.setMax(15);
        volBar.setProgress(0);
        volBar.setSecondaryProgress(0);
    }

    @Override
    protected void onAttachedToWindow() {
        // Registers this view with Singleton each time it is attached to a window.
        Singleton.addExcerpt(getContext(), this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // On detach the recording listener is removed and the player released, so no further
        // callbacks update this view.
        updateListener(false);
        stop();
    }

    @Override
    public void setOperationData(IOperationData data) {
        op = data;
        // recData is set only for IRecOperationData; onRecStart and onRecQualityChange read it, so
        // it must be set before those callbacks arrive.
        if (data instanceof RecData.IRecOperationData) {
            recData = ((RecData.IRecOperationData) data).getRecData();

            if (recData.isHighQuality()) {
                findViewById(R.id.lowQuality).setVisibility(GONE);
            } else {
                findViewById(R.id.lowQuality).setVisibility(VISIBLE);
            }
        }
        updateListener(true);
    }

    public void updateListener(boolean turnOn) {
        if (turnOn)
            Singleton.addListener(getContext(), recListener);
        else
            Singleton.removeListener(getContext(), recListener);
    }

    /**
     * The record button gets its click handler only here, so it is inert until an output file is
     * given.
     */
    public void setOutput(File f) {
        source = f;
        btnRec.setOnClickListener(recClick);

        // A file with content is prepared for playback asynchronously; a missing or empty file
        // resets both duration labels and the volume meter to zero.
        if (source.exists() && source.length() > 0) {
            prepareRecPlay();
        } else {
            btnPlay.setEnabled(false);
            maxDuration = 0;
            txtRecDru.setText(DataFormat.toDurationString(maxDuration));
            txtPlayDru.setText(DataFormat.toDurationString(maxDuration));
            volBar.setProgress(0);
            volBar.setSecondaryProgress(0);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Sends a cancel request only when an operation is set and a recording is in progress;
     * otherwise it does nothing.
     */
    public void cancel() {
        if (op != null && recording)
            op.executeAction(new RecRequest(true));
    }

    //----------------------------------------- Player Part -----------------------------------------//

    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnErrorListener {
        /**
         * Runs after prepareAsync finishes; the play button gets playClick only here, so playback
         * cannot start before preparation completes.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            maxDuration = player.getDuration();
            txtRecDru.setText(DataFormat.toDurationString(maxDuration));
            txtPlayDru.setText(DataFormat.toDurationString(maxDuration));
            btnPlay.setOnClickListener(playClick);
            btnPlay.setEnabled(true);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            String msg;

            // The extra code is checked first, and what is looked at only when extra matches none
            // of the listed cases.
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    msg = "媒體檔案或串流錯誤";
                    break;
                case -110:
                    msg = "媒體服務逾時";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    msg = "不支援的媒體";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    msg = "媒體編碼不符";
                    break;
                default:
                    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                        msg = "媒體服務沒有回應";
                    } else {
                        msg = "媒體服務出現未知的錯誤";
                    }
                    break;
            }

            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();

            // The player is released after the toast; returning true tells MediaPlayer the error
            // was handled, so onCompletion is not called as well.
            stop();
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (skbProgress != null) {
                // Converts the buffered percentage to milliseconds on the seek bar, e.g. 50
                // percent of an 8000 ms file gives secondary progress 4000.
                double rate = (double) percent / 100.0;
                skbProgress.setSecondaryProgress((int) (rate * maxDuration));
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Shows the bar as full and pauses; 100 ms later stopDelay rewinds the bar and the
            // player to 0, so the next play starts from the beginning.
            if (playing) {
                skbProgress.setProgress(maxDuration);
                btnPlay.setImageResource(R.drawable.rec_play);
                txtPlayPos.setText(DataFormat.toDurationString(maxDuration));

                queue.postDelayed(stopDelay, 100);
                pause();
            }
        }
    }

    /**
     * Any earlier player is released before a new one is built, so only one MediaPlayer holds the
     * file at a time; exceptions are printed and no prepared callback follows.
     */
    private void prepareRecPlay() {
        try {
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(source.getPath());
            player.setOnPreparedListener(playerListener);
            player.setOnCompletionListener(playerListener);
            player.setOnBufferingUpdateListener(playerListener);
            player.setOnErrorListener(playerListener);
            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recording is disabled during playback, the current position becomes the baseline for
     * lastDuration, and polling starts at once rather than after the first delay.
     */
    public void play() {
        if (player != null) {
            btnRec.setEnabled(false);
            lastDuration = player.getCurrentPosition();
            player.start();
            playing = true;
            if (queue == null) {
                queue = new Handler();
            }
            playUpdate.run();
        }
    }

    /**
     * Clearing playing also stops playUpdate, since the Runnable checks the flag before posting
     * itself again.
     */
    public void pause() {
        if (player != null) {
            player.pause();
            btnRec.setEnabled(true);
        }
        if (queue != null) {
            queue.removeCallbacks(playUpdate);
        }
        playing = false;
        btnPlay.setImageResource(R.drawable.rec_play);
    }

    /**
     * The player is released and nulled, so play() does nothing until prepareRecPlay builds a new
     * one.
     */
    public void stop() {
        if (player != null) {
            skbProgress.setProgress(0);
            player.stop();
            player.release();
            player = null;
            btnRec.setEnabled(true);
            btnPlay.setImageResource(R.drawable.rec_play);
        }

        if (queue != null) {
            queue.removeCallbacks(playUpdate);
            queue = null;
        }
    }

    public boolean isPlaying() {
        return (player != null && player.isPlaying());
    }

    /**
     * Reposts itself every 100 ms while playing; a position lower than lastDuration is ignored,
     * e.g. readings of 1200 then 1190 both show 1200.
     */
    private Runnable playUpdate = new Runnable() {
        /** milliseconds of updating frequency */
        private static final int VOL_DELAY = 100;

        @Override
        public void run() {
            if (playing) {
                int now = player.getCurrentPosition();
                if (now > lastDuration)
                    lastDuration = now;

                if (skbProgress != null) {
                    skbProgress.setProgress(lastDuration);
                    txtPlayPos.setText(DataFormat.toDurationString(lastDuration));
                }
                queue.postDelayed(playUpdate, VOL_DELAY);
            }
        }

    };

    /**
     * Posted from onCompletion; it rewinds the bar and the player to the start.
     */
    private Runnable stopDelay = new Runnable() {
        public void run() {
            skbProgress.setProgress(0);
            if (player != null)
                player.seekTo(0);
        }

    };

    //-------------------------------------- Listener Part --------------------------------------//

    private RecData.RecListener recListener = new RecData.RecListener() {

        // Playback is disabled during recording; initRecView runs after recording is set so that
        // the duration label appears and the volume meter resets.
        @Override
        public void onRecStart() {
            RTILog.d("trace", "onRecStart");
            btnPlay.setEnabled(false);
            recording = true;
            txtRecDru.setText(DataFormat.toDurationString(recData.getDuration()));
            btnRec.setImageResource(R.drawable.rec_stop);
            initRecView();
        }

        @Override
        public void onRecStop() {
            RTILog.d("trace", "onRecStop");
            recording = false;
            txtRecDru.setVisibility(INVISIBLE);
            btnRec.setImageResource(R.drawable.rec_rec);
            volBar.setProgress(0);

            // A non-empty recording is prepared again for playback; the play button's click
            // handler is attached when onPrepared fires.
            if (source != null && source.exists() && source.length() > 0) {
                prepareRecPlay();
                btnPlay.setEnabled(true);
            } else {
                btnPlay.setEnabled(false);
            }
        }

        @Override
        public void onRecProgress(int duration) {
            txtRecDru.setText(DataFormat.toDurationString(duration));
        }

        // Resets the flag and the record icon so the next click starts a new recording instead of
        // stopping one.
        @Override
        public void onRecError(String msg) {
            recording = false;
            btnRec.setImageResource(R.drawable.rec_rec);
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRecAskLowQuality() {
            // Asks the user before changing quality; only the OK button acts, through
            // lowConfirmOK.
            if (lowConfirm == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.recLowAlert);
                builder.setMessage(R.string.recLowConfirm);
                builder.setPositiveButton(android.R.string.ok, lowConfirmOK);
                builder.setNegativeButton(android.R.string.cancel, null);
                lowConfirm = builder.create();
            }
            lowConfirm.show();
        }

        @Override
        public void onRecQualityChange() {
            if (recData.isHighQuality()) {
                findViewById(R.id.lowQuality).setVisibility(GONE);
            } else {
                findViewById(R.id.lowQuality).setVisibility(VISIBLE);
            }
        }

        // Primary progress shows the current level and secondary progress holds the peak, e.g.
        // levels 9 then 4 leave progress 4 and secondary 9 until the meter is reset.
        @Override
        public void onRecVolume(int vol) {
            volBar.setProgress(vol);
            if (volBar.getSecondaryProgress() < vol)
                volBar.setSecondaryProgress(vol);
        }

    };

    private DialogInterface.OnClickListener lowConfirmOK = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Sent only after the user accepts the low-quality prompt.
            op.executeAction(new RecRequest(2, source));
        }
    };

    private DialogInterface.OnClickListener recConfirmOK = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Sends the same start request that recClick sends directly, but only after the user
            // confirms overwriting the existing file.
            op.executeAction(new RecRequest(0, source));
        }
    };

    /**
     * Attached to the seek bar only by playClick.
     */
    private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            txtPlayPos.setText(DataFormat.toDurationString(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pauses only when a Handler exists, that is, when play() has run since the last
            // stop().
            if (queue != null) {
                pause();
                btnPlay.setImageResource(R.drawable.rec_play);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            txtPlayPos.setText(DataFormat.toDurationString(seekBar.getProgress()));
            // Moves the baseline to the seek target so that polling can report a lower position,
            // e.g. seeking from 5000 back to 2000 sets lastDuration to 2000.
            lastDuration = seekBar.getProgress();
            if (player != null && seekBar != null)
                player.seekTo(seekBar.getProgress());
        }
    };

    private View.OnClickListener recClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RTILog.d("trace", "recClick");
            // Clicks are ignored without operation data; while recording the click sends the stop
            // request, and otherwise a file with content triggers the overwrite prompt before any
            // start request.
            if (op != null) {
                if (recording)
                    op.executeAction(new RecRequest(1));
                else {
                    if (source != null && source.exists() && source.length() > 0) {
                        if (recConfirm == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.recFileExistsAlert);
                            builder.setMessage(R.string.recFileExistsConfirm);
                            builder.setPositiveButton(android.R.string.ok, recConfirmOK);
                            builder.setNegativeButton(android.R.string.cancel, null);
                            recConfirm = builder.create();
                        }
                        recConfirm.show();
                    } else
                        op.executeAction(new RecRequest(0, source));
                }
            }
        }
    };

    private View.OnClickListener playClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores clicks when no player is prepared or audio is already playing.
            if (player == null || player.isPlaying())
                return;

            playing = true;

            // The seek bar is reset to span the whole file, and the button is switched to
            // pauseClick, so later clicks toggle between pause and resume.
            skbProgress.setMax(maxDuration);
            skbProgress.setProgress(0);
            skbProgress.setOnSeekBarChangeListener(seekbarListener);
            txtRecDru.setText(DataFormat.toDurationString(maxDuration));
            btnPlay.setImageResource(R.drawable.rec_pause);
            btnPlay.setOnClickListener(pauseClick);

            AudioRec.this.play();
        }
    };

    private View.OnClickListener pauseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles on the playing flag; the resume path calls play(), which continues from the
            // current position.
            if (playing) {
                pause();
                btnPlay.setImageResource(R.drawable.rec_play);
            } else {
                AudioRec.this.play();
                btnPlay.setImageResource(R.drawable.rec_pause);
            }
        }
    };

}
