/*
 * React Native module whose sendFeedback method, callable from JavaScript, builds a multipart form
 * from the given fields and the app version. When a log file exists, it also attaches today's file
 * from LogUtil. It posts the form asynchronously with OkHttp, and the outcome is only written to
 * the log; nothing is returned to the caller.
 */
package com.solvovo.feedback;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.solvovo.MainApplication;
import com.zentalia.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends feedback (title, content, email, app version and the current log file) as a multipart
 * POST to the feedback URL (lpvr.feedback.url).
 */
public class FeedBackRNManager extends ReactContextBaseJavaModule {
    private static final String TAG = "FeedBackRNManager";
    /**
     * Holds the most recently constructed module, so getInstance returns null until the bridge has
     * created one.
     */
    private static FeedBackRNManager instance;
    private final OkHttpClient httpClient = new OkHttpClient();

    public FeedBackRNManager(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    public static FeedBackRNManager getInstance() {
        return instance;
    }

    @Override
    public String getName() {
        return "FeedBackRNManager";
    }

    @ReactMethod
    public void sendFeedback(String content, String email, String title) {
        // MainApplication.instance must already be set, because the version field is read from it.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("title", title)
                .addFormDataPart("content", content)
                .addFormDataPart("email", email)
                .addFormDataPart("version", MainApplication.instance.getVersionName());
        File logFile = LogUtil.getLogFile();
        // The log part is optional: with file logging off getLogFile returns null, and if reading
        // fails the error is logged and the form is sent without the log.
        if (logFile != null && logFile.exists()) {
            try {
                byte[] log = Files.readAllBytes(logFile.toPath());
                body.addFormDataPart("log", logFile.getName(), RequestBody.create(log, MediaType.get("text/plain")));
            } catch (IOException e) {
                LogUtil.error(TAG, "read log file failed: " + e.getMessage());
            }
        }
        // The URL comes from the lpvr.feedback.url system property when it is set, otherwise from
        // the built-in default.
        Request request = new Request.Builder()
                .url(System.getProperty("lpvr.feedback.url", "https://api.otaservice.example/apiv1/feedback"))
                .post(body.build())
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.error(TAG, "sendFeedback failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                LogUtil.info(TAG, "sendFeedback: HTTP " + response.code());
                // Closing the response releases its connection; the body is never read.
                response.close();
            }
        });
    }
}
