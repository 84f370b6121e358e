/**
 * Stand-in for the IoT account API (sign-up with a confirmation code, confirm, resend, forgot/reset
 * password, sign-in, sign-out, look-up, skill enable): POST /api/{call} with a JSON body, answered
 * {code, message, result {username, email, userStatus}} (code "0" on success; sign-in adds a token).
 * Users live in memory from each start of the cloud; every code issued is printed and can be read
 * with code(username).
 */
package standin.cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IotService {
    private static final Map<String, User> users = new ConcurrentHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private static class User {
        String username;
        String password;
        boolean confirmed;
        boolean skillEnabled;
        String code;
    }

    public static void register(HttpServer server) {
        users.clear();
        sessions.clear();
        server.createContext("/api/", IotService::handle);
    }

    /** The last confirmation or reset code issued to the user, or null. */
    public static String code(String username) {
        User user = users.get(username);
        return user == null ? null : user.code;
    }

    public static boolean skillEnabled(String username) {
        User user = users.get(username);
        return user != null && user.skillEnabled;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String session = auth == null ? null : sessions.get(auth.replace("Bearer ", ""));
        User user = users.get(text(body, "username"));
        JsonObject answer;
        switch (call) {
            case "signup":
                if (user != null) {
                    answer = error("1", "User already exists");
                    break;
                }
                user = new User();
                user.username = text(body, "username");
                user.password = text(body, "password");
                users.put(user.username, user);
                issueCode(user, "confirmation");
                answer = ok(user);
                break;
            case "confirm":
                answer = user == null ? noUser() : !text(body, "code").equals(user.code) ? badCode() : confirm(user);
                break;
            case "resend":
            case "forgot":
                if (user != null) {
                    issueCode(user, call.equals("resend") ? "confirmation" : "password reset");
                }
                answer = user == null ? noUser() : ok(user);
                break;
            case "reset":
                if (user != null && text(body, "code").equals(user.code)) {
                    user.password = text(body, "password");
                    user.code = null;
                    answer = ok(user);
                } else {
                    answer = user == null ? noUser() : badCode();
                }
                break;
            case "signin":
                if (user == null || !text(body, "password").equals(user.password)) {
                    answer = error("2", "Incorrect username or password.");
                } else if (!user.confirmed) {
                    answer = error("2", "User is not confirmed.");
                } else {
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, user.username);
                    answer = ok(user);
                    answer.addProperty("token", token);
                }
                break;
            case "signout":
                answer = session == null ? notSignedIn() : ok(users.get(session));
                if (session != null) {
                    sessions.remove(auth.replace("Bearer ", ""));
                }
                break;
            case "lookup":
                if (user == null) {
                    user = users.get(text(body, "email"));
                }
                answer = user == null ? noUser() : ok(user);
                break;
            case "skill":
                if (session != null) {
                    users.get(session).skillEnabled = body.get("enable").getAsBoolean();
                }
                answer = session == null ? notSignedIn() : ok(users.get(session));
                break;
            default:
                answer = error("4", "Unknown call " + call);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static void issueCode(User user, String kind) {
        user.code = String.format("%06d", random.nextInt(1000000));
        System.out.println("[IotService] " + kind + " code for " + user.username + ": " + user.code);
    }

    private static JsonObject confirm(User user) {
        user.confirmed = true;
        user.code = null;
        return ok(user);
    }

    private static JsonObject ok(User user) {
        JsonObject result = new JsonObject();
        result.addProperty("username", user.username);
        result.addProperty("email", user.username);
        result.addProperty("userStatus", user.confirmed ? "CONFIRMED" : "UNCONFIRMED");
        JsonObject answer = error("0", "success");
        answer.add("result", result);
        return answer;
    }

    private static JsonObject noUser() {
        return error("1", "User does not exist.");
    }

    private static JsonObject badCode() {
        return error("3", "Invalid verification code provided, please try again.");
    }

    private static JsonObject notSignedIn() {
        return error("2", "User is not signed in.");
    }

    private static JsonObject error(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }
}
