/*
 * Builds broker settings from system properties with built-in defaults and hands them to an
 * MqttClient, with the activity itself as the callback. The client reports back through the four
 * callback methods. Each incoming message overwrites lastTopic, which the button handler reads to
 * publish a fixed JSON reply on that topic plus "/response". onDestroy disconnects the client
 * before the activity is torn down.
 */
package com.solvovo.mqtt.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentalia.mqtt.R;
import com.solvovo.mqtt.config.MqttConfig;
import com.solvovo.mqtt.client.MqttCallback;
import com.solvovo.mqtt.client.MqttClient;

/**
 * Manual test screen: connects to the broker on creation, shows each received message and
 * answers the last topic when the button is pressed.
 */
public class MQTTActivity extends Activity implements MqttCallback {
    private TextView messageView;
    private Button sendButton;
    private MqttClient mqttClient;
    /**
     * Starts empty, so the button does nothing until the first message has arrived.
     */
    String lastTopic = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mqtt_layout);
        messageView = findViewById(R.id.text);
        sendButton = findViewById(R.id.button);
        // Integer.getInteger falls back to 1883 when the property is unset or not a valid integer;
        // the host falls back to its default in the same way.
        MqttConfig mqttConfig = new MqttConfig(System.getProperty("lpvr.mqtt.host", "203.0.113.10"), Integer.getInteger("lpvr.mqtt.port", 1883), "zentalia/unittest/global");

        mqttClient = new MqttClient(this.getApplicationContext(), mqttConfig, this);
        mqttClient.connect();


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against publishing to "/response" alone before any message has set a
                // topic.
                if(!TextUtils.isEmpty(lastTopic)){
                    mqttClient.publish(lastTopic + "/response","{\n" +
                            "  \"tid\": 1,\n" +
                            "  \"cid\": \"NMF26X.C7100ZCU1ARG16710086789243\",\n" +
                            "  \"data\": {\n" +
                            "    \"duartion\": 3.1,\n" +
                            "    \"result\": false\n" +
                            "  }\n" +
                            "}");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // mqttClient is only assigned in onCreate, so this check covers an activity destroyed
        // before that assignment ran.
        if(mqttClient != null){
            mqttClient.disconnect();
        }
        super.onDestroy();
    }



    @Override
    public void onSuccess(boolean reconnect) {
        Log.i("MQTTActivity","onSuccess   reconnect: " + reconnect);
        // Each status line and each message is followed by a blank line, which keeps entries apart
        // in the text view.
        messageView.append("连接成功");
        messageView.append("\r\n");
        messageView.append("\r\n");
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.i("MQTTActivity","onFailure:" + throwable.getLocalizedMessage());
    }

    @Override
    public void messageArrived(String topic, String message) {
        Log.i("MQTTActivity","messageArrived:" + topic + "     " + message);
        // Only the most recent topic is kept, so a button press always answers the last sender.
        lastTopic = topic;
        messageView.append(message);
        messageView.append("\r\n");
        messageView.append("\r\n");
    }

    @Override
    public void connectionLost(Throwable throwable) {
        Log.i("MQTTActivity","connectionLost:" + throwable.getLocalizedMessage());
    }
}
