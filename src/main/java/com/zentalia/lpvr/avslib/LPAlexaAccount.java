/*
 * Holds the voice-service access token and the account's login state, and announces each state
 * change with a local broadcast that carries the new state. logIn fetches a token on a pooled
 * thread, then on the main handler stores it, marks the account valid and calls back. tokenRefused
 * moves the account to invalid and logOut moves it to not-logged-in. setState broadcasts only real
 * changes, so repeated calls with the same state are silent.
 */
package com.zentalia.lpvr.avslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The Alexa account: a Login with Amazon token for AVS. State 0 valid, 1 invalid (AVS refused the
 * token), 2 not logged in; each change is broadcast as com.zentalia.LPVSAccountStateChangeNotify.
 */
public class LPAlexaAccount {
    public static final int STATE_VALID = 0;
    public static final int STATE_INVALID = 1;
    public static final int STATE_NOT_LOGIN = 2;
    private static final String TAG = "LPAlexaAccount";

    private final Context context;
    private final LPAVSManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Volatile so that reads on other threads see the latest write.
     */
    private volatile String token;
    private volatile int state = STATE_NOT_LOGIN;

    LPAlexaAccount(Context context, LPAVSManager manager) {
        this.context = context;
        this.manager = manager;
    }

    /** Asks Login with Amazon for a token for this app's client id (the activity hosts the sign-in). */
    public void logIn(Activity activity, AuthorizationCallback callback) {
        // A system property with this key overrides the token endpoint; without it the default
        // endpoint is used.
        String url = System.getProperty("lpvr.lwa.url", "https://api.amazon.com/auth/o2/token");
        Request request = new Request.Builder().url(url).post(new FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("client_id", String.valueOf(manager.getClientId()))
                .add("scope", "alexa:all")
                .build()).build();
        // The HTTP call blocks, so it runs on a pooled thread, and every result goes back through
        // the main-thread handler.
        ThreadPoolUtil.getInstance().getCachedThread().execute(() -> {
            try (Response response = client.newCall(request).execute()) {
                String body = response.body().string();
                // A non-2xx reply becomes an IOException carrying the status code and body, which
                // the catch below turns into callback.onError.
                if (!response.isSuccessful()) {
                    throw new IOException(response.code() + " " + body);
                }
                // A body without access_token throws a JSONException, which the same catch reports
                // through onError.
                String accessToken = new JSONObject(body).getString("access_token");
                // The token, the state and the success callback are applied together on the main
                // thread.
                handler.post(() -> {
                    token = accessToken;
                    setState(STATE_VALID);
                    callback.onSuccess();
                });
            } catch (Exception e) {
                LogUtil.error(TAG, "logIn " + e);
                handler.post(() -> callback.onError(e));
            }
        });
    }

    public void logOut() {
        token = null;
        setState(STATE_NOT_LOGIN);
    }

    public int getState() {
        return state;
    }

    String getToken() {
        return token;
    }

    void tokenRefused() {
        // Only a held token can become invalid, so a refusal that arrives after logOut has cleared
        // the token leaves the state at not-logged-in.
        handler.post(() -> {
            if (token != null) {
                setState(STATE_INVALID);
            }
        });
    }

    private void setState(int newState) {
        // No broadcast when the state is unchanged, for example on a second logOut.
        if (state == newState) {
            return;
        }
        state = newState;
        Intent intent = new Intent("com.zentalia.LPVSAccountStateChangeNotify");
        intent.putExtra("com.zentalia.lpvr.avslib.ACCOUNT_STATE", newState);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
