/*
 * A topic represented by its name string, used for publish and subscribe.
 */
package com.bravivik.protocols.mqtt.interfaces;

public interface IMqttTopic {

    String getName();

}
