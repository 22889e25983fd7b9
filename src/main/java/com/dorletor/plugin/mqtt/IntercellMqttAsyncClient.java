package com.dorletor.plugin.mqtt;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPingSender;

/**
 *  Paho's asynchronous client, keeping its connection alive with the given
 *  ping sender.
 *  
 */
public class IntercellMqttAsyncClient extends MqttAsyncClient {
	public IntercellMqttAsyncClient(String serverURI, String clientId,
			MqttClientPersistence persistence, MqttPingSender pingSender)
			throws MqttException {
		super(serverURI, clientId, persistence, pingSender);
	}
}
