/*
 * Turns call directives into a state number (0 none, 1 outbound, 2 inbound, 3 active) and forwards
 * it to the listener with the last contact seen. User actions first send a matching event and then
 * change local audio or call state without waiting for an answer. Ending a call resets the
 * microphone and the self-mute flag, and changes to that flag are broadcast locally.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.zentalia.comms.LPAVSCallTypeStateListener;
import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.lpvrbean.CallEntity;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.comms.CommsDirective;

/**
 * Alexa calling: follows the SipUserAgent directives (outbound, inbound, active, ended) and sends
 * the user's call actions to AVS.
 */
public class LPAVSCommsManager {
    private static final String TAG = "LPAVSCommsManager";
    private static final String NAMESPACE = "SipUserAgent";

    private final Context context;
    private final LPAVSManager manager;
    private LPAVSCallTypeStateListener listener;
    /**
     * Last display name taken from a directive; kept until a directive carries a new one or the
     * call ends.
     */
    private CallEntity contact;
    private boolean selfMuted;

    LPAVSCommsManager(Context context, LPAVSManager manager) {
        this.context = context;
        this.manager = manager;
    }

    public void setLPAVSCallTypeStateListener(LPAVSCallTypeStateListener listener) {
        this.listener = listener;
    }

    public void handleDirective(CommsDirective directive) {
        JsonObject payload = directive.getPayload();
        LogUtil.info(TAG, "handleDirective " + directive.getName() + " " + payload);
        // Only payloads with displayName update the contact, so a CallActivated without one keeps
        // the name from OutboundCall or InboundCall.
        if (payload != null && payload.has("displayName")) {
            contact = new CallEntity(payload.get("displayName").getAsString());
        }
        switch (directive.getName()) {
            case "OutboundCall":
                callState(1);
                break;
            case "InboundCall":
                callState(2);
                break;
            case "CallActivated":
                callState(3);
                break;
            case "CallEnded":
                callState(0);
                break;
            default:
                break;
        }
    }

    private void callState(int type) {
        // The reset runs even when no listener is set, so ending a call unmutes the microphone
        // whether or not anyone listens.
        if (type == 0) {
            contact = null;
            setSelfMuted(false);
            audioManager().setMicrophoneMute(false);
        }
        if (listener == null) {
            return;
        }
        // Listeners always get a non-null entity; when there is no contact it has an empty name.
        CallEntity entity = contact != null ? contact : new CallEntity("");
        if (type == 1) {
            listener.onLPAVSCallTypeOutbounding(entity);
        } else if (type == 2) {
            listener.onLPAVSCallTypeInbounding(entity);
        } else if (type == 3) {
            listener.onLPAVSCallTypeActive(entity);
        } else {
            listener.onLPAVSCallTypeNone();
        }
    }

    private void send(String name) {
        manager.sendEvent(LPAVSEvent.build(NAMESPACE, name, new JsonObject()), TAG, null);
    }

    private AudioManager audioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void acceptCall() {
        send("AcceptCall");
        // The call becomes active locally at once, without waiting for CallActivated; a later
        // CallActivated calls the listener again.
        callState(3);
    }

    public void stopCall() {
        send("StopCall");
        callState(0);
    }

    public void muteOther() {
        send("MuteOther");
        // The other party is muted on the voice-call stream; flags 0 shows no volume UI.
        audioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_MUTE, 0);
    }

    public void unmuteOther() {
        send("UnmuteOther");
        audioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_UNMUTE, 0);
    }

    public void muteSelf() {
        send("MuteSelf");
        audioManager().setMicrophoneMute(true);
        setSelfMuted(true);
    }

    public void unmuteSelf() {
        send("UnmuteSelf");
        audioManager().setMicrophoneMute(false);
        setSelfMuted(false);
    }

    public boolean getSelfMuted() {
        return selfMuted;
    }

    private void setSelfMuted(boolean muted) {
        // Broadcasts only on an actual change, so repeated mute or unmute calls send one intent.
        if (selfMuted == muted) {
            return;
        }
        selfMuted = muted;
        Intent intent = new Intent("com.zentalia.LPAVSCommsManagerSipUserSelfMutedState");
        intent.putExtra("com.zentalia.lpvr.avslib.COMMS_MUTE_SELF_STATE", muted);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
