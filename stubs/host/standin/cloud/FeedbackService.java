/**
 * Stand-in for the feedback endpoint: POST /apiv1/feedback (multipart form) is kept, one map of part
 * name to text per post, and can be read back with received(); each start of the cloud begins empty.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.MultipartStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackService {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final List<Map<String, String>> received = new CopyOnWriteArrayList<>();

    public static void register(HttpServer server) {
        received.clear();
        server.createContext("/apiv1/feedback", FeedbackService::handle);
    }

    /** Every feedback received so far, oldest first: part name (title, content, email, version, log) to text. */
    public static List<Map<String, String>> received() {
        return new ArrayList<>(received);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).getBytes(StandardCharsets.ISO_8859_1);
        MultipartStream stream = new MultipartStream(exchange.getRequestBody(), boundary, 4096, null);
        Map<String, String> parts = new LinkedHashMap<>();
        boolean next = stream.skipPreamble();
        while (next) {
            Matcher name = NAME.matcher(stream.readHeaders());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            stream.readBodyData(data);
            parts.put(name.find() ? name.group(1) : "", data.toString(StandardCharsets.UTF_8));
            next = stream.readBoundary();
        }
        received.add(parts);
        System.out.println("[FeedbackService] received " + parts.keySet() + " title: " + parts.get("title"));
        byte[] answer = "{\"code\":\"0\",\"message\":\"success\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
