/**
 * Starts a real MQTT broker, Debian's mosquitto (/usr/sbin/mosquitto), on 127.0.0.1 on a free port,
 * in place of the IoT broker and the unit-test broker, and points lpvr.mqtt.host / lpvr.mqtt.port
 * at it. It watches every topic, so what the app publishes can be read back with messages(topic).
 */
package standin;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs mosquitto on loopback with anonymous access and persistence off, so clients need no
 * credentials and nothing retained outlives stop(). The watcher client subscribes to every topic
 * and stores each payload as UTF-8 text, so messages() also shows what publish() itself sent at
 * QoS 1.
 */
public class BrokerStandIn {
    private final Process process;
    private final int port;
    private final Path dir;
    private final MqttClient watcher;
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();

    private BrokerStandIn(Process process, int port, Path dir) throws MqttException {
        this.process = process;
        this.port = port;
        this.dir = dir;
        watcher = new MqttClient("tcp://127.0.0.1:" + port, "broker-stand-in", new MemoryPersistence());
        watcher.connect();
        watcher.subscribe("#", (topic, message) -> messages.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>())
                .add(new String(message.getPayload(), StandardCharsets.UTF_8)));
    }

    public static BrokerStandIn start() {
        try {
            int port;
            try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            Path dir = Files.createTempDirectory("mosquitto");
            Path conf = dir.resolve("mosquitto.conf");
            Files.writeString(conf, "listener " + port + " 127.0.0.1\nallow_anonymous true\npersistence false\n");
            File log = dir.resolve("mosquitto.log").toFile();
            Process process = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.toString())
                    .redirectErrorStream(true).redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long deadline = System.currentTimeMillis() + 10000;
            while (true) {
                try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    break;
                } catch (IOException e) {
                    if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                        process.destroy();
                        throw new IllegalStateException("mosquitto did not start: " + Files.readString(log.toPath()));
                    }
                    Thread.sleep(20);
                }
            }
            System.setProperty("lpvr.mqtt.host", "127.0.0.1");
            System.setProperty("lpvr.mqtt.port", String.valueOf(port));
            return new BrokerStandIn(process, port, dir);
        } catch (IOException | MqttException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return port;
    }

    public void publish(String topic, String text) throws MqttException {
        watcher.publish(topic, text.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Every message seen on the topic so far, oldest first. */
    public List<String> messages(String topic) {
        return new ArrayList<>(messages.getOrDefault(topic, List.of()));
    }

    public void stop() {
        try {
            watcher.disconnectForcibly(1000);
            watcher.close();
        } catch (MqttException ignored) {
        }
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (File file : dir.toFile().listFiles()) {
            file.delete();
        }
        dir.toFile().delete();
    }
}
