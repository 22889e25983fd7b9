package com.bravivik.protocols.mqtt.service;

import static com.bravivik.protocols.mqtt.service.MqttService.ConnectionStatus.CONNECTED;
import static com.bravivik.protocols.mqtt.service.MqttService.ConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
import static com.bravivik.protocols.mqtt.service.MqttService.ConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bravivik.protocols.mqtt.service.MqttService.ConnectionStatus;
import com.sf.intercelcloud.Host;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {
    private List<Intent> statuses;
    private ServiceController<MqttService> controller;

    @Before
    public void setUp() {
        Host.setAndroidId();
        statuses = Host.receive(MqttService.MQTT_STATUS_INTENT);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private MqttService start(Intent intent) {
        controller = Robolectric.buildService(MqttService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /** Waits for the next status broadcast with this code and gives its text. */
    private String status(ConnectionStatus code) {
        Host.waitFor(code + " status", () -> statuses.stream().anyMatch(i -> code(i) == code.ordinal()), 10000);
        Intent intent = statuses.stream().filter(i -> code(i) == code.ordinal()).findFirst().get();
        statuses.subList(0, statuses.indexOf(intent) + 1).clear();
        return intent.getStringExtra(MqttService.MQTT_STATUS_MSG);
    }

    private static int code(Intent intent) {
        return intent.getIntExtra(MqttService.MQTT_STATUS_CODE, -1);
    }

    @Test
    public void startConnectsToTheBroker() {
        start(null);
        assertTrue(status(CONNECTED).startsWith("Connected @ "));
        assertEquals("true", Host.prefs().getString("serviceConnected", null));
    }

    @Test
    public void startWithoutNetworkWaitsForOne() {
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
        port.set(controller.get(), 1);
        controller.startCommand(0, 1);
        assertTrue(status(NOTCONNECTED_UNKNOWNREASON).startsWith("Unable to connect @ "));
        assertEquals("false", Host.prefs().getString("serviceConnected", null));
    }
}
