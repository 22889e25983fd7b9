package com.bravivik.protocols.mqtt.impl;

import com.bravivik.protocols.mqtt.interfaces.IMqttConnectOptions;

/**
 * Connect options, kept in Paho's own options object that the Paho client connects with.
 */
public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions
        implements IMqttConnectOptions {
}
