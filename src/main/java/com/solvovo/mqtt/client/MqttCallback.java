/*
 * Events that MqttClient posts to its handler thread after subscribing, failing, receiving a
 * message or losing the connection.
 */
package com.solvovo.mqtt.client;

public interface MqttCallback {
    void onSuccess(boolean reconnect);

    void onFailure(Throwable throwable);

    void messageArrived(String topic, String message);

    void connectionLost(Throwable throwable);
}
