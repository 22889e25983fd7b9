package com.dorletor.plugin.mqtt;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/*
 *  The Interface IMqttDeliveryToken provides a means of tracking the delivery
 *  of a message initiated by an <code>MqttAsyncClient</code>.
 *  
 */
public interface IntercellIMqttDeliveryToken extends IntercellIMqttToken {
	
	/**
	 * Returns the message which is being tracked by this token.
	 * @return The message which is being tracked by this token.
	 * @throws MqttException
	 */
	public MqttMessage getMessage() throws MqttException;
}
