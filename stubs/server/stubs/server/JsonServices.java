// Part of the stand-in for the organization's portal server: the JSON web services (core.webservice,
// built from each module's @WebRequest interfaces: base + _YYYY + /index/ + name, JSON in and out).
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Locale;

import static stubs.server.Store.bool;
import static stubs.server.Store.jsonDate;
import static stubs.server.Store.str;

/** The JSON services, by lower-case service name (namespace and patient index taken off). */
final class JsonServices {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** The home page menu: feature, label (epichttp://feature opens it in the app). */
    private static final String[][] MENU = {
            {"messages", "Messages"}, {"testresults", "Test Results"}, {"medications", "Medications"},
            {"appointments", "Appointments"}, {"billing", "Billing"}, {"todo", "To Do"},
            {"trackmyhealth", "Track My Health"}, {"careteam", "Care Team"}, {"education", "Education"},
            {"insurance", "Insurance"}, {"healthsummary", "Health Summary"}, {"accountsettings", "Account Settings"}};

    private final Store store;

    JsonServices(Store store) {
        this.store = store;
    }

    StubServer.Reply answer(StubServer.Request r) {
        String n = r.name;
        JsonObject in = body(r);
        JsonElement out;
        switch (n) {
            case "homepage/getmenus":
                out = menus(r);
                break;
            case "homepage/getmixeditemfeed":
                out = feed(r);
                break;
            case "homepage/auditmenuactions":
            case "setvideohandled":
            case "logvideoview":
                out = new JsonObject();
                break;
            case "testresults/list":
                out = testResults(r);
                break;
            default:
                out = n.startsWith("testlist") ? testResults(r) : null;
                break;
        }
        if (out == null && n.startsWith("homepage/")) {
            // homepage/{index}/{action}: a feed action, answered with an empty feed
            out = new JsonObject();
        }
        return out == null ? null : StubServer.Reply.json(GSON.toJson(out));
    }

    // region helpers

    private static JsonObject body(StubServer.Request r) {
        try {
            JsonElement e = r.body.isBlank() ? null : JsonParser.parseString(r.body);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private JsonObject user(StubServer.Request r) {
        return store.userOf(r.authorization);
    }

    private String patientId(StubServer.Request r) {
        return store.patientAt(user(r), r.index);
    }

    private static JsonObject keyValue(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("Key", key);
        o.add("Value", value);
        return o;
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            String k = (String) keysAndValues[i];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else {
                o.addProperty(k, v == null ? null : String.valueOf(v));
            }
        }
        return o;
    }

    // endregion

    // region home page

    /** homepage/getmenus: one menu group per patient the user reaches, keyed by the patient's account id. */
    private JsonObject menus(StubServer.Request r) {
        JsonArray menus = new JsonArray();
        JsonArray shortcuts = new JsonArray();
        JsonArray titles = new JsonArray();
        for (String id : store.accesses(user(r))) {
            String account = str(store.patient(id), "accountId");
            JsonArray items = new JsonArray();
            for (String[] m : MENU) {
                JsonArray apps = new JsonArray();
                apps.add("MYCHART");
                items.add(obj("Id", m[0], "Name", m[1], "ActivityDescriptor", "epichttp://" + m[0],
                        "IconDescriptor", m[0], "ColorHex", 0, "Synonyms", new JsonArray(), "Applications", apps));
            }
            JsonArray groups = new JsonArray();
            groups.add(obj("Id", "main", "Name", "Menu", "Items", items));
            menus.add(keyValue(account, groups));
            JsonArray quick = new JsonArray();
            for (int i = 0; i < 4; i++) {
                quick.add(items.get(i));
            }
            shortcuts.add(keyValue(account, quick));
            titles.add(keyValue(account, new com.google.gson.JsonPrimitive("Menu")));
        }
        return obj("Menus", menus, "Shortcuts", shortcuts, "MenuTitlesDisplayText", titles,
                "PersonsHideCovidQuickAccess", new JsonArray());
    }

    /** homepage/getmixeditemfeed: per patient, the unread messages and the upcoming visits. */
    private JsonObject feed(StubServer.Request r) {
        JsonArray subjects = new JsonArray();
        for (String id : store.accesses(user(r))) {
            JsonArray items = new JsonArray();
            for (JsonObject m : store.forPatient("messages", id)) {
                if ("inbox".equals(str(m, "folder")) && !bool(m, "read")) {
                    items.add(obj("__type", "MessageFeedItem", "Identifier", str(m, "id"),
                            "DisplayText", str(m, "subject"), "SubjectDisplayText", str(m, "subject"),
                            "SenderDisplayText", str(store.provider(str(m, "from")), "name"),
                            "BodyPreviewDisplayText", str(m, "body"), "HasNoPreview", false, "Priority", 1.0,
                            "PrimaryAction", obj("Uri", "epichttp://messages", "UriDisplayText", "Read message", "UriType", 0)));
                }
            }
            for (JsonObject a : store.forPatient("appointments", id)) {
                if (Store.millis(str(a, "date")) > System.currentTimeMillis()) {
                    items.add(obj("__type", "FeedItem", "Identifier", str(a, "id"),
                            "DisplayText", str(a, "visitType") + " with " + str(store.provider(str(a, "provider")), "name"),
                            "Priority", 2.0,
                            "PrimaryAction", obj("Uri", "epichttp://appointments", "UriDisplayText", "View details", "UriType", 0)));
                }
            }
            subjects.add(obj("AccountID", str(store.patient(id), "accountId"), "FeedItems", items));
        }
        return obj("Subjects", subjects);
    }

    // endregion

    // region test results

    /** _2017/{index}/TestResults/List (POST) and {index}/testList/{continuation} (GET): the patient's results, newest first. */
    private JsonObject testResults(StubServer.Request r) {
        List<JsonObject> results = store.forPatient("testResults", patientId(r));
        results.sort((a, b) -> Long.compare(Store.millis(str(b, "date")), Store.millis(str(a, "date"))));
        JsonArray list = new JsonArray();
        for (JsonObject t : results) {
            boolean abnormal = false;
            for (JsonElement c : t.getAsJsonArray("components")) {
                abnormal |= !str(c.getAsJsonObject(), "flag").isEmpty();
            }
            JsonObject provider = store.provider(str(t, "provider"));
            list.add(obj("ObjectID", str(t, "id"), "Name", str(t, "name"),
                    "DAT", Store.xmlDate(str(t, "date")), "OrderedBy", str(provider, "name"), "Status", "Final",
                    "IsAbnormal", abnormal, "ResultType", "LAB", "IsResultTimeNull", false,
                    "Read", bool(t, "read"), "Organization", organization(),
                    "PreviewBody", "", "PreviewName", str(provider, "name"), "PreviewProviderPhotoURL", "",
                    "HasPreviewProviderPhotoOnBlob", false, "PreviewProviderID", str(t, "provider"),
                    "HideDetails", false, "ResultDate", jsonDate(str(t, "date"))));
        }
        return obj("TestList", list, "nextLabMap", new JsonArray(), "NextLabLink", "", "ResultVisibility", "");
    }

    /** The organization of this server as the JSON services name it (not an external one). */
    private JsonObject organization() {
        JsonObject org = store.organization();
        return obj("OrganizationName", str(org, "name"), "IsExternal", false, "OrganizationID", str(org, "OrgID"),
                "LogoUrl", "", "OrganizationLinkType", 0);
    }

    // endregion
}
