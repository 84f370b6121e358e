/*
 * Wraps a Paho asynchronous client bound to the host, port and topic of one MqttConfig. connect
 * creates the Paho client on first use and starts an auto-reconnecting clean session. Each
 * completed connection, first or reconnected, triggers a new subscription to the topic, and only a
 * successful subscription is reported as onSuccess. Paho runs its callbacks on its own threads, so
 * every event is re-posted through the handler before it reaches the MqttCallback. Text travels as
 * UTF-8 in both directions.
 */
package com.solvovo.mqtt.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solvovo.mqtt.config.MqttConfig;
import com.solvovo.mqtt.log.MqttLogger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * MQTT connection over Paho. Callbacks run on the Looper of the thread that built the client
 * (the main Looper when that thread has none).
 */
public class MqttClient {
    private static final String TAG = "MqttClient";
    private final MqttConfig config;
    private final MqttCallback callback;
    private final Handler handler;
    /**
     * Generated once per instance, so every connect and every automatic reconnect uses the same
     * client id.
     */
    private final String clientId = MqttAsyncClient.generateClientId();
    /**
     * Created lazily by the first connect and kept after disconnect, so a later connect reuses it
     * with the callback already attached.
     */
    private MqttAsyncClient client;

    public MqttClient(Context context, MqttConfig config, MqttCallback callback) {
        this.config = config;
        this.callback = callback;
        Looper looper = Looper.myLooper();
        // A thread without a Looper cannot host the handler, so the context's main Looper is used
        // instead.
        handler = new Handler(looper != null ? looper : context.getMainLooper());
    }

    public String getClientId() {
        return clientId;
    }

    public void connect() {
        String uri = "tcp://" + config.getHost() + ":" + config.getPort();
        MqttLogger.log(TAG, "connect " + uri + " topic: " + config.getTopic() + " clientId: " + clientId);
        try {
            if (client == null) {
                client = new MqttAsyncClient(uri, clientId, new MemoryPersistence());
                client.setCallback(new PahoCallback());
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            // A clean session keeps no subscriptions across connections, which is why
            // connectComplete subscribes again on every connect and reconnect.
            options.setCleanSession(true);
            client.connect(options, null, new IMqttActionListener() {
                // Left empty on purpose: success is reported only after the subscription in
                // connectComplete succeeds.
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    MqttLogger.log(TAG, "connect failed: " + exception);
                    handler.post(() -> callback.onFailure(exception));
                }
            });
        } catch (MqttException e) {
            MqttLogger.log(TAG, "connect failed: " + e);
            // Failures thrown at once reach the callback through the handler, just like
            // asynchronous ones.
            handler.post(() -> callback.onFailure(e));
        }
    }

    public void publish(String topic, String text) {
        // While disconnected, messages are dropped rather than queued; this includes the time an
        // automatic reconnect is in progress.
        if (client == null || !client.isConnected()) {
            MqttLogger.log(TAG, "publish dropped, not connected: " + topic);
            return;
        }
        try {
            // QoS 1 (at least once), not retained.
            client.publish(topic, text.getBytes(StandardCharsets.UTF_8), 1, false);
            MqttLogger.log(TAG, "publish " + topic + ": " + text);
        } catch (MqttException e) {
            MqttLogger.log(TAG, "publish failed: " + e);
        }
    }

    public void disconnect() {
        // Before any connect there is nothing to close.
        if (client == null) {
            return;
        }
        MqttLogger.log(TAG, "disconnect");
        try {
            client.disconnect();
        } catch (MqttException e) {
            MqttLogger.log(TAG, "disconnect failed: " + e);
        }
    }

    private class PahoCallback implements MqttCallbackExtended {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            MqttLogger.log(TAG, "connected " + serverURI + " reconnect: " + reconnect);
            try {
                // Subscribes with QoS 1 on every connection and passes the reconnect flag through
                // to onSuccess.
                client.subscribe(config.getTopic(), 1, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        MqttLogger.log(TAG, "subscribed " + config.getTopic());
                        handler.post(() -> callback.onSuccess(reconnect));
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        MqttLogger.log(TAG, "subscribe failed: " + exception);
                        handler.post(() -> callback.onFailure(exception));
                    }
                });
            } catch (MqttException e) {
                MqttLogger.log(TAG, "subscribe failed: " + e);
                handler.post(() -> callback.onFailure(e));
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            MqttLogger.log(TAG, "connection lost: " + cause);
            handler.post(() -> callback.connectionLost(cause));
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // Payload bytes are decoded as UTF-8, matching how publish encodes them.
            String text = new String(message.getPayload(), StandardCharsets.UTF_8);
            MqttLogger.log(TAG, "message " + topic + ": " + text);
            handler.post(() -> callback.messageArrived(topic, text));
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
