/*
 * Checked exception that keeps a lower-level failure as its cause.
 */
package com.bravivik.protocols.mqtt.impl;

public class MqttException extends Exception {

    public MqttException(Throwable cause) {
        super(cause);
    }

}
