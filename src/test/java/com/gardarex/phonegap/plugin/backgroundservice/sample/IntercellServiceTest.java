/*
 * Robolectric tests of IntercellService's work cycle. Each test starts the service through a
 * ServiceController, uses a Paho MqttClient from Host as the device, and checks the service's
 * client field, stored profile, preferences and notifications while real time passes. received
 * collects what the device gets. tearDown destroys the service unless a test already did, and
 * disconnects the device.
 */
package com.gardarex.phonegap.plugin.backgroundservice.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import com.dorletor.plugin.mqtt.IntercellMqttAsyncClient;
import com.sf.intercelcloud.Host;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class IntercellServiceTest {
    /**
     * JUnit builds a new test instance per test, so each test starts with an empty list.
     */
    private final List<String> received = Host.messages();
    private String clientId;
    private ServiceController<IntercellService> controller;
    private MqttClient device;

    @Before
    public void setUp() {
        clientId = Host.setAndroidId();
    }

    @After
    public void tearDown() throws Exception {
        // A test that destroys the service itself sets controller to null, so it is not destroyed
        // twice.
        if (controller != null) {
            controller.destroy();
        }
        if (device != null) {
            device.disconnect();
        }
    }

    /** Starts the service with p1 stored and returns once its work cycle has set the subscriptions. */
    private IntercellService subscribed(JSONObject profile) throws Exception {
        Host.store(profile);
        device = Host.device(received, Host.CMD_IN);
        controller = Robolectric.buildService(IntercellService.class).create().startCommand(0, 1);
        // Both conditions must hold: the service flags "allSubscriptionsSet" as "1" and the device
        // has received at least one command, within 15 s.
        Host.waitFor("subscriptions", () -> "1".equals(Host.prefs().getString("allSubscriptionsSet", null))
                && !received.isEmpty(), 15000);
        return controller.get();
    }

    @Test
    public void workCycleConnectsSubscribesRefreshesAndAlerts() throws Exception {
        // alive true and in1Alert true let one work cycle show both the alive reset and the alert.
        IntercellService service = subscribed(Host.profile(0, 1).put("alive", true).put("in1Alert", true));
        assertTrue(service.client.isConnected());
        String[] message = received.get(0).split(" ");
        assertEquals(Host.CMD_IN, message[0]);
        assertEquals(Host.REFRESH, EncryptTest.decrypt(message[1], Host.CLIENT_ID));
        // The work cycle set alive back to false.
        assertFalse(Host.stored().getBoolean("alive"));
        Notification alert = Host.notification(1);
        assertEquals("Alerta Intercell Cloud", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Perfil Casa: Se\u00f1al Puerta ", Host.text(alert));

        // Keeps the first client so the test can tell it apart from the one created on reconnect.
        IntercellMqttAsyncClient lost = service.client;
        received.clear();
        Host.takeOver(clientId);
        // Waits up to 20 s for a different, connected client and a fresh refresh command at the
        // device.
        Host.waitFor("reconnect", () -> service.client != lost && service.client.isConnected() && !received.isEmpty(), 20000);
        // The replaced client was closed, so disconnecting it fails with
        // REASON_CODE_CLIENT_CLOSED.
        assertEquals(MqttException.REASON_CODE_CLIENT_CLOSED, assertThrows(MqttException.class, lost::disconnect).getReasonCode());
    }

    @Test
    public void workCycleWithoutProfilesConnectsNothing() throws Exception {
        controller = Robolectric.buildService(IntercellService.class).create().startCommand(0, 1);
        // With no profile stored, one second of work cycles leaves the client unset.
        Thread.sleep(1000);
        assertNull(controller.get().client);
    }

    @Test
    public void deviceMessageSetsAlertsStoresPayloadAndNoticesChanges() throws Exception {
        IntercellService service = subscribed(Host.profile(0, 1).put("payload", "{\"in1\":0,\"in2\":0,\"in3\":0,\"pgm2\":0,\"kaTime\":20000}"));
        // in2, in3 and pgm2 change to 1 while in1 stays 0.
        Host.publish(device, "{\"in1\":0,\"in2\":1,\"in3\":1,\"pgm2\":1,\"kaTime\":20000}");
        Host.waitFor("payload", () -> Host.stored().getString("payload").contains("time"), 5000);
        JSONObject profile = Host.stored();
        assertFalse(profile.getBoolean("in1Alert"));
        assertTrue(profile.getBoolean("in2Alert"));
        assertTrue(profile.getBoolean("alive"));
        assertEquals(1, new JSONObject(profile.getString("payload")).getInt("in3"));
        assertEquals("Perfil Casa: Sirena DESACTIVADA", Host.text(Host.notification(3)));
        assertEquals("Perfil Casa: Luz ACTIVADA", Host.text(Host.notification(4)));
        // Passes the service's doWork as the step Host runs to check that payloads stay stored.
        Host.payloadsStayStored(device, service::doWork);
    }

    @Test
    public void pingAlarmsKeepTheConnectionPastTheBrokersLimit() throws Exception {
        IntercellService service = subscribed(Host.profile(0, 1));
        IntercellMqttAsyncClient client = service.client;
        long end = System.currentTimeMillis() + 22000; // the broker drops a client silent for 15 s, checking every few seconds
        // Every 100 ms, fires due alarms and idles the main looper so the ping receiver runs.
        while (System.currentTimeMillis() < end) {
            Host.fireDueAlarms();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The same client, still connected, shows that no reconnect was needed.
        assertSame(client, service.client);
        assertTrue(client.isConnected());
    }

    @Test
    public void destroyStopsTheWorkCycle() throws Exception {
        subscribed(Host.profile(0, 1));
        controller.destroy();
        controller = null;
        // Reset after destroy; the service would set it back to "1" only if a work cycle still
        // ran.
        Host.prefs().edit().putString("allSubscriptionsSet", "0").commit();
        // A 6 s wait gives any surviving cycle time to run.
        Thread.sleep(6000);
        assertEquals("0", Host.prefs().getString("allSubscriptionsSet", null));
    }
}
