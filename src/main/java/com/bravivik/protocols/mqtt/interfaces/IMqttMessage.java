/*
 * Gives access to the payload, which may fail with this package's MqttException.
 */
package com.bravivik.protocols.mqtt.interfaces;

import com.bravivik.protocols.mqtt.impl.MqttException;

public interface IMqttMessage {

    byte[] getPayload() throws MqttException;

}
