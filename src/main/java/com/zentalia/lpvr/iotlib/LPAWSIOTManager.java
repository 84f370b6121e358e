/*
 * Holds the account object and at most one MQTT client. connect, called by the account after
 * sign-in, replaces any client with one subscribed to iot/{user}/desired, and disconnect drops it.
 * Each incoming desired message is parsed and sent to the single registered IotSubscribeCallback.
 * setDestination publishes reported state on iot/{user}/reported while a client exists. The client
 * and username are changed and used under the instance lock.
 */
package com.zentalia.lpvr.iotlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.solvovo.mqtt.client.MqttCallback;
import com.solvovo.mqtt.client.MqttClient;
import com.solvovo.mqtt.config.MqttConfig;
import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.iotlib.iot.model.SubscribeTopicBean;
import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.utils.GsonCore;

/**
 * The IoT side of the account: after sign-in it listens on "iot/{user}/desired" of the IoT broker
 * (lpvr.mqtt.host / lpvr.mqtt.port) and reports on "iot/{user}/reported".
 */
public class LPAWSIOTManager implements MqttCallback {
    private static final String TAG = "LPAWSIOTManager";
    /**
     * Built from the first context passed; later contexts are ignored.
     */
    private static LPAWSIOTManager instance;
    private final Context context;
    private final LPAWSIOTAccount account;
    /**
     * A single listener: setting one replaces the last, and null stops forwarding.
     */
    private IotSubscribeCallback iotSubscribeCallback;
    private MqttClient mqttClient;
    private String username;

    private LPAWSIOTManager(Context context) {
        this.context = context;
        // The account gets this manager back so sign-in and sign-out can connect and disconnect.
        account = new LPAWSIOTAccount(context, this);
    }

    public static synchronized LPAWSIOTManager getInstance(Context context) {
        if (instance == null) {
            instance = new LPAWSIOTManager(context.getApplicationContext());
        }
        return instance;
    }

    public LPAWSIOTAccount getLPAWSIOTAccount() {
        return account;
    }

    public void setIotSubscribeCallback(IotSubscribeCallback iotSubscribeCallback) {
        this.iotSubscribeCallback = iotSubscribeCallback;
    }

    /**
     * Forwards a destination straight to the listener, with no MQTT involved.
     */
    public void notifySetDestination(DestinationBean destinationBean) {
        if (iotSubscribeCallback != null) {
            iotSubscribeCallback.onLPAVSSetDestinationNotify(destinationBean);
        }
    }

    /**
     * Builds
     * {"state":{"reported":{"destination":{"latitudeInDegrees":..,"longitudeInDegrees":..}}}}
     * before taking the lock.
     */
    public void setDestination(double latitudeInDegrees, double longitudeInDegrees) {
        JsonObject destination = new JsonObject();
        destination.addProperty("latitudeInDegrees", latitudeInDegrees);
        destination.addProperty("longitudeInDegrees", longitudeInDegrees);
        JsonObject reported = new JsonObject();
        reported.add("destination", destination);
        JsonObject state = new JsonObject();
        state.add("reported", reported);
        JsonObject message = new JsonObject();
        message.add("state", state);
        // The lock keeps connect or disconnect from swapping the client between the null check and
        // the publish.
        synchronized (this) {
            if (mqttClient == null) {
                LogUtil.error(TAG, "setDestination: not signed in");
                return;
            }
            mqttClient.publish("iot/" + username + "/reported", message.toString());
        }
    }

    public void callPhoneNumber(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        // NEW_TASK is needed because the stored context is the application context, not an
        // Activity.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    synchronized void connect(String username) {
        // Drops any previous client first so two never run at once; the lock is reentrant, so this
        // nested synchronized call is allowed.
        disconnect();
        this.username = username;
        // Host and port come from system properties with defaults, and the subscribed topic is
        // built from the username.
        MqttConfig config = new MqttConfig(System.getProperty("lpvr.mqtt.host", "iot.otaservice.example"),
                Integer.getInteger("lpvr.mqtt.port", 1883), "iot/" + username + "/desired");
        mqttClient = new MqttClient(context, config, this);
        mqttClient.connect();
    }

    synchronized void disconnect() {
        if (mqttClient != null) {
            mqttClient.disconnect();
            // Clearing the field is what makes setDestination treat the account as signed out.
            mqttClient = null;
        }
    }

    @Override
    public void onSuccess(boolean reconnect) {
        LogUtil.info(TAG, "IoT connected, reconnect: " + reconnect);
    }

    @Override
    public void onFailure(Throwable throwable) {
        LogUtil.error(TAG, "IoT connect failed: " + throwable);
    }

    @Override
    public void messageArrived(String topic, String message) {
        LogUtil.info(TAG, "IoT message " + topic + ": " + message);
        SubscribeTopicBean bean = GsonCore.fromJson(message, SubscribeTopicBean.class);
        // Unparsable messages, messages without desired state, and messages with no listener are
        // dropped silently.
        if (bean == null || bean.getState() == null || bean.getState().getDesired() == null || iotSubscribeCallback == null) {
            return;
        }
        SubscribeTopicBean.StateBean.DesiredBean desired = bean.getState().getDesired();
        // Only one callback fires per message: places win over the select value, which wins over
        // contacts.
        if (desired.getPlaceList() != null) {
            iotSubscribeCallback.onNovemberListMessageCome(new NovemberBean(desired.getNavigateValue(), desired.getPlaceList()));
        } else if (desired.getSelectValue() != null) {
            iotSubscribeCallback.onSelected(desired.getSelectValue());
        } else if (desired.getContactList() != null) {
            iotSubscribeCallback.onContactsListMessageCome(desired.getContactList());
        }
    }

    @Override
    public void connectionLost(Throwable throwable) {
        LogUtil.error(TAG, "IoT connection lost: " + throwable);
    }
}
