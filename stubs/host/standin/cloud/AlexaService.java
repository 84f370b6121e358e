/**
 * Stand-in for Login with Amazon's token endpoint and AVS's events endpoint (and the audio streams
 * AVS points at): tokens are issued to any client id unless logins are refused; each event is kept
 * and answered 204, or with the next queued multipart response (directive and audio parts in the
 * order they were added). It also tells Robolectric's MediaPlayer how long its audio lasts
 * (16 bytes a millisecond, as a 128 kbit/s stream).
 */
package standin.cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.MultipartStream;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AlexaService {
    private static final String BOUNDARY = "avs-standin-boundary";
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final LinkedList<ByteArrayOutputStream> responses = new LinkedList<>();
    private static final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Integer> streams = new ConcurrentHashMap<>();
    private static volatile boolean refuseLogins;
    private static int port;

    /** An event as AVS received it: the Host it was sent to, its namespace.name and its JSON. */
    public static class Event {
        public final String host;
        public final String name;
        public final String json;

        Event(String host, String name, String json) {
            this.host = host;
            this.name = name;
            this.json = json;
        }

        @Override
        public String toString() {
            return host + " " + json;
        }
    }

    public static void register(HttpServer server) {
        tokens.clear();
        events.clear();
        streams.clear();
        synchronized (responses) {
            responses.clear();
        }
        refuseLogins = false;
        server.createContext("/auth/o2/token", AlexaService::token);
        // AVS takes events over HTTP/2 only, while the JDK HttpServer behind this context speaks
        // HTTP/1.1, so a client working against this stub is not shown to handle HTTP/2.
        server.createContext("/v20160207/events", AlexaService::event);
        server.createContext("/audio/", AlexaService::audio);
        port = server.getAddress().getPort();
        ShadowMediaPlayer.setMediaInfoProvider(AlexaService::mediaInfo);
    }

    public static void refuseLogins(boolean refuse) {
        refuseLogins = refuse;
    }

    /** Every issued token stops being valid: AVS answers 403. */
    public static void revokeTokens() {
        tokens.clear();
    }

    /** A directive's JSON, for addDirective. */
    public static String directive(String namespace, String name, String payloadJson) {
        JsonObject header = new JsonObject();
        header.addProperty("namespace", namespace);
        header.addProperty("name", name);
        header.addProperty("messageId", UUID.randomUUID().toString());
        JsonObject directive = new JsonObject();
        directive.add("header", header);
        directive.add("payload", JsonParser.parseString(payloadJson));
        JsonObject root = new JsonObject();
        root.add("directive", directive);
        return root.toString();
    }

    /** Starts a new response, given to the event after those that take the responses queued before. */
    public static void queueResponse() {
        synchronized (responses) {
            responses.add(new ByteArrayOutputStream());
        }
    }

    /** Queues one response holding these directives (JSON texts as AVS sends them). */
    public static void queueDirectives(String... directives) {
        queueResponse();
        for (String directive : directives) {
            addDirective(directive);
        }
    }

    public static void addDirective(String json) {
        addPart("Content-Type: application/json; charset=UTF-8\r\n", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void addDirective(String namespace, String name, String payloadJson) {
        addDirective(directive(namespace, name, payloadJson));
    }

    /** Appends an audio part (Content-ID &lt;cid&gt;) lasting durationMs to the last queued response. */
    public static void addAudio(String cid, int durationMs) {
        addPart("Content-Type: application/octet-stream\r\nContent-ID: <" + cid + ">\r\n", new byte[durationMs * 16]);
    }

    private static void addPart(String headers, byte[] body) {
        synchronized (responses) {
            if (responses.isEmpty()) {
                responses.add(new ByteArrayOutputStream());
            }
            ByteArrayOutputStream out = responses.getLast();
            out.writeBytes(("--" + BOUNDARY + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.writeBytes(body);
            out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A stream AVS can point a Play directive at; returns its URL. */
    public static String stream(String name, int durationMs) {
        streams.put(name, durationMs);
        return "http://127.0.0.1:" + port + "/audio/" + name;
    }

    public static List<Event> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The last event of that name (e.g. "PlaybackController.PlayCommandIssued"), or null. */
    public static Event lastEvent(String name) {
        List<Event> all = events();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).name.equals(name)) {
                return all.get(i);
            }
        }
        return null;
    }

    private static void token(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String clientId = null;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("client_id")) {
                clientId = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        JsonObject answer = new JsonObject();
        // Only client_id is read, and any non-empty one gets a token; grant_type, client_secret
        // and any authorization or refresh code are ignored, whereas an OAuth 2.0 token endpoint
        // such as Login with Amazon's rejects a request without a valid grant_type.
        if (refuseLogins || clientId == null || clientId.isEmpty()) {
            answer.addProperty("error", "access_denied");
            answer.addProperty("error_description", "The user or the service refused the sign-in");
            send(exchange, 400, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = "Atza|" + UUID.randomUUID();
        tokens.add(token);
        System.out.println("AlexaService: token " + token + " issued to " + clientId);
        answer.addProperty("access_token", token);
        answer.addProperty("refresh_token", "Atzr|" + UUID.randomUUID());
        answer.addProperty("token_type", "bearer");
        // The token is announced as lasting an hour but never expires here: it stays valid until
        // revokeTokens or the next register, unlike Login with Amazon, whose access tokens stop
        // working after the given expires_in seconds.
        answer.addProperty("expires_in", 3600);
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void event(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 403, "application/json", "{\"payload\":{\"code\":\"UNAUTHORIZED_REQUEST_EXCEPTION\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        MultipartStream multipart = new MultipartStream(exchange.getRequestBody(), boundary.getBytes(StandardCharsets.UTF_8), 4096, null);
        String json = null;
        boolean next = multipart.skipPreamble();
        while (next) {
            String headers = multipart.readHeaders();
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            multipart.readBodyData(part);
            if (json == null && headers.contains("name=\"metadata\"")) {
                json = part.toString(StandardCharsets.UTF_8);
            }
            next = multipart.readBoundary();
        }
        if (json == null) {
            send(exchange, 400, "application/json", "{\"payload\":{\"code\":\"INVALID_REQUEST_EXCEPTION\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject header = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("event").getAsJsonObject("header");
        Event event = new Event(exchange.getRequestHeaders().getFirst("Host"),
                header.get("namespace").getAsString() + "." + header.get("name").getAsString(), json);
        events.add(event);
        System.out.println("AlexaService: event " + event);
        ByteArrayOutputStream response;
        synchronized (responses) {
            response = responses.poll();
        }
        if (response == null) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        response.writeBytes(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        send(exchange, 200, "multipart/related; boundary=" + BOUNDARY + "; type=\"application/json\"", response.toByteArray());
    }

    private static void audio(HttpExchange exchange) throws IOException {
        Integer ms = streams.get(exchange.getRequestURI().getPath().substring("/audio/".length()));
        if (ms == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        // The body is all zero bytes labelled audio/mpeg, so it is not decodable audio. Its
        // length, 16 bytes a millisecond (for example 1000 ms gives 16000 bytes), only stands for
        // the duration that mediaInfo reports to the MediaPlayer shadow.
        send(exchange, 200, "audio/mpeg", new byte[ms * 16]);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path;
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            path = (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            return null;
        }
        if (path.startsWith("http")) {
            URI uri = URI.create(path);
            Integer ms = uri.getPort() == port && uri.getPath().startsWith("/audio/")
                    ? streams.get(uri.getPath().substring("/audio/".length())) : null;
            return ms == null ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
        }
        File file = new File(path);
        return file.isFile() ? new ShadowMediaPlayer.MediaInfo((int) Math.max(1, file.length() / 16), 0) : null;
    }
}
