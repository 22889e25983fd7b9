package com.bravivik.protocols.mqtt.impl.paho;

import com.bravivik.protocols.mqtt.impl.MqttException;
import com.bravivik.protocols.mqtt.interfaces.IMqttClient;
import com.bravivik.protocols.mqtt.interfaces.IMqttClientFactory;
import com.bravivik.protocols.mqtt.interfaces.IMqttPersistence;

/**
 * Creates clients on Eclipse Paho, reaching the broker over tcp and keeping their state in
 * memory.
 */
public class PahoMqttClientFactory implements IMqttClientFactory {

    @Override
    public IMqttClient create(String host, int port, String clientId, IMqttPersistence persistence)
            throws MqttException {
        return new PahoMqttClient("tcp://" + host + ":" + port, clientId);
    }

}
