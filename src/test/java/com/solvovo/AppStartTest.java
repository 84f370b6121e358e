/*
 * Robolectric tests of app startup and app-level behaviour. They cover the configured device list,
 * the splash dialog, the registered React Native modules, the show-from-background activities, the
 * configuration broadcast, touch delivery, and foreground and background reporting with its log.
 * Each test drives MainActivity's lifecycle or input directly, then checks the effects through
 * shadows, receivers or listeners.
 */
package com.solvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.app.LPVRBackgroundShowActivity;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrlistener.AppStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithDeviceListSplashAndEveryModule() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        // Names come back in configuration order, so the equality below also fixes their order.
        for (LPDeviceConfiguration device : LPAVSManager.getInstance(app).getLPDeviceConfigurationList()) {
            names.add(device.getDevicename());
        }
        assertEquals(List.of("Solvovo S1", "Solvovo A1"), names);

        // setup drives the activity through create, start and resume, and the splash is the newest
        // dialog Robolectric has recorded.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // Walks from the splash's content root to its first child layout, whose own first child
        // must be a TextView showing the app name.
        ViewGroup screen = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.app_name), ((TextView) screen.getChildAt(0)).getText().toString());

        ReactApplicationContext reactContext = app.getReactNativeHost().getReactContext();
        List<String> modules = new ArrayList<>();
        for (NativeModule module : reactContext.getNativeModules()) {
            modules.add(module.getName());
        }
        // Compared as sets, so registration order is ignored and a repeated name counts once.
        assertEquals(Set.of("SplashScreen", "LPAVSBTManagerRN", "LPAVSManagerRN", "LPAlexaAccountRN", "LPAVSPlayerRN",
                "FeedBackRNManager", "LPAVSOTAManagerRN", "LPIoTActionsManagerRN", "LPAVSCommsManagerRN",
                "LPAVSPermissionsManagerRN", "LPIotAccountRN", "LPBTOTATestRN"), new HashSet<>(modules));
        assertTrue(reactContext.hasActiveCatalystInstance());
    }

    @Test
    public void showFromBackgroundActivitiesOpenAndFinish() {
        BaseCoreApplication app = (BaseCoreApplication) RuntimeEnvironment.getApplication();
        // Pausing and stopping the only activity puts the app in the background before
        // showFromBackground is called.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        app.showFromBackground();
        // Robolectric records started activities without creating them, so the intent is resolved
        // and launched by hand.
        Intent lpvr = shadowOf(app).getNextStartedActivity();
        assertEquals(LPVRBackgroundShowActivity.class, open(lpvr).getClass());

        // Same action aimed at this package, so it resolves to BackgroundShowActivity rather than
        // LPVRBackgroundShowActivity.
        Intent solvovo = new Intent("com.zentalia.intent.action.SHOW_FROM_BACKGROUND").setPackage(app.getPackageName());
        assertEquals(BackgroundShowActivity.class, open(solvovo).getClass());
    }

    private static Activity open(Intent intent) {
        // The manifest's intent filters decide which class opens. With no match, resolveActivity
        // returns null and this line throws.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create().get();
            assertTrue(activity.isFinishing());
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void configurationChangeIsBroadcast() {
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<>();
        // Registered as not exported, so only broadcasts from within the app reach it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("onConfigurationChanged"), Context.RECEIVER_NOT_EXPORTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Simulates a rotation; the activity must then broadcast the new configuration under the
        // action "onConfigurationChanged".
        controller.configurationChange(landscape);
        // Runs queued main-looper work so the broadcast is delivered before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        Configuration sent = received.get(0).getParcelableExtra("newConfig");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, sent.orientation);
    }

    @Test
    public void everyTouchEventReachesTheViews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Integer> seen = new ArrayList<>();
        View view = new View(activity);
        view.setOnTouchListener((v, event) -> seen.add(event.getActionMasked()));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = at.y = 10;
        // Pointer-down for the second pointer: the index is packed above the action bits, so 5 |
        // (1 << 8) = 261, which getActionMasked turns back into 5.
        int secondFinger = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, secondFinger, MotionEvent.ACTION_CANCEL}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, new int[]{0, 1},
                    new MotionEvent.PointerCoords[]{at, at}, 0, 1, 1, 0, 0, 0, 0));
        }
        // All three actions must reach the view in order, including the cancel after the
        // multi-touch start.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL), seen);
    }

    @Test
    public void appStateIsReportedAndLogged() throws Exception {
        BaseCoreApplication app = (BaseCoreApplication) RuntimeEnvironment.getApplication();
        List<String> states = new ArrayList<>();
        // Registered before the activity exists, so the very first foreground transition is
        // captured.
        app.setAppStateListener(new AppStateListener() {
            @Override
            public void onForeground() {
                states.add("foreground");
            }

            @Override
            public void onBackground() {
                states.add("background");
            }
        });
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        assertEquals(List.of("foreground", "background"), states);

        StringBuilder log = new StringBuilder();
        // Every file in the app's solvovoLog directory is concatenated. If the directory is
        // missing, listFiles returns null and the loop throws.
        for (File file : app.getExternalFilesDir("solvovoLog").listFiles()) {
            log.append(new String(Files.readAllBytes(file.toPath())));
        }
        // Both markers only need to appear somewhere in the combined logs, in any order.
        assertTrue(log.indexOf("App Foreground") >= 0 && log.indexOf("App Background") >= 0);
    }
}
