/*
 * Memberless type passed as the persistence argument of client factories.
 */
package com.bravivik.protocols.mqtt.interfaces;

public interface IMqttPersistence {
}
