/*
 * Robolectric tests that drive MqttService through a ServiceController, using a Paho MqttClient
 * from Host as the device. The service is observed through status broadcasts, the stored profile
 * JSON, shared preferences, notifications and alarms. setUp starts collecting status broadcasts
 * before any service starts, and status() consumes them in arrival order. Tests wait on real time,
 * so the timeouts passed to Host.waitFor set how long the service has to react. tearDown destroys
 * the service unless a test already did, and disconnects the device.
 */
package com.bravivik.protocols.mqtt.service;

import static com.bravivik.protocols.mqtt.service.MqttService.ConnectionStatus.CONNECTED;
import static com.bravivik.protocols.mqtt.service.MqttService.ConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
import static com.bravivik.protocols.mqtt.service.MqttService.ConnectionStatus.NOTCONNECTED_USERDISCONNECT;
import static com.bravivik.protocols.mqtt.service.MqttService.ConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bravivik.protocols.mqtt.service.MqttService.ConnectionStatus;
import com.gardarex.phonegap.plugin.backgroundservice.sample.EncryptTest;
import com.gardarex.phonegap.plugin.backgroundservice.sample.NotificationReceiverActivity;
import com.sf.intercelcloud.Host;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {
    /**
     * Id from Host.setAndroidId; takeOver uses it to make the service lose its broker connection,
     * as the later status assertions expect.
     */
    private String clientId;
    /**
     * Every MQTT_STATUS_INTENT broadcast, in arrival order; status() removes entries as it
     * consumes them.
     */
    private List<Intent> statuses;
    /**
     * Set to null by a test that destroys the service itself, so tearDown does not destroy it a
     * second time.
     */
    private ServiceController<MqttService> controller;
    private MqttClient device;

    @Before
    public void setUp() {
        clientId = Host.setAndroidId();
        // Registered before any start, so the first status broadcast cannot be missed.
        statuses = Host.receive(MqttService.MQTT_STATUS_INTENT);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        if (device != null) {
            device.disconnect();
        }
    }

    private MqttService start(Intent intent) {
        // Runs onCreate, then onStartCommand with flags 0 and startId 1; a null intent is a plain
        // start.
        controller = Robolectric.buildService(MqttService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /** Waits for the next status broadcast with this code and gives its text. */
    private String status(ConnectionStatus code) throws Exception {
        // Gives up after 10 s if no broadcast with this code has arrived.
        Host.waitFor(code + " status", () -> statuses.stream().anyMatch(i -> code(i) == code.ordinal()), 10000);
        Intent intent = statuses.stream().filter(i -> code(i) == code.ordinal()).findFirst().get();
        // Drops the match and everything before it, so a repeated call waits for a new broadcast.
        // For example, [UNKNOWNREASON, CONNECTED, CONNECTED] leaves one CONNECTED after
        // status(CONNECTED).
        statuses.subList(0, statuses.indexOf(intent) + 1).clear();
        return intent.getStringExtra(MqttService.MQTT_STATUS_MSG);
    }

    private static int code(Intent intent) {
        // Uses -1 when the extra is missing, which matches no ordinal since ordinals start at 0.
        return intent.getIntExtra(MqttService.MQTT_STATUS_CODE, -1);
    }

    @Test
    public void startConnectsToTheBroker() throws Exception {
        start(null);
        assertTrue(status(CONNECTED).startsWith("Connected @ "));
        // The service stores its connection flag as the string "true" or "false", not as a
        // boolean.
        assertEquals("true", Host.prefs().getString("serviceConnected", null));
    }

    @Test
    public void startWithoutNetworkWaitsForOne() throws Exception {
        // A null active network makes the device look offline to the service.
        shadowOf((ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        start(null);
        assertTrue(status(NOTCONNECTED_WAITINGFORINTERNET).startsWith("Waiting for network connection @ "));
        assertEquals("false", Host.prefs().getString("serviceConnected", null));
    }

    @Test
    public void startWithTheBrokerUnreachableSaysSo() throws Exception {
        controller = Robolectric.buildService(MqttService.class).create();
        java.lang.reflect.Field port = MqttService.class.getDeclaredField("brokerPortNumber");
        port.setAccessible(true);
        // Set between create and startCommand, so the connect started by the start command goes to
        // port 1 instead of the broker.
        port.set(controller.get(), 1);
        controller.startCommand(0, 1);
        assertTrue(status(NOTCONNECTED_UNKNOWNREASON).startsWith("Unable to connect @ "));
        assertEquals("false", Host.prefs().getString("serviceConnected", null));
    }
    /** Subscribes p1 and returns once the device has the refresh command. */
    private List<String> subscribed(JSONObject profile) throws Exception {
        // Stored before the device and the service start, so the service's first pass already sees
        // this profile.
        Host.store(profile);
        List<String> received = Host.messages();
        device = Host.device(received, Host.CMD_IN);
        start(null);
        // The refresh command is the first thing the device receives, within 15 s.
        Host.waitFor("refresh command", () -> !received.isEmpty(), 15000);
        return received;
    }

    @Test
    public void watcherSubscribesRefreshesChecksAliveAndRemoves() throws Exception {
        // alive starts true so the later check can observe the service flipping it to false.
        List<String> received = subscribed(Host.profile(0, 1).put("alive", true));
        // Each received entry is the topic, a space, then the payload text.
        String[] message = received.get(0).split(" ");
        assertEquals(Host.CMD_IN, message[0]);
        // The command payload decrypts with CLIENT_ID as the key.
        assertEquals(Host.REFRESH, EncryptTest.decrypt(message[1], Host.CLIENT_ID));
        assertEquals(1, Host.stored().getInt("state"));
        Host.waitFor("alive check", () -> !Host.stored().getBoolean("alive"), 6000);

        // Setting state 2 makes the service delete the profile, so stored() eventually returns
        // null.
        Host.store(Host.stored().put("state", 2));
        Host.waitFor("removal", () -> Host.stored() == null, 8000);
        received.clear();
        Host.store(Host.profile(0, 1));
        // A new profile stored after removal still gets a refresh command, so the watcher keeps
        // running.
        Host.waitFor("the next profile's refresh command", () -> !received.isEmpty(), 8000);
    }

    @Test
    public void deviceMessageSetsAlertsStoresPayloadAndNoticesChanges() throws Exception {
        // Registered before the service starts, so the first received-message broadcast is kept.
        List<Intent> arrived = Host.receive(MqttService.MQTT_MSG_RECEIVED_INTENT);
        // The stored payload starts all zero, so in1, in3 and pgm2 each change to 1 with the next
        // message.
        subscribed(Host.profile(0, 1).put("payload", "{\"in1\":0,\"in2\":0,\"in3\":0,\"pgm2\":0,\"kaTime\":20000}"));
        String json = "{\"in1\":1,\"in2\":0,\"in3\":1,\"pgm2\":1,\"kaTime\":20000}";
        Host.publish(device, json);
        // The initial payload has no lowercase "time" ("kaTime" has a capital T), so this waits
        // for the service to rewrite the payload.
        Host.waitFor("payload", () -> Host.stored().getString("payload").contains("time"), 5000);
        JSONObject profile = Host.stored();
        // in1 is 1 in the new payload and in2 is 0, so only in1Alert is set.
        assertTrue(profile.getBoolean("in1Alert"));
        assertFalse(profile.getBoolean("in2Alert"));
        assertTrue(profile.getBoolean("alive"));
        assertEquals(1, new JSONObject(profile.getString("payload")).getInt("pgm2"));
        Host.waitFor("MSGRECVD", () -> !arrived.isEmpty(), 5000);
        assertEquals(Host.KALIVE, arrived.get(0).getStringExtra(MqttService.MQTT_MSG_RECEIVED_TOPIC));
        // AES in ECB mode is deterministic, so encrypting the same JSON with the same key
        // reproduces the broadcast bytes exactly.
        assertArrayEquals(EncryptTest.encrypt(json, Host.CLIENT_ID, "payload").getBytes(),
                arrived.get(0).getByteArrayExtra(MqttService.MQTT_MSG_RECEIVED_MSG));
        // The two change notices are posted under notification ids 3 and 4.
        assertEquals("Perfil Casa: Sirena DESACTIVADA", Host.text(Host.notification(3)));
        assertEquals("Perfil Casa: Luz ACTIVADA", Host.text(Host.notification(4)));
        Host.payloadsStayStored(device, controller.get()::checkAlive);
    }

    @Test
    public void undecodablePayloadAndOtherUserTypesGetNoNotice() throws Exception {
        // Uses a second profile argument of 2 instead of 1; the assertions expect alerts but no
        // change notices for this profile.
        subscribed(Host.profile(0, 2).put("payload", "{\"in1\":0,\"in2\":0,\"in3\":0,\"pgm2\":0,\"kaTime\":20000}"));
        // Encrypted under the key "other", this payload decrypts to an empty string, and in1Alert
        // below shows the service ignored it.
        device.publish(Host.KALIVE, EncryptTest.encrypt("{\"in1\":1}", "other", "payload").getBytes(), 1, false);
        Host.publish(device, "{\"in1\":0,\"in2\":1,\"in3\":1,\"pgm2\":1,\"kaTime\":20000}");
        Host.waitFor("payload", () -> Host.stored().getString("payload").contains("time"), 5000);
        assertFalse(Host.stored().getBoolean("in1Alert"));
        assertTrue(Host.stored().getBoolean("in2Alert"));
        // in3 and pgm2 change here too, yet no notice is posted.
        assertNull(Host.notification(3));
        assertNull(Host.notification(4));
    }

    @Test
    public void alertPostsNotificationThatOpensTheApp() throws Exception {
        // in2 is marked as already alerted, so only in1 gets an alert (id 1) and id 2 stays empty.
        subscribed(Host.profile(0, 1).put("in1Alert", true).put("in2Alert", true).put("in2Alerted", true));
        Host.waitFor("alert", () -> Host.notification(1) != null, 8000);
        Notification alert = Host.notification(1);
        assertEquals("Alerta Intercell Cloud", alert.extras.getString(Notification.EXTRA_TITLE));
        // The expected text keeps its trailing space.
        assertEquals("Perfil Casa: Se\u00f1al Puerta ", Host.text(alert));
        assertEquals("android.resource://com.sf.intercelcloud/2131099648", alert.sound.toString());
        // Tapping the alert opens NotificationReceiverActivity.
        assertEquals(NotificationReceiverActivity.class.getName(),
                shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(Host.notification(2));
    }

    @Test
    public void publishRequestGoesToTestTopic() throws Exception {
        List<String> received = Host.messages();
        device = Host.device(received, "test-topic");
        // A start intent carrying a publish extra makes the service publish those bytes to
        // test-topic, where the device receives them unencrypted.
        start(new Intent(MqttService.MQTT_PUBLISH_MSG_INTENT).putExtra(MqttService.MQTT_PUBLISH_MSG, "hola".getBytes()));
        Host.waitFor("publish", () -> !received.isEmpty(), 10000);
        assertEquals("test-topic hola", received.get(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsRebroadcastsAndDisconnects() throws Exception {
        Host.store(Host.profile(0, 1));
        start(null);
        status(CONNECTED);
        // The unchecked cast is needed because onBind returns a plain IBinder.
        MqttService service = ((MqttService.LocalBinder<MqttService>) controller.get().onBind(new Intent())).getService();
        assertEquals(CONNECTED, service.getConnectionStatus());
        // The earlier status() consumed the first CONNECTED, so this waits for the rebroadcast
        // itself.
        service.rebroadcastStatus();
        assertTrue(status(CONNECTED).startsWith("Connected @ "));

        service.disconnect();
        // A user disconnect reports a bare "Disconnected" with no timestamp.
        assertEquals("Disconnected", status(NOTCONNECTED_USERDISCONNECT));
        // After a user disconnect, the service resets a stored state of 1 to 0 within 6 s.
        Host.store(Host.stored().put("state", 1));
        Host.waitFor("states reset", () -> Host.stored().getInt("state") == 0, 6000);
        assertEquals("false", Host.prefs().getString("serviceConnected", null));
        // A second start command (startId 2) after a user disconnect must not reconnect; the 1 s
        // sleep gives it time to try.
        controller.startCommand(0, 2);
        Thread.sleep(1000);
        assertEquals(NOTCONNECTED_USERDISCONNECT, service.getConnectionStatus());
    }

    @Test
    public void pingAlarmPingsAndReconnectsAfterConnectionLoss() throws Exception {
        start(null);
        status(CONNECTED);
        // A ping while connected leaves the status CONNECTED.
        firePingAlarm();
        Thread.sleep(500);
        assertEquals(CONNECTED, controller.get().getConnectionStatus());

        Host.takeOver(clientId);
        // After the takeover, the service reports the loss with a reconnecting message.
        assertEquals("Connection lost - reconnecting...", status(NOTCONNECTED_UNKNOWNREASON));
        firePingAlarm();
        // Firing the ping alarm while disconnected brings the connection back.
        status(CONNECTED);

        Host.takeOver(clientId);
        status(NOTCONNECTED_UNKNOWNREASON);
        // A connectivity-change broadcast also reconnects after a loss.
        Host.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        status(CONNECTED);
    }

    private void firePingAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.context().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Fails if the next alarm is not the service's ping, rather than firing some other alarm.
        assertEquals(MqttService.MQTT_PING_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        alarms.fireAlarm(alarm);
        // The alarm's broadcast is delivered on the main looper, so idling it runs the service's
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void destroyDisconnectsUnregistersAndCancelsNotifications() throws Exception {
        start(null);
        status(CONNECTED);
        NotificationManager manager = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // An unrelated notification, id 7, must also be cancelled by destroy.
        manager.notify(7, new Notification());
        controller.destroy();
        // Set to null so tearDown does not destroy the service again.
        controller = null;
        Host.waitFor("Disconnected", () -> statuses.stream().anyMatch(
                i -> i.getStringExtra(MqttService.MQTT_STATUS_MSG).startsWith("Disconnected @ ")), 5000);
        assertEquals(0, shadowOf(manager).size());
        // A takeover after destroy produces no "Connection lost" status, so the lost-connection
        // callback is no longer active.
        Host.takeOver(clientId);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(statuses.stream().anyMatch(i -> i.getStringExtra(MqttService.MQTT_STATUS_MSG).startsWith("Connection lost")));
        assertEquals("false", Host.prefs().getString("serviceConnected", null));
        // Unlike the user-disconnect case, where a state of 1 is reset within 6 s, here it stays 1
        // because the watcher stopped with the service.
        Host.store(Host.profile(1, 1));
        Thread.sleep(6000);
        assertEquals(1, Host.stored().getInt("state"));
        // The ping alarm receiver is unregistered on destroy.
        assertFalse(shadowOf(Host.context()).getRegisteredReceivers().stream().anyMatch(
                r -> r.getIntentFilter().hasAction(MqttService.MQTT_PING_ACTION)));
    }
}
