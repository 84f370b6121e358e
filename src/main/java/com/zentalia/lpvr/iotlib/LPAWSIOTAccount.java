/*
 * Talks to the IoT account HTTP endpoints. Each public method builds a flat JSON body and hands it
 * to post, which sends it asynchronously with OkHttp and routes the parsed reply to the caller's
 * IotCloudCallback. Sign-in and sign-out add a hook that runs before the caller's onSuccess.
 * Sign-in keeps the bearer token, stores the username in default shared preferences, marks the
 * account signed in and has the manager connect MQTT. Sign-out clears the token, disconnects and
 * marks the account signed out. The token is added to every later request.
 */
package com.zentalia.lpvr.iotlib;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;
import com.zentalia.lpvr.utils.GsonCore;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The IoT account over the IoT API (lpvr.iot.url): each call POSTs JSON to {url}/{call} and gets
 * {code, message, result}; code "0" is success, any other code fails with the message.
 * Account state: 0 signed in, 1 signed out.
 */
public class LPAWSIOTAccount {
    private static final String TAG = "LPAWSIOTAccount";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final Context context;
    private final LPAWSIOTManager manager;
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Volatile because it is written on OkHttp's callback thread and read by callers. It starts at
     * 1, signed out.
     */
    private volatile int accountState = 1;
    /**
     * Null means requests go out without an Authorization header.
     */
    private volatile String token;

    /**
     * Package-private: LPAWSIOTManager creates it and passes itself, so sign-in can drive connect
     * and disconnect.
     */
    LPAWSIOTAccount(Context context, LPAWSIOTManager manager) {
        this.context = context;
        this.manager = manager;
    }

    public int getAccountState() {
        return accountState;
    }

    public void iotSignUp(String username, String password, String watchCateNo, IotCloudCallback callback) {
        post("signup", params("username", username, "password", password, "watchCateNo", watchCateNo), callback, null);
    }

    public void iotConfirmSignup(String username, String code, IotCloudCallback callback) {
        post("confirm", params("username", username, "code", code), callback, null);
    }

    public void iotResendConfirmCode(String username, IotCloudCallback callback) {
        post("resend", params("username", username), callback, null);
    }

    public void iotForgetPassword(String username, IotCloudCallback callback) {
        post("forgot", params("username", username), callback, null);
    }

    public void iotConfirmForgetPassword(String username, String code, String newPassword, IotCloudCallback callback) {
        post("reset", params("username", username, "code", code, "password", newPassword), callback, null);
    }

    public void iotLookupMember(String username, String email, IotCloudCallback callback) {
        post("lookup", params("username", username, "email", email), callback, null);
    }

    public void iotSignIn(String username, String password, IotCloudCallback callback) {
        post("signin", params("username", username, "password", password), callback, (entity, body) -> {
            JsonElement newToken = body.get("token");
            // A missing or JSON-null token clears the stored token instead of throwing.
            token = newToken == null || newToken.isJsonNull() ? null : newToken.getAsString();
            // Prefers the username the server returns and falls back to the one passed in.
            String name = entity.getResult() != null && !TextUtils.isEmpty(entity.getResult().getUsername())
                    ? entity.getResult().getUsername() : username;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("iot_username", name).apply();
            // Broadcasts the signed-in state before the MQTT connect starts.
            setAccountState(0);
            // connect itself drops any earlier client, so signing in twice leaves one connection.
            manager.connect(name);
        });
    }

    public void iotSignout(IotCloudCallback callback) {
        // Empty body; the current token still goes in the header.
        post("signout", new JsonObject(), callback, (entity, body) -> {
            token = null;
            // Clears the token, then disconnects MQTT, then broadcasts state 1, so listeners see
            // signed-out only after the client is gone.
            manager.disconnect();
            setAccountState(1);
        });
    }

    public void iotEnabledSkill(boolean enable, IotCloudCallback callback) {
        JsonObject params = new JsonObject();
        params.addProperty("enable", enable);
        // A boolean value cannot go through params, which takes only strings.
        post("skill", params, callback, null);
    }

    /**
     * A local broadcast reaches only this app's receivers. The extra carries 0 or 1.
     */
    private void setAccountState(int state) {
        accountState = state;
        Intent intent = new Intent("com.zentalia.LPIOTAccountStateChangeNotify");
        intent.putExtra("com.zentalia.lpvr.iotlib.ACCOUNT_STATE", state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Arguments alternate key and value, so params("username", "a", "code", "1") gives
     * {"username":"a","code":"1"}. They must come in pairs, and a null value becomes JSON null.
     */
    private static JsonObject params(String... keysAndValues) {
        JsonObject params = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Receives both the typed reply and the raw JSON, so it can read fields ResponseEntity does
     * not have, such as token.
     */
    private interface SuccessHook {
        void onSuccess(ResponseEntity entity, JsonObject body);
    }

    private void post(String call, JsonObject params, IotCloudCallback callback, SuccessHook hook) {
        // The base URL comes from the system property or the default, with the call name appended.
        // For example, "signin" goes to .../api/signin.
        Request.Builder request = new Request.Builder()
                .url(System.getProperty("lpvr.iot.url", "https://iot.otaservice.example/api") + "/" + call)
                .post(RequestBody.create(params.toString(), JSON));
        // The token is read when each request is built, so a sign-in finishing later affects only
        // later calls.
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        LogUtil.info(TAG, "request " + call);
        // Returns at once; every callback below runs on OkHttp's thread.
        httpClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                LogUtil.error(TAG, call + " failed: " + e);
                // Network errors reach the caller as the IOException.
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                // The body is read in full before closing, and non-2xx replies are still parsed,
                // because the code field decides the outcome.
                String text = response.body().string();
                response.close();
                ResponseEntity entity = GsonCore.fromJson(text, ResponseEntity.class);
                // A reply that does not parse or has no code fails with the HTTP status and raw
                // text.
                if (entity == null || entity.getCode() == null) {
                    callback.onFailure(new IOException("HTTP " + response.code() + ": " + text));
                } else if ("0".equals(entity.getCode())) {
                    LogUtil.info(TAG, call + " succeeded");
                    if (hook != null) {
                        // The hook runs before callback.onSuccess, so state such as the token and
                        // account state is already updated when the caller hears of success.
                        hook.onSuccess(entity, GsonCore.fromJson(text, JsonObject.class));
                    }
                    callback.onSuccess(entity);
                } else {
                    LogUtil.info(TAG, call + " refused: " + entity.getMessage());
                    // A refusal passes only the server's message, not an exception.
                    callback.onFailure(entity.getMessage());
                }
            }
        });
    }
}
