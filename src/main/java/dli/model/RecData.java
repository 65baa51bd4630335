/*
 * Holds the state of one audio recording: the target file, elapsed duration, current level and
 * whether it is running. Each change is announced as an integer-coded event under the EVENT name
 * through Singleton.dispatchEvent. A recorder calls strat, then setDuration and setVolume
 * repeatedly, and ends with stop or recError. RecListener subclasses get those codes back as
 * callbacks and override only the ones they need. The high-quality choice is read from and written
 * to SharedPreferences, so it persists beyond this object.
 */
package dli.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import dli.app.EventListener;
import dli.log.RTILog;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.io.File;

public class RecData {

	private File audio;
	private Context context;

	/**
	 * Implemented by operation objects that can carry a RecData; hasData and getData below test
	 * for this interface.
	 */
	public static interface IRecOperationData {

		RecData getRecData();

	}

	/**
	 * Name of the SharedPreferences file for the quality flag; the constructor and useHighQuality
	 * must use the same name, or the saved choice is not found.
	 */
	private static final String CONFIG = "dli.model.RecData";
	/**
	 * Event codes are private, so only RecListener.onEvent turns them back into callbacks; a new
	 * code needs a matching case there, and the extras keys "duration", "vol" and "msg" must match
	 * on both sides.
	 */
	private static final int EVENT_REC_START = 0;
	private static final int EVENT_REC_STOP = 1;
	private static final int EVENT_REC_ERROR = 2;
	private static final int EVENT_REC_VOLUME = 10;
	private static final int EVENT_REC_PROGRESS = 11;
	private static final int EVENT_REC_ASK_LOW = 20;
	private static final int EVENT_REC_QUALITY = 21;

	public File getAudioFile() {
		return audio;
	}

	public static final int VOL_MAX = 15;
	public static final double VOL_AMP = 2700.0;
	public static final String EVENT = "dli.model.RecData.EVENT";
	private int duration;
	private int vol;
	private boolean onAir;
	private boolean _useHighQuality;

	public RecData(Context context) {
		this.context = context;
		duration = 0;
		vol = 0;
		onAir = false;
		// Mode 0 is Context.MODE_PRIVATE; with no saved value the default of true means recording
		// starts in high quality.
		SharedPreferences settings = context.getSharedPreferences(CONFIG, 0);
		_useHighQuality = settings.getBoolean("useHighQuality", true);
		RTILog.d("trace", "useHighQuality: " + _useHighQuality);
	}

	public void setDuration(int duration) {
		// Only a real change is dispatched, so reporting 3 twice in a row sends one progress
		// event, not two.
		if (this.duration != duration) {
			this.duration = duration;
			Bundle extras = new Bundle();
			extras.putInt("duration", duration);
			Singleton.dispatchEvent(EVENT, EVENT_REC_PROGRESS, extras);
		}
	}

	public int getDuration() {
		return duration;
	}

	public void setVolume(int vol) {
		// Same change filter as setDuration, so a steady level produces no repeated volume events.
		if (this.vol != vol) {
			this.vol = vol;
			Bundle extras = new Bundle();
			extras.putInt("vol", vol);
			Singleton.dispatchEvent(EVENT, EVENT_REC_VOLUME, extras);
		}
	}

	public int getVolume() {
		return vol;
	}

	/**
	 * Resets duration and vol directly, without events, so a following setDuration(0) sends
	 * nothing while setDuration(1) sends a progress event.
	 */
	public void strat(File audio) {
		this.audio = audio;
		onAir = true;
		duration = 0;
		vol = 0;
		Singleton.dispatchEvent(EVENT, EVENT_REC_START);
	}

	/**
	 * The audio file is kept, so getAudioFile still returns the last recording after stop.
	 */
	public void stop() {
		duration = 0;
		vol = 0;
		onAir = false;
		Singleton.dispatchEvent(EVENT, EVENT_REC_STOP);
	}

	/**
	 * Same reset as stop, but the listener receives the message under "msg" through onRecError
	 * instead of onRecStop.
	 */
	public void recError(String msg) {
		duration = 0;
		vol = 0;
		onAir = false;
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_REC_ERROR, extras);
	}

	public void askLowQuality() {
		Singleton.dispatchEvent(EVENT, EVENT_REC_ASK_LOW);
	}

	public void useHighQuality(boolean yes) {
		_useHighQuality = yes;
		SharedPreferences settings = context.getSharedPreferences(CONFIG, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("useHighQuality", _useHighQuality);
		// commit writes synchronously, so the preference is stored before EVENT_REC_QUALITY
		// reaches listeners.
		editor.commit();
		Singleton.dispatchEvent(EVENT, EVENT_REC_QUALITY);
	}

	public boolean isHighQuality() {
		return _useHighQuality;
	}

	public static class RecListener extends EventListener {

		@Override
		protected final void onEvent(int type, Bundle extras) {
			// Unknown codes are ignored; the progress, volume and error cases can read extras
			// because those dispatches always attach a Bundle.
			switch (type) {
			case EVENT_REC_START:
				onRecStart();
				break;
			case EVENT_REC_STOP:
				onRecStop();
				break;
			case EVENT_REC_PROGRESS:
				onRecProgress(extras.getInt("duration"));
				break;
			case EVENT_REC_VOLUME:
				onRecVolume(extras.getInt("vol"));
				break;
			case EVENT_REC_ERROR:
				onRecError(extras.getString("msg"));
				break;
			case EVENT_REC_ASK_LOW:
				onRecAskLowQuality();
				break;
			case EVENT_REC_QUALITY:
				onRecQualityChange();
				break;
			}
		}

		public void onRecStart() {

		}

		public void onRecStop() {

		}

		public void onRecProgress(int duration) {

		}

		public void onRecVolume(int vol) {

		}

		public void onRecError(String msg) {

		}

		public void onRecAskLowQuality() {

		}

		public void onRecQualityChange() {

		}

		/**
		 * Final, so a subclass cannot move its listener off the name every dispatch in this class
		 * uses.
		 */
		@Override
		public final String getListen() {
			return EVENT;
		}

	}

	public boolean onAir() {
		return onAir;
	}

	/**
	 * Also requires a non-null RecData, while getData returns null both when op lacks the
	 * interface and when it carries none.
	 */
	public static boolean hasData(IOperationData op) {
		return op != null && op instanceof IRecOperationData
				&& ((IRecOperationData) op).getRecData() != null;
	}

	public static RecData getData(IOperationData op) {
		return (op != null && op instanceof IRecOperationData) ? ((IRecOperationData) op)
				.getRecData() : null;
	}

}
