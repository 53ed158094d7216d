/*
 * Part of the backend stand-in (see BackendServer): one request and its answer. Reads the path
 * segments, query, form fields, JSON body and the user of the `Authentication` token; writes the
 * app's envelopes ({"code":0,"message":..,"result":..}), HTML and files.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Exchange {

    /** Thrown to end a route once its answer is sent (e.g. by user() on a bad token). */
    public static class Halt extends RuntimeException {
        Halt() {
            super(null, null, false, false);
        }
    }

    public static final Gson GSON = new Gson();

    private final BackendServer server;
    private final HttpExchange http;
    private final String name;
    private final List<String> segments;
    private final Map<String, String> query;
    private String body;
    private Map<String, String> form;
    private boolean answered;

    Exchange(BackendServer server, HttpExchange http) {
        this.server = server;
        this.http = http;
        List<String> parts = new ArrayList<String>();
        for (String part : http.getRequestURI().getRawPath().split("/")) {
            if (!part.isEmpty()) parts.add(decode(part));
        }
        this.name = parts.isEmpty() ? "" : parts.get(0);
        this.segments = parts.isEmpty() ? Collections.<String>emptyList() : parts.subList(1, parts.size());
        this.query = parseUrlEncoded(http.getRequestURI().getRawQuery());
    }

    public BackendServer server() {
        return server;
    }

    public Store store() {
        return server.store();
    }

    public String method() {
        return http.getRequestMethod().toUpperCase();
    }

    /** The first path segment: the URL string's name. */
    public String name() {
        return name;
    }

    /** The path segments after the first (ids, sub-paths). */
    public List<String> segments() {
        return segments;
    }

    /** Segment i after the first, or null. */
    public String segment(int i) {
        return i < segments.size() ? segments.get(i) : null;
    }

    /** Segment i after the first as a number, or -1 when absent or not a number. */
    public int segmentInt(int i) {
        return toInt(segment(i), -1);
    }

    public String query(String key) {
        return query.get(key);
    }

    public String header(String key) {
        return http.getRequestHeaders().getFirst(key);
    }

    /** The raw body as UTF-8 text ("" when none). */
    public String body() {
        if (body == null) {
            try {
                InputStream in = http.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                body = "";
            }
        }
        return body;
    }

    /** A field of an application/x-www-form-urlencoded body (null when absent). */
    public String form(String key) {
        if (form == null) {
            // Told apart by the body, not the header: the app sets "application/json" on form bodies too.
            boolean json = body().trim().startsWith("{") || body().trim().startsWith("[");
            form = json ? new LinkedHashMap<String, String>() : parseUrlEncoded(body());
        }
        return form.get(key);
    }

    /** A form field as a number, or def when absent or not a number. */
    public int formInt(String key, int def) {
        return toInt(form(key), def);
    }

    /** The JSON body (JsonNull when empty). */
    public JsonElement json() {
        String text = body().trim();
        return text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
    }

    /** The JSON body as an object ({} when it is not one). */
    public JsonObject jsonObject() {
        JsonElement element = json();
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    public <T> T json(Class<T> type) {
        return GSON.fromJson(body(), type);
    }

    /** The token sent in the `Authentication` header (null when none). */
    public String token() {
        return header("Authentication");
    }

    /** The user the token belongs to, or null. */
    public User userOrNull() {
        return store().userByToken(token());
    }

    /** The user the token belongs to; a missing or unknown token is answered 401, code 1, and ends the route. */
    public User user() {
        User user = userOrNull();
        if (user == null) {
            fail(401, 1, "Sessão inválida. Entre novamente.");
            throw new Halt();
        }
        return user;
    }

    // ---- answers ----

    /** {"code":0,"message":""} */
    public void ok() {
        ok("");
    }

    /** {"code":0,"message":message} */
    public void ok(String message) {
        send(200, envelope(0, message));
    }

    /** {"code":0,"message":"","result":result} (an object, a list or a string: ResultStringEntity reads "result"). */
    public void result(Object result) {
        JsonObject envelope = envelope(0, "");
        envelope.add("result", GSON.toJsonTree(result));
        send(200, envelope);
    }

    /** A refusal the app shows: HTTP 200, {"code":code,"message":message}. */
    public void fail(int code, String message) {
        fail(200, code, message);
    }

    public void fail(int status, int code, String message) {
        send(status, envelope(code, message));
    }

    /** Any JSON answer (an envelope built by the route), HTTP 200. */
    public void json(Object answer) {
        send(200, answer);
    }

    public void html(String page) {
        send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    public static JsonObject envelope(int code, String message) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("message", message);
        return envelope;
    }

    private void send(int status, Object answer) {
        String text = answer instanceof JsonElement ? GSON.toJson((JsonElement) answer) : GSON.toJson(answer);
        send(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void send(int status, String contentType, byte[] bytes) {
        if (answered) throw new IllegalStateException("backend: answered twice");
        answered = true;
        try {
            http.getResponseHeaders().set("Content-Type", contentType);
            http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = http.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (IOException e) {
            // the app went away; nothing to answer
        }
    }

    boolean answered() {
        return answered;
    }

    // ---- parsing ----

    static Map<String, String> parseUrlEncoded(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!map.containsKey(key)) map.put(key, value);
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static int toInt(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---- small helpers the routes share ----

    /** The key's value of the object as text; null when the object, the key or its value is absent. */
    public static String text(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Text for comparing names: accents dropped, lower case, trimmed ("" for null). */
    public static String fold(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    /** Splits "1,2, 3" into its non-empty parts. */
    public static List<String> splitList(String s) {
        List<String> parts = new ArrayList<String>();
        if (s == null) return parts;
        for (String part : Arrays.asList(s.split(","))) {
            if (!part.trim().isEmpty()) parts.add(part.trim());
        }
        return parts;
    }
}
