/*
 * Checks that a message set on IntercellMqttDeliveryToken is the same object returned by its
 * internalTok and through its IntercellIMqttDeliveryToken interface.
 */
package com.dorletor.plugin.mqtt;

import static org.junit.Assert.assertSame;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

public class IntercellMqttDeliveryTokenTest {

    @Test
    public void messageIsKeptInTheInternalToken() throws Exception {
        IntercellMqttDeliveryToken token = new IntercellMqttDeliveryToken("client");
        MqttMessage message = new MqttMessage("hola".getBytes());
        token.setMessage(message);
        assertSame(message, token.internalTok.getMessage());
        assertSame(message, ((IntercellIMqttDeliveryToken) token).getMessage());
    }
}
