/*
 * Robolectric tests that drive the LPAVSBTManagerRN native module inside a launched MainActivity
 * and check what reaches JavaScript through JsHost. Before each test, startApp starts
 * CloudStandIn, adds three speakers (one with a null name), launches the activity, looks the
 * module up in the React context, and clears JsHost so only the test body's traffic is recorded.
 * Test bodies call module methods, run posted work with idle(), and read results back with seen()
 * for emitted events in emission order or last() for a callback's arguments as JSON. Most tests
 * first run connect(), which does scan, choose an address and connectByPeripheralNotify in that
 * order, each followed by idle().
 */
package com.solvovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.JsHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.BESOtaManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.CloudStandIn;
import standin.SpeakerStandIn;
import standin.cloud.FeedbackService;

@RunWith(RobolectricTestRunner.class)
public class SpeakerJobsTest {
    private static final String S1 = "00:11:22:33:44:01";
    private static final String OTHER = "00:11:22:33:44:02";
    /**
     * Event names read through seen(): STATE events carry the connection state as a number string
     * such as "0" or "3", and NOTE events carry the JSON that note() builds.
     */
    private static final String STATE = "LPVSBTManagerStateChangeNotify";
    private static final String NOTE = "LPAVSMessageNoteNotify";
    private CloudStandIn cloud;
    private SpeakerStandIn speaker;
    private ActivityController<MainActivity> activity;
    private ReactApplicationContext react;
    /**
     * Looked up by its registered module name in startApp, so every test depends on that name
     * staying the same.
     */
    private LPAVSBTManagerRN bt;

    @Before
    public void startApp() throws ReflectiveOperationException {
        // One app per process on a phone; here each test's app needs its own broadcast registry.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the static field null, the next LocalBroadcastManager.getInstance call builds a new
        // manager, so receivers from an earlier test's application never see this test's
        // broadcasts.
        broadcasts.set(null, null);
        cloud = CloudStandIn.start();
        speaker = SpeakerStandIn.add("Solvovo S1", S1);
        SpeakerStandIn.add("Other Speaker", OTHER);
        // The unnamed speaker is the one that scanAsksForPermissionThenListsNamedSpeakers expects
        // discovery to leave out.
        SpeakerStandIn.add(null, "00:11:22:33:44:03");
        // Only BLUETOOTH_CONNECT is granted here; BLUETOOTH_SCAN is left out so scan() first asks
        // JavaScript for it, and connect() grants it when a test needs discovery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        react = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactContext();
        bt = (LPAVSBTManagerRN) react.getNativeModule("LPAVSBTManagerRN");
        // Startup work posted to the main looper must run before JsHost.clear(), or startup events
        // would appear in the tests' seen() lists.
        idle();
        JsHost.clear();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void scanAsksForPermissionThenListsNamedSpeakers() {
        // Without BLUETOOTH_SCAN, scan() emits one permission request whose payload is the
        // permission name as a JSON string, and it adds no scan note.
        bt.scan();
        idle();
        assertEquals(List.of("\"android.permission.BLUETOOTH_SCAN\""), seen("LPAVSRequestPermissionsAndroid"));
        assertEquals(List.of(), seen(NOTE));
        ((LPAVSPermissionsManagerRN) react.getNativeModule("LPAVSPermissionsManagerRN")).notifySDK(Manifest.permission.BLUETOOTH_SCAN, true);
        idle();
        bt.stopScan();
        idle();
        assertEquals(List.of(note("normal", "[BLE] StartScan"), note("normal", "[BLE] StopScan")), seen(NOTE));
        // Discovery order is not fixed, so the payloads are compared as a set; the size check on
        // the next assertion then catches duplicate reports, which a set would hide.
        assertEquals(Set.of("{\"name\":\"Solvovo S1\",\"identifier\":\"" + S1 + "\"}",
                        "{\"name\":\"Other Speaker\",\"identifier\":\"" + OTHER + "\"}"),
                new HashSet<>(seen("LPVSBTManagerDiscoverPeripheralsNotify")));
        assertEquals(2, seen("LPVSBTManagerDiscoverPeripheralsNotify").size());
    }

    @Test
    public void connectPairsConnectsAndReportsTheSpeakersInformation() {
        bt.getDeviceInformation(JsHost.callback("info"));
        // Before any connection the callback gets a null first argument and defaults: an empty
        // name, "Unknow" for the three versions and "none" for fm.
        assertEquals("[null,{\"DeviceName\":\"\",\"MainVersion\":\"Unknow\",\"SubVersion\":\"Unknow\",\"dsp\":\"Unknow\",\"fm\":\"none\"}]", last("info"));
        connect(OTHER);
        // Choosing OTHER shows a pair prompt with only its name, and the only state it emits is 3.
        assertEquals(List.of("{\"name\":\"Other Speaker\"}"), seen("LPVSBTManagerShowPairNotify"));
        assertEquals(List.of("3"), seen(STATE));

        // Versions are set before connecting, so getDeviceInformation below reports these values
        // rather than the defaults.
        speaker.setVersions("2.1.0", "2.1.1", "3.0", "1.2");
        connect(S1);
        // JsHost was not cleared after the OTHER attempt, so its 3 stays first and S1 adds 2 and
        // then 0.
        assertEquals(List.of("3", "2", "0"), seen(STATE));
        List<String> notes = seen(NOTE);
        // Only the last two notes are compared, because the scan notes come before them.
        assertEquals(List.of(note("normal", "[BLE] Connecting"), note("normal", "[BLE] Connected")), notes.subList(notes.size() - 2, notes.size()));
        bt.getDeviceInformation(JsHost.callback("info"));
        assertEquals("[null,{\"DeviceName\":\"Solvovo S1\",\"MainVersion\":\"2.1.0\",\"SubVersion\":\"2.1.1\",\"dsp\":\"3.0\",\"fm\":\"1.2\"}]", last("info"));
        bt.getState(JsHost.callback("state"));
        assertEquals("[0]", last("state"));
        LPAVSBTManager manager = LPAVSManager.getInstance(react).getBtManager();
        assertTrue(manager.getLpavsotaManager() instanceof BESOtaManager);
        // assertSame checks identity, so the OTA manager's callback must be the LPAVSOTAManagerRN
        // singleton itself, not an equal copy.
        assertSame(LPAVSOTAManagerRN.getInstance(), manager.getLpavsotaManager().getLPAVSOTAManagerCallback());
    }

    @Test
    public void disconnectRetryTimeoutAndTheAudioLink() throws InterruptedException {
        // Audio-link payloads: none is the unlinked form with empty strings, linked carries state
        // 1 with S1's name and address.
        String none = "{\"state\":0,\"name\":\"\",\"UUID\":\"\"}";
        String linked = "{\"state\":1,\"name\":\"Solvovo S1\",\"UUID\":\"" + S1 + "\"}";
        bt.getBluetoothInformation(JsHost.callback("audio"));
        assertEquals("[" + none + "]", last("audio"));
        connect(S1);
        bt.getBluetoothInformation(JsHost.callback("audio"));
        assertEquals("[" + linked + "]", last("audio"));
        // Cleared so the lists below hold only what disconnect and the retries emit.
        JsHost.clear();

        bt.disconnect();
        idle();
        assertEquals(List.of("1"), seen(STATE));
        assertEquals(List.of(note("warning", "[BLE] Connect Error")), seen(NOTE));
        assertEquals(List.of(none), seen("LPAVSBluetoothConnectionChangeNotification"));

        // reTry brackets the reconnect with reconnecting true and false and emits states 1, 2, 0,
        // while the audio link goes back to linked.
        bt.reTry();
        idle();
        assertEquals(List.of("true", "false"), seen("LPVSBTManagerReconnectingStateNotify"));
        assertEquals(List.of("1", "2", "0"), seen(STATE));
        assertEquals(List.of(none, linked), seen("LPAVSBluetoothConnectionChangeNotification"));

        // Count taken before the failing retry, so the index feedbacks below is the first entry
        // that arrives after it.
        int feedbacks = FeedbackService.received().size();
        speaker.reboot();
        speaker.setConnectable(false);
        idle();
        bt.reTry();
        // idleFor moves the main looper clock forward by CONNECT_TIMEOUT, so the connect timeout
        // fires without a real wait and the state list ends in 6 after 1 and 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LPAVSBTManager.CONNECT_TIMEOUT));
        assertEquals(List.of("1", "2", "0", "1", "2", "6"), seen(STATE));
        // The feedback arrives while the test thread sleeps, so this polls in real time rather
        // than idling the looper, up to 100 × 50 ms = 5 seconds.
        for (int i = 0; i < 100 && FeedbackService.received().size() == feedbacks; i++) {
            Thread.sleep(50);
        }
        assertEquals("ble连接超时", FeedbackService.received().get(feedbacks).get("title"));
    }

    @Test
    public void bluetoothOffIsFiveAndNoAdapterIsFour() {
        connect(S1);
        SpeakerStandIn.setBluetoothOn(false);
        idle();
        // Turning Bluetooth off on a connected speaker makes 5 the last state emitted.
        assertEquals("5", seen(STATE).get(seen(STATE).size() - 1));
        bt.getState(JsHost.callback("off"));
        assertEquals("[5]", last("off"));
        SpeakerStandIn.removeAdapter();
        // last() is read without idle(), so getState answers its callback at once, here with 4
        // once the adapter is gone.
        bt.getState(JsHost.callback("none"));
        assertEquals("[4]", last("none"));
    }

    @Test
    public void outputTypeAuxAndTheSpeakersNotifications() {
        bt.getDeviceOutputType(JsHost.callback("noType"));
        bt.setDeviceOutputType(1, JsHost.callback("noSet"));
        bt.getDeviceAuxInState(JsHost.callback("noAux"));
        // With no speaker connected, getting the output type gives 0, while setting it and reading
        // the aux state each give -1.
        assertEquals(List.of("[0]", "[-1]", "[-1]"), List.of(last("noType"), last("noSet"), last("noAux")));
        connect(S1);
        bt.getCurrentDeviceOutput(JsHost.callback("current"));
        bt.setDeviceOutputType(2, JsHost.callback("set"));
        // Type 7 is refused with -1, while type 2 on the line above is echoed back as 2.
        bt.setDeviceOutputType(7, JsHost.callback("bad"));
        bt.getDeviceAuxInState(JsHost.callback("aux"));
        idle();
        bt.getDeviceOutputType(JsHost.callback("type"));
        idle();
        assertEquals(List.of("[0]", "[2]", "[-1]", "[0]", "[2]"),
                List.of(last("current"), last("set"), last("bad"), last("aux"), last("type")));
        // The speaker's own output type is 2 afterwards, so the accepted set reached the device
        // and the refused 7 did not overwrite it.
        assertEquals(2, speaker.getOutputType());

        speaker.notifyAuxIn(true);
        speaker.notifyOutputMode(1);
        speaker.notifyOtherAppConnected();
        idle();
        // Each speaker notification becomes one JavaScript event; the aux-in flag true is reported
        // as "1".
        assertEquals(List.of("1"), seen("LPVSBTManagerAuxInOutChangeNotify"));
        assertEquals(List.of("1"), seen("LPVSBTManagerOutputModeChangeNotify"));
        assertEquals(List.of("0"), seen("LPVSBTManagerShowOtherAppConnectedNotify"));
        bt.getCurrentDeviceOutput(JsHost.callback("now"));
        // The current output now follows the mode notification, giving 1 where it gave 0 before.
        assertEquals("[1]", last("now"));
    }

    @Test
    public void fmAndVolumeGoThroughTheSpeaker() {
        connect(S1);
        bt.changeFM("98.5");
        bt.changeFM("98");
        idle();
        List<byte[]> frames = speaker.received();
        // The last frame the speaker received must equal this byte sequence after the two changeFM
        // calls.
        assertArrayEquals(new byte[]{0x00, 0x70, 0x06, 0x00, 0x20, (byte) 0x80, 0x02, 0x00, 0x05, 0x62}, frames.get(frames.size() - 1));
        // Only one FM change event and a speaker frequency of 98.5 show that changeFM("98")
        // changed nothing.
        assertEquals(List.of("\"98.5\""), seen("LPVSFMChange"));
        assertEquals("98.5", speaker.getFrequency());

        speaker.setFrequency("91.2");
        bt.getFM();
        idle();
        bt.autoFM();
        idle();
        speaker.setVolume(12, 1);
        bt.getVol();
        idle();
        // getFM reports the speaker's 91.2, and autoFM then reports 98.5 again, appended after the
        // first 98.5.
        assertEquals(List.of("\"98.5\"", "\"91.2\"", "\"98.5\""), seen("LPVSFMChange"));
        // The volume arrives as the string "12.0" next to an integer type.
        assertEquals(List.of("{\"vol\":\"12.0\",\"type\":1}"), seen("LPVSVOLChange"));
    }

    @Test
    public void resumeResendsTheState() {
        connect(S1);
        JsHost.clear();
        activity.pause().resume();
        // The state is resent on resume without idle(), so exactly one "0" appears after the
        // clear.
        assertEquals(List.of("0"), seen(STATE));
    }

    @Test
    public void noPairDeviceUnknownAddressAndShortFramesChangeNothing() {
        // Called before any scan, and again with an address no speaker has; neither call may show
        // a pair prompt or emit a state.
        bt.connectByPeripheralNotify();
        bt.scan();
        idle();
        bt.connectPeripheralWithUUID("AA:BB:CC:DD:EE:FF");
        bt.connectByPeripheralNotify();
        idle();
        assertEquals(List.of(), seen("LPVSBTManagerShowPairNotify"));
        assertEquals(List.of(), seen(STATE));

        connect(S1);
        speaker.send(new byte[]{0x00, 0x70, 0x04, 0x00, 0x21, (byte) 0x80, 0x00});
        speaker.send(new byte[]{0x00, 0x70, 0x06, 0x00, 0x21, (byte) 0x80, 0x02, 0x00, 0x05, 0x62});
        speaker.send(new byte[]{0x00, 0x70, 0x09, 0x00, 0x21, (byte) 0x80, 0x04, 0x00, 0x00, 0x00, 0x05, 0x62});
        speaker.send(new byte[]{0x00, 0x70, 0x08, 0x00, 0x21, (byte) 0x80, 0x04, 0x00, 0x00, 0x00, 0x05, 0x62});
        idle();
        // Across connect and these four frames the list may hold only the single 98.5 entry, so at
        // most one frame yields an FM event and the rest emit nothing.
        assertEquals(List.of("\"98.5\""), seen("LPVSFMChange"));
    }

    /**
     * Granting BLUETOOTH_SCAN first lets scan() start without a permission request;
     * noPairDeviceUnknownAddressAndShortFramesChangeNothing shows that the last call does nothing
     * without a prior scan and a known address.
     */
    private void connect(String address) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        bt.scan();
        idle();
        bt.connectPeripheralWithUUID(address);
        idle();
        bt.connectByPeripheralNotify();
        idle();
    }

    /**
     * Runs only the main-looper tasks due now and does not move the clock; delayed work such as
     * the connect timeout needs idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches how a note payload is rendered, with type before message, e.g. note("normal", "[BLE]
     * StartScan") gives {"type":"normal","message":"[BLE] StartScan"}; a different key order would
     * fail the string comparison.
     */
    private static String note(String type, String message) {
        return "{\"type\":\"" + type + "\",\"message\":\"" + message + "\"}";
    }

    /**
     * Renders the arguments JsHost holds for the named callback as JSON, e.g. "[0]" for a call
     * with a single 0.
     */
    private static String last(String name) {
        return JsHost.toJson(JsHost.take(name));
    }

    /**
     * Keeps emission order and returns an empty list when no event has that name, which several
     * tests assert directly.
     */
    private static List<String> seen(String name) {
        List<String> out = new ArrayList<>();
        for (JsHost.Event event : JsHost.events()) {
            if (event.name().equals(name)) out.add(JsHost.toJson(event.payload()));
        }
        return out;
    }
}
