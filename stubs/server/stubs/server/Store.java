// Part of the stand-in for the organization's portal server: the in-memory store, seeded from the
// one data file stubs/data/portal.json, and the changes the app makes to it.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One store per server: the data file's objects, changed in place by the services. */
public final class Store {

    private static final String DATA = "portal.json";
    private static final Pattern RELATIVE_DATE = Pattern.compile("@([+-]\\d+)d(\\d{2}):(\\d{2})");
    /** "@+15m": 15 minutes from when the data file was loaded (the minute it began). */
    private static final Pattern RELATIVE_MINUTES = Pattern.compile("@([+-]\\d+)m");
    private static final LocalDateTime LOADED = LocalDateTime.now().withSecond(0).withNano(0);
    static final DateTimeFormatter SERVER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    private final JsonObject root;
    private final AtomicInteger nextId = new AtomicInteger(100);
    private final java.util.Map<String, String> tickets = new java.util.HashMap<>();

    private Store(JsonObject root) {
        this.root = root;
    }

    /** Reads the data file from the class path (stubs/data is a test resource root), else from stubs/data. */
    static Store load() throws IOException {
        InputStream in = Store.class.getClassLoader().getResourceAsStream(DATA);
        if (in == null) {
            Path file = Paths.get("stubs", "data", DATA);
            in = Files.newInputStream(file);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Store(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    // region plain access

    public synchronized JsonObject organization() {
        return root.getAsJsonObject("organization");
    }

    synchronized JsonArray list(String name) {
        if (!root.has(name)) {
            root.add(name, new JsonArray());
        }
        return root.getAsJsonArray(name);
    }

    synchronized JsonObject object(String name) {
        return root.getAsJsonObject(name);
    }

    /** The items of a list that belong to a patient id, in data file order. */
    public synchronized List<JsonObject> forPatient(String list, String patientId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (patientId.equals(str(o, "patient"))) {
                result.add(o);
            }
        }
        return result;
    }

    /** The patient's current encounter ("encounters" in the data file: started, not ended), or null. */
    public synchronized JsonObject currentEncounter(String patientId) {
        for (JsonObject e : forPatient("encounters", patientId)) {
            if (millis(str(e, "start")) <= System.currentTimeMillis()
                    && (str(e, "end").isEmpty() || millis(str(e, "end")) > System.currentTimeMillis())) {
                return e;
            }
        }
        return null;
    }

    /** The item of a list with the given id, or null. */
    public synchronized JsonObject byId(String list, String id) {
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && o.get("id").getAsString().equalsIgnoreCase(id == null ? "" : id)) {
                return o;
            }
        }
        return null;
    }

    public JsonObject patient(String id) {
        return byId("patients", id);
    }

    public JsonObject provider(String id) {
        JsonObject p = byId("providers", id);
        return p != null ? p : new JsonObject();
    }

    String newId(String prefix) {
        return prefix + nextId.incrementAndGet();
    }

    // endregion

    // region users and sessions

    /** The user with this username (any case), or null. */
    public synchronized JsonObject user(String username) {
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (str(u, "username").equalsIgnoreCase(username == null ? "" : username.trim())) {
                return u;
            }
        }
        return null;
    }

    /** A new session ticket for a user who logged in. */
    synchronized String issueTicket(JsonObject user) {
        String ticket = newId("TICKET-") + "-" + Long.toHexString(System.nanoTime());
        tickets.put(ticket, str(user, "username"));
        return ticket;
    }

    /** Ends the session of the ticket the Authorization header carries (logout). */
    public synchronized void endSession(String authorization) {
        if (authorization != null) {
            tickets.keySet().removeIf(authorization::contains);
        }
    }

    /** Whether a session ticket is open for the user. */
    public synchronized boolean hasSession(String username) {
        return tickets.containsValue(username);
    }

    /**
     * The user of a request: the one whose ticket the Authorization header carries ("MyChart
     * username:ticket:method" from the XML services, "MyChart token" from the JSON ones), else the
     * user it names, else the first user.
     */
    synchronized JsonObject userOf(String authorization) {
        if (authorization != null) {
            for (java.util.Map.Entry<String, String> t : tickets.entrySet()) {
                if (authorization.contains(t.getKey())) {
                    return user(t.getValue());
                }
            }
            String value = authorization.replaceFirst("^\\S+\\s+", "");
            int colon = value.indexOf(':');
            JsonObject u = user(colon > 0 ? value.substring(0, colon) : value);
            if (u != null) {
                return u;
            }
        }
        return list("users").get(0).getAsJsonObject();
    }

    /** The patient ids a user reaches, in patient index order: the user's own record, then the proxy ones. */
    synchronized List<String> accesses(JsonObject user) {
        List<String> ids = new ArrayList<>();
        ids.add(str(user, "patient"));
        if (user.has("proxyOf")) {
            for (JsonElement e : user.getAsJsonArray("proxyOf")) {
                ids.add(e.getAsString());
            }
        }
        return ids;
    }

    /** The patient id of a patient index for the user (index -1 = the user's own record). */
    String patientAt(JsonObject user, int index) {
        List<String> ids = accesses(user);
        return index >= 0 && index < ids.size() ? ids.get(index) : ids.get(0);
    }

    // endregion

    // region values

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** A data-file date: "@+7d09:30" is 7 days from today at 09:30; anything else is read as yyyy-MM-ddTHH:mm:ss. */
    static LocalDateTime date(String value) {
        Matcher minutes = RELATIVE_MINUTES.matcher(value == null ? "" : value);
        if (minutes.matches()) {
            // counted from the time the store was loaded, so the item keeps one time while the server runs
            return LOADED.plusMinutes(Integer.parseInt(minutes.group(1)));
        }
        Matcher m = RELATIVE_DATE.matcher(value == null ? "" : value);
        if (m.matches()) {
            return LocalDate.now().plusDays(Integer.parseInt(m.group(1)))
                    .atTime(LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
        }
        return LocalDateTime.parse(value, SERVER_DATE);
    }

    /** A data-file date in the XML services' format, yyyy-MM-ddTHH:mm:ss. */
    static String xmlDate(String value) {
        return date(value).format(SERVER_DATE);
    }

    /** A data-file date in the JSON services' format, /Date(millis)/. */
    static String jsonDate(String value) {
        return "/Date(" + millis(value) + ")/";
    }

    static long millis(String value) {
        return date(value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Now as a data-file date. */
    static String now() {
        return LocalDateTime.now().withNano(0).format(SERVER_DATE);
    }

    // endregion
}
