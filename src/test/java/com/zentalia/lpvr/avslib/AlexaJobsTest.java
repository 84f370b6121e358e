/*
 * Robolectric tests for the voice-service side of the app, driven through the React native
 * modules. Before each test, setUp starts CloudStandIn, clears JsHost and launches MainActivity,
 * and modules are fetched from MainApplication's React context. answer() is the main driver: it
 * logs in if needed, queues directives on AlexaService, and sends a SynchronizeState event whose
 * response carries them, waiting for its result code. Results are read with call() for callbacks,
 * JsHost.take for emitted events and AlexaService.events() for what the app sent. idle(ms)
 * advances the main looper clock, which is what moves playback time and timeouts forward.
 */
package com.zentalia.lpvr.avslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JsHost;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.JsonObject;
import com.solvovo.LPAVSCommsManagerRN;
import com.solvovo.LPAVSPermissionsManagerRN;
import com.solvovo.LPAVSPlayerRN;
import com.solvovo.LPAlexaAccountRN;
import com.solvovo.MainActivity;
import com.solvovo.MainApplication;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import standin.CloudStandIn;
import standin.cloud.AlexaService;

/** The Alexa account, player, directives and renders; calls and permissions. */
@RunWith(RobolectricTestRunner.class)
public class AlexaJobsTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private CloudStandIn cloud;
    private LPAVSPlayerRN player;
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() {
        cloud = CloudStandIn.start();
        JsHost.clear();
        // JsHost is cleared before the activity starts, so events emitted during startup stay
        // readable in the tests.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        player = (LPAVSPlayerRN) module("LPAVSPlayerRN");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Polls up to 300 × 10 ms, about 3 seconds, running due main-looper tasks each pass; fails if
     * the condition never holds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Object module(String name) {
        return MainApplication.instance.getReactNativeHost().getReactContext().getNativeModule(name);
    }

    /**
     * Hands the method a callback recorded under name, runs due tasks, and returns what was
     * recorded, e.g. List.of(2) for getState while logged out.
     */
    private static Object call(String name, Consumer<Callback> method) {
        method.accept(JsHost.callback(name));
        idle(0);
        return JsHost.take(name);
    }

    /**
     * idleFor moves the looper clock by ms and runs what becomes due; idle(0) runs only what is
     * due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Passes once every name is among the sent events, in any order and with other events allowed.
     */
    private static void sent(String... names) throws InterruptedException {
        await(() -> AlexaService.events().stream().map(e -> e.name).collect(Collectors.toList()).containsAll(List.of(names)));
    }

    /**
     * Payloads are written with single quotes and turned into JSON here, e.g. "{'volume':20}"
     * becomes {"volume":20}.
     */
    private static String d(String namespace, String name, String payload) {
        return AlexaService.directive(namespace, name, payload.replace('\'', '"'));
    }

    /** Logs in, then queues the directives and sends an event that takes them. */
    private static void answer(String... directives) throws InterruptedException {
        LPAVSManager manager = LPAVSManager.getInstance(MainApplication.instance);
        // State 0 counts as logged in, so the login step is skipped when a session already exists.
        if (manager.getAccount().getState() != 0) {
            ((LPAlexaAccountRN) module("LPAlexaAccountRN")).login(JsHost.callback("auto"));
            await(() -> manager.getAccount().getState() == 0);
        }
        if (directives.length > 0) {
            AlexaService.queueDirectives(directives);
        }
        List<Integer> codes = new ArrayList<>();
        // Tests read directive effects right after this returns, so they rely on the queued
        // directives having been handled by the time a result code is added.
        manager.sendEvent(LPAVSEvent.build("System", "SynchronizeState", new JsonObject()), "test", codes::add);
        await(() -> !codes.isEmpty());
    }

    @Test
    public void accountLogsInOutAndIsRefused() throws Exception {
        LPAlexaAccountRN account = (LPAlexaAccountRN) module("LPAlexaAccountRN");
        // A fresh account reports 2 before any login.
        assertEquals(List.of(2), call("state", account::getState));
        account.login(JsHost.callback("login"));
        // Login finishes asynchronously, so the test waits until the callback has been recorded
        // before checking its [null, 0] arguments.
        await(() -> JsHost.take("login") != null);
        assertEquals(Arrays.asList(null, 0), JsHost.take("login"));
        assertEquals(List.of(0), call("state", account::getState));
        assertEquals(0, JsHost.take("LPVSAccountStateChangeNotify"));
        AlexaService.revokeTokens();
        // Tokens are already revoked and the state is still 0, so answer() skips the login step
        // and its event alone moves the account to state 1.
        answer();
        assertEquals(List.of(1), call("state", account::getState));

        assertEquals(Arrays.asList(null, 0), call("logout", account::logout));
        assertEquals(2, JsHost.take("LPVSAccountStateChangeNotify"));
        assertEquals(List.of(2), call("state", account::getState));

        // With logins refused, the login callback gets 1 as its second argument instead of 0.
        AlexaService.refuseLogins(true);
        account.login(JsHost.callback("refused"));
        await(() -> JsHost.take("refused") != null);
        assertEquals(Arrays.asList(null, 1), JsHost.take("refused"));
    }

    @Test
    public void playerPlaysStreamAndSendsPlaybackEvents() throws Exception {
        // Plays a 3000 ms stream served by AlexaService; the player reports duration 3000 below.
        answer(d("AudioPlayer", "Play", "{'playBehavior':'REPLACE_ALL','audioItem':{'stream':{'token':'s1','url':'"
                + AlexaService.stream("song", 3000) + "'}}}"));
        await(() -> Integer.valueOf(1).equals(JsHost.take("LPVSPlayerStateChangeNotify")));
        assertEquals(List.of(true), call("playing", player::getIsPlaying));
        assertEquals(List.of(3000), call("duration", player::getDuration));
        player.pause();
        assertEquals(List.of(3), call("paused", player::getState));
        player.play();
        player.next();
        player.previous();
        player.setVolume(40);
        assertEquals(List.of(40), call("volume", player::getVolume));
        // After one second of looper time the position is 1000.
        idle(1000);
        assertEquals(List.of(1000), call("time", player::getCurrentTime));
        // A further 2500 ms gives 3500 ms, past the 3000 ms end, so the state is 5 and nothing is
        // playing.
        idle(2500);
        assertEquals(List.of(5), call("finished", player::getState));
        assertEquals(List.of(false), call("ended", player::getIsPlaying));
        sent("PlaybackController.PlayCommandIssued", "PlaybackController.PauseCommandIssued",
                "PlaybackController.NextCommandIssued", "PlaybackController.PreviousCommandIssued");
    }

    @Test
    public void directivesDoWhatTheyName() throws Exception {
        // Points the endpoint at the local cloud port; the SoftwareInfo event below must then be
        // sent to that host.
        String local = "http://localhost:" + cloud.port();
        // Volume 20 adjusted by -5 gives the 15 asserted below; the empty directive and the
        // malformed text sit between valid ones, so handling continues past them.
        answer(d("System", "SetEndpoint", "{'endpoint':'" + local + "'}"),
                d("Speaker", "SetVolume", "{'volume':20}"),
                d("Speaker", "AdjustVolume", "{'volume':-5}"),
                "{\"directive\":{}}", "not json {",
                d("System", "ReportSoftwareInfo", "{}"),
                d("AudioPlayer", "ClearQueue", "{'clearBehavior':'CLEAR_ALL'}"),
                d("Alerts", "SetAlert", "{'token':'a1','type':'TIMER','scheduledTime':'2999-01-01T00:00:00+00:00'}"),
                d("Alerts", "DeleteAlert", "{'token':'a1'}"),
                d("Notifications", "SetIndicator", "{'persistVisualIndicator':true}"),
                d("DoNotDisturb", "SetDoNotDisturb", "{'enabled':true}"),
                d("Navigation", "SetDestination", "{'destination':{'coordinate':{'latitudeInDegrees':1.5,'longitudeInDegrees':2.5},'singleLineDisplayAddress':'Main St'}}"));
        assertEquals(List.of(15), call("volume", player::getVolume));
        WritableMap destination = (WritableMap) JsHost.take("LPAVSSetDestinationNotify");
        assertEquals("Main St", destination.getString("singleLineDisplayAddress"));
        assertEquals(2.5, destination.getMap("coordinate").getDouble("longitudeInDegrees"), 0);
        NotificationManager notifications = (NotificationManager) MainApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // SetIndicator posts exactly one notification, which ClearIndicator at the end removes.
        assertEquals(1, shadowOf(notifications).size());
        sent("AudioPlayer.PlaybackQueueCleared", "Alerts.SetAlertSucceeded", "Alerts.DeleteAlertSucceeded",
                "DoNotDisturb.ReportDoNotDisturb", "System.SoftwareInfo");
        AlexaService.Event info = AlexaService.lastEvent("System.SoftwareInfo");
        assertTrue(info.json.contains("\"firmwareVersion\":\"1.0.0\""));
        assertEquals("localhost:" + cloud.port(), info.host);
        answer(d("Notifications", "ClearIndicator", "{}"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void speechWaitsForItsAudioInOrder() throws Exception {
        // The response interleaves audio parts and directives: a 500 ms part a1, Speak a1, Play
        // a2, volume 70, a 500 ms part a2, Speak a3, volume 90.
        AlexaService.queueResponse();
        AlexaService.addAudio("a1", 500);
        AlexaService.addDirective(d("SpeechSynthesizer", "Speak", "{'url':'cid:a1'}"));
        AlexaService.addDirective(d("AudioPlayer", "Play", "{'audioItem':{'stream':{'url':'cid:a2'}}}"));
        AlexaService.addDirective(d("Speaker", "SetVolume", "{'volume':70}"));
        AlexaService.addAudio("a2", 500);
        AlexaService.addDirective(d("SpeechSynthesizer", "Speak", "{'url':'cid:a3'}"));
        AlexaService.addDirective(d("Speaker", "SetVolume", "{'volume':90}"));
        answer();
        // The volume is 70, not 90, so the SetVolume queued after the second Speak has not been
        // applied while speech is still playing.
        assertEquals(List.of(70), call("volume", player::getVolume));
        assertEquals(List.of(1), call("speaking", player::getState));
        idle(600);
        // 600 ms covers the first 500 ms part, yet the state is still 1.
        assertEquals(List.of(1), call("second", player::getState));
        idle(600);
        // After another 600 ms the state reaches 5.
        assertEquals(List.of(5), call("done", player::getState));
    }

    @Test
    public void renderPlayerInfoReachesCurrentMusicInfo() throws Exception {
        List<String> renders = new ArrayList<>();
        // Two art sources; the payload reports "large", the second of them.
        String art = "'art':{'sources':[{'url':'small'},{'url':'large'}]}";
        answer(d("TemplateRuntime", "RenderPlayerInfo", "{'audioItemId':'x','content':{'title':'Song','provider':{'name':'Kindle Books'},"
                + art + "}}"));
        WritableMap info = (WritableMap) ((List<?>) call("info", player::getCurrentMusicInfo)).get(0);
        assertEquals("LPAVSRenderPlayerInfo", info.getString("type"));
        WritableMap payload = info.getMap("payload");
        assertEquals("large", payload.getMap("art").getString("url"));
        // With no controls in the directive, play/pause is enabled and previous and next are not.
        assertEquals(List.of(false, true, false), List.of(payload.getBoolean("previousEnabled"),
                payload.getBoolean("playPauseEnabled"), payload.getBoolean("nextEnabled")));

        // Set after the first render, so the listener records only the renders from the next
        // answer().
        LPAVSManager.getInstance(MainApplication.instance).setRenderTemplateListener(new LPAVSManager.RenderTemplateListener() {
            @Override
            public void onRenderPlayerInfo(LPAVSRenderPlayerInfo info) {
                // Each player-info entry is the provider name followed by next enabled, next
                // selected and previous enabled, concatenated with no separators, e.g.
                // "truefalsetrue".
                renders.add(info.getProvider() + " " + info.isNextEnabled() + info.isNextSelected() + info.isPreviousEnabled());
            }

            @Override
            public void onRenderTemplate(LPAVSMessage template) {
                renders.add(template.getClass().getSimpleName());
            }
        });
        answer(d("TemplateRuntime", "RenderPlayerInfo", "{'audioItemId':'y'}"),
                d("TemplateRuntime", "RenderPlayerInfo", "{'audioItemId':'Application:DailyBriefing:1','content':{'provider':{'name':'Audible'},"
                        + art + "},'controls':[{'name':'NEXT','enabled':false,'selected':true}]}"),
                d("TemplateRuntime", "RenderTemplate", "{'type':'BodyTemplate1','title':{'mainTitle':'M'},'textField':'t'}"),
                d("TemplateRuntime", "RenderTemplate", "{'type':'ListTemplate1','title':{'mainTitle':'M'},'listItems':[]}"),
                d("TemplateRuntime", "RenderTemplate", "{'type':'UnknownTemplate9','title':{'mainTitle':'M'}}"));
        // Five directives yield four entries, two of them identical player-info entries, so not
        // every directive reaches the listener.
        assertEquals(List.of("Audible truefalsetrue", "Audible truefalsetrue", "LPAVSBodyTemplate1", "LPAVSListTemplate1"), renders);

        ((LPAlexaAccountRN) module("LPAlexaAccountRN")).logout(JsHost.callback("logout"));
        // After logout, call() returns null for the current music info.
        assertNull(call("none", player::getCurrentMusicInfo));
    }

    /**
     * Formats the latest call-state event as displayName, a space and the type, e.g. "Bob 1" for
     * the outbound call below.
     */
    private static String callState() {
        WritableMap state = (WritableMap) JsHost.take("LPAVSCommsManagerSipUserCallTypeState");
        return state.getString("displayName") + " " + state.getInt("type");
    }

    @Test
    public void callsFollowDirectivesAndUserActions() throws Exception {
        LPAVSCommsManagerRN comms = (LPAVSCommsManagerRN) module("LPAVSCommsManagerRN");
        answer(d("SipUserAgent", "OutboundCall", "{'displayName':'Bob'}"));
        assertEquals("Bob 1", callState());
        answer(d("SipUserAgent", "CallActivated", "{}"), d("SipUserAgent", "CallEnded", "{}"));
        // CallActivated followed by CallEnded leaves type 0 and the name shown in the expected
        // string.
        assertEquals("  0", callState());

        // With the activity paused, the inbound call must also start an activity with the
        // SHOW_FROM_BACKGROUND action.
        activity.pause();
        answer(d("SipUserAgent", "InboundCall", "{'displayName':'Ann'}"));
        assertEquals("Ann 2", callState());
        assertEquals(List.of(2), call("state", comms::getCallState));
        assertEquals("com.zentalia.intent.action.SHOW_FROM_BACKGROUND", shadowOf(MainApplication.instance).getNextStartedActivity().getAction());

        comms.acceptCall();
        assertEquals("Ann 3", callState());
        comms.muteSelf();
        // The muted-state event is posted, so due tasks must run before it can be taken.
        idle(0);
        assertEquals(true, JsHost.take("LPAVSCommsManagerSipUserSelfMutedState"));
        assertEquals(List.of(true), call("muted", comms::getSelfMuted));
        comms.unmuteSelf();
        idle(0);
        assertEquals(false, JsHost.take("LPAVSCommsManagerSipUserSelfMutedState"));
        comms.muteOther();
        comms.unmuteOther();
        comms.stopCall();
        assertEquals("  0", callState());
        // Each user action on the call is reported to the service as its own SipUserAgent event.
        sent("SipUserAgent.AcceptCall", "SipUserAgent.MuteSelf", "SipUserAgent.UnmuteSelf", "SipUserAgent.MuteOther",
                "SipUserAgent.UnmuteOther", "SipUserAgent.StopCall");

        comms.switchSpeakerOutput(true);
        assertEquals(List.of(true), call("speaker", comms::getSpeakerOutput));
    }

    @Test
    public void microphoneIsAskedForBeforeExpectSpeech() throws Exception {
        LPAVSPermissionsManagerRN permissions = (LPAVSPermissionsManagerRN) module("LPAVSPermissionsManagerRN");
        String expect = d("SpeechRecognizer", "ExpectSpeech", "{'timeoutInMilliseconds':1000}");
        answer(expect);
        // Without the microphone permission, ExpectSpeech first asks JavaScript for RECORD_AUDIO.
        assertEquals(MIC, JsHost.take("LPAVSRequestPermissionsAndroid"));
        permissions.notifySDK(MIC, true);
        answer(d("SpeechRecognizer", "StopCapture", "{}"));
        idle(1500);
        // StopCapture ends listening, so 1500 ms, past the 1000 ms timeout, produces no timed-out
        // event.
        assertNull(AlexaService.lastEvent("SpeechRecognizer.ExpectSpeechTimedOut"));

        answer(expect);
        permissions.notifySDK(MIC, true);
        idle(1500);
        // Without StopCapture the same wait yields the first timed-out event.
        timedOut(1);
        answer(expect);
        permissions.notifySDK(MIC, false);
        // A denied permission also ends in a timeout, bringing the count to 2.
        timedOut(2);
        MainApplication.instance.getReactNativeHost().getReactContext().setActive(false);
        answer(expect);
        // With the React context inactive, ExpectSpeech still ends in a third timeout.
        timedOut(3);
    }

    private static void timedOut(long count) throws InterruptedException {
        // The count must match exactly, so an extra timeout fails the wait as well as a missing
        // one.
        await(() -> AlexaService.events().stream().filter(e -> e.name.endsWith("TimedOut")).count() == count);
    }

    @Test
    public void locationAndAppSettingsOpen() {
        LPAVSPermissionsManagerRN permissions = (LPAVSPermissionsManagerRN) module("LPAVSPermissionsManagerRN");
        LocationManager location = (LocationManager) MainApplication.instance.getSystemService(MainApplication.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        permissions.checkGPSIsOpen(JsHost.promise("check"));
        // With the GPS provider off, the check resolves its promise with false.
        assertEquals(false, JsHost.take("check"));

        permissions.openGPS(JsHost.promise("open"));
        Intent settings = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result code is RESULT_CANCELED, yet the promise resolves true because the provider
        // was enabled first, so openGPS resolves from the provider state rather than the result
        // code.
        shadowOf(activity.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(true, JsHost.take("open"));

        permissions.openAppSetting();
        Intent details = shadowOf(MainApplication.instance).getNextStartedActivity();
        // App settings open with a package: URI for this app.
        assertEquals("package:" + MainApplication.instance.getPackageName(), details.getDataString());

        activity.pause().stop().destroy();
        permissions.openGPS(JsHost.promise("gone"));
        // Once the activity is destroyed, openGPS rejects with code E_ACTIVITY_DOES_NOT_EXIST.
        assertEquals("E_ACTIVITY_DOES_NOT_EXIST", ((Map<?, ?>) JsHost.take("gone")).get("code"));
    }
}
