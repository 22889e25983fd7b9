/*
 * Connect settings a caller fills in: clean session, keep-alive, user name and password.
 */
package com.bravivik.protocols.mqtt.interfaces;

public interface IMqttConnectOptions {

    void setCleanSession(boolean cleanSession);

    void setKeepAliveInterval(int keepAliveInterval);

    void setUserName(String userName);

    void setPassword(char[] password);

}
