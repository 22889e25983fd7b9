package com.gardarex.phonegap.plugin.backgroundservice.sample;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

/**
 * Paho's ping sender on the AlarmManager: each alarm lets Paho send a ping
 * when one is due, and Paho then schedules the next alarm.
 */
public class MqttPingSenderAlarm implements MqttPingSender {

	private static final String PING_ACTION = "com.gardarex.phonegap.plugin.backgroundservice.sample.PING.";

	private final Context context;
	private ClientComms comms;
	private BroadcastReceiver alarmReceiver;
	private PendingIntent pendingIntent;

	public MqttPingSenderAlarm(Context context) {
		this.context = context;
	}

	@Override
	public void init(ClientComms comms) {
		this.comms = comms;
	}

	@Override
	public void start() {
		String action = PING_ACTION + comms.getClient().getClientId();
		alarmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				comms.checkForActivity();
			}
		};
		context.registerReceiver(alarmReceiver, new IntentFilter(action));
		pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(
				action), PendingIntent.FLAG_UPDATE_CURRENT);
		schedule(comms.getKeepAlive());
	}

	/** Paho stops the sender at each shutdown, also when it was never started or is already stopped. */
	@Override
	public void stop() {
		if (alarmReceiver != null) {
			alarmManager().cancel(pendingIntent);
			context.unregisterReceiver(alarmReceiver);
			alarmReceiver = null;
		}
	}

	@Override
	public void schedule(long delayInMilliseconds) {
		alarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ delayInMilliseconds, pendingIntent);
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
