/*
 * Runs the service chosen by system properties for a set time, seeded with the profiles and
 * controls of a JSON file. Status broadcasts and notifications are printed as they appear. The
 * service gets a new ANDROID_ID, and both maps are written into the NativeStorage preferences
 * before it is built. A status receiver is registered before the service starts. Each loop pass,
 * about every 100 ms, fires due alarms and prints. The stored profiles are printed once the loop
 * ends, before the service is destroyed.
 */
package com.sf.intercelcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.bravivik.protocols.mqtt.service.MqttService;
import com.gardarex.phonegap.plugin.backgroundservice.sample.IntercellService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start (see README): runs -Dservice with the profiles and controls of -Dprofiles for
 * -Dseconds, doing the Android host's part and printing what the service shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {
    /**
     * Holds each notification line already printed, since active notifications are listed again on
     * every call.
     */
    private final Set<String> shown = new HashSet<>();

    @Test
    public void run() throws Exception {
        Host.setAndroidId();
        // Needs -Dprofiles. The file must hold "profiles" and "controls" objects, or getJSONObject
        // throws JSONException.
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("profiles"))), "UTF-8"));
        Host.prefs().edit().putString("profiles", file.getJSONObject("profiles").toString())
                .putString("controls", file.getJSONObject("controls").toString()).commit();
        // Registered before the service starts, so its first broadcasts are kept.
        List<Intent> statuses = Host.receive(MqttService.MQTT_STATUS_INTENT);
        // Any -Dservice value other than exactly "IntercellService", including none, runs
        // MqttService.
        Class<? extends Service> type = "IntercellService".equals(System.getProperty("service"))
                ? IntercellService.class : MqttService.class;
        ServiceController<? extends Service> service = Robolectric.buildService(type).create().startCommand(0, 1);
        // -Dseconds defaults to 60, giving a deadline 60000 ms from now.
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "60"));
        while (System.currentTimeMillis() < end) {
            // Robolectric's AlarmManager only records alarms, so the due ones are fired here on
            // each pass.
            Host.fireDueAlarms();
            show(statuses);
            Thread.sleep(100);
        }
        System.out.println("profiles: " + Host.prefs().getString("profiles", "{}"));
        service.destroy();
        // Prints the broadcasts and notifications posted during destroy.
        show(statuses);
    }

    /** Idles the main looper, then prints the status broadcasts since the last call and each new notification. */
    private void show(List<Intent> statuses) {
        // Idling first delivers queued broadcasts to the receiver that fills statuses.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent status : statuses) {
            // The code prints as -1 when the broadcast carries no code extra.
            System.out.println("status " + status.getIntExtra(MqttService.MQTT_STATUS_CODE, -1) + ": "
                    + status.getStringExtra(MqttService.MQTT_STATUS_MSG));
        }
        // Cleared so the next call prints only broadcasts received after this one.
        statuses.clear();
        NotificationManager notifications = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification n = posted.getNotification();
            String line = "notification " + posted.getId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown.add(line)) {
                System.out.println(line);
            }
        }
    }
}
