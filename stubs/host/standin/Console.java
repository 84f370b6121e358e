/**
 * Stand-in for React Native's JS host, as the start command: runs the app under Robolectric as the
 * phone would (MainApplication.onCreate, then MainActivity, whose React Native stand-in builds every
 * package's modules) with the cloud, the MQTT broker and the speakers up. It reads lines from
 * standard input, or from the file named as the first argument, and prints one line per result:
 * <pre>
 *   Module.method arg...     calls that @ReactMethod with JSON arguments; Callback/Promise are supplied
 *   wait MS                  lets MS milliseconds pass on the main looper and the pool threads
 *   speaker.x arg...         calls SpeakerStandIn.x on the first speaker (speaker2.x, ...: the others, as
 *                            listed at start; speaker.add "name" "address" brings one more in range)
 *   cloud.x arg...           calls CloudStandIn.x; cloud.Service.x arg... calls standin.cloud.Service.x
 *   broker.x arg...          calls BrokerStandIn.x
 * </pre>
 * Output lines: "event NAME JSON", "callback|resolve|reject Module.method JSON", "ok Module.method",
 * "activity INTENT-URI" (each screen the app opens),
 * "TARGET.x -> JSON", "error ...".
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JsHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.solvovo.MainActivity;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Console {
    private static final String INPUT = "standin.console.input";
    private static final String EOF = "\u0000eof";

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty(INPUT, args[0]);
        }
        Result result = new JUnitCore().run(App.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public static class App {
        @Test
        public void run() throws Exception {
            new Console().session();
        }
    }

    private final Gson gson = new Gson();
    private final List<SpeakerStandIn> speakers = new ArrayList<>();
    private CloudStandIn cloud;
    private BrokerStandIn broker;
    private ReactApplicationContext reactContext;

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private void session() throws Exception {
        cloud = CloudStandIn.start();
        broker = BrokerStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        List<String> inRange = new ArrayList<>();
        for (LPDeviceConfiguration device : LPAVSManager.getInstance(app).getLPDeviceConfigurationList()) {
            String address = String.format("20:19:AB:00:00:%02X", speakers.size() + 1);
            speakers.add(SpeakerStandIn.add(device.getDevicename(), address));
            speakers.get(speakers.size() - 1).setProject(device.getProjectid());
            inRange.add("speaker" + (speakers.size() == 1 ? "" : speakers.size()) + "=" + device.getDevicename() + "@" + address);
        }
        String address = String.format("20:19:AB:00:00:%02X", speakers.size() + 1);
        speakers.add(SpeakerStandIn.add(null, address));
        inRange.add("speaker" + speakers.size() + "=(unnamed)@" + address);
        JsHost.setListener(event -> print(event.kind() + " " + event.name() + " " + JsHost.toJson(event.payload())));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        reactContext = ((ReactApplication) app).getReactNativeHost().getReactContext();
        List<String> names = new ArrayList<>();
        for (NativeModule module : reactContext.getNativeModules()) {
            names.add(module.getName());
        }
        print("ready modules=" + names + " cloud=127.0.0.1:" + cloud.port() + " broker=127.0.0.1:" + broker.port()
                + " " + inRange);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> readLines(lines), "console-input");
        reader.setDaemon(true);
        reader.start();
        long last = System.nanoTime();
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                long now = System.nanoTime();
                pass((now - last) / 1_000_000);
                last += (now - last) / 1_000_000 * 1_000_000;
                continue;
            }
            if (line == EOF) {
                break;
            }
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                try {
                    execute(line);
                } catch (Throwable t) {
                    Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
                    print("error " + line + ": " + cause);
                }
                pass(0);
            }
            last = System.nanoTime();
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        JsHost.setListener(null);
        broker.stop();
        cloud.stop();
    }

    private static void readLines(BlockingQueue<String> lines) {
        String file = System.getProperty(INPUT);
        try (BufferedReader in = new BufferedReader(file == null
                ? new InputStreamReader(System.in) : new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            print("error input: " + e);
        }
        lines.add(EOF);
    }

    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            print("activity " + started.toUri(0));
        }
    }

    private void execute(String line) throws Exception {
        int space = line.indexOf(' ');
        String head = space < 0 ? line : line.substring(0, space);
        List<JsonElement> args = parseArgs(space < 0 ? "" : line.substring(space + 1));
        if (head.equals("wait")) {
            long end = System.nanoTime() + args.get(0).getAsLong() * 1_000_000;
            while (System.nanoTime() < end) {
                Thread.sleep(10);
                pass(10);
            }
            print("ok wait");
            return;
        }
        int dot = head.lastIndexOf('.');
        if (dot < 0) {
            print("error unknown line: " + line);
            return;
        }
        String target = head.substring(0, dot);
        String method = head.substring(dot + 1);
        if (target.matches("speaker\\d*")) {
            int index = target.length() == 7 ? 0 : Integer.parseInt(target.substring(7)) - 1;
            callStandIn(head, speakers.get(index), SpeakerStandIn.class, method, args);
        } else if (target.equals("cloud")) {
            callStandIn(head, cloud, CloudStandIn.class, method, args);
        } else if (target.startsWith("cloud.")) {
            callStandIn(head, null, Class.forName("standin.cloud." + target.substring(6)), method, args);
        } else if (target.equals("broker")) {
            callStandIn(head, broker, BrokerStandIn.class, method, args);
        } else {
            callModule(head, target, method, args);
        }
    }

    private static List<JsonElement> parseArgs(String text) throws Exception {
        List<JsonElement> args = new ArrayList<>();
        if (text.isBlank()) {
            return args;
        }
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(true);
        while (reader.peek() != JsonToken.END_DOCUMENT) {
            args.add(JsonParser.parseReader(reader));
        }
        return args;
    }

    private void callModule(String head, String name, String methodName, List<JsonElement> args) throws Exception {
        NativeModule module = reactContext.getNativeModule(name);
        if (module == null) {
            print("error no module " + name);
            return;
        }
        for (Method method : module.getClass().getMethods()) {
            boolean constants = method.getName().equals("getConstants") && method.getParameterCount() == 0;
            if (!method.getName().equals(methodName) || !(method.isAnnotationPresent(ReactMethod.class) || constants)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Type[] generic = method.getGenericParameterTypes();
            int given = 0;
            for (Class<?> type : types) {
                given += type == Callback.class || type == Promise.class ? 0 : 1;
            }
            if (given != args.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            boolean answers = false;
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Callback.class) {
                    values[i] = JsHost.callback(head);
                    answers = true;
                } else if (types[i] == Promise.class) {
                    values[i] = JsHost.promise(head);
                    answers = true;
                } else {
                    values[i] = gson.fromJson(args.get(next++), generic[i]);
                }
            }
            if (methodName.equals("notifySDK") && Boolean.TRUE.equals(values[1])) {
                // JS answers yes after PermissionsAndroid.request, which grants it.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions((String) values[0]);
            }
            Object result = method.invoke(module, values);
            if (constants) {
                print("constants " + head + " " + JsHost.toJson(result));
            } else if (!answers) {
                print("ok " + head);
            }
            return;
        }
        print("error no @ReactMethod " + head + " taking " + args.size() + " argument(s)");
    }

    private void callStandIn(String head, Object target, Class<?> type, String methodName, List<JsonElement> args) throws Exception {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.size()
                    || (target == null && !Modifier.isStatic(method.getModifiers()))) {
                continue;
            }
            Type[] generic = method.getGenericParameterTypes();
            Object[] values = new Object[generic.length];
            for (int i = 0; i < generic.length; i++) {
                values[i] = gson.fromJson(args.get(i), generic[i]);
            }
            Object result = method.invoke(target, values);
            if (result instanceof SpeakerStandIn && !speakers.contains(result)) {
                speakers.add((SpeakerStandIn) result);
                print(head + " -> speaker" + speakers.size());
                return;
            }
            print(head + " -> " + (method.getReturnType() == void.class ? "ok" : JsHost.toJson(result)));
            return;
        }
        print("error no method " + head + " taking " + args.size() + " argument(s)");
    }
}
