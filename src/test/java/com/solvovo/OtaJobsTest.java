/*
 * Robolectric tests of the OTA native module through checking, downloading and flashing firmware
 * to a SpeakerStandIn. The speaker is connected through LPAVSBTManagerRN, and OtaService.publish
 * puts a catalogue entry and its files on the CloudStandIn server. Results arrive either as
 * callbacks fetched by label or as named JsHost events, which seen() collects in order without
 * consuming them. Every wait polls against a 30-second real-time deadline and can advance the main
 * looper's clock at the same time. A check is normally made before start, and a test usually
 * publishes, connects, checks and then starts.
 */
package com.solvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.facebook.react.bridge.JsHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.solvovo.test.LPBTOTATestRN;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.BleCommand;
import com.zentalia.lpvr.blelib.ota.BESOtaManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.blelib.ota.download.OTADownloadManager;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrcallback.DownloadCallback;
import com.zentalia.lpvr.utils.GsonCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.BrokerStandIn;
import standin.CloudStandIn;
import standin.SpeakerOta;
import standin.SpeakerStandIn;
import standin.cloud.OtaService;

@RunWith(RobolectricTestRunner.class)
public class OtaJobsTest {
    /**
     * Names of the JS events carrying progress values, success and failure; the failure payload is
     * the error number these tests expect to be 2.
     */
    private static final String PROGRESS = "LPAVSOTAUpdatingProgressNotify";
    private static final String SUCCESS = "LPAVSOTAUpdateSuccessNotify";
    private static final String FAILED = "LPAVSOTAUpdateFailedErrorNotify";
    private CloudStandIn cloud;
    private ReactApplicationContext react;
    private LPAVSOTAManagerRN ota;
    private SpeakerStandIn speaker;
    /**
     * Counter that gives each check() its own callback label, so a late answer to an earlier check
     * cannot be read as the current one.
     */
    private int checks;

    @Before
    public void startApp() {
        cloud = CloudStandIn.start();
        // Bluetooth scan and connect permissions are granted before the activity is built, so the
        // app starts with them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        Robolectric.buildActivity(MainActivity.class).setup();
        react = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactContext();
        ota = (LPAVSOTAManagerRN) react.getNativeModule("LPAVSOTAManagerRN");
        // Cleared after setup, so events emitted while the app starts do not count toward later
        // seen() results.
        JsHost.clear();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void checkAnswersFromTheCatalogue() throws Exception {
        // The module exposes exactly these three constant keys.
        assertEquals(Set.of("lp_avs_upgrading_error_state", "lp_avs_upgrading_progress_state", "lp_avs_upgrading_check_state"),
                ota.getConstants().keySet());
        // Before any speaker is connected, the check answers state 2 with an error text in
        // information.
        assertEquals("[{\"state\":2,\"information\":{\"error\":\"mLpavsotaManager == null\"}}]", check());
        connect("Solvovo S1", "s1", "1.0.9");
        // With nothing published for the project, the answer is state 1 with empty information.
        assertEquals("[{\"state\":1,\"information\":{}}]", check());

        publish("s1", "1.0.10", "1.0", "s1_fw.bin");
        // Removes the leading "[" and trailing "]" of the callback argument list, leaving the
        // single JSON object.
        JSONObject found = new JSONObject(check().replaceAll("^\\[|]$", ""));
        assertEquals(0, found.getInt("state"));
        JSONObject info = found.getJSONObject("information");
        // 1.0.10 counts as newer than 1.0.9 because parts compare as numbers (10 > 9), even though
        // a string comparison would not agree.
        assertEquals("bes 1.0.9 1.0.10 1.0 false", info.getString("type") + " " + info.getString("mainVersion") + " "
                + info.getString("newMainVersion") + " " + info.getString("dspVersion") + " " + info.getBoolean("reboot"));
        // The English release note is built from the published main version, the second version
        // passed to OtaService.publish (1.0.0) and the DSP version.
        assertEquals("Firmware 1.0.10 / 1.0.0, DSP 1.0", info.getJSONObject("releaseNote").getString("en"));

        publish("s1", "1.0.9.0", "1.0", "s1_fw.bin");
        assertEquals("[{\"state\":1,\"information\":{}}]", check());
        System.setProperty("lpvr.ota.url", "http://no-such-host.invalid/apiv1/bt/checkota");
        // An unresolvable host gives error 1, while a reachable server with a wrong path gives
        // error 0, so the two failures stay distinguishable.
        assertEquals("[{\"state\":2,\"error\":1}]", check());
        System.setProperty("lpvr.ota.url", "http://127.0.0.1:" + cloud.port() + "/apiv1/bt/missing");
        assertEquals("[{\"state\":2,\"error\":0}]", check());
    }

    @Test
    public void connectingChecksByItself() {
        publish("s1", "1.1.0", "1.0", "s1_fw.bin");
        connect("Solvovo S1", "s1", "1.0.0");
        // The connection alone triggers a check that announces the upgrade; no check() call is
        // made here.
        waitFor(() -> JsHost.take("LPAVSOTAManagerCanUpgradeNotify") != null);
        assertTrue(JsHost.toJson(JsHost.take("LPAVSOTAManagerCanUpgradeNotify")).contains("\"newMainVersion\":\"1.1.0\""));
    }

    @Test
    public void besUpdateFlashesTheDspThenTheMainFirmware() {
        publish("s1", "1.1.0", "1.1", "s1_cxdish_pack.bin", "s1_fw.bin");
        connect("Solvovo S1", "s1", "1.0.0");
        check();
        ota.start();
        // The flag is answered at once after start, before any flashing completes.
        assertEquals("[true]", isUpgrading());
        waitFor(() -> JsHost.take(SUCCESS) != null);
        assertEquals("[false]", isUpgrading());
        assertEquals("1.1.0 1.1", speaker.getMainVersion() + " " + speaker.getDsp());
        List<Integer> commands = new ArrayList<>();
        for (byte[] frame : speaker.received()) {
            // Reads bytes 4 and 5 of each frame as a little-endian 16-bit command, so bytes 0x34
            // and 0x12 give 0x1234.
            commands.add((frame[4] & 0xFF) | (frame[5] & 0xFF) << 8);
        }
        // The DSP end command comes before the main OTA start, so the DSP pack is flashed first.
        assertTrue(commands.indexOf(BleCommand.OTA_DSP_END) < commands.indexOf(BleCommand.OTA_START));

        List<Float> progress = progress();
        for (int i = 1; i < progress.size(); i++) {
            // Progress never goes backwards across the whole update.
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertTrue(progress.contains(0.1f));
        // 0.2 + 0.8 × 1/3 ≈ 0.4667 must appear, a value of the form 0.2 + 0.8·f, and the last
        // value must be exactly 1.
        assertTrue(progress.contains(0.2f + 0.8f * (1f / 3)));
        assertEquals(1f, progress.get(progress.size() - 1), 0);
    }

    @Test
    public void actionsSpeakerRebootsIntoItsUpdate() {
        publish("a1", "2.0.0", "2.0", "a1_zentalia_sa3_pack.bin", "a1_fw.ota");
        connect("Solvovo A1", "a1", "1.0.0");
        // A speaker named with A1 is reported with type "actions", unlike the "bes" type of S1.
        assertTrue(check().contains("\"type\":\"actions\""));
        ota.start();
        waitFor(() -> JsHost.take(SUCCESS) != null);
        // The speaker reboots during the update: the reconnecting event goes true and then false,
        // and the speaker is connected again afterwards.
        assertEquals(List.of("true", "false"), seen("LPVSBTManagerReconnectingStateNotify"));
        assertTrue(speaker.isConnected());
        assertEquals("2.0.0 2.0", speaker.getMainVersion() + " " + speaker.getDsp());
        // After updating to 2.0.0, a new check finds nothing newer.
        assertEquals("[{\"state\":1,\"information\":{}}]", check());
    }

    @Test
    public void secondStartReusesTheFilesUntilTheCatalogueMovesOn() {
        publish("s1", "1.1.0", "1.0", "s1_fw.bin");
        connect("Solvovo S1", "s1", "1.0.0");
        check();
        update(SUCCESS);
        // The firmware file is removed from the server, yet the next start still succeeds while
        // the catalogue version is unchanged.
        OtaService.deleteFile("s1", "s1_fw.bin");
        assertEquals("[{\"state\":1,\"information\":{}}]", check());
        update(SUCCESS);

        // Publishing 1.2.0 moves the catalogue on, and the following update installs it.
        publish("s1", "1.2.0", "1.0", "s1_fw.bin");
        check();
        update(SUCCESS);
        assertEquals("1.2.0", speaker.getMainVersion());
    }

    @Test
    public void failuresEndTheUpdateWithErrorTwo() {
        connect("Solvovo S1", "s1", "1.0.0");
        // Starting without any successful check ends in a single failure with payload 2.
        ota.start();
        assertEquals(List.of("2"), seen(FAILED));

        publish("s1", "1.1.0", "1.0", "s1_fw.bin");
        check();
        update(SUCCESS);
        // A firmware file ending in .fwu is accepted as well as .bin.
        publish("s1", "1.2.0", "1.0", "s1_fw.fwu");
        check();
        update(SUCCESS);
        assertEquals("1.2.0", speaker.getMainVersion());
        publish("s1", "1.3.0", "1.0", "s1_fw.bin");
        // The file is deleted after publishing, so the download fails and the update ends in
        // failure.
        OtaService.deleteFile("s1", "s1_fw.bin");
        check();
        update(FAILED);

        publish("s1", "1.3.0", "1.0", "s1_fw.bin");
        // A silent speaker stops answering, so flashing fails even though the download works.
        SpeakerOta.setSilent(speaker, true);
        check();
        update(FAILED);

        ota.start();
        assertEquals("[true]", isUpgrading());
        ota.stop();
        // Stopping mid-update is the fourth failure, and the last frame sent is the OTA stop
        // command.
        waitFor(() -> seen(FAILED).size() == 4);
        assertEquals("[false]", isUpgrading());
        byte[] last = speaker.received().get(speaker.received().size() - 1);
        assertEquals(BleCommand.OTA_STOP, (last[4] & 0xFF) | (last[5] & 0xFF) << 8);

        ota.start();
        // A reboot during the update is the fifth failure; Set.copyOf collapses duplicates, so a
        // one-element list means every failure payload was "2".
        speaker.reboot();
        waitFor(() -> seen(FAILED).size() == 5);
        assertEquals(List.of("2"), new ArrayList<>(Set.copyOf(seen(FAILED))));
    }

    @Test
    public void silentOrLostSpeakerFailsAnUpdateWithADspPart() {
        publish("s1", "1.1.0", "1.1", "s1_cxdish_pack.bin", "s1_fw.bin");
        connect("Solvovo S1", "s1", "1.0.0");
        check();
        // Silences the speaker on the first progress event seen once the DSP already reports 1.1,
        // so the failure happens in the main-firmware phase.
        JsHost.setListener(event -> {
            if (event.name().equals(PROGRESS) && speaker.getDsp().equals("1.1")) SpeakerOta.setSilent(speaker, true);
        });
        update(FAILED);
        JsHost.setListener(null);
        // The main firmware is left at its old version after the failure.
        assertEquals("1.0.0", speaker.getMainVersion());

        ota.start();
        speaker.reboot();
        waitFor(() -> seen(FAILED).size() == 2);
        ota.start();
        // A further start also fails, and the upgrading flag returns to false afterwards.
        waitFor(() -> seen(FAILED).size() == 3);
        assertEquals("[false]", isUpgrading());
    }

    @Test
    public void versionsCompareNumericallyPartByPart() throws Exception {
        // Builds a BES manager directly and calls the private isVersionNewer by reflection.
        LPAVSOTAManager manager = new BESOtaManager(react, LPAVSManager.getInstance(react).getBtManager());
        Method newer = LPAVSOTAManager.class.getDeclaredMethod("isVersionNewer", String.class, String.class);
        newer.setAccessible(true);
        // Parts compare numerically; "1.2.0" equals "1.2", an extra non-zero part is newer, and a
        // non-numeric part ("1.x") is never newer.
        String[][] cases = {{"1.10", "1.9", "true"}, {"1.9", "1.10", "false"}, {"1.2.0", "1.2", "false"},
                {"1.2.1", "1.2", "true"}, {"1.2", "1.2.1", "false"}, {"1.2", "1.2", "false"}, {"1.x", "1.0", "false"}};
        for (String[] c : cases) {
            assertEquals(c[0] + " vs " + c[1], Boolean.valueOf(c[2]), newer.invoke(manager, c[0], c[1]));
        }

        // A cached entry for 1.9 is saved and marked as downloaded, with the same file URL that
        // will be offered.
        OtaEntity cached = new OtaEntity();
        cached.setProject("s1");
        cached.setRemoteMainVersion("1.9");
        cached.setFirmwareUrl(List.of("s1_fw.bin"));
        cached.setDownloadSuccess(true);
        OTADownloadManager.getInstance(react).saveOtaEntity(cached);
        // A JSON round trip produces an independent copy, so changing its version leaves the saved
        // entry alone.
        OtaEntity offered = GsonCore.fromJson(GsonCore.toJson(cached), OtaEntity.class);
        offered.setRemoteMainVersion("1.10");
        List<String> reused = new ArrayList<>();
        manager.downFirmware(offered, new DownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                reused.add(filePath);
            }

            @Override
            public void onFail(Exception e) {
            }
        });
        // Offering 1.10 with the same URL does not report the cached file as downloaded, at least
        // by the time of this assertion.
        assertEquals(List.of(), reused);
        // The local record already holds the offered version 1.10 after downFirmware returns.
        assertEquals("1.10", OTADownloadManager.getInstance(react).getOtaLocalNotepad().get("s1").getRemoteMainVersion());
    }

    @Test
    public void otaAutoTestAnswersOverMqttInTidOrder() throws Exception {
        BrokerStandIn broker = BrokerStandIn.start();
        try {
            publish("s1", "1.1.0", "1.0", "s1_fw.bin");
            connect("Solvovo S1", "s1", "1.0.0");
            check();
            LPBTOTATestRN test = (LPBTOTATestRN) react.getNativeModule("LPBTOTATestRN");
            // Enabling test mode is retried until its callback answers [true].
            askUntil(() -> test.enableTestOTA(true, JsHost.callback("enable")),
                    () -> "[true]".equals(JsHost.toJson(JsHost.take("enable"))));
            String topic = "zentalia/unittest/global";
            // Commands arrive on the topic and answers are sent to the same topic followed by
            // "/response".
            String answers = topic + "/response";
            broker.publish(topic, "{\"tid\":1,\"name\":\"testBTOTACheck\"}");
            waitFor(() -> broker.messages(answers).size() == 1);
            broker.publish(topic, "{\"tid\":1,\"name\":\"testBTOTACheck\"}");
            broker.publish(topic, "{\"tid\":5,\"name\":\"testBTOTACheck\"}");
            broker.publish(topic, "{\"tid\":2,\"name\":\"testBTOTAStart\"}");
            // Waits without idling the looper: the duplicate tid 1 and the out-of-order tid 5
            // bring no answer, so only tid 2 adds one.
            await(() -> broker.messages(answers).size() == 2, false);
            broker.publish(topic, "{\"tid\":3,\"name\":\"testBTOTAGetResult\"}");
            // Waits for the log line naming tid 3 before waiting for its answer.
            await(() -> ShadowLog.getLogsForTag("OTAAutoTest").stream().anyMatch(log -> log.msg.contains("tid: 3")), false);
            waitFor(() -> broker.messages(answers).size() == 3);
            broker.publish(topic, "{\"tid\":4,\"name\":\"testBTOTAReconnect\"}");
            waitFor(() -> broker.messages(answers).size() == 4);
            // Leaves time for any extra answer to arrive before the list is read, so the exact
            // four-entry check can catch one.
            Thread.sleep(300);
            List<String> results = new ArrayList<>();
            for (String response : broker.messages(answers)) {
                JSONObject json = new JSONObject(response);
                results.add(json.getInt("tid") + ":" + json.getJSONObject("data").getInt("state"));
            }
            // Answers come only for tids 1 to 4, in that order, each with data state 0.
            assertEquals(List.of("1:0", "2:0", "3:0", "4:0"), results);
            assertTrue(seen("test_notify_ota_check_result").get(0).startsWith("{\"state\":0,"));
            assertEquals(List.of("0"), seen("test_notify_ota_upgrading_end"));
        } finally {
            broker.stop();
        }
    }

    private void connect(String name, String project, String mainVersion) {
        // The address ends in 2 for names ending "A1" and in 1 otherwise, so the two speaker
        // models never share an address.
        speaker = SpeakerStandIn.add(name, "00:11:22:33:44:0" + (name.endsWith("A1") ? 2 : 1));
        speaker.setProject(project);
        speaker.setVersions(mainVersion, "1.0.0", "1.0", "1.0");
        LPAVSBTManagerRN bt = (LPAVSBTManagerRN) react.getNativeModule("LPAVSBTManagerRN");
        // The order matters: scan, run the looper, connect by address, run it again, confirm the
        // connection, then wait until the Bluetooth manager has device information.
        bt.scan();
        idle();
        bt.connectPeripheralWithUUID(speaker.getAddress());
        idle();
        bt.connectByPeripheralNotify();
        waitFor(() -> LPAVSManager.getInstance(react).getBtManager().getDeviceInformation() != null);
    }

    private static void publish(String project, String mainVersion, String dspVersion, String... files) {
        try {
            OtaService.publish(project, mainVersion, "1.0.0", dspVersion, files);
        } catch (java.io.IOException e) {
            // IOException becomes an AssertionError, so tests can call publish without declaring
            // it.
            throw new AssertionError(e);
        }
    }

    /** A check made while another runs (the one a connection starts) is dropped: ask again. */
    private String check() {
        // Pre-increment makes the first label "check1".
        String name = "check" + ++checks;
        askUntil(() -> ota.check(JsHost.callback(name)), () -> JsHost.take(name) != null);
        return JsHost.toJson(JsHost.take(name));
    }

    private static void askUntil(Runnable ask, BooleanSupplier done) {
        // Holds the time of the last ask, starting at 0 so the first poll asks at once; the
        // request is repeated whenever more than 1000 ms have passed without done becoming true.
        long[] asked = {0};
        waitFor(() -> {
            if (System.currentTimeMillis() - asked[0] > 1000) {
                ask.run();
                asked[0] = System.currentTimeMillis();
            }
            return done.getAsBoolean();
        });
    }

    private String isUpgrading() {
        // Read immediately without waiting, since the callback is answered by the time
        // getIsUpgrading returns.
        ota.getIsUpgrading(JsHost.callback("upgrading"));
        return JsHost.toJson(JsHost.take("upgrading"));
    }

    private void update(String outcome) {
        // Counts the outcome events already recorded, so earlier successes or failures cannot
        // satisfy this wait.
        int before = seen(outcome).size();
        ota.start();
        waitFor(() -> seen(outcome).size() > before);
    }

    private static List<Float> progress() {
        List<Float> values = new ArrayList<>();
        // Each progress payload is a JSON number string, parsed into a float.
        for (String value : seen(PROGRESS)) {
            values.add(Float.parseFloat(value));
        }
        return values;
    }

    private static List<String> seen(String name) {
        List<String> out = new ArrayList<>();
        // Scans all recorded events in order and keeps the payloads of those with the given name;
        // nothing is removed, so repeated calls see the same history.
        for (JsHost.Event event : JsHost.events()) {
            if (event.name().equals(name)) out.add(JsHost.toJson(event.payload()));
        }
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) {
        // The looper's clock is always advanced while waiting; await with idle false only sleeps
        // and polls.
        await(done, true);
    }

    /** Waits for done; with idle, the main looper's clock runs meanwhile (10x real time). */
    private static void await(BooleanSupplier done, boolean idle) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            // Fails the test once 30 seconds of real time have passed without done becoming true.
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (idle) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
