/*
 * Bridges Alexa account login, logout and state to JS. The login and logout callbacks get null as
 * the first argument and a result code as the second, matching the lp_alexa_auth_result and
 * lp_alexa_logout_result constants, while getState passes the state as the first argument. Account
 * state changes arrive as local broadcasts and are re-emitted as LPVSAccountStateChangeNotify.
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
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;

import java.util.HashMap;
import java.util.Map;

public class LPAlexaAccountRN extends ReactContextBaseJavaModule {
    private LPAVSManager lpavsManager;
    private LPAlexaAccount lpAlexaAccount;
    private LPAVSPlayer mZentaLiaAVSPlayer;
    private ReactApplicationContext mReactContext;


    public LPAlexaAccountRN(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zentalia.LPVSAccountStateChangeNotify");
        intentFilter.setPriority(Integer.MAX_VALUE);
        // Registered in the constructor, so state broadcasts are forwarded for as long as the
        // module exists, whether or not JS has called anything.
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(new AccountStateReceiver(), intentFilter);
        lpavsManager = LPAVSManager.getInstance(reactContext);
        lpAlexaAccount = lpavsManager.getAccount();
        mZentaLiaAVSPlayer = lpavsManager.getPlayer();
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        final Map<String, Object> auth_result = new HashMap<>();
        auth_result.put("lp_alexa_auth_success", 0);
        auth_result.put("lp_alexa_auth_fail", 1);
        auth_result.put("lp_alexa_auth_usercancel", 2);
        final Map<String, Object> logout_result = new HashMap<>();
        logout_result.put("lp_alexa_logout_success", 0);
        logout_result.put("lp_alexa_logout_fail", 1);
        final Map<String, Object> account = new HashMap<>();
        account.put("lp_alexa_account_valid", 0);
        account.put("lp_alexa_account_invalid", 1);
        account.put("lp_alexa_account_notlogin", 2);
        constants.put("lp_alexa_auth_result", auth_result);
        constants.put("lp_alexa_logout_result", logout_result);
        constants.put("lp_alexa_account_state", account);
        return constants;
    }

    @ReactMethod
    public void login(Callback callback) {
        // Maps the three outcomes to codes: cancel gives 2, success 0 and error 1. The exception
        // itself is not passed to JS.
        lpAlexaAccount.logIn(mReactContext.getCurrentActivity(), new AuthorizationCallback() {
            @Override
            public void onCancel() {
                callback.invoke(null, 2);
            }

            @Override
            public void onSuccess() {
                callback.invoke(null, 0);
            }

            @Override
            public void onError(Exception e) {
                callback.invoke(null, 1);
            }
        });
    }

    @ReactMethod
    public void logout(Callback callback) {
        // JS always gets 0 right after logOut returns. The stored render message is then cleared,
        // so music info from the logged-out session is no longer held in MainApplication.
        lpAlexaAccount.logOut();
        callback.invoke(null, 0);
        MainApplication.instance.setRenderMessage(null);
    }

    @ReactMethod
    public void getState(Callback callback) {
        // The state is the first callback argument here, unlike login and logout, which put their
        // code second.
        callback.invoke(lpAlexaAccount.getState());
    }



    private void sendEvent(int state) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPVSAccountStateChangeNotify", state);
        }
    }

    class AccountStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zentalia.LPVSAccountStateChangeNotify".equals(intent.getAction())) {
                // -1 marks a missing extra; such broadcasts are ignored.
                int accountState = intent.getIntExtra("com.zentalia.lpvr.avslib.ACCOUNT_STATE", -1);
                if (accountState != -1) {
                    sendEvent(accountState);
                }

            }
        }
    }


    @Override
    public String getName() {
        // JS finds this module under this name in NativeModules.
        return "LPAlexaAccountRN";
    }
}
