/*
 * Receives lost-connection causes and arriving messages; messageArrived may throw.
 */
package com.bravivik.protocols.mqtt.interfaces;

public interface IMqttCallback {

    void connectionLost(Throwable cause);

    void messageArrived(IMqttTopic topic, IMqttMessage message) throws Exception;

}
