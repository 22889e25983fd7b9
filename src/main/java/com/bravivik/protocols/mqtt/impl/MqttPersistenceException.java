/*
 * MqttException subtype that PahoMqttClient raises for Paho's persistence failures.
 */
package com.bravivik.protocols.mqtt.impl;

public class MqttPersistenceException extends MqttException {

    public MqttPersistenceException(Throwable cause) {
        super(cause);
    }

}
