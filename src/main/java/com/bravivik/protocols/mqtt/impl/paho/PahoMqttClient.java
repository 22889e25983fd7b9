/*
 * Adapts IMqttClient onto a Paho asynchronous client subclass, so callers get blocking calls. Each
 * operation is wrapped in an Action that starts a Paho operation and returns its token, and await
 * blocks on that token. Paho's exceptions are rewrapped into this package's MqttException types.
 * Incoming messages reach the registered IMqttCallback as MqttTopic and MqttMessage objects. Every
 * publish and subscription uses QoS 1, and client state lives only in memory.
 */
package com.bravivik.protocols.mqtt.impl.paho;

import com.bravivik.protocols.mqtt.impl.MqttConnectOptions;
import com.bravivik.protocols.mqtt.impl.MqttException;
import com.bravivik.protocols.mqtt.impl.MqttMessage;
import com.bravivik.protocols.mqtt.impl.MqttPersistenceException;
import com.bravivik.protocols.mqtt.impl.MqttTopic;
import com.bravivik.protocols.mqtt.interfaces.IMqttCallback;
import com.bravivik.protocols.mqtt.interfaces.IMqttClient;
import com.bravivik.protocols.mqtt.interfaces.IMqttConnectOptions;
import com.bravivik.protocols.mqtt.interfaces.IMqttMessage;
import com.bravivik.protocols.mqtt.interfaces.IMqttTopic;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * IMqttClient on Paho's MqttAsyncClient: each call waits until the broker has answered it.
 */
class PahoMqttClient implements IMqttClient {

    /**
     * QoS 1 (at least once), used for every publish and every subscribed topic here.
     */
    private static final int QOS = 1;

    private final PingingClient client;

    /**
     * Only builds the Paho client; nothing goes over the network until connect is called.
     */
    PahoMqttClient(String serverURI, String clientId) throws MqttException {
        try {
            client = new PingingClient(serverURI, clientId);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    @Override
    public void connect(IMqttConnectOptions options) throws MqttException {
        // options must be this package's MqttConnectOptions, which is a Paho options object; any
        // other IMqttConnectOptions fails here with ClassCastException.
        await(() -> client.connect((MqttConnectOptions) options));
    }

    @Override
    public void disconnect() throws MqttException {
        await(client::disconnect);
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    /** Sends a PINGREQ and waits for the broker's PINGRESP. */
    @Override
    public void ping() throws MqttException {
        await(client::ping);
    }

    @Override
    public void setCallback(final IMqttCallback callback) {
        client.setCallback(new MqttCallback() {

            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message)
                    throws Exception {
                // Paho's topic string and payload bytes are rewrapped, and anything the callback
                // throws propagates back into Paho.
                callback.messageArrived(new MqttTopic(topic), new MqttMessage(message.getPayload()));
            }

            // Delivery completion is not forwarded, because publish already blocks on its own
            // token.
            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
    }

    @Override
    public void publish(IMqttTopic topic, IMqttMessage message) throws MqttException {
        // Read before the lambda because getPayload throws this package's MqttException, which
        // Action.start is not allowed to throw.
        byte[] payload = message.getPayload();
        // The final false means the message is not retained.
        await(() -> client.publish(topic.getName(), payload, QOS, false));
    }

    @Override
    public void subscribe(IMqttTopic topic) throws MqttException {
        subscribe(new IMqttTopic[] { topic });
    }

    @Override
    public void subscribe(IMqttTopic[] topics) throws MqttException {
        // One QoS entry per topic, matched by index; for example, two topics give {1, 1}.
        int[] qos = new int[topics.length];
        Arrays.fill(qos, QOS);
        await(() -> client.subscribe(names(topics), qos));
    }

    @Override
    public void unsubscribe(IMqttTopic topic) throws MqttException {
        unsubscribe(new IMqttTopic[] { topic });
    }

    @Override
    public void unsubscribe(IMqttTopic[] topics) throws MqttException {
        await(() -> client.unsubscribe(names(topics)));
    }

    private static String[] names(IMqttTopic[] topics) {
        String[] names = new String[topics.length];
        for (int i = 0; i < topics.length; i++) {
            names[i] = topics[i].getName();
        }
        return names;
    }

    /**
     * Starts one Paho operation and returns its token without waiting.
     */
    private interface Action {
        IMqttToken start() throws org.eclipse.paho.client.mqttv3.MqttException;
    }

    private static void await(Action action) throws MqttException {
        try {
            // waitForCompletion with no timeout blocks until the operation finishes, and a failed
            // operation throws here.
            action.start().waitForCompletion();
        } catch (org.eclipse.paho.client.mqttv3.MqttPersistenceException e) {
            throw new MqttPersistenceException(e);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    /** Paho's client, with a ping that goes out whenever it is asked for. */
    private static class PingingClient extends MqttAsyncClient {

        PingingClient(String serverURI, String clientId) throws org.eclipse.paho.client.mqttv3.MqttException {
            // Pending QoS 1 state is held only in memory and is lost with the process.
            super(serverURI, clientId, new MemoryPersistence());
        }

        IMqttToken ping() throws org.eclipse.paho.client.mqttv3.MqttException {
            // Uses a fresh token for this client id; comms, the connection handler inherited from
            // Paho, sends the PINGREQ without waiting, and await then blocks on the returned
            // token.
            MqttToken token = new MqttToken(getClientId());
            comms.sendNoWait(new MqttPingReq(), token);
            return token;
        }
    }

}
