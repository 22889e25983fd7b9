/*
 * Builds a client for a broker host, port and client id.
 */
package com.bravivik.protocols.mqtt.interfaces;

import com.bravivik.protocols.mqtt.impl.MqttException;

public interface IMqttClientFactory {

    IMqttClient create(String host, int port, String clientId, IMqttPersistence persistence) throws MqttException;

}
