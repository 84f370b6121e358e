/*
 * Exposes the SDK's media player to JS. Playback commands and getters go straight to LPAVSPlayer
 * and answer through callbacks. Player state changes arrive as local broadcasts and are re-emitted
 * as LPVSPlayerStateChangeNotify with int codes matching the lp_player_state constants.
 * Render-template messages from the SDK are handed to MainApplication, and getCurrentMusicInfo
 * returns the map it builds from them.
 */
package com.solvovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;

import java.util.HashMap;
import java.util.Map;

public class LPAVSPlayerRN extends ReactContextBaseJavaModule {

    private static final String PLAYER_STATE_CHANGE_RECEIVER_ACTION = "com.zentalia.LPVSPlayerStateChangeNotify";
    private final LPAVSManager lpavsManager;
    private final LPAVSPlayer zentaLiaAVSPlayer;
    private final ReactApplicationContext mReactContext;

    public LPAVSPlayerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PLAYER_STATE_CHANGE_RECEIVER_ACTION);
        intentFilter.setPriority(Integer.MAX_VALUE);
        // The receiver is registered before the player is fetched; it only needs mReactContext,
        // which is already set.
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(new PlayerStateReceiver(), intentFilter);
        lpavsManager = LPAVSManager.getInstance(reactContext);
        zentaLiaAVSPlayer = lpavsManager.getPlayer();
        // Each render-template message is stored through
        // MainApplication.instance.setRenderMessage; getCurrentMusicInfo later reads it back as a
        // map.
        lpavsManager.setRenderTemplateListener(MainApplication.instance::setRenderMessage);
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Codes 0 to 5 must match the ints carried in the player-state broadcast, because those
        // ints are forwarded to JS unchanged.
        final Map<String, Object> playerState = new HashMap<>();
        playerState.put("lp_player_state_idle", 0);
        playerState.put("lp_player_state_playing", 1);
        playerState.put("lp_player_state_stopped", 2);
        playerState.put("lp_player_state_paused", 3);
        playerState.put("lp_player_state_bufferUnderrun", 4);
        playerState.put("lp_player_state_finished", 5);
        constants.put("lp_player_state", playerState);
        return constants;
    }

    @ReactMethod
    public void pause() {
        zentaLiaAVSPlayer.pause();
    }

    @ReactMethod
    public void play() {
        zentaLiaAVSPlayer.play();
    }

    @ReactMethod
    public void next() {
        zentaLiaAVSPlayer.next();
    }

    @ReactMethod
    public void previous() {
        zentaLiaAVSPlayer.previous();
    }

    @ReactMethod
    public void setVolume(int volume) {
        // The value goes to the player unchanged, with no range check here.
        zentaLiaAVSPlayer.setCurrentVolume(volume);
    }

    @ReactMethod
    public void getIsPlaying(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.isPlaying());
    }

    @ReactMethod
    public void getDuration(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getDuration());
    }

    @ReactMethod
    public void getCurrentTime(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getCurrentTime());
    }

    @ReactMethod
    public void getVolume(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getVolume());
    }

    @ReactMethod
    public void getState(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getState());
    }

    @ReactMethod
    public void getCurrentMusicInfo(Callback callback) {

        // When no render info map is available the callback is never invoked, so JS gets no answer
        // rather than an empty one; buildRenderInfoMap is called a second time to produce the
        // value sent.
        if (MainApplication.instance.buildRenderInfoMap() == null) {
            return;
        }
        callback.invoke(MainApplication.instance.buildRenderInfoMap());
    }


    private void sendEvent(String eventName, int progress) {
        // The event is dropped while no active Catalyst instance exists.
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, progress);
        }
    }

    class PlayerStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PLAYER_STATE_CHANGE_RECEIVER_ACTION.equals(intent.getAction())) {
                // -1 marks a missing extra; such broadcasts are dropped instead of emitting a
                // bogus state.
                int playerState = intent.getIntExtra("com.zentalia.lpvr.avslib.PLAYER_STATE", -1);
                if (playerState != -1) {
                    sendEvent("LPVSPlayerStateChangeNotify", playerState);
                }
            }
        }
    }

    @Override
    public String getName() {
        return "LPAVSPlayerRN";
    }
}
