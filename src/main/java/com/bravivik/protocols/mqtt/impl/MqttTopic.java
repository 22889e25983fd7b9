/*
 * Topic named by a string, kept exactly as given with no validation.
 */
package com.bravivik.protocols.mqtt.impl;

import com.bravivik.protocols.mqtt.interfaces.IMqttTopic;

public class MqttTopic implements IMqttTopic {

    private final String name;

    public MqttTopic(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

}
