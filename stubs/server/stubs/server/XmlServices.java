// Part of the stand-in for the organization's portal server: the organization directory and the
// XML web services (utilities/LoginWebService, CustomAsyncTask: server + namespace + /index/ + name).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.server.Store.bool;
import static stubs.server.Store.str;
import static stubs.server.Store.xmlDate;

/** The XML services, by lower-case service name (namespace and patient index taken off). */
final class XmlServices {

    private final Store store;
    private final StubServer server;

    XmlServices(Store store, StubServer server) {
        this.store = store;
        this.server = server;
    }

    // region xml writing

    /** A tiny XML writer: elements with escaped text. */
    static final class X {
        private final StringBuilder sb = new StringBuilder();

        /** The root element in the MyChart namespace of the request's year. */
        static X root(String tag, String year) {
            X x = new X();
            x.sb.append('<').append(tag).append(" xmlns=\"urn:Epic-com:MyChartMobile.").append(year)
                    .append(".Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
            return x;
        }

        static X plain(String tag) {
            return new X().open(tag);
        }

        X open(String tag) {
            sb.append('<').append(tag).append('>');
            return this;
        }

        X close(String tag) {
            sb.append("</").append(tag).append('>');
            return this;
        }

        X el(String tag, Object value) {
            if (value == null) {
                sb.append('<').append(tag).append(" i:nil=\"true\"/>");
                return this;
            }
            return open(tag).text(String.valueOf(value)).close(tag);
        }

        X text(String s) {
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '&': sb.append("&amp;"); break;
                    case '"': sb.append("&quot;"); break;
                    default: sb.append(c);
                }
            }
            return this;
        }

        /** A list of strings, each in its own item element. */
        X strings(String tag, String itemTag, Iterable<JsonElement> items) {
            open(tag);
            for (JsonElement e : items) {
                el(itemTag, e.getAsString());
            }
            return close(tag);
        }

        StubServer.Reply reply(String rootTag) {
            return StubServer.Reply.xml(close(rootTag).sb.toString());
        }
    }

    /** The text of the first element with this local name in a request body, or "". */
    static String value(String body, String tag) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + tag + ">",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(body);
        return m.find() ? unescape(m.group(1).trim()) : "";
    }

    /** The texts of every element with this local name in a request body. */
    static java.util.List<String> values(String body, String tag) {
        java.util.List<String> result = new java.util.ArrayList<>();
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + tag + ">",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(body);
        while (m.find()) {
            result.add(unescape(m.group(1).trim()));
        }
        return result;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    // endregion

    // region dispatch

    StubServer.Reply answer(StubServer.Request r) {
        String n = r.name;
        switch (n) {
            // login (LoginWebService.loginInternal, AuthenticationService2)
            case "authenticate":
            case "token/authenticate":
            case "auth/device/authenticate":
                return authenticate(r);
            case "patientaccesses":
                return patientAccesses(r);
            case "patientinformation":
                return patientInformation(r);
            case "termsconditions":
            case "proxydisclaimer":
                return X.root("string", r.year).text("").reply("string");
            case "accepttermsconditions":
            case "logout":
            case "updateticket":
            case "logaudit":
            case "setaffiliatebranding":
                return ok(r);
            case "alerts":
                return alerts(r);
            // messages (messages/MessageService, ComposeActivity)
            case "inboxlist":
            case "messages/getinboxmessagelist":
                return messageList(r);
            case "messagedetail":
            case "messages/messagedetail":
                return messageDetail(r);
            case "medicaladvice/settings":
                return messageRecipients(r);
            case "messages/send":
                return sendMessage(r);
            case "deletemessages":
                return deleteMessages(r);
            // test results (testresults/TestResultDetailActivity; the list is a JSON service)
            case "testdetail":
                return testDetail(r);
            // medications (medications/MedicationsTabFragment, MedRefillActivity)
            case "clinicalinfo/medications":
            case "medications":
                return medications(r);
            case "preferredpharmacies":
            case "medications/getpreferredpharmacies":
                return pharmacies(r);
            case "medication/refillrequest":
                return refillRequest(r);
            default:
                break;
        }
        if (n.startsWith("customstrings") || n.startsWith("customfeatures") || n.startsWith("customlinks")) {
            return X.root("dict", r.year).reply("dict");
        }
        return null;
    }

    private StubServer.Reply ok(StubServer.Request r) {
        return X.root("Response", r.year).el("Success", "true").reply("Response");
    }

    private JsonObject user(StubServer.Request r) {
        return store.userOf(r.authorization);
    }

    private JsonObject patient(StubServer.Request r) {
        JsonObject user = user(r);
        return store.patient(store.patientAt(user, r.index));
    }

    // endregion

    // region directory and login

    /** orginfo.xml: the organization directory with the one organization, its url this server's web services. */
    StubServer.Reply orgInfo(StubServer server) {
        JsonObject org = store.organization();
        X x = X.plain("ArrayOfWebServer");
        x.open("WebServer");
        for (String key : new String[] {"OrgID", "name", "MyChartBrandName", "country", "locations", "WebsiteName", "loginIDlabel", "loginPWlabel"}) {
            x.el(key, str(org, key));
        }
        x.el("url", server.url() + StubServer.API);
        x.open("ArrayOfOptions");
        x.open("Option").el("key", "USENEWHOMEPAGE").el("value", "true").close("Option");
        x.close("ArrayOfOptions");
        x.close("WebServer");
        x.el("ReportAddress", server.url() + StubServer.API + "/Report");
        x.el("ConnectionTestTimeout", "500");
        return StubServer.Reply.xml(x.close("ArrayOfWebServer").sb.toString());
    }

    /**
     * authenticate (password), token/authenticate (token = password), auth/device/authenticate:
     * checks the password; a wrong one gets Status Failed, the server's login error.
     */
    private StubServer.Reply authenticate(StubServer.Request r) {
        String username = value(r.body, "Username");
        String password = value(r.body, "Password");
        if (password.isEmpty()) {
            password = value(r.body, "Token");
        }
        if (password.isEmpty()) {
            password = value(r.body, "AuthenticationToken");
        }
        JsonObject user = store.user(username);
        X x = X.root("AuthenticateResponse", r.year);
        if (user == null || !str(user, "password").equals(password)) {
            return x.el("Status", "Failed").el("CanRedirectToPasswordReset", "false")
                    .el("MaxPasswordResetTriesReached", "false").reply("AuthenticateResponse");
        }
        JsonObject patient = store.patient(str(user, "patient"));
        x.el("Status", "Success");
        x.el("Ticket", store.newId("TICKET-" + str(user, "username") + "-"));
        x.el("TicketTimeout", str(user, "ticketTimeout"));
        x.el("DeviceTimeout", str(user, "deviceTimeout"));
        x.el("ShowTerms", "DoNotShow");
        x.el("IsPatient", "true");
        x.el("AccountID", str(patient, "accountId"));
        x.el("Name", str(patient, "name"));
        x.el("LegalName", str(patient, "legalName"));
        x.el("DisplayName", str(patient, "name"));
        x.el("ColorIndex", str(patient, "colorIndex"));
        x.el("HomeUrl", "");
        x.el("AuthUsername", str(user, "username"));
        x.strings("EnabledFeatures", "string", patient.getAsJsonArray("features"));
        x.open("DisabledFeatures").close("DisabledFeatures");
        x.el("ReadOnlyServer", "false");
        x.el("TwoFactorStatus", "Disabled");
        // the server's feature bits, from the data file (2016 ALERTS 0x8, 2017 H2G_ENABLED 0x20, 2018 SENT_MESSAGES 0x2)
        JsonObject available = user.has("availableFeatures") ? user.getAsJsonObject("availableFeatures") : new JsonObject();
        for (int year = 2011; year <= 2021; year++) {
            x.el("Available" + year + "Features", available.has("" + year) ? available.get("" + year).getAsString() : "0");
        }
        return x.reply("AuthenticateResponse");
    }

    /** patientAccesses: the proxy records the user reaches (the user's own record is taken from the login). */
    private StubServer.Reply patientAccesses(StubServer.Request r) {
        JsonObject user = user(r);
        List<String> ids = store.accesses(user);
        X x = X.root("GetPatientAccessesResponse", r.year).open("PatientAccesses");
        for (String id : ids.subList(1, ids.size())) {
            JsonObject p = store.patient(id);
            x.open("PatientAccess")
                    .el("AccountID", str(p, "accountId"))
                    .el("Name", str(p, "name"))
                    .el("LegalName", str(p, "legalName"))
                    .el("DisplayName", str(p, "name"))
                    .el("Status", "active")
                    .el("ColorIndex", str(p, "colorIndex"))
                    .el("HomeUrl", "")
                    .strings("EnabledFeatures", "string", p.getAsJsonArray("features"))
                    .open("DisabledFeatures").close("DisabledFeatures")
                    .close("PatientAccess");
        }
        return x.close("PatientAccesses").reply("GetPatientAccessesResponse");
    }

    private StubServer.Reply patientInformation(StubServer.Request r) {
        JsonObject p = patient(r);
        return X.root("PatientInformation", r.year).el("AccountID", str(p, "accountId"))
                .el("Name", str(p, "name")).reply("PatientInformation");
    }

    // endregion

    // region messages

    /**
     * inboxList/{lastId} (the inbox) and messages/getInboxMessageList (H2G: the folder of the
     * request's MessageFolder, 1 inbox, 2 sent), newest first.
     */
    private StubServer.Reply messageList(StubServer.Request r) {
        String folder = "2".equals(value(r.body, "MessageFolder")) ? "sent" : "inbox";
        List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonObject m : store.forPatient("messages", str(patient(r), "id"))) {
            if (folder.equals(str(m, "folder"))) {
                list.add(m);
            }
        }
        list.sort((a, b) -> Long.compare(Store.millis(str(b, "date")), Store.millis(str(a, "date"))));
        X x = X.root("GetMessageListResponse", r.year).open("MessageList");
        for (JsonObject m : list) {
            message(x, "Message", m, false);
        }
        return x.close("MessageList").el("LoadMore", "false").open("nextMessagesMap").close("nextMessagesMap")
                .reply("GetMessageListResponse");
    }

    private void message(X x, String tag, JsonObject m, boolean withBody) {
        x.open(tag)
                .el("ObjectID", str(m, "id"))
                .el("Subject", str(m, "subject"))
                .el("Date", xmlDate(str(m, "date")))
                .el("Read", bool(m, "read"))
                .el("HasAttachments", "false")
                .el("CanBeReplied", "inbox".equals(str(m, "folder")));
        if (m.has("from")) {
            recipient(x, "From", str(m, "from"));
        }
        if (m.has("to")) {
            recipient(x, "To", str(m, "to"));
        }
        if (withBody) {
            x.el("Body", str(m, "body"));
        }
        x.close(tag);
    }

    private void recipient(X x, String tag, String providerId) {
        JsonObject p = store.provider(providerId);
        x.open(tag).el("Name", str(p, "name")).el("ObjectID", providerId).el("IsPCP", bool(p, "pcp")).close(tag);
    }

    /** messageDetail/{id} and messages/messageDetail (MessageID): the message with its body; reading marks it read. */
    private StubServer.Reply messageDetail(StubServer.Request r) {
        String id = r.segments.size() > 1 ? r.segments.get(1) : value(r.body, "MessageID");
        JsonObject m = store.byId("messages", id);
        if (m == null) {
            return StubServer.Reply.status(404, "No message " + id);
        }
        synchronized (store) {
            m.addProperty("read", true);
        }
        X x = X.root("GetMessageDetailResponse", r.year);
        message(x, "MessageDetail", m, true);
        return x.reply("GetMessageDetailResponse");
    }

    /** MedicalAdvice/Settings: the providers the patient can write to (care team members that take messages). */
    private StubServer.Reply messageRecipients(StubServer.Request r) {
        X x = X.root("SettingsResponse", r.year).open("Settings").open("ProviderList");
        JsonObject careTeam = store.object("careTeam");
        String patientId = str(patient(r), "id");
        if (careTeam != null && careTeam.has(patientId)) {
            for (JsonElement e : careTeam.getAsJsonArray(patientId)) {
                JsonObject p = store.provider(e.getAsString());
                if (bool(p, "canMessage")) {
                    x.open("WPMessageRecipient").el("Name", str(p, "name")).el("ObjectID", e.getAsString())
                            .el("IsPCP", bool(p, "pcp")).close("WPMessageRecipient");
                }
            }
        }
        return x.close("ProviderList").open("PoolList").close("PoolList").close("Settings").reply("SettingsResponse");
    }

    /** Messages/Send: the message joins the sent folder. */
    private StubServer.Reply sendMessage(StubServer.Request r) {
        String to = value(r.body, "RecipientID");
        String subject = value(r.body, "Subject");
        JsonObject m = new JsonObject();
        m.addProperty("id", store.newId("M"));
        m.addProperty("patient", str(patient(r), "id"));
        m.addProperty("folder", "sent");
        m.addProperty("to", to);
        m.addProperty("subject", subject);
        m.addProperty("body", value(r.body, "Body"));
        m.addProperty("date", Store.now());
        m.addProperty("read", true);
        String original = value(r.body, "OriginalMessageID");
        if (!original.isEmpty()) {
            m.addProperty("inReplyTo", original);
            JsonObject o = store.byId("messages", original);
            if (to.isEmpty() && o != null) {
                m.addProperty("to", str(o, "from"));
            }
        }
        synchronized (store) {
            store.list("messages").add(m);
        }
        return X.root("SendMessageResponse", r.year).el("Status", "Success").el("MessageID", str(m, "id"))
                .reply("SendMessageResponse");
    }

    /** deleteMessages: removes the messages named in the request. */
    private StubServer.Reply deleteMessages(StubServer.Request r) {
        java.util.Set<String> ids = new java.util.HashSet<>(values(r.body, "string"));
        ids.addAll(values(r.body, "MessageID"));
        synchronized (store) {
            JsonArray messages = store.list("messages");
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (ids.contains(str(messages.get(i).getAsJsonObject(), "id"))) {
                    messages.remove(i);
                }
            }
        }
        return ok(r);
    }

    // endregion

    // region test results

    /** testDetail/{id} (2011, GET) and testDetail (2017, TestDetailID in the body): the result with its components; reading marks it read. */
    private StubServer.Reply testDetail(StubServer.Request r) {
        String id = r.segments.size() > 1 ? r.segments.get(1) : value(r.body, "TestDetailID");
        JsonObject t = store.byId("testResults", id);
        if (t == null) {
            return StubServer.Reply.status(404, "No result " + id);
        }
        synchronized (store) {
            t.addProperty("read", true);
        }
        X x = X.root("GetTestDetailResponse", r.year).open("TestDetail")
                .el("ObjectID", str(t, "id"))
                .el("Name", str(t, "name"))
                .el("ResultDate", xmlDate(str(t, "date")))
                .el("OrderedBy", str(store.provider(str(t, "provider")), "name"))
                .el("Status", "Final")
                .el("Read", "true")
                .el("IsResultTimeNull", "false")
                .el("HideDetails", "false")
                .open("Components");
        boolean abnormal = false;
        for (JsonElement e : t.getAsJsonArray("components")) {
            JsonObject c = e.getAsJsonObject();
            abnormal |= !str(c, "flag").isEmpty();
            x.open("Component").el("Name", str(c, "name")).el("Value", str(c, "value")).el("Unit", str(c, "units"))
                    .el("RefRange", str(c, "range")).el("Flag", str(c, "flag"));
            if (c.has("low")) {
                x.el("Low", str(c, "low")).el("High", str(c, "high"))
                        .el("NumericLow", str(c, "low")).el("NumericHigh", str(c, "high"));
            }
            if (str(c, "value").matches("-?\\d+(\\.\\d+)?")) {
                x.el("NumericValue", str(c, "value"));
            }
            x.close("Component");
        }
        return x.close("Components").el("IsAbnormal", abnormal).close("TestDetail").reply("GetTestDetailResponse");
    }

    // endregion

    // region medications

    /**
     * ClinicalInfo/medications and medications: the patient's medications; with H2G (2017) grouped
     * in one CommunityMedication of this organization, else a plain Medications list.
     */
    private StubServer.Reply medications(StubServer.Request r) {
        String patientId = str(patient(r), "id");
        X x = X.root("MedicationListResponse", r.year);
        boolean h2g = "2017".equals(r.year);
        if (h2g) {
            JsonObject org = store.organization();
            x.open("CommunityMedications").open("CommunityMedication")
                    .open("orgInfo").el("OrganizationID", str(org, "OrgID")).el("OrganizationName", str(org, "name"))
                    .el("IsExternal", "false").close("orgInfo")
                    .el("IsAdmittedForMedRefill", "false").el("PossiblyFiltered", "false");
        } else {
            x.el("PossiblyFiltered", "false");
        }
        x.open("Medications");
        for (JsonObject m : store.forPatient("medications", patientId)) {
            JsonObject pending = pendingRefill(str(m, "id"));
            x.open("Medication")
                    .el("ID", str(m, "id"))
                    .el("Name", str(m, "name"))
                    .el("Instructions", str(m, "instructions"))
                    .el("Provider", str(store.provider(str(m, "prescriber")), "name"))
                    .el("ProviderID", str(m, "prescriber"))
                    .el("StartDateISO", Store.date(str(m, "started")).toLocalDate().toString())
                    .el("RefillsRemaining", str(m, "refillsLeft"))
                    .el("CanRefill", bool(m, "refillable") && pending == null)
                    .el("HasPendingRefill", pending != null);
            if (pending != null) {
                x.el("RefillPendingStatus", "10");
            }
            x.open("Pharmacy").el("Name", str(m, "pharmacy")).close("Pharmacy")
                    .el("LastUpdateInstant", str(m, "id") + "-1")
                    .close("Medication");
        }
        x.close("Medications");
        if (h2g) {
            x.close("CommunityMedication").close("CommunityMedications");
        }
        return x.reply("MedicationListResponse");
    }

    private JsonObject pendingRefill(String medicationId) {
        for (JsonElement e : store.list("refillRequests")) {
            if (medicationId.equals(str(e.getAsJsonObject(), "medication"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** preferredPharmacies, Medications/GetPreferredPharmacies: the pharmacies of the patient's medications. */
    private StubServer.Reply pharmacies(StubServer.Request r) {
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        for (JsonObject m : store.forPatient("medications", str(patient(r), "id"))) {
            names.add(str(m, "pharmacy"));
        }
        X x = X.root("MedicationsPharmacySettings", r.year).el("AllowFreeTextPharmacy", "true")
                .el("ShowPickupDateTime", "false").open("PreferredPharmacies");
        int i = 0;
        for (String name : names) {
            x.open("Pharmacy").el("ID", "PH" + (++i)).el("Name", name).el("Phone", "555-0150").close("Pharmacy");
        }
        return x.close("PreferredPharmacies").reply("MedicationsPharmacySettings");
    }

    /** medication/refillRequest: each medication of the request gets a refill request, listed from then on. */
    private StubServer.Reply refillRequest(StubServer.Request r) {
        String patientId = str(patient(r), "id");
        X x = X.root("MedicationRefillResponse", r.year).el("Status", "Success").open("RefilledMedications");
        synchronized (store) {
            for (String id : values(r.body, "OrderID")) {
                JsonObject m = store.byId("medications", id);
                if (m == null || !patientId.equals(str(m, "patient"))) {
                    continue;
                }
                JsonObject request = new JsonObject();
                request.addProperty("id", store.newId("RF"));
                request.addProperty("patient", patientId);
                request.addProperty("medication", id);
                request.addProperty("pharmacy", value(r.body, "PharmacyName"));
                request.addProperty("comment", value(r.body, "Comment"));
                request.addProperty("date", Store.now());
                request.addProperty("status", "Sent");
                store.list("refillRequests").add(request);
                x.open("RefillMedication").el("OrderID", id).el("Name", str(m, "name")).close("RefillMedication");
            }
        }
        return x.close("RefilledMedications").reply("MedicationRefillResponse");
    }

    // endregion

    // region alerts

    /** alerts: one alert per kind; the 2010 namespace names the type, later ones give its number. */
    private StubServer.Reply alerts(StubServer.Request r) {
        JsonObject p = patient(r);
        int index = Math.max(r.index, 0);
        X x = X.root("GetAlertsResponse", r.year).open("Alerts");
        for (JsonObject a : store.forPatient("alerts", str(p, "id"))) {
            int count = count(a, str(p, "id"));
            if (count == 0) {
                continue;
            }
            x.open("Alert")
                    .el("Type", "2010".equals(r.year) ? str(a, "type") : str(a, "code"))
                    .el("Count", count)
                    .el("PatientIndex", index)
                    .el("IsPersistent", "false")
                    .el("Priority", "1")
                    .close("Alert");
        }
        return x.close("Alerts").reply("GetAlertsResponse");
    }

    /** An alert's count, computed from the store where it can be (unread messages). */
    private int count(JsonObject alert, String patientId) {
        if ("newmessages".equals(str(alert, "type"))) {
            int unread = 0;
            for (JsonObject m : store.forPatient("messages", patientId)) {
                if ("inbox".equals(str(m, "folder")) && !bool(m, "read")) {
                    unread++;
                }
            }
            return unread;
        }
        return alert.get("count").getAsInt();
    }

    // endregion
}
