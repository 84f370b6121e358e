/*
 * Process-wide hub built once per application context. Its constructor creates the account,
 * player, comms and do-not-disturb helpers, and each helper keeps a reference back to this manager
 * for sending events. sendEvent posts one event on a ThreadPoolUtil worker and hands any multipart
 * directive answer to AndroidSystemHandler on the main thread. Device configuration, client id,
 * protocol type, endpoint and debug switch are plain settings held for other classes to read.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate2;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSLocalSearchListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherTemplate;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Entry point of the SDK: holds the speaker manager, the Alexa account, player and comms, and
 * talks to AVS (events go out, the multipart answers go to AndroidSystemHandler on the main thread).
 */
public class LPAVSManager {
    private static final String TAG = "LPAVSManager";
    /**
     * Takes the boundary from a Content-Type header, quoted or not: for multipart/related;
     * boundary="abc"; type=x the group is abc.
     */
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    /**
     * Replaced whenever getInstance sees another application context, so older references keep
     * pointing at the previous manager.
     */
    private static LPAVSManager instance;

    private final Context context;
    /**
     * All callbacks and directive parsing are posted to the main thread through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    private final LPAlexaAccount account;
    private final LPAVSPlayer player;
    private final LPAVSCommsManager commsManager;
    private final LPAVSPermissionsManager permissionsManager = new LPAVSPermissionsManager();
    private final LPAVSDoNotDisturbManager doNotDisturbManager;
    private final AndroidSystemHandler systemHandler;
    /**
     * Null until getBtManager first runs.
     */
    private LPAVSBTManager btManager;
    private List<LPDeviceConfiguration> lpDeviceConfigurationList;
    private String clientId;
    private int protocolType;
    private boolean switchDebug;
    private String endpoint;
    /**
     * While this is null, render calls are dropped.
     */
    private RenderTemplateListener renderTemplateListener;

    /** Player info renders (RenderPlayerInfo and the Kindle/Audible ones) and the other templates. */
    public interface RenderTemplateListener {
        void onRenderPlayerInfo(LPAVSRenderPlayerInfo info);

        /**
         * Does nothing by default, so a listener may implement only player info.
         */
        default void onRenderTemplate(LPAVSMessage template) {
        }
    }

    /** The HTTP status AVS answered, or -1 when the event could not be sent. */
    public interface EventCallback {
        void onResponse(int code);
    }

    private LPAVSManager(Context context) {
        this.context = context;
        account = new LPAlexaAccount(context, this);
        player = new LPAVSPlayer(context, this);
        commsManager = new LPAVSCommsManager(context, this);
        doNotDisturbManager = new LPAVSDoNotDisturbManager(context, this);
        systemHandler = new AndroidSystemHandler(this);
    }

    /** One manager per application; a new application (as in each Robolectric test) gets a new one. */
    public static synchronized LPAVSManager getInstance(Context context) {
        // Falls back to the given context when it has no application context; the comparison is by
        // identity, so a different application object replaces the instance.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            // Construction happens under the class lock, so two threads cannot create two managers
            // at once.
            instance = new LPAVSManager(app);
        }
        return instance;
    }

    public void setLPDeviceConfiguration(List<LPDeviceConfiguration> list, String clientId) {
        this.lpDeviceConfigurationList = list;
        this.clientId = clientId;
    }

    public List<LPDeviceConfiguration> getLPDeviceConfigurationList() {
        return lpDeviceConfigurationList;
    }

    public String getClientId() {
        return clientId;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public void setSwitchDebug(boolean switchDebug) {
        this.switchDebug = switchDebug;
    }

    public boolean isSwitchDebug() {
        return switchDebug;
    }

    public synchronized LPAVSBTManager getBtManager() {
        // Created lazily under the lock, so concurrent callers share one LPAVSBTManager.
        if (btManager == null) {
            btManager = new LPAVSBTManager(context.getApplicationContext());
        }
        return btManager;
    }

    public LPAVSPlayer getPlayer() {
        return player;
    }

    public LPAlexaAccount getAccount() {
        return account;
    }

    public LPAVSCommsManager getCommsManager() {
        return commsManager;
    }

    public LPAVSPermissionsManager getLPAVSPermissionsManager() {
        return permissionsManager;
    }

    public LPAVSDoNotDisturbManager getDoNotDisturbManager() {
        return doNotDisturbManager;
    }

    public void setRenderTemplateListener(RenderTemplateListener listener) {
        this.renderTemplateListener = listener;
    }

    public void deviceConnectSucceeded() {
        LogUtil.info(TAG, "deviceConnectSucceeded protocol " + protocolType);
    }

    /** The speaker is gone (or busy with an update): Alexa's playback stops. */
    public void deviceDisconnect() {
        LogUtil.info(TAG, "deviceDisconnect");
        // Stopping the player also clears its queue.
        player.stop();
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Posts the event as the multipart "metadata" part with the account's token. A 200 answer is a
     * multipart body of directives: it is parsed on the main thread. from names the sender for the log.
     */
    public void sendEvent(String event, String from, EventCallback callback) {
        // Token and URL are read on the calling thread, so a later login or setEndpoint does not
        // change an event already queued.
        final String token = account.getToken();
        // An explicit setEndpoint wins over the lpvr.avs.endpoint system property, which in turn
        // wins over the built-in default.
        final String url = (endpoint != null ? endpoint
                : System.getProperty("lpvr.avs.endpoint", "https://avs-alexa-na.amazon.com")) + "/v20160207/events";
        LogUtil.info(TAG, "sendEvent " + from + " " + event);
        ThreadPoolUtil.getInstance().getCachedThread().execute(() -> {
            // Without a token no request is made and the callback gets -1.
            if (token == null) {
                fail(callback, new IOException("not logged in"));
                return;
            }
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("metadata", null, RequestBody.create(event, MediaType.get("application/json; charset=UTF-8")))
                    .build();
            // Bearer-token POST whose only multipart part is the JSON event, named metadata.
            Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token).post(body).build();
            try (Response response = client.newCall(request).execute()) {
                int code = response.code();
                // A 403 tells the account its token was refused; the rest of the answer is still
                // handled.
                if (code == 403) {
                    account.tokenRefused();
                }
                // A missing header gives the empty string, which has no boundary and so skips
                // parsing.
                String contentType = response.header("Content-Type", "");
                Matcher matcher = BOUNDARY.matcher(contentType);
                if (code == 200 && matcher.find()) {
                    final String boundary = matcher.group(1);
                    // The body is copied into memory because try-with-resources closes the
                    // response before the posted parse runs.
                    final ResponseBody copy = ResponseBody.create(response.body().bytes(), MediaType.parse(contentType));
                    // Parsing is posted before the callback, and the handler runs them in order,
                    // so directives are handled before the caller sees the code.
                    handler.post(() -> {
                        try {
                            systemHandler.parseMultipart(copy, boundary);
                        } catch (IOException e) {
                            LogUtil.error(TAG, "parseMultipart " + e);
                        }
                    });
                }
                // Every answered status reaches the callback, including non-200 codes and a 200
                // that had no boundary.
                if (callback != null) {
                    handler.post(() -> callback.onResponse(code));
                }
            } catch (IOException e) {
                fail(callback, e);
            }
        });
    }

    /**
     * Also reached on network failure, with the same -1 for the callback.
     */
    private void fail(EventCallback callback, Exception e) {
        LogUtil.error(TAG, "sendEvent failed " + e);
        if (callback != null) {
            handler.post(() -> callback.onResponse(-1));
        }
    }

    /** Closes the microphone window ExpectSpeech opened. */
    public void stopCapture(String requestId) {
        // requestId is only logged; the player's single pending window is closed.
        LogUtil.info(TAG, "stopCapture " + requestId);
        player.stopCapture();
    }

    public void resetUserInactivity() {
        // Only logs; no event is sent.
        LogUtil.info(TAG, "resetUserInactivity");
    }

    public String getSoftwareVersion() {
        try {
            // Any failure, such as an unknown package, yields the empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private void render(LPAVSMessage template) {
        if (renderTemplateListener != null) {
            renderTemplateListener.onRenderTemplate(template);
        }
    }

    public void renderPlayerInfo(LPAVSRenderPlayerInfo info) {
        if (renderTemplateListener != null) {
            renderTemplateListener.onRenderPlayerInfo(info);
        }
    }

    public void renderKindlePlayerInfo(LPAVSRenderPlayerInfo info) {
        // Both variants are routed to the same listener method as RenderPlayerInfo.
        renderPlayerInfo(info);
    }

    public void renderAudiblePlayerInfo(LPAVSRenderPlayerInfo info) {
        renderPlayerInfo(info);
    }

    public void renderListTemplate1(LPAVSListTemplate1 template) {
        render(template);
    }

    public void renderBodyTemplate1(LPAVSBodyTemplate1 template) {
        render(template);
    }

    public void renderBodyTemplate2(LPAVSBodyTemplate2 template) {
        render(template);
    }

    public void renderWeatherTemplate(LPAVSWeatherTemplate template) {
        render(template);
    }

    public void renderLocalSearchListTemplate(LPAVSLocalSearchListTemplate1 template) {
        render(template);
    }
}
