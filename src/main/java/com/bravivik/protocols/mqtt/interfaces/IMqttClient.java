/*
 * Declares an MQTT client contract: connect with options, disconnect, check or ping the link,
 * register a callback for incoming data, publish a message to a topic, and subscribe or
 * unsubscribe. Each operation reports failure through MqttException.
 */
package com.bravivik.protocols.mqtt.interfaces;

import com.bravivik.protocols.mqtt.impl.MqttException;
import com.bravivik.protocols.mqtt.impl.MqttPersistenceException;

public interface IMqttClient {

    // === connection management

    void connect(IMqttConnectOptions options) throws MqttException;

    void disconnect() throws MqttException, MqttPersistenceException;

    boolean isConnected();

    void ping() throws MqttException;


    // === data input -- observer pattern

    void setCallback(IMqttCallback callback) throws MqttException;


    // === data output -- classical interaction

    void publish(IMqttTopic topic, IMqttMessage message) throws MqttException;


    // === subscriptions management

    void subscribe(IMqttTopic topic) throws IllegalArgumentException, MqttException;

    /**
     * The array forms let several topics be handled in one call.
     */
    void subscribe(IMqttTopic[] topics) throws IllegalArgumentException, MqttException;

    void unsubscribe(IMqttTopic topic) throws IllegalArgumentException, MqttException;

    void unsubscribe(IMqttTopic[] topics) throws IllegalArgumentException, MqttException;

}
