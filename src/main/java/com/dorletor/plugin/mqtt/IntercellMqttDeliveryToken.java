package com.dorletor.plugin.mqtt;

import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 *  Delivery token that reads and stores the tracked message through the
 *  internal token.
 *  
 */
public class IntercellMqttDeliveryToken extends MqttDeliveryToken implements
		IntercellIMqttDeliveryToken {
	public IntercellMqttDeliveryToken() {
		super();
	}

	public IntercellMqttDeliveryToken(String logContext) {
		super(logContext);
	}

	/**
	 * Returns the message which is being tracked by this token.
	 * 
	 * @return The message which is being tracked by this token.
	 * @throws MqttException
	 */
	@Override
	public MqttMessage getMessage() throws MqttException {
		return internalTok.getMessage();
	}

	/**
	 * Sets the message which is being tracked by this token
	 * 
	 * @param msg
	 *            The message which is being tracked by this token
	 */
	@Override
	protected void setMessage(MqttMessage msg) {
		internalTok.setMessage(msg);
	}
}
