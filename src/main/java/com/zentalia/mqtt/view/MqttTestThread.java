/*
 * Hosts an MQTT client on its own looper thread and records connection state from the client's
 * callbacks. It also remembers the topic of the latest incoming message, so replies go to that
 * topic plus "/response". Call start first: getHandler, connect, publish and getClientId all wait
 * on a latch that only run releases, once the handler and client exist. connect is posted to the
 * looper, while publish and getClientId use the client on the caller's own thread.
 */
package com.zentalia.mqtt.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvovo.mqtt.client.MqttCallback;
import com.solvovo.mqtt.client.MqttClient;
import com.solvovo.mqtt.config.MqttConfig;
import com.solvovo.mqtt.log.MqttLogger;

import java.util.concurrent.CountDownLatch;

/**
 * Thread with its own Looper: MQTT callbacks and the Messages sent to getHandler() run on it.
 * Connects to the same broker and topic as MQTTActivity and answers on the last topic + "/response".
 */
public class MqttTestThread extends Thread implements MqttCallback {
    private static final String TOPIC = "zentalia/unittest/global";
    private final Context context;
    private final CountDownLatch ready = new CountDownLatch(1);
    private Handler handler;
    private MqttClient mqttClient;
    private volatile boolean connected;
    private volatile boolean testEnabled;
    /**
     * Empty at first, so a publish made before any message arrives goes to "/response" alone.
     */
    private volatile String lastTopic = "";

    public MqttTestThread(Context context) {
        super("MqttTestThread");
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        // prepare must come before the Handler is built, since the Handler binds to this thread's
        // Looper.
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // obj must be a String or null, otherwise the cast throws on this thread.
                MqttTestThread.this.handleMessage(msg.what, (String) msg.obj);
            }
        };
        // Broker host and port can be overridden by system properties, otherwise the defaults
        // apply; the topic is fixed.
        MqttConfig config = new MqttConfig(System.getProperty("lpvr.mqtt.host", "203.0.113.10"),
                Integer.getInteger("lpvr.mqtt.port", 1883), TOPIC);
        mqttClient = new MqttClient(context, config, this);
        ready.countDown();
        Looper.loop();
    }

    public Handler getHandler() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    public void connect() {
        getHandler().post(() -> mqttClient.connect());
    }

    public boolean isConnected() {
        return connected;
    }

    public void enableTest() {
        testEnabled = true;
    }

    public void disableTest() {
        testEnabled = false;
    }

    public boolean isTestEnabled() {
        return testEnabled;
    }

    public void publish(String text) {
        getHandler();
        mqttClient.publish(lastTopic + "/response", text);
    }

    public String getClientId() {
        getHandler();
        return mqttClient.getClientId();
    }

    public void logMessage(String log) {
        MqttLogger.log("MqttTestThread", log);
    }

    public void handleMessage(int what, String obj) {
    }

    @Override
    public void onSuccess(boolean reconnect) {
        connected = true;
        logMessage("connected, reconnect: " + reconnect);
    }

    @Override
    public void onFailure(Throwable throwable) {
        connected = false;
        logMessage("connect failed: " + throwable);
    }

    @Override
    public void messageArrived(String topic, String message) {
        // A message on "a/b" makes every later publish go to "a/b/response".
        lastTopic = topic;
        logMessage("messageArrived " + topic + ": " + message);
    }

    @Override
    public void connectionLost(Throwable throwable) {
        connected = false;
        logMessage("connection lost: " + throwable);
    }
}
