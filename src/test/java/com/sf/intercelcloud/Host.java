package com.sf.intercelcloud;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.gardarex.phonegap.plugin.backgroundservice.sample.EncryptTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The host's and the device's part in the tests: the phone's ANDROID_ID, what the app's web
 * side stores, the main looper, and a device on the broker.
 */
public final class Host {
    public static final String BROKER = "tcp://mqtt.example:13579";
    public static final String CLIENT_ID = "dev0001";
    public static final String KALIVE = EncryptTest.encrypt(CLIENT_ID + "user1/kalive", CLIENT_ID, "topic");
    public static final String CMD_IN = EncryptTest.encrypt(CLIENT_ID + "nitrogeno/cmdIn", CLIENT_ID, "topic");
    public static final String REFRESH = "{\"cmd\":\"refresh\",\"arg1\":\"\",\"arg2\":\"\",\"arg3\":\"\"}";

    private Host() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the phone a new ANDROID_ID, so each test's connection is its own. */
    public static String setAndroidId() {
        String id = String.format("%016x", System.nanoTime());
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        return id;
    }

    public static SharedPreferences prefs() {
        return context().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
    }

    /** Profile p1 "Casa" of device CLIENT_ID, with no payload and no alerts. */
    public static JSONObject profile(int state, int userType) throws Exception {
        return new JSONObject().put("id", "p1").put("name", "Casa").put("client_id", CLIENT_ID)
                .put("cloud_user", "user1").put("enc_kalive", KALIVE).put("state", state)
                .put("user_type", userType).put("payload", "null").put("alive", false)
                .put("in1Alert", false).put("in2Alert", false)
                .put("in1Alerted", false).put("in2Alerted", false);
    }

    /** Stores the profile and its controls as the app's web side does. */
    public static void store(JSONObject profile) throws Exception {
        JSONObject controls = new JSONObject("{\"btnsIn\":{\"btnsInData\":{\"1\":{\"name\":\"Puerta\"},"
                + "\"2\":{\"name\":\"Ventana\"}}},\"btnsOut\":{\"btnsOutData\":{\"1\":{\"name\":\"Luz\","
                + "\"state\":\"off\"},\"2\":{\"name\":\"Sirena\",\"state\":\"on\"}}}}");
        prefs().edit().putString("profiles", new JSONObject().put("p1", profile).toString())
                .putString("controls", new JSONObject().put("p1", controls).toString()).commit();
    }

    /** The stored profile p1, or null when there is none. */
    public static JSONObject stored() throws Exception {
        return new JSONObject(prefs().getString("profiles", "{}")).optJSONObject("p1");
    }

    /** The intents broadcast with this action from now on, as the main looper delivers them. */
    public static List<Intent> receive(String action) {
        final List<Intent> received = new ArrayList<>();
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    public interface Check {
        boolean done() throws Exception;
    }

    /** Idles the main looper until done, failing after the given time. */
    public static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Fires each AlarmManager alarm whose time has come, as Android does. */
    public static void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** A device on the broker, keeping "topic payload" of each message on the given topics. */
    public static MqttClient device(List<String> received, String... topics) throws Exception {
        MqttClient device = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        device.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
                received.add(topic + " " + new String(message.getPayload()));
            }

            public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
            }
        });
        device.connect();
        for (String topic : topics) {
            device.subscribe(topic);
        }
        return device;
    }

    public static List<String> messages() {
        return new CopyOnWriteArrayList<>();
    }

    /** Another connection with the service's client id makes the broker drop the service's. */
    public static void takeOver(String clientId) throws Exception {
        MqttClient other = new MqttClient(BROKER, clientId, new MemoryPersistence());
        other.connect();
        other.disconnect();
        other.close();
    }

    /** What the device sends on its keep-alive topic. */
    public static void publish(MqttClient device, String json) throws Exception {
        device.publish(KALIVE, EncryptTest.encrypt(json, CLIENT_ID, "payload").getBytes(), 1, false);
    }

    /**
     * Has the device send 20 payloads, each with its own kaTime, while another thread keeps doing
     * the given work on the stored profiles, and checks that each payload stays stored.
     */
    public static void payloadsStayStored(MqttClient device, Runnable work) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        Thread worker = new Thread(() -> {
            while (!done.get()) {
                work.run();
            }
        });
        worker.start();
        try {
            for (int n = 1; n <= 20; n++) {
                String kaTime = "\"kaTime\":" + (20000 + n);
                publish(device, "{\"in1\":0,\"in2\":0,\"in3\":0,\"pgm2\":0," + kaTime + "}");
                waitFor(kaTime, () -> stored().getString("payload").contains(kaTime), 5000);
                Thread.sleep(50);
                assertTrue(kaTime + " overwritten", stored().getString("payload").contains(kaTime));
            }
        } finally {
            done.set(true);
            worker.join();
        }
    }

    public static Notification notification(int id) {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    public static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
