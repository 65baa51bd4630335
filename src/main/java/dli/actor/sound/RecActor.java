package dli.actor.sound;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import dli.actor.Actor;
import dli.model.RecData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.File;

/**
 * Records from the microphone into a 3GP file and reports start, duration (ms), volume and stop
 * through RecData.
 */
public class RecActor extends Actor {
	/**
	 * Duration and volume are refreshed every 100 ms, about ten times a second.
	 */
	private static final int TICK = 100;
	/**
	 * Ticks run on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private MediaRecorder recorder;
	private RecData rec;
	private File file;
	private long begin;

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			// stop sets recorder to null, so a tick already queued ends the loop instead of
			// rescheduling.
			if (recorder != null) {
				rec.setDuration((int) (SystemClock.elapsedRealtime() - begin));
				// getMaxAmplitude returns the peak since its previous call, so each tick shows the
				// loudest level of roughly the last 100 ms, scaled by VOL_AMP and capped at
				// VOL_MAX.
				rec.setVolume(Math.min(RecData.VOL_MAX, (int) (recorder.getMaxAmplitude() / RecData.VOL_AMP)));
				handler.postDelayed(this, TICK);
			}
		}
	};

	@Override
	public boolean canDo(IActionRequest request) {
		return request instanceof RecRequest;
	}

	@Override
	public boolean execute(IActionRequest request, IOperationData op) {
		if (RecData.hasData(op)) {
			rec = RecData.getData(op);
			switch (request.getActionType()) {
			// Falls through on purpose: the quality is set to low, then recording starts as for
			// ACTION_START.
			case RecRequest.ACTION_START_LOW:
				rec.useHighQuality(false);
				// then records as for ACTION_START
			case RecRequest.ACTION_START:
				start(((RecRequest) request).getFile());
				break;
			case RecRequest.ACTION_STOP:
				stop(false);
				break;
			case RecRequest.ACTION_CANCEL:
				stop(true);
				break;
			}
		}
		// Always false, even when recording starts, so no completion is ever reported for a
		// RecRequest.
		return false;
	}

	/**
	 * A high quality recorder that cannot start makes RecData ask for low quality instead.
	 */
	private void start(File f) {
		// A start while already recording is ignored, and the current file is kept.
		if (recorder != null)
			return;
		// The quality is read first so the catch knows which kind of recorder failed.
		boolean high = rec.isHighQuality();
		MediaRecorder mr = new MediaRecorder();
		try {
			// A null file, or one without a parent folder, throws here and is handled like any
			// other start failure.
			f.getParentFile().mkdirs();
			// MediaRecorder needs this order: source, then format, then encoder and output file,
			// then prepare before start.
			mr.setAudioSource(MediaRecorder.AudioSource.MIC);
			mr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			if (high) {
				mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				// AAC at 44100 Hz and 96000 bit/s; AMR_NB keeps its defaults.
				mr.setAudioSamplingRate(44100);
				mr.setAudioEncodingBitRate(96000);
			} else
				mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mr.setOutputFile(f.getAbsolutePath());
			mr.prepare();
			mr.start();
		} catch (Exception e) {
			// The unstarted recorder is released, and the recorder field stays null, so a later
			// start can try again.
			mr.release();
			if (high)
				rec.askLowQuality();
			else
				rec.recError(e.getLocalizedMessage());
			return;
		}
		// The fields are set only after start succeeded.
		recorder = mr;
		file = f;
		begin = SystemClock.elapsedRealtime();
		rec.strat(f);
		handler.postDelayed(tick, TICK);
	}

	/**
	 * A recorder stopped before it got any sound leaves no valid file, which is then removed as on
	 * cancel.
	 */
	private void stop(boolean cancel) {
		if (recorder == null)
			return;
		// The tick is removed before release, so no queued tick reads a released recorder.
		handler.removeCallbacks(tick);
		try {
			// MediaRecorder.stop throws a RuntimeException when no valid data was recorded.
			recorder.stop();
		} catch (RuntimeException e) {
			cancel = true;
		}
		recorder.release();
		recorder = null;
		if (cancel)
			file.delete();
		// RecData is told about both stop and cancel.
		rec.stop();
	}
}
