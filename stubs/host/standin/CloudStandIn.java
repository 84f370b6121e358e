/**
 * Stand-in for the maker's and Alexa's cloud: one JDK HttpServer on 127.0.0.1 (a free port) carrying
 * every service of standin.cloud, and the settings (JVM system properties) that point the app at it.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import standin.cloud.AlexaService;
import standin.cloud.FeedbackService;
import standin.cloud.IotService;
import standin.cloud.OtaService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All services share one loopback port chosen at start and one daemon thread pool; the URL
 * properties are set only after the server is listening.
 */
public class CloudStandIn {
    private final HttpServer server;
    private final ExecutorService executor;

    private CloudStandIn(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static CloudStandIn start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "cloud-stand-in");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            OtaService.register(server);
            AlexaService.register(server);
            IotService.register(server);
            FeedbackService.register(server);
            server.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("lpvr.ota.url", base + "/apiv1/bt/checkota");
            System.setProperty("lpvr.avs.endpoint", base);
            System.setProperty("lpvr.lwa.url", base + "/auth/o2/token");
            System.setProperty("lpvr.iot.url", base + "/api");
            System.setProperty("lpvr.feedback.url", base + "/apiv1/feedback");
            return new CloudStandIn(server, executor);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }
}
