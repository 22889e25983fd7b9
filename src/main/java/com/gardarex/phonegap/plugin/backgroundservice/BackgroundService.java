/*
 * Abstract Android base service. The first start command creates a Timer and calls onTimerEnabled,
 * and destroy cancels the timer and calls onTimerDisabled. Subclasses supply the work itself and
 * the config hooks.
 */
package com.gardarex.phonegap.plugin.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * A service that, once started, runs doWork on a timer every 5 seconds until
 * it is destroyed.
 */
public abstract class BackgroundService extends Service {

	private static final long INTERVAL_MILLIS = 5000;

	private Timer timer;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Later start commands find the timer already set and schedule no second one.
		if (timer == null) {
			timer = new Timer();
			// With a delay of 0, the first doWork runs at once, and its returned JSONObject is
			// discarded.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					doWork();
				}
			}, 0, INTERVAL_MILLIS);
			onTimerEnabled();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
			// Cleared so that a start command after destroy schedules a fresh timer.
			timer = null;
			onTimerDisabled();
		}
		super.onDestroy();
	}

	protected abstract JSONObject doWork();

	protected abstract JSONObject getConfig();

	protected abstract void setConfig(JSONObject config);

	protected abstract JSONObject initialiseLatestResult();

	protected abstract void onTimerEnabled();

	protected abstract void onTimerDisabled();
}
