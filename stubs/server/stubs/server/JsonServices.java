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
    private final StubServer server;

    JsonServices(Store store, StubServer server) {
        this.store = store;
        this.server = server;
    }

    /** Answers by the longest leading part of the path that names a service (the rest are its parameters). */
    StubServer.Reply answer(StubServer.Request r) {
        for (int k = r.segments.size(); k > 0; k--) {
            r.argStart = k;
            r.service = String.join("/", r.segments.subList(0, k)).toLowerCase(Locale.US);
            JsonElement out = route(r.service, r);
            if (out != null) {
                return StubServer.Reply.json(GSON.toJson(out));
            }
        }
        return null;
    }

    private JsonElement route(String n, StubServer.Request r) {
        JsonObject in = body(r);
        JsonElement out;
        switch (n) {
            // login (authentication/login/utilities/AuthenticationService2, PatientAccessesApiProvider)
            case "authenticate":
            case "token/authenticate":
            case "auth/device/authenticate":
                out = authenticate(in);
                break;
            case "patientaccesses":
                out = patientAccesses(r);
                break;
            case "getlogininformation":
                out = loginInformation();
                break;
            // push notifications (pushnotifications/PushNotificationServiceFactory): the deep link a notification opens
            case "pushnotification/pushnotificationdetails":
                out = pushNotificationDetails(in);
                break;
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
            case "testlist":
                out = testResults(r);
                break;
            // problem list (problemlist/ProblemListWebServiceProvider)
            case "clinicalinfo/getencounterspecificproblemlist":
                out = problems(r);
                break;
            // to-do (todo/component/TodoWebServiceProvider)
            case "gettodos":
                JsonArray todos = tasks(r, false);
                todos.addAll(tasks(r, true));
                out = obj("Tasks", todos, "Appointments", new JsonArray(), "HealthAdvisories", new JsonArray(), "IsNotifOn", true);
                break;
            case "getpersistenttasks":
                out = obj("Tasks", tasks(r, false));
                break;
            case "getpatientcreatedtasks":
                out = obj("Tasks", tasks(r, true));
                break;
            case "puttaskstatus":
                out = obj("Success", setTaskStatus(r, str(in, "TaskID"), str(in, "TaskInstant"), in.has("Status") ? in.get("Status").getAsInt() : 1));
                break;
            case "puttaskinstances":
                out = putTaskInstances(r, in);
                break;
            case "submitpatientcreatedtask":
                out = obj("Success", submitTask(r, in));
                break;
            case "discontinuepatientcreatedtask":
                out = obj("Success", discontinueTask(r, in));
                break;
            case "getprogressdata":
                out = progress(r);
                break;
            case "logtaskinstances":
            case "putpersonalizedtime":
            case "putnotificationsettings":
            case "putviewedtodochange":
            case "puttimezonealertsetting":
            case "putnotificationtimezonesetting":
                out = obj("Success", true);
                break;
            case "gettodochanges":
                out = obj("ToDoChanges", new JsonArray());
                break;
            case "getnotificationsettings":
                out = obj("ReceiveTaskReminders", true, "UseDailyDigest", false, "DailyDigestTimeUTC", "");
                break;
            case "getpersonalizedgroups":
                out = obj("PersonalizedGroups", new JsonArray());
                break;
            case "gettimezonelist":
                out = obj("TimeZones", new JsonArray());
                break;
            // care team (careteam/CareTeamServices)
            case "clinicalinfo/getproviders":
                out = outpatientProviders(r);
                break;
            case "clinicalinfo/updateprovidercareteamstatus":
                out = obj("Success", true);
                break;
            // education (education/EducationProvider)
            case "education/geteducationtitles":
                out = education(r, str(in, "TitleId"));
                break;
            case "education/updateeducationstatus":
                out = educationStatus(r, in);
                break;
            // infection control (infectioncontrol/webservice/InfectionControlWebServiceProvider)
            case "infectioncontrol/getcovidstatus":
                out = covidStatus(r);
                break;
            case "infectioncontrol/updatecoviddisplayoptions":
                out = obj("Success", true);
                break;
            // web sessions (core/mychartweb/GeneratedWebSessionWebServiceAPI): pages of this server
            case "getmychartlogintokenfornpp":
            case "getmychartlogintoken":
            case "getmycharturl":
                out = webUrl(in);
                break;
            case "homepage":
                // homepage/{index}/{action}: a feed action, answered with an empty feed
                out = new JsonObject();
                break;
            default:
                out = null;
                break;
        }
        return out;
    }

    // region helpers

    /** The push notification of the PushNotificationID, with its deep link (the store's pushNotifications). */
    private JsonElement pushNotificationDetails(JsonObject in) {
        String id = in.has("PushNotificationID") ? in.get("PushNotificationID").getAsString() : "";
        JsonObject pn = store.byId("pushNotifications", id);
        JsonObject out = new JsonObject();
        if (pn != null) {
            JsonObject details = new JsonObject();
            details.addProperty("PushNotificationID", id);
            details.addProperty("DeepLinkURL", Store.str(pn, "deepLink"));
            out.add("PushNotification", details);
        }
        return out;
    }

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

    // region web sessions

    private JsonObject webUrl(JsonObject in) {
        JsonArray hosts = new JsonArray();
        hosts.add("127.0.0.1");
        String mode = str(in, "Mode").isEmpty() ? "home" : str(in, "Mode").replaceAll("[^A-Za-z0-9_-]", "");
        return obj("AllowedHosts", hosts, "RedirectURL", server.url() + StubServer.WEB + mode, "LaunchOutsideApp", false,
                "IsSSOPost", false);
    }

    // endregion

    // region login

    /** authenticate (JSON): checks the password (Password, Token or AuthenticationToken); a wrong one gets Status Failed. */
    private JsonObject authenticate(JsonObject in) {
        String password = str(in, "Password");
        if (password.isEmpty()) {
            password = str(in, "Token");
        }
        if (password.isEmpty()) {
            password = str(in, "AuthenticationToken");
        }
        JsonObject user = XmlServices.checkLogin(store, str(in, "Username"), password);
        if (user == null) {
            return obj("Status", "Failed", "CanRedirectToPasswordReset", false, "MaxPasswordResetTriesReached", false);
        }
        JsonObject p = store.patient(str(user, "patient"));
        JsonObject out = obj("Status", "Success", "Ticket", store.issueTicket(user),
                "Method", "0", "TicketTimeout", user.get("ticketTimeout").getAsLong() * 60000, "DeviceTimeout", user.get("deviceTimeout").getAsLong() * 60000, // ms (the XML form gives minutes)
                "ShowTerms", "DoNotShow", "IsPatient", true, "ReadOnlyServer", false,
                "AccountID", str(p, "accountId"), "Name", str(p, "name"), "LegalName", str(p, "legalName"),
                "DisplayName", str(p, "name"), "ColorIndex", p.get("colorIndex").getAsInt(),
                // the user's home deployment: the organization's web services (AuthenticatedUser's web service url)
                "HomeURL", server.url() + StubServer.API,
                "AuthUsername", str(user, "username"), "TwoFactorStatus", "5",
                "FeatureInformation", features(p), "CanRedirectToPasswordReset", false, "MaxPasswordResetTriesReached", false);
        JsonObject available = user.has("availableFeatures") ? user.getAsJsonObject("availableFeatures") : new JsonObject();
        for (int year = 2011; year <= 2021; year++) {
            out.addProperty("Available" + year + "Features", available.has("" + year) ? available.get("" + year).getAsLong() : 0L);
        }
        return out;
    }

    private static JsonObject features(JsonObject patient) {
        return obj("EnabledFeatures", patient.getAsJsonArray("features"), "DisabledFeatures", new JsonArray(), "AllowRxRefill", true);
    }

    /** getLoginInformation (JSON): the login page's branding of the organization: its colours and field labels. */
    private JsonObject loginInformation() {
        JsonObject org = store.organization();
        return obj("PrimaryColor", "#1F5C99", "PositiveButtonColor", "#1F5C99", "PositiveButtonTextColor", "#FFFFFF",
                "LinkColor", "#1F5C99", "UsernameText", str(org, "loginIDlabel"), "PasswordText", str(org, "loginPWlabel"));
    }

    /** patientAccesses (JSON): the proxy records the user reaches. */
    private JsonArray patientAccesses(StubServer.Request r) {
        JsonArray list = new JsonArray();
        List<String> ids = store.accesses(user(r));
        for (String id : ids.subList(1, ids.size())) {
            JsonObject p = store.patient(id);
            list.add(obj("AccountID", str(p, "accountId"), "Name", str(p, "name"), "LegalName", str(p, "legalName"),
                    "DisplayName", str(p, "name"), "Status", "active", "ColorIndex", p.get("colorIndex").getAsInt(),
                    "HomeURL", "", "FeatureInformation", features(p)));
        }
        return list;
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
                    "IsAbnormal", abnormal, "ResultType", "1", "IsResultTimeNull", false,
                    "Read", bool(t, "read"), "Organization", organization(),
                    "PreviewBody", "", "PreviewName", str(provider, "name"), "PreviewProviderPhotoURL", "",
                    "HasPreviewProviderPhotoOnBlob", false, "PreviewProviderID", str(t, "provider"),
                    "HideDetails", false, "ResultDate", jsonDate(str(t, "date"))));
        }
        // one tracker for this organization, with nothing left to load: every result is in this answer
        JsonArray trackers = new JsonArray();
        trackers.add(obj("NextItemID", "", "Organization", organization(), "Done", true));
        return obj("TestList", list, "nextLabMap", trackers, "NextLabLink", "", "ResultVisibility", "");
    }

    // region problem list

    /** _2018/{index}/ClinicalInfo/GetEncounterSpecificProblemList: the patient's problems, principal first. */
    private JsonObject problems(StubServer.Request r) {
        JsonArray list = new JsonArray();
        for (JsonObject p : store.forPatient("problems", patientId(r))) {
            list.add(obj("ID", str(p, "id"), "Name", str(p, "name"), "IsPrincipal", bool(p, "principal"),
                    "IsResolved", bool(p, "resolved"), "HasEducationSource", false));
        }
        return obj("ProblemList", list);
    }

    // endregion

    // region to-do

    /** The patient's tasks (the ones the patient created, or the assigned ones), one instance each. */
    private JsonArray tasks(StubServer.Request r, boolean patientCreated) {
        JsonArray list = new JsonArray();
        for (JsonObject t : store.forPatient("todo", patientId(r))) {
            if (bool(t, "patientCreated") != patientCreated || bool(t, "discontinued")) {
                continue;
            }
            boolean done = bool(t, "done");
            JsonArray instances = new JsonArray();
            instances.add(obj("DueTime", jsonDate(str(t, "due")), "TaskInstant", str(t, "id") + "-1", "GroupID", "G1",
                    "IsActionable", !done, "TaskStatus", obj("Value", done ? "1" : "0", "Title", done ? "Completed" : "Not done"),
                    "HasPastInstructions", false));
            JsonObject task = obj("TaskID", str(t, "id"), "DocType", obj("Value", "0", "Title", "Task"),
                    "Title", str(t, "name"), "TaskDescription", str(t, "instructions"),
                    "FrequencyID", str(t, "frequency"), "FrequencyDescription", str(t, "frequency"),
                    "TaskInstances", instances, "StartInstant", jsonDate(str(t, "due")), "Occurrences", 1,
                    "IsPatientCreated", patientCreated);
            if (patientCreated) {
                task.addProperty("NextDueInstance", jsonDate(str(t, "due")));
            }
            list.add(task);
        }
        return list;
    }

    /** Marks a task done (status 1) or not; the instance id is TASKID-n. */
    private boolean setTaskStatus(StubServer.Request r, String taskId, String instant, int status) {
        String id = taskId.isEmpty() && instant.contains("-") ? instant.substring(0, instant.lastIndexOf('-')) : taskId;
        JsonObject t = store.byId("todo", id);
        if (t == null || !patientId(r).equals(str(t, "patient"))) {
            return false;
        }
        synchronized (store) {
            t.addProperty("done", status == 1);
        }
        return true;
    }

    private JsonObject putTaskInstances(StubServer.Request r, JsonObject in) {
        JsonArray results = new JsonArray();
        boolean all = true;
        if (in.has("TaskInstances") && in.get("TaskInstances").isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray("TaskInstances")) {
                JsonObject i = e.getAsJsonObject();
                long status = i.has("Status") ? i.get("Status").getAsLong() : 1;
                boolean ok = setTaskStatus(r, str(i, "TaskID"), str(i, "TaskInstant"), (int) status);
                all &= ok;
                results.add(obj("Status", status, "Success", ok, "TaskID", str(i, "TaskID"), "TaskInstant", str(i, "TaskInstant"),
                        "EducationPointStatus", 0));
            }
        }
        return obj("AllSuccess", all, "TaskInstances", results);
    }

    /** submitPatientCreatedTask: a new task of the patient's own, or a change to one (same TaskID). */
    private boolean submitTask(StubServer.Request r, JsonObject in) {
        JsonObject task = in.has("Task") && in.get("Task").isJsonObject() ? in.getAsJsonObject("Task") : new JsonObject();
        String title = str(task, "Title");
        if (title.isEmpty()) {
            return false;
        }
        synchronized (store) {
            JsonObject t = store.byId("todo", str(task, "TaskID"));
            if (t == null) {
                t = new JsonObject();
                t.addProperty("id", store.newId("T"));
                t.addProperty("patient", patientId(r));
                t.addProperty("patientCreated", true);
                t.addProperty("done", false);
                store.list("todo").add(t);
            }
            t.addProperty("name", title);
            t.addProperty("instructions", str(task, "TaskDescription"));
            t.addProperty("frequency", str(task, "FrequencyDescription").isEmpty() ? "Once" : str(task, "FrequencyDescription"));
            t.addProperty("due", Store.date(Store.now()).plusDays(1).withHour(9).withMinute(0).format(Store.SERVER_DATE));
        }
        return true;
    }

    private boolean discontinueTask(StubServer.Request r, JsonObject in) {
        JsonObject task = in.has("Task") && in.get("Task").isJsonObject() ? in.getAsJsonObject("Task") : new JsonObject();
        JsonObject t = store.byId("todo", str(task, "TaskID"));
        if (t == null || !bool(t, "patientCreated")) {
            return false;
        }
        synchronized (store) {
            t.addProperty("discontinued", true);
        }
        return true;
    }

    /** GetProgressData: how many of the patient's tasks are done. */
    private JsonObject progress(StubServer.Request r) {
        int done = 0;
        int total = 0;
        for (JsonObject t : store.forPatient("todo", patientId(r))) {
            if (!bool(t, "discontinued")) {
                total++;
                done += bool(t, "done") ? 1 : 0;
            }
        }
        JsonArray list = new JsonArray();
        list.add(obj("ContentType", 0, "Complete", done, "Total", total));
        return obj("ProgressList", list);
    }

    // endregion

    // region care team

    /** ClinicalInfo/GetProviders (JSON): the patient's care team. */
    private JsonObject outpatientProviders(StubServer.Request r) {
        JsonArray providers = new JsonArray();
        for (String id : XmlServices.careTeamIds(store, patientId(r))) {
            JsonObject p = store.provider(id);
            JsonObject specialty = obj("Value", str(p, "specialty"), "Name", str(p, "specialty"));
            JsonArray specialties = new JsonArray();
            specialties.add(specialty);
            JsonArray roles = new JsonArray();
            roles.add(obj("Relationship", obj("Value", bool(p, "pcp") ? "1" : "2", "Title", bool(p, "pcp") ? "Primary Care Provider" : "Specialist"),
                    "Specialty", specialty));
            JsonArray departments = new JsonArray();
            departments.add(obj("ID", "D-" + id, "Name", str(p, "department"), "Specialty", specialty));
            JsonArray orgs = new JsonArray();
            orgs.add(organization());
            providers.add(obj("ObjectID", id, "Name", str(p, "name"), "PhotoURL", "", "HasPhotoOnBlob", false, "orgInfo", orgs,
                    "ProviderRoles", roles, "Specialties", specialties, "Departments", departments,
                    "CanMessage", bool(p, "canMessage"), "CanRequestAppointment", false, "IsNewSchedulingEnabled", false,
                    "CanDirectSchedule", false, "CanHideProvider", false, "HasAccessToCommCenter", false,
                    "MessageOrgsWithProvIDs", new JsonObject(), "DirectScheduleOrgsWithProvIDs", new JsonObject(),
                    "RequestAppointmentOrgsWithProvIDs", new JsonObject()));
        }
        return obj("Providers", providers);
    }

    // endregion

    // region education

    /**
     * Education/GetEducationTitles: without a TitleId, the patient's titles; with one, the title's
     * pages (PatientEducationList.ChildEducationElements either way).
     */
    private JsonObject education(StubServer.Request r, String titleId) {
        JsonArray elements = new JsonArray();
        if (titleId.isEmpty()) {
            for (JsonObject e : store.forPatient("education", patientId(r))) {
                elements.add(obj("ElementId", str(e, "id"), "DisplayName", str(e, "title"), "IsTitleComplete", bool(e, "complete"),
                        "TitleAssignedAt", jsonDate(str(e, "assigned"))));
            }
        } else {
            JsonObject e = store.byId("education", titleId);
            if (e != null) {
                JsonArray pages = e.getAsJsonArray("pages");
                JsonArray read = e.has("pagesRead") ? e.getAsJsonArray("pagesRead") : new JsonArray();
                for (int i = 0; i < pages.size(); i++) {
                    String key = str(e, "id") + "-" + (i + 1);
                    JsonArray status = new JsonArray();
                    status.add(obj("Status", read.contains(new com.google.gson.JsonPrimitive(key)) ? "2" : "0",
                            "EnteredAt", jsonDate(str(e, "assigned"))));
                    elements.add(obj("ElementId", key, "EncryptedElementId", key, "DisplayName", pages.get(i).getAsString(),
                            "ElementKey", key, "StatusList", status, "IsTitleComplete", bool(e, "complete")));
                }
            }
        }
        return obj("PatientEducationList", obj("ChildEducationElements", elements));
    }

    /** Education/UpdateEducationStatus (Statuses: TitleKey, Status): pages marked done; a title with all pages done is complete. */
    private JsonObject educationStatus(StubServer.Request r, JsonObject in) {
        if (in.has("Statuses") && in.get("Statuses").isJsonArray()) {
            synchronized (store) {
                for (JsonElement s : in.getAsJsonArray("Statuses")) {
                    String key = str(s.getAsJsonObject(), "TitleKey");
                    JsonObject e = store.byId("education", key.contains("-") ? key.substring(0, key.lastIndexOf('-')) : key);
                    if (e == null) {
                        continue;
                    }
                    if (!e.has("pagesRead")) {
                        e.add("pagesRead", new JsonArray());
                    }
                    JsonArray read = e.getAsJsonArray("pagesRead");
                    if (!read.contains(new com.google.gson.JsonPrimitive(key))) {
                        read.add(key);
                    }
                    e.addProperty("complete", read.size() >= e.getAsJsonArray("pages").size());
                }
            }
        }
        return new JsonObject();
    }

    // endregion

    // region infection control

    /** InfectionControl/GetCovidStatus: the patient's COVID-19 vaccine and test status ("covid" in the data file). */
    private JsonObject covidStatus(StubServer.Request r) {
        String id = patientId(r);
        List<JsonObject> found = store.forPatient("covid", id);
        JsonObject c = found.isEmpty() ? new JsonObject() : found.get(0);
        JsonArray vaccines = new JsonArray();
        JsonArray doses = c.has("doses") ? c.getAsJsonArray("doses") : new JsonArray();
        for (int i = 0; i < doses.size(); i++) {
            JsonObject d = doses.get(i).getAsJsonObject();
            vaccines.add(obj("Name", str(d, "name"), "DoseNumber", i + 1, "AdministrationDate", Store.xmlDate(str(d, "date")),
                    "Manufacturer", str(d, "manufacturer"), "Location", str(d, "location"), "GivenBy", "", "LotNumber", "",
                    "IsReconciled", true, "CanBeReconciled", false));
        }
        int required = c.has("required") ? c.get("required").getAsInt() : 0;
        String vaccineStatus = doses.size() == 0 ? (found.isEmpty() ? "4" : "0") : doses.size() >= required ? "2" : "1";
        JsonObject p = store.patient(id);
        return obj("PatientDisplayName", str(p, "name"), "VaccineStatus", vaccineStatus,
                "OrganizationInfo", organization(), "VaccineStatusOrganizationInfo", organization(),
                "VaccineDosesAdministered", doses.size(), "VaccineDosesRequired", required, "AdministeredVaccines", vaccines,
                "ShowVaccineGreenLight", "2".equals(vaccineStatus),
                "TestingStatus", str(c, "testing").isEmpty() ? "0" : str(c, "testing"), "SupportingTestResults", new JsonArray(),
                "ResourceLinks", new JsonArray(), "PreviousScreeningSubmissions", new JsonArray(),
                "CanDownloadPDF", false, "VaccinationHealthCardAvailable", false, "TestResultHealthCardAvailable", false);
    }

    // endregion

    /** The organization of this server as the JSON services name it (not an external one). */
    private JsonObject organization() {
        JsonObject org = store.organization();
        return obj("OrganizationName", str(org, "name"), "IsExternal", false, "OrganizationID", str(org, "OrgID"),
                "LogoUrl", "", "OrganizationLinkType", 0);
    }

    // endregion
}
