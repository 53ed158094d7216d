/*
 * Part of the backend stand-in (see BackendServer): everything it keeps, in memory. Users and
 * their tokens, id counters, global tables, stored files, notifications, and the seed catalogues
 * read from backend/data/<name>.json on the class path. clear() empties it all (BackendServer.reset).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final Map<String, Integer> counters = new HashMap<String, Integer>();
    private final Map<String, Map<Integer, Object>> tables = new HashMap<String, Map<Integer, Object>>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, JsonElement> seeds = new HashMap<String, JsonElement>();
    /** Free settings (e.g. "version"), read from data/settings.json; tests may change them. */
    public final Map<String, String> settings = new HashMap<String, String>();
    private String baseUrl;

    Store() {
        clear();
    }

    synchronized void clear() {
        users.clear();
        tokens.clear();
        counters.clear();
        tables.clear();
        files.clear();
        seeds.clear();
        settings.clear();
        for (Map.Entry<String, JsonElement> e : seed("settings").getAsJsonObject().entrySet()) {
            settings.put(e.getKey(), e.getValue().getAsString());
        }
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // ---- ids and tables ----

    /** The next id of the named counter: 1, 2, 3 ... */
    public synchronized int nextId(String counter) {
        Integer last = counters.get(counter);
        int next = last == null ? 1 : last + 1;
        counters.put(counter, next);
        return next;
    }

    /** The global table of the given name (id → thing, in insertion order), created when first asked. */
    @SuppressWarnings("unchecked")
    public synchronized <T> Map<Integer, T> table(String name) {
        Map<Integer, Object> table = tables.get(name);
        if (table == null) {
            table = new LinkedHashMap<Integer, Object>();
            tables.put(name, table);
        }
        return (Map<Integer, T>) (Map<Integer, ?>) table;
    }

    // ---- users and tokens ----

    public synchronized User createUser(String name, String email, String password, int cityId) {
        User user = new User(nextId("user"));
        user.name = name;
        user.email = email;
        user.password = password;
        user.cityId = cityId;
        users.put(user.id, user);
        return user;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized List<User> users() {
        return new ArrayList<User>(users.values());
    }

    /** The user with this e-mail (ignoring case), or null; empty e-mails match nobody. */
    public synchronized User userByEmail(String email) {
        if (email == null || email.trim().isEmpty()) return null;
        for (User user : users.values()) {
            if (user.email != null && user.email.trim().equalsIgnoreCase(email.trim())) return user;
        }
        return null;
    }

    public synchronized User userByFacebookId(String facebookId) {
        if (facebookId == null || facebookId.isEmpty()) return null;
        for (User user : users.values()) {
            if (facebookId.equals(user.facebookId)) return user;
        }
        return null;
    }

    /** Issues a new token for the user (earlier ones stay valid). */
    public synchronized String issueToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    public synchronized User userByToken(String token) {
        return token == null ? null : tokens.get(token.trim());
    }

    // ---- notifications (NotificationEntity keys) ----

    /** Adds a notification to the user's list (newest first); image may be null. */
    public synchronized void notify(User user, String title, String description, String image) {
        JsonObject notification = new JsonObject();
        notification.addProperty("id", String.valueOf(nextId("notification")));
        notification.addProperty("titulo", title);
        notification.addProperty("descricao", description);
        if (image != null) notification.addProperty("imagem", image);
        Map<Integer, JsonObject> list = user.table("notifications");
        list.put(notification.get("id").getAsInt(), notification);
    }

    /** The user's notifications, newest first. */
    public synchronized List<JsonObject> notifications(User user) {
        List<JsonObject> list = new ArrayList<JsonObject>(user.<JsonObject>table("notifications").values());
        Collections.reverse(list);
        return list;
    }

    // ---- seeds ----

    /** A copy of the seed file backend/data/<name>.json. */
    public synchronized JsonElement seed(String name) {
        JsonElement seed = seeds.get(name);
        if (seed == null) {
            InputStream in = Store.class.getResourceAsStream("/backend/data/" + name + ".json");
            if (in == null) throw new IllegalStateException("backend: no seed file backend/data/" + name + ".json");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            seeds.put(name, seed);
        }
        return seed.deepCopy();
    }

    /** The objects of a seed file holding a JSON array. */
    public List<JsonObject> seedList(String name) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement element : seed(name).getAsJsonArray()) list.add(element.getAsJsonObject());
        return list;
    }

    /** The objects of the array under `key` of a seed file holding a JSON object (a catalogue of several). */
    public List<JsonObject> seedList(String name, String key) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement element : seed(name).getAsJsonObject().getAsJsonArray(key)) list.add(element.getAsJsonObject());
        return list;
    }

    /** The object of seedList(name, key) whose "id" is the given one (compared as text), or null. */
    public JsonObject seedItem(String name, String key, String id) {
        for (JsonObject item : seedList(name, key)) {
            if (item.get("id").getAsString().equals(id)) return item;
        }
        return null;
    }

    /** The object of a seed array whose key `key` has the given value (compared as text), or null. */
    public JsonObject seedFind(String name, String key, Object value) {
        for (JsonObject object : seedList(name)) {
            if (object.has(key) && object.get(key).getAsString().equals(String.valueOf(value))) return object;
        }
        return null;
    }

    /** The name of the city with this id (the app's city list), or null. */
    public String cityName(int cityId) {
        JsonObject city = seedFind("cities", "id", cityId);
        return city == null ? null : city.get("nome").getAsString();
    }

    // ---- files ----

    /**
     * Stores an image the app sent as "data:image/jpeg;base64,..." (or bare base64) and returns its
     * URL under /files/. Returns null when the text is empty or not base64.
     */
    public String saveImage(String dataUri) {
        if (dataUri == null || dataUri.trim().isEmpty()) return null;
        String text = dataUri.trim();
        String extension = "jpg";
        if (text.startsWith("data:")) {
            int comma = text.indexOf(',');
            if (comma < 0) return null;
            String type = text.substring(5, comma);
            if (type.startsWith("image/png")) extension = "png";
            text = text.substring(comma + 1);
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bytes.length == 0) return null;
        return saveFile(bytes, extension);
    }

    /** Stores bytes as a new file with the given extension and returns its URL under /files/. */
    public synchronized String saveFile(byte[] bytes, String extension) {
        String name = nextId("file") + "-" + UUID.randomUUID().toString().substring(0, 8) + "." + extension;
        files.put(name, bytes);
        return baseUrl + "/files/" + name;
    }

    /** Stores bytes under the given name (e.g. "boleto-123.pdf", replacing one of that name); returns its URL under /files/. */
    public synchronized String saveFileAs(String name, byte[] bytes) {
        files.put(name, bytes);
        return baseUrl + "/files/" + name;
    }

    /** The bytes of a stored file, by name or by its URL; null when unknown. */
    public synchronized byte[] file(String nameOrUrl) {
        if (nameOrUrl == null) return null;
        return files.get(nameOrUrl.substring(nameOrUrl.lastIndexOf('/') + 1));
    }

    void serveFile(Exchange ex) {
        String name = ex.segment(0);
        byte[] bytes = file(name);
        if (bytes == null) {
            ex.send(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = "application/octet-stream";
        if (name.endsWith(".jpg")) type = "image/jpeg";
        else if (name.endsWith(".png")) type = "image/png";
        else if (name.endsWith(".pdf")) type = "application/pdf";
        else if (name.endsWith(".html")) type = "text/html; charset=utf-8";
        ex.send(200, type, bytes);
    }
}
