/*
 * Robolectric tests that drive the account and action native modules the way JavaScript would,
 * with CloudStandIn answering the HTTP requests and BrokerStandIn carrying messages to and from
 * the app. Each test starts both services, clears JsHost, boots MainActivity and takes the two
 * modules from the React context. Callback results are recorded by JsHost under a label, and js()
 * waits for them while running the main looper. Broker tests must sign up, confirm and log in
 * first, then wait for the connection log line before publishing. The manager singleton is reset
 * before and after every test.
 */
package com.solvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JsHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.iotlib.LPAWSIOTManager;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.utils.GsonCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import standin.BrokerStandIn;
import standin.CloudStandIn;
import standin.cloud.IotService;

@RunWith(RobolectricTestRunner.class)
public class IotJobsTest {
    /**
     * Used as both the account's email and its username, and as the middle segment of the per-user
     * topics such as "iot/<user>/desired".
     */
    private final String user = "driver@example.com";
    private CloudStandIn cloud;
    private BrokerStandIn broker;
    private Application app;
    private LPIotAccountRN account;
    private LPIoTActionsManagerRN actions;

    @Before
    public void setUp() throws Exception {
        // Runs before the services start, so a connection left over from an earlier test is gone
        // before a new Application builds its own.
        resetIotManager();
        cloud = CloudStandIn.start();
        broker = BrokerStandIn.start();
        // Drops callbacks and events recorded by earlier tests, so a take() cannot match a stale
        // label.
        JsHost.clear();
        // Setting up the activity creates the application and its React host, which is where the
        // native modules below are obtained.
        Robolectric.buildActivity(MainActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        ReactApplicationContext rc = ((ReactApplication) app).getReactNativeHost().getReactContext();
        account = (LPIotAccountRN) rc.getNativeModule("LPIotAccountRN");
        actions = (LPIoTActionsManagerRN) rc.getNativeModule("LPIoTActionsManagerRN");
    }

    @After
    public void tearDown() throws Exception {
        // The manager is disconnected while the broker is still running; the services stop only
        // afterwards.
        resetIotManager();
        broker.stop();
        cloud.stop();
    }

    // The manager is a process-wide singleton; each Robolectric test has a new Application.
    private static void resetIotManager() throws Exception {
        // Reaches the private static "instance" field and the private disconnect method by
        // reflection, since the manager exposes no reset.
        Field field = LPAWSIOTManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        Method disconnect = LPAWSIOTManager.class.getDeclaredMethod("disconnect");
        disconnect.setAccessible(true);
        if (field.get(null) != null) {
            disconnect.invoke(field.get(null));
        }
        // Cleared even when it was already null, so the next test always finds no instance.
        field.set(null, null);
    }

    /**
     * Polls up to 1000 times, sleeping 10 ms between rounds, which gives roughly ten seconds of
     * real time. Each round first runs pending main-looper tasks so posted callbacks can fire. A
     * value counts as ready when it is non-null and not Boolean.FALSE, so a boolean probe works as
     * a condition: a probe answering false three times and then true returns Boolean.TRUE after
     * three sleeps. The return after fail() is never reached, because fail throws.
     */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }

    // Calls a module method as JS would; gives the JSON of its callback's first argument.
    private static String js(String label, Consumer<Callback> call) throws InterruptedException {
        call.accept(JsHost.callback(label));
        // take(label) yields the callback's argument list; only its first element is turned into
        // JSON, so a callback invoked with a map holding status 0 gives {"status":0}.
        return JsHost.toJson(((List<?>) await(() -> JsHost.take(label))).get(0));
    }

    private void signUpConfirmed(String password) throws InterruptedException {
        js("signup", cb -> account.LPIoTSignup(user, "W-1", password, cb));
        // IotService.code(user) reads back the confirmation code the cloud service holds for this
        // user.
        js("confirm", cb -> account.LPIoTConfirmEmailAddress(user, IotService.code(user), cb));
    }

    private void logInSubscribed() throws InterruptedException {
        signUpConfirmed("pw");
        js("login", cb -> account.LPIoTLogin(user, "pw", cb));
        // Waits for the manager to log that the IoT connection is up, so later broker publishes
        // are not sent before the app is connected.
        await(() -> ShadowLog.getLogsForTag("LPAWSIOTManager").stream().anyMatch(l -> l.msg.startsWith("IoT connected")));
    }

    private String started() {
        // Pops the most recent activity launch and returns its data URI; each call consumes one
        // started intent.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void signUpConfirmAndLookUp() throws Exception {
        assertEquals("{\"status\":0}", js("signup", cb -> account.LPIoTSignup(user, "W-1", "pw", cb)));
        // Before confirmation, the lookup answers status 2 and echoes the address as both email
        // and username.
        assertEquals("{\"status\":2,\"email\":\"" + user + "\",\"username\":\"" + user + "\"}",
                js("lookup1", cb -> account.LPIoTConfirmationUserWithEmail(user, user, cb)));
        // A wrong code answers status 3 with the service's message; the account stays unconfirmed
        // until the real code is used.
        assertEquals("{\"status\":3,\"message\":\"Invalid verification code provided, please try again.\"}",
                js("wrong", cb -> account.LPIoTConfirmEmailAddress(user, "x", cb)));
        assertEquals("{\"status\":0}", js("resend", cb -> account.LPIoTResendConfirmationCode(user, cb)));
        assertEquals("{\"status\":0}", js("confirm", cb -> account.LPIoTConfirmEmailAddress(user, IotService.code(user), cb)));
        // After confirmation, only the status prefix is checked, since the rest of the payload is
        // not fixed here.
        assertTrue(js("lookup2", cb -> account.LPIoTConfirmationUserWithEmail(user, user, cb)).startsWith("{\"status\":0"));
        assertEquals("{\"status\":1,\"message\":\"User does not exist.\"}",
                js("lookup3", cb -> account.LPIoTConfirmationUserWithEmail("nobody", "nobody", cb)));
    }

    @Test
    public void loginStateSkillAndLogout() throws Exception {
        signUpConfirmed("pw");
        assertEquals("{\"status\":3,\"message\":\"Incorrect username or password.\"}",
                js("bad", cb -> account.LPIoTLogin(user, "nope", cb)));
        // On success, userInfo carries empty token fields and echoes the account and password that
        // were passed in.
        assertEquals("{\"status\":0,\"message\":\"success\",\"userInfo\":{\"token\":\"\",\"lastupdate\":\"\",\"refreshToken\":\"\",\"account\":\""
                + user + "\",\"password\":\"pw\"}}", js("login", cb -> account.LPIoTLogin(user, "pw", cb)));
        // Login also stores the username in the default shared preferences under iot_username.
        assertEquals(user, PreferenceManager.getDefaultSharedPreferences(app).getString("iot_username", ""));
        assertTrue(js("state1", account::getLPLoginState).matches("\\{\"status\":0,.*\"account\":\"" + user + "\".*"));
        assertEquals("{\"status\":0,\"message\":\"Success\"}", js("skill1", cb -> account.iotEnabledSkill(true, cb)));
        // Confirms that the skill switch reached the cloud service, not just the callback.
        assertTrue(IotService.skillEnabled(user));
        assertEquals("{\"status\":0,\"message\":\"success\"}", js("logout", account::LPLogout));
        // After logout, the state query answers status 1 and the skill switch is refused with
        // status 2.
        assertEquals("{\"status\":1,\"message\":\"failure!\"}", js("state2", account::getLPLoginState));
        assertEquals("{\"status\":2,\"message\":\"User is not signed in.\"}", js("skill2", cb -> account.iotEnabledSkill(false, cb)));
    }

    @Test
    public void resetPasswordThenNetworkFailure() throws Exception {
        signUpConfirmed("old");
        assertEquals("{\"status\":0}", js("forgot", cb -> account.LPIoTSendForgetPasswordToEmail(user, cb)));
        assertEquals("{\"status\":0}", js("reset", cb -> account.LPIoTSendResetPassword(user, IotService.code(user), "new", cb)));
        assertTrue(js("login", cb -> account.LPIoTLogin(user, "new", cb)).startsWith("{\"status\":0"));
        // Points the module at port 1 on loopback, where nothing listens, so the next request
        // fails and is reported as status 1 with a "Request failure" message.
        System.setProperty("lpvr.iot.url", "http://127.0.0.1:1/api");
        assertTrue(js("down", cb -> account.LPIoTSignup("x", "W-1", "pw", cb)).startsWith("{\"status\":1,\"message\":\"Request failure"));
    }

    @Test
    public void iotMessagesReachJs() throws Exception {
        logInSubscribed();
        String topic = "iot/" + user + "/desired";
        broker.publish(topic, "{\"state\":{\"desired\":{\"navigateValue\":\"cafe\",\"placeList\":[{\"placeName\":\"B\",\"placeAddress\":\"A St\","
                + "\"placeId\":\"p1\",\"placeLocation\":\"\",\"duration\":\"5m\",\"distance\":\"1k\"}]}}}");
        // The empty placeLocation comes back as "0,0", and the keys appear in a different order
        // from the published JSON.
        assertEquals("{\"navigateValue\":\"cafe\",\"placeList\":[{\"placeLocation\":\"0,0\",\"duration\":\"5m\",\"distance\":\"1k\","
                + "\"placeAddress\":\"A St\",\"placeId\":\"p1\",\"placeName\":\"B\"}]}",
                JsHost.toJson(await(() -> JsHost.take("LPAVSGooglePlacesListNotify"))));
        broker.publish(topic, "{\"state\":{\"desired\":{\"selectValue\":\"2\"}}}");
        // The selectValue string "2" reaches JS as the integer 2 on the select event.
        assertEquals(2, await(() -> JsHost.take("LPAVSPlacesSelectActionNotify")));
        broker.publish(topic, "{\"state\":{\"desired\":{\"selectValue\":\"PREVIOUS\"}}}");
        // "PREVIOUS" is routed to the next-page event as a string instead of the select event.
        assertEquals("PREVIOUS", await(() -> JsHost.take("LPAVSPlacesNextPageActionNotify")));
        broker.publish(topic, "{\"state\":{\"desired\":{\"contactList\":[{\"contactName\":\"Ann\",\"contactPhoneNumber\":\"555\"}]}}}");
        assertEquals("[{\"contactName\":\"Ann\",\"contactPhoneNumber\":\"555\"}]",
                JsHost.toJson(await(() -> JsHost.take("LPAVSContactsListNotify"))));
        // Sets the destination on the player directly, without going through the broker.
        LPAVSManager.getInstance(app).getPlayer().setDestination(GsonCore.fromJson("{\"coordinate\":{\"latitudeInDegrees\":1.5,"
                + "\"longitudeInDegrees\":2.5},\"singleLineDisplayAddress\":\"A St\"}", DestinationBean.class));
        // Read without waiting: the notify event is already recorded when setDestination returns.
        assertEquals("{\"coordinate\":{\"longitudeInDegrees\":2.5,\"latitudeInDegrees\":1.5},\"singleLineDisplayAddress\":\"A St\"}",
                JsHost.toJson(JsHost.take("LPAVSSetDestinationNotify")));
    }

    @Test
    public void setDestinationAndCallPhoneNumber() throws Exception {
        logInSubscribed();
        // The coordinate strings are published as numbers on the user's reported topic, as the
        // expected JSON shows.
        actions.setDestination("1.5", "-2.25");
        assertEquals("{\"state\":{\"reported\":{\"destination\":{\"latitudeInDegrees\":1.5,\"longitudeInDegrees\":-2.25}}}}",
                await(() -> broker.messages("iot/" + user + "/reported").stream().findFirst().orElse(null)));
        actions.callPhoneNumber("5550100");
        // callPhoneNumber launches a dial intent with a tel: URI; the test checks that it is
        // ACTION_DIAL and not a direct call.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
    }

    @Test
    public void navigationOpensMapsOrWaze() throws Exception {
        // With no map app installed, type 1 answers "0" and type 2 answers "1"; once type 2's app
        // has a launcher activity, it answers "0".
        assertEquals("0", js("check1", cb -> actions.checkMap(1, cb)));
        assertEquals("1", js("check2", cb -> actions.checkMap(2, cb)));
        assertEquals("1", js("contacts", actions::getContactStatus));
        assertEquals("1", js("location", actions::getLocationStatus));
        // With no app for type 1, the address is form-encoded into a web directions link, so
        // spaces become "+".
        actions.navigation(1, "1 Main St", 1.5, 2.5);
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=1+Main+St&travelmode=driving",
                started());
        actions.navigation(2, "", 1.5, 2.5);
        // With no app for type 2, a store page for its package is opened.
        assertEquals("https://play.google.com/store/apps/details?id=com.waze", started());

        // Registers one installed package and gives the other a launcher activity, so both map
        // types resolve from here on.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        pm.installPackage(maps);
        ComponentName waze = new ComponentName("com.waze", "com.waze.Main");
        pm.addActivityIfNotPresent(waze);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(waze, launcher);
        assertEquals("0", js("check3", cb -> actions.checkMap(2, cb)));
        actions.navigation(2, "", 1.5, 2.5);
        // Coordinates are formatted with six decimal places, so 1.5 becomes 1.500000.
        assertEquals("https://waze.com/ul?ll=1.500000,2.500000&navigate=yes", started());
        actions.navigation(1, "1 Main St", 0.0, 0.0);
        // At coordinates 0,0, type 1 uses the address-based link even though the app is installed.
        assertTrue(started().contains("destination=1+Main+St"));
        actions.navigation(1, "1 Main St", 1.5, 2.5);
        // With real coordinates, three intents follow in sequence: one immediately, one after 2 s
        // and one after a further 3 s of looper time, which idleFor advances.
        assertEquals("google.maps:?act=17", started());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("google.maps:?act=9", started());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("google.navigation:q=1.5,2.5", started());
        // The stop intent targets the given package with the given data URI.
        actions.stopNavigation("com.google.android.apps.maps", "google.maps:?act=9");
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", stop.getPackage());
        assertEquals("google.maps:?act=9", stop.getDataString());
    }
}
