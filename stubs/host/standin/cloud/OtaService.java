/**
 * Stand-in for the maker's OTA service: GET /apiv1/bt/checkota (signed with AWS Signature Version 4
 * by the app's access/secret key) answered from a firmware catalogue folder, one folder per project
 * with release.json and the firmware files, served under /apiv1/bt/firmware/{project}/{name}.
 * A firmware file starts with a line naming the versions it carries ("main=..;sub=.." or "dsp=..").
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentalia.lpvr.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OtaService {
    private static File catalogue;
    private static int port;

    public static void register(HttpServer server) throws IOException {
        catalogue = Files.createTempDirectory("ota-catalogue").toFile();
        port = server.getAddress().getPort();
        server.createContext("/apiv1/bt/checkota", OtaService::check);
        server.createContext("/apiv1/bt/firmware/", OtaService::firmware);
    }

    /** Puts a release of project in the catalogue, with a generated firmware file for each name. */
    public static void publish(String project, String mainVersion, String subVersion, String dspVersion, String... files)
            throws IOException {
        File folder = new File(catalogue, project.toLowerCase());
        folder.mkdirs();
        JsonObject release = new JsonObject();
        release.addProperty("remoteMainVersion", mainVersion);
        release.addProperty("remoteSubVersion", subVersion);
        release.addProperty("remoteDspVersion", dspVersion);
        release.addProperty("releaseDate", LocalDate.now().toString());
        JsonObject note = new JsonObject();
        note.addProperty("en", "Firmware " + mainVersion + " / " + subVersion + ", DSP " + dspVersion);
        release.add("releaseNote", note);
        JsonArray names = new JsonArray();
        for (String name : files) {
            names.add(name);
            boolean dsp = name.toLowerCase().contains("cxdish_pack") || name.toLowerCase().contains("zentalia_sa3_pack");
            byte[] header = ((dsp ? "dsp=" + dspVersion : "main=" + mainVersion + ";sub=" + subVersion) + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[3000 + new Random(name.hashCode()).nextInt(2000)];
            new Random(name.hashCode() ^ mainVersion.hashCode()).nextBytes(data);
            System.arraycopy(header, 0, data, 0, header.length);
            Files.write(new File(folder, name).toPath(), data);
        }
        release.add("files", names);
        Files.write(new File(folder, "release.json").toPath(), release.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("ota catalogue: " + project + " main " + mainVersion + " sub " + subVersion + " dsp " + dspVersion);
    }

    /** Takes one firmware file away, so its download fails. */
    public static void deleteFile(String project, String name) {
        new File(new File(catalogue, project.toLowerCase()), name).delete();
    }

    private static void check(HttpExchange exchange) throws IOException {
        TreeMap<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        if (!signed(exchange, query)) {
            reply(exchange, 403, "{\"message\":\"The request signature we calculated does not match the signature you provided.\"}");
            return;
        }
        File release = new File(new File(catalogue, String.valueOf(query.get("project"))), "release.json");
        if (!release.exists()) {
            reply(exchange, 200, "{\"status\":1,\"message\":\"Non-existent\"}");
            return;
        }
        JsonObject answer = JsonParser.parseString(new String(Files.readAllBytes(release.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        answer.addProperty("status", 0);
        answer.addProperty("project", query.get("project"));
        answer.addProperty("hasUpdate", newer(answer.get("remoteMainVersion").getAsString(), query.get("mainversion"))
                || newer(answer.get("remoteSubVersion").getAsString(), query.get("subversion"))
                || newer(answer.get("remoteDspVersion").getAsString(), query.get("dspversion")));
        JsonArray urls = new JsonArray();
        for (JsonElement name : answer.remove("files").getAsJsonArray()) {
            urls.add("http://127.0.0.1:" + port + "/apiv1/bt/firmware/" + query.get("project") + "/" + name.getAsString());
        }
        answer.add("firmwareUrl", urls);
        reply(exchange, 200, answer.toString());
    }

    private static void firmware(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/apiv1/bt/firmware/".length()).split("/");
        File file = new File(new File(catalogue, parts[0]), parts.length == 2 ? parts[1] : "");
        if (parts.length != 2 || parts[1].equals("release.json") || !file.isFile()) {
            reply(exchange, 404, "Not Found");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Numeric, part by part; a version that does not parse is never newer nor older. */
    static boolean newer(String remote, String current) {
        try {
            String[] a = remote.split("\\.");
            String[] b = current.split("\\.");
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                int diff = (i < a.length ? Integer.parseInt(a[i]) : 0) - (i < b.length ? Integer.parseInt(b[i]) : 0);
                if (diff != 0) {
                    return diff > 0;
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        return false;
    }

    private static boolean signed(HttpExchange exchange, TreeMap<String, String> query) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String amzDate = exchange.getRequestHeaders().getFirst("X-Amz-Date");
        // Only the header form of AWS Signature Version 4 is accepted, and Credential must follow
        // a single space. AWS also accepts presigned requests that carry the signature in the
        // query string; those are refused here.
        if (authorization == null || amzDate == null || !authorization.startsWith("AWS4-HMAC-SHA256 Credential=")) {
            return false;
        }
        try {
            String credential = authorization.substring(28, authorization.indexOf(','));
            String accessKey = credential.substring(0, credential.indexOf('/'));
            String scope = credential.substring(credential.indexOf('/') + 1);
            String[] scopeParts = scope.split("/");
            // The scope's date is only matched against X-Amz-Date, and region and service are not
            // checked. AWS also rejects a request whose X-Amz-Date is more than about 15 minutes
            // from its own clock, which this stub never checks.
            if (!accessKey.equals(RuntimeEnvironment.getApplication().getString(R.string.access_key))
                    || !scopeParts[0].equals(amzDate.substring(0, 8))) {
                return false;
            }
            List<String> pairs = new ArrayList<>();
            // The TreeMap orders parameters by their decoded names, while Signature Version 4
            // sorts them by their encoded names. The two orders agree only when no name needs
            // encoding.
            query.forEach((name, value) -> pairs.add(encode(name) + "=" + encode(value)));
            String canonical = "GET\n" + exchange.getRequestURI().getRawPath() + "\n" + String.join("&", pairs)
                    + "\nhost:" + exchange.getRequestHeaders().getFirst("Host") + "\nx-amz-date:" + amzDate
                    + "\n\nhost;x-amz-date\n" + hex(MessageDigest.getInstance("SHA-256").digest(new byte[0]));
            String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                    + hex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
            byte[] key = ("AWS4" + RuntimeEnvironment.getApplication().getString(R.string.secret_key)).getBytes(StandardCharsets.UTF_8);
            for (String part : scopeParts) {
                key = hmac(key, part);
            }
            // The signed headers must be exactly host;x-amz-date and must end the header.
            // Signature Version 4 lets a client sign further headers such as content-type, and
            // such a request fails here.
            return authorization.endsWith("SignedHeaders=host;x-amz-date, Signature=" + hex(hmac(key, toSign)));
        } catch (Exception e) {
            return false;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
