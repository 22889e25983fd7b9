package com.dorletor.plugin.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttToken;

/*
 *  The Interface IMqttToken provides a means of tracking the completion
 *  of an action initiated by an <code>MqttAsyncClient</code>.
 *  
 */
public interface IntercellIMqttToken extends IMqttToken {
}
