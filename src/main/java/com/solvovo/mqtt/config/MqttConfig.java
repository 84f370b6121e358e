/*
 * Immutable holder of the broker host, port and topic; MqttClient reads it to build its tcp URI
 * and to choose what it subscribes to.
 */
package com.solvovo.mqtt.config;

public class MqttConfig {
    private final String host;
    private final int port;
    private final String topic;

    public MqttConfig(String host, int port, String topic) {
        this.host = host;
        this.port = port;
        this.topic = topic;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getTopic() {
        return topic;
    }
}
