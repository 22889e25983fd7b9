/*
 * Holds a message payload; getPayload returns the very array given to the constructor, not a copy.
 */
package com.bravivik.protocols.mqtt.impl;

import com.bravivik.protocols.mqtt.interfaces.IMqttMessage;

public class MqttMessage implements IMqttMessage {

    private final byte[] payload;

    public MqttMessage(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

}
