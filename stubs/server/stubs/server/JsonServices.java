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

    /** What a service answers for an id the store does not hold: an error status, as the XML services answer one. */
    private static final JsonObject NOT_FOUND = new JsonObject();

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
            if (out == NOT_FOUND) {
                return StubServer.Reply.status(404, "Not found: " + r.service);
            }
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
                out = authenticate(n, in);
                break;
            case "patientaccesses":
                out = patientAccesses(r);
                break;
            case "getlogininformation":
                out = loginInformation();
                break;
            // COVID-19 quick access before login (authentication/AuthWebServiceProvider): a token of the user's
            case "auth/getrestrictedaccesstoken":
                out = restrictedAccessToken(r, in);
                break;
            case "auth/removerestrictedaccesstokens":
                out = obj("Success", removeRestrictedAccessTokens(r, in));
                break;
            // push notifications (pushnotifications/PushNotificationServiceFactory): the deep link a notification opens
            case "pushnotification/pushnotificationdetails":
                out = pushNotificationDetails(in);
                break;
            // personalize (personalize/PersonalPreferencesServiceProvider): nickname, color and photo of each record
            case "preferences/savepersonalpreferences":
                out = savePersonalPreferences(r, in);
                break;
            case "homepage/getmenus":
                out = menus(r);
                break;
            case "homepage/getmixeditemfeed":
                out = feed(r);
                break;
            // These three answer an empty object and keep nothing of what the app sends, whereas
            // the portal server records the menu actions and video views reported.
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
                out = obj("Tasks", todos, "Appointments", checkInVisits(r), "HealthAdvisories", healthAdvisories(r), "IsNotifOn", true);
                break;
            case "getpersistenttasks":
                // the questionnaires the patient may answer at any time (store items marked "persistent"), not the assigned tasks
                JsonArray persistent = new JsonArray();
                for (JsonElement task : tasks(r, false)) {
                    JsonObject t = store.byId("todo", str(task.getAsJsonObject(), "TaskID"));
                    if (bool(t, "persistent")) {
                        persistent.add(task);
                    }
                }
                out = obj("Tasks", persistent);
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
            case "putpersonalizedtime":
                out = obj("Success", setReminderTime(r, str(in, "GroupID"), str(in, "PersonalizedTimeInSeconds")));
                break;
            case "puttimezonealertsetting":
                out = obj("Success", setReminderSetting(r, "alertWhenTimeZoneDiffers", in.get("AlertWhenTimeZoneDiffers")));
                break;
            case "putnotificationtimezonesetting":
                out = obj("Success", setReminderSetting(r, "timeZone", in.get("TimeZoneTitle")));
                break;
            // Success is answered without storing anything. A later getnotificationsettings
            // therefore still gives its fixed values, and gettodochanges still gives its empty
            // list. The portal server keeps the settings, logs and viewed marks sent.
            case "logtaskinstances":
            case "putnotificationsettings":
            case "putviewedtodochange":
                out = obj("Success", true);
                break;
            case "gettodochanges":
                out = obj("ToDoChanges", new JsonArray());
                break;
            case "getnotificationsettings":
                out = obj("ReceiveTaskReminders", true, "UseDailyDigest", false, "DailyDigestTimeUTC", "");
                break;
            case "getpersonalizedgroups":
                out = reminderGroups(r);
                break;
            // Always an empty list, whereas the portal server offers the time zones a patient may
            // pick for reminders. Whatever TimeZoneTitle putnotificationtimezonesetting is sent is
            // still stored as it comes.
            case "gettimezonelist":
                out = obj("TimeZones", new JsonArray());
                break;
            // care team (careteam/CareTeamServices)
            case "clinicalinfo/getproviders":
                out = outpatientProviders(r);
                break;
            // Success without any change, so clinicalinfo/getproviders keeps answering the care
            // team as the store holds it. The portal server applies the status sent.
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
            case "infectioncontrol/getcovidbarcode":
                out = covidBarcodes(r, in);
                break;
            // Success without keeping the display options sent, unlike the portal server, which
            // saves them.
            case "infectioncontrol/updatecoviddisplayoptions":
                out = obj("Success", true);
                break;
            // web sessions (core/mychartweb/GeneratedWebSessionWebServiceAPI): pages of this server
            case "getmychartlogintokenfornpp":
            case "getmychartlogintoken":
            case "getmycharturl":
                out = webUrl(in, !n.equals("getmycharturl"));
                break;
            // the patient's current ("Now") encounter (mychartnow/MyChartNowServiceProvider) and its
            // inpatient schedule (happeningsoon/InpatientEventServiceProvider)
            case "now/getcurrentcontext":
                out = nowContext(r);
                break;
            case "now/getbadgecount":
                out = obj("Counts", new JsonArray());
                break;
            case "encounterschedule/getinpatientschedule":
                out = inpatientSchedule(r, in);
                break;
            case "encounterschedule/getinpatientmedadmineventdetails":
                out = medAdminDetails(r, in);
                break;
            case "encounterschedule/getinpatientappointmenteventdetails":
                out = appointmentEventDetails(r, in);
                break;
            // documents the app opens in its viewers (documentcenter/DocumentServiceProvider, attachments/AttachmentLauncherActivity)
            case "document/getdocument":
                out = document(r, in);
                break;
            // Share Everywhere (shareeverywhere/ShareTokenServiceProvider): a new share code for the accessor
            case "shareeverywhere/getsharetoken":
                out = shareToken(r, in);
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

    /**
     * Preferences/SavePersonalPreferences (UpdatedPersonalPreferencesList: PatientIndex, DisplayName,
     * ColorIndex, Photo {Data: bytes 0-255, FileType}, PhotoStatus "2" deleted): each record keeps
     * what was sent; the photo as base64, as the login answer gives it back.
     */
    private JsonElement savePersonalPreferences(StubServer.Request r, JsonObject in) {
        boolean ok = in.has("UpdatedPersonalPreferencesList");
        for (JsonElement e : ok ? in.getAsJsonArray("UpdatedPersonalPreferencesList") : new JsonArray()) {
            JsonObject item = e.getAsJsonObject();
            JsonObject p = store.patient(store.patientAt(user(r), item.get("PatientIndex").getAsInt()));
            synchronized (store) {
                if (item.has("DisplayName") && !item.get("DisplayName").isJsonNull()) {
                    p.addProperty("nickname", item.get("DisplayName").getAsString());
                }
                if (item.has("ColorIndex") && !item.get("ColorIndex").isJsonNull()) {
                    p.addProperty("colorIndex", item.get("ColorIndex").getAsInt());
                }
                if (item.has("Photo") && item.getAsJsonObject("Photo").has("Data")) {
                    JsonArray data = item.getAsJsonObject("Photo").getAsJsonArray("Data");
                    byte[] bytes = new byte[data.size()];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = (byte) data.get(i).getAsInt();
                    }
                    p.addProperty("photo", java.util.Base64.getEncoder().encodeToString(bytes));
                } else if ("2".equals(str(item, "PhotoStatus"))) {
                    p.remove("photo");
                }
            }
        }
        return obj("Success", ok);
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

    /**
     * GetMyChartLoginToken[ForNpp] (Mode, Parameters: [{Name, Value}]) and GetMyChartUrl: the url of the
     * page the mode names on this server, the parameters kept in its query; a login-token request's
     * url carries a one-time login token first, as the XML form's does.
     */
    private JsonObject webUrl(JsonObject in, boolean token) {
        JsonArray hosts = new JsonArray();
        hosts.add("127.0.0.1");
        String mode = str(in, "Mode").isEmpty() ? "home" : str(in, "Mode").replaceAll("[^A-Za-z0-9_-]", "");
        StringBuilder url = new StringBuilder(server.url()).append(StubServer.WEB).append(mode);
        String separator = "?";
        if (token) {
            url.append("?token=").append(store.newId("LT"));
            separator = "&";
        }
        if (in.has("Parameters") && in.get("Parameters").isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray("Parameters")) {
                JsonObject p = e.getAsJsonObject();
                url.append(separator).append(java.net.URLEncoder.encode(str(p, "Name"), java.nio.charset.StandardCharsets.UTF_8))
                        .append('=').append(java.net.URLEncoder.encode(str(p, "Value"), java.nio.charset.StandardCharsets.UTF_8));
                separator = "&";
            }
        }
        return obj("AllowedHosts", hosts, "RedirectURL", url.toString(), "LaunchOutsideApp", false, "IsSSOPost", false);
    }

    // endregion

    // region login

    /**
     * authenticate (JSON): checks the password (Password, Token or AuthenticationToken); a wrong one gets Status Failed.
     * auth/device/authenticate also takes a COVID-19 quick access token (restrictedAccessTokens) of the user named
     * (username or account id); a token no such user holds gets Status SecondaryLoginInvalidAuthToken.
     */
    private JsonObject authenticate(String service, JsonObject in) {
        String password = str(in, "Password");
        if (password.isEmpty()) {
            password = str(in, "Token");
        }
        if (password.isEmpty()) {
            password = str(in, "AuthenticationToken");
        }
        JsonObject user = XmlServices.checkLogin(store, str(in, "Username"), password);
        if (user == null && service.equals("auth/device/authenticate")) {
            user = restrictedAccessUser(str(in, "Username"), password);
            if (user == null) {
                return obj("Status", "SecondaryLoginInvalidAuthToken", "CanRedirectToPasswordReset", false, "MaxPasswordResetTriesReached", false);
            }
        }
        if (user == null) {
            return obj("Status", "Failed", "CanRedirectToPasswordReset", false, "MaxPasswordResetTriesReached", false);
        }
        JsonObject p = store.patient(str(user, "patient"));
        // ShowTerms, TwoFactorStatus and ReadOnlyServer are the same fixed values for every login,
        // whatever the account. The portal server sets them per account and deployment.
        JsonObject out = obj("Status", "Success", "Ticket", store.issueTicket(user),
                "Method", "0", "TicketTimeout", user.get("ticketTimeout").getAsLong() * 60000, "DeviceTimeout", user.get("deviceTimeout").getAsLong() * 60000, // ms (the XML form gives minutes)
                "ShowTerms", "DoNotShow", "IsPatient", true, "ReadOnlyServer", false,
                "AccountID", str(p, "accountId"), "Name", str(p, "name"), "LegalName", str(p, "legalName"),
                "DisplayName", str(p, "nickname").isEmpty() ? str(p, "name") : str(p, "nickname"), "ColorIndex", p.get("colorIndex").getAsInt(),
                // the user's home deployment: the organization's web services (AuthenticatedUser's web service url)
                "HomeURL", server.url() + StubServer.API,
                "AuthUsername", str(user, "username"), "TwoFactorStatus", "5", "NowContextID", nowContextId(str(user, "patient")),
                "FeatureInformation", features(p), "CanRedirectToPasswordReset", false, "MaxPasswordResetTriesReached", false);
        JsonObject available = user.has("availableFeatures") ? user.getAsJsonObject("availableFeatures") : new JsonObject();
        for (int year = 2011; year <= 2021; year++) {
            out.addProperty("Available" + year + "Features", available.has("" + year) ? available.get("" + year).getAsLong() : 0L);
        }
        if (p.has("photo")) {
            // the photo personalize saved (base64 in the store), as the bytes the answer carries
            JsonArray photo = new JsonArray();
            for (byte b : java.util.Base64.getMimeDecoder().decode(str(p, "photo"))) {
                photo.add(b);
            }
            out.add("Photo", photo);
        }
        return out;
    }

    private static JsonObject features(JsonObject patient) {
        return obj("EnabledFeatures", patient.getAsJsonArray("features"), "DisabledFeatures", new JsonArray(), "AllowRxRefill", true);
    }

    /**
     * getLoginInformation (JSON): the login page's branding of the organization: its field labels
     * (the store names no colours of the organization, so the app draws it in its theme colours).
     */
    private JsonObject loginInformation() {
        JsonObject org = store.organization();
        return obj("UsernameText", str(org, "loginIDlabel"), "PasswordText", str(org, "loginPWlabel"));
    }

    /**
     * auth/getRestrictedAccessToken (DeviceName, TokenType, AppId): a new token of the signed-in
     * user for this device, kept with the user (restrictedAccessTokens).
     */
    private JsonObject restrictedAccessToken(StubServer.Request r, JsonObject in) {
        JsonObject user = user(r);
        String token = store.newId("RESTRICTED-") + "-" + Long.toHexString(System.nanoTime());
        synchronized (store) {
            if (!user.has("restrictedAccessTokens")) {
                user.add("restrictedAccessTokens", new JsonArray());
            }
            user.getAsJsonArray("restrictedAccessTokens").add(obj("token", token, "type", str(in, "TokenType"),
                    "device", str(in, "DeviceName"), "appId", str(in, "AppId")));
        }
        return obj("UserId", str(user, "username"), "Token", token);
    }

    /**
     * ShareEverywhere/GetShareToken (AccessorName): a new share code of the patient, good for 30
     * minutes, kept with the patient record (shareTokens) with the accessor's name.
     */
    private JsonObject shareToken(StubServer.Request r, JsonObject in) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        java.util.Random random = new java.security.SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            code.append(i > 0 && i % 4 == 0 ? "-" : "").append(letters.charAt(random.nextInt(letters.length())));
        }
        long expiration = System.currentTimeMillis() + 30 * 60_000L;
        JsonObject patient = store.patient(patientId(r));
        synchronized (store) {
            if (!patient.has("shareTokens")) {
                patient.add("shareTokens", new JsonArray());
            }
            patient.getAsJsonArray("shareTokens").add(obj("token", code.toString(), "accessor", str(in, "AccessorName"), "expiration", expiration));
        }
        return obj("ShareEverywhereToken", code.toString(), "Expiration", "/Date(" + expiration + ")/");
    }

    /** The user named by username or by their record's account id who holds this quick access token, or null. */
    private JsonObject restrictedAccessUser(String name, String token) {
        synchronized (store) {
            for (JsonElement e : store.list("users")) {
                JsonObject user = e.getAsJsonObject();
                boolean named = str(user, "username").equalsIgnoreCase(name) || str(store.patient(str(user, "patient")), "accountId").equals(name);
                JsonArray tokens = user.getAsJsonArray("restrictedAccessTokens");
                if (named && tokens != null && !token.isEmpty()
                        && tokens.asList().stream().anyMatch(t -> token.equals(str(t.getAsJsonObject(), "token")))) {
                    return user;
                }
            }
        }
        return null;
    }

    /** auth/removeRestrictedAccessTokens (DeviceId, Tokens, TokenType): the user's listed tokens are gone; whether any was. */
    private boolean removeRestrictedAccessTokens(StubServer.Request r, JsonObject in) {
        JsonObject user = user(r);
        synchronized (store) {
            JsonArray kept = user.getAsJsonArray("restrictedAccessTokens");
            return kept != null && kept.asList().removeIf(t -> in.getAsJsonArray("Tokens").contains(t.getAsJsonObject().get("token")));
        }
    }

    /** patientAccesses (JSON): the proxy records the user reaches. */
    private JsonArray patientAccesses(StubServer.Request r) {
        JsonArray list = new JsonArray();
        List<String> ids = store.accesses(user(r));
        for (String id : ids.subList(1, ids.size())) {
            JsonObject p = store.patient(id);
            list.add(obj("AccountID", str(p, "accountId"), "Name", str(p, "name"), "LegalName", str(p, "legalName"),
                    "DisplayName", str(p, "nickname").isEmpty() ? str(p, "name") : str(p, "nickname"), "Status", "active", "ColorIndex", p.get("colorIndex").getAsInt(),
                    "HomeURL", "", "FeatureInformation", features(p), "NowContextID", nowContextId(id)));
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
                        "IconDescriptor", m[0], "Synonyms", new JsonArray(), "Applications", apps));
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
            JsonObject instance = obj("DueTime", jsonDate(str(t, "due")), "TaskInstant", str(t, "id") + "-1", "GroupID", "G1",
                    "IsActionable", !done, "TaskStatus", obj("Value", done ? "1" : "0", "Title", done ? "Completed" : "Not done"),
                    "HasPastInstructions", false);
            // the reminder group (notification group) the task's reminders go out with
            for (JsonObject g : store.forPatient("reminderGroups", patientId(r))) {
                if (str(g, "number").equals(str(t, "reminderGroup"))) {
                    instance.add("Bucket", reminderGroup(g));
                }
            }
            instances.add(instance);
            JsonObject task = obj("TaskID", str(t, "id"), "DocType", obj("Value", "0", "Title", "Task"),
                    "Title", str(t, "name"), "TaskDescription", str(t, "instructions"),
                    "FrequencyID", str(t, "frequency"), "FrequencyDescription", str(t, "frequency"),
                    "TaskInstances", instances, "StartInstant", jsonDate(str(t, "due")), "Occurrences", 1,
                    "IsPatientCreated", patientCreated);
            if (t.has("questionnaire")) {
                // a questionnaire to answer (doc type 22): the assigned questionnaire and its series' answer
                JsonArray ids = new JsonArray();
                ids.add(str(t, "questionnaire"));
                task.add("DocType", obj("Value", "22", "Title", "Questionnaire"));
                task.add("QuestionnaireSeries", obj("SeriesAnswerID", "1", "QuestionnaireIDs", ids));
                instance.addProperty("AssignedQnrID", str(t, "questionnaire"));
            }
            if (patientCreated) {
                task.addProperty("NextDueInstance", jsonDate(str(t, "due")));
            }
            list.add(task);
        }
        return list;
    }

    /** The patient's upcoming visits that offer eCheck-in (a visit's eCheckIn: its status, 3 not started, 4 in progress, 5 done). */
    private JsonArray checkInVisits(StubServer.Request r) {
        JsonArray list = new JsonArray();
        for (JsonObject a : store.forPatient("appointments", patientId(r))) {
            if (!a.has("eCheckIn") || bool(a, "canceled") || Store.millis(str(a, "date")) <= System.currentTimeMillis()) {
                continue;
            }
            JsonObject provider = obj("ID", str(a, "provider"), "Name", str(store.provider(str(a, "provider")), "name"));
            JsonArray providers = new JsonArray();
            providers.add(provider);
            list.add(obj("CSN", str(a, "id"), "VisitType", obj("Name", str(a, "visitType")), "DateTime", jsonDate(str(a, "date")),
                    "Providers", providers, "PrimaryProvider", provider, "IsTelemedicine", bool(a, "video"),
                    "PrimaryDepartment", obj("ID", "D-" + str(a, "provider"), "Name", str(a, "department"), "DisplayAddress", str(a, "address")),
                    "ECheckInStatus", a.get("eCheckIn").getAsInt(), "orgInfo", obj("OrganizationID", str(store.organization(), "OrgID"),
                            "IsExternal", false, "OrganizationName", str(store.organization(), "name"))));
        }
        return list;
    }

    /**
     * The patient's health advisories that are due (overdue, due, due soon, postponed), with what can
     * be done to each: a completion the patient entered waits for review, as the XML services answer.
     */
    private JsonArray healthAdvisories(StubServer.Request r) {
        JsonArray list = new JsonArray();
        int priority = 0;
        for (JsonObject a : store.forPatient("healthAdvisories", patientId(r))) {
            priority++;
            if (!str(a, "status").matches("[1-4]00_.*")) {
                continue;
            }
            JsonObject update = obj("CanUpdate", bool(a, "canComplete"), "IsPending", a.has("completedOn"));
            if (a.has("completedOn")) {
                update.addProperty("UpdateDate", jsonDate(str(a, "completedOn")));
                update.addProperty("LastSubmittedDate", jsonDate(str(a, "completedOn")));
            }
            list.add(obj("TopicId", str(a, "id"), "Name", str(a, "name"), "Status", str(a, "status"), "PriorityKey", priority,
                    "DueDate", a.has("due") ? jsonDate(str(a, "due")) : null, "LastDoneDate", a.has("lastDone") ? jsonDate(str(a, "lastDone")) : null,
                    "UpdateInformation", update));
        }
        return list;
    }

    /** A reminder group as the app reads it (NotificationGroup): its times are times of day, dates in GMT on 1 Jan 1970. */
    private static JsonObject reminderGroup(JsonObject g) {
        JsonObject group = obj("Number", g.get("number").getAsLong(), "Title", str(g, "title"), "Abbreviation", str(g, "abbreviation"),
                "DefaultTime", "/Date(" + java.time.LocalTime.parse(str(g, "defaultTime")).toSecondOfDay() * 1000L + ")/");
        if (g.has("personalizedSeconds")) {
            group.addProperty("PersonalizedTime", "/Date(" + g.get("personalizedSeconds").getAsLong() * 1000L + ")/");
        }
        return group;
    }

    /** getPersonalizedGroups: the patient's reminder groups with their times, and the reminder time zone settings. */
    private JsonObject reminderGroups(StubServer.Request r) {
        JsonArray groups = new JsonArray();
        for (JsonObject g : store.forPatient("reminderGroups", patientId(r))) {
            groups.add(reminderGroup(g));
        }
        JsonObject settings = reminderSettings(r);
        String zone = java.time.ZoneId.systemDefault().getId();
        return obj("PersonalizedGroups", groups, "NotificationTimeZoneTitle", str(settings, "timeZone").isEmpty() ? zone : str(settings, "timeZone"),
                "ServerTimeZoneTitle", zone, "AlertWhenTimeZoneDiffers", bool(settings, "alertWhenTimeZoneDiffers"));
    }

    /** The patient's reminder settings (made on first use). */
    private JsonObject reminderSettings(StubServer.Request r) {
        synchronized (store) {
            for (JsonObject s : store.forPatient("reminderSettings", patientId(r))) {
                return s;
            }
            JsonObject s = obj("id", store.newId("RS"), "patient", patientId(r), "alertWhenTimeZoneDiffers", false, "timeZone", "");
            store.list("reminderSettings").add(s);
            return s;
        }
    }

    private boolean setReminderSetting(StubServer.Request r, String key, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return false;
        }
        synchronized (store) {
            reminderSettings(r).add(key, value);
        }
        return true;
    }

    /** putPersonalizedTime: the group's reminders go out at this time of day (seconds from midnight). */
    private boolean setReminderTime(StubServer.Request r, String groupId, String seconds) {
        for (JsonObject g : store.forPatient("reminderGroups", patientId(r))) {
            if (str(g, "number").equals(groupId) && seconds.matches("\\d+")) {
                synchronized (store) {
                    g.addProperty("personalizedSeconds", Long.parseLong(seconds));
                }
                return true;
            }
        }
        return false;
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
            // due on the start day the app sent (a date at midnight UTC), at its time of day (FrequencyInfo.DueTimeInSeconds)
            java.time.LocalDateTime due = Store.date(Store.now()).plusDays(1).withHour(9).withMinute(0).withSecond(0);
            if (task.has("StartInstant") && !task.get("StartInstant").isJsonNull()) {
                due = java.time.Instant.ofEpochMilli(millisOf(task.get("StartInstant"))).atZone(java.time.ZoneOffset.UTC).toLocalDate().atStartOfDay();
                JsonObject frequency = task.has("FrequencyInfo") && task.get("FrequencyInfo").isJsonObject() ? task.getAsJsonObject("FrequencyInfo") : new JsonObject();
                due = due.plusSeconds(frequency.has("DueTimeInSeconds") ? frequency.get("DueTimeInSeconds").getAsLong() : 43200);
            }
            t.addProperty("due", due.format(Store.SERVER_DATE));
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
        JsonArray tests = new JsonArray();
        for (JsonElement e : c.has("tests") ? c.getAsJsonArray("tests") : new JsonArray()) {
            JsonObject t = e.getAsJsonObject();
            tests.add(obj("Id", str(t, "id"), "Name", str(t, "name"), "Status", str(t, "status"), "OrderingProviderName", str(t, "provider"),
                    "ResultDate", Store.xmlDate(str(t, "date")), "OrganizationInfo", organization(), "IsHealthWalletSupported", false));
        }
        int required = c.has("required") ? c.get("required").getAsInt() : 0;
        String vaccineStatus = doses.size() == 0 ? (found.isEmpty() ? "4" : "0") : doses.size() >= required ? "2" : "1";
        JsonObject p = store.patient(id);
        return obj("PatientDisplayName", str(p, "name"), "VaccineStatus", vaccineStatus,
                "OrganizationInfo", organization(), "VaccineStatusOrganizationInfo", organization(),
                "VaccineDosesAdministered", doses.size(), "VaccineDosesRequired", required, "AdministeredVaccines", vaccines,
                "ShowVaccineGreenLight", "2".equals(vaccineStatus),
                "TestingStatus", str(c, "testing").isEmpty() ? "0" : str(c, "testing"), "SupportingTestResults", tests,
                "ResourceLinks", new JsonArray(), "PreviousScreeningSubmissions", new JsonArray(),
                "CanDownloadPDF", false, "VaccinationHealthCardAvailable", false, "TestResultHealthCardAvailable", false);
    }

    /**
     * InfectionControl/GetCovidBarcode (VaccineOrganizationID, TestResultsOrganizationID): an image of each
     * card asked for (an organization id given) that the patient's record has: the vaccinations' and the test
     * status's text as a QR code, PNG bytes.
     */
    private JsonObject covidBarcodes(StubServer.Request r, JsonObject in) {
        List<JsonObject> found = store.forPatient("covid", patientId(r));
        JsonObject c = found.isEmpty() ? new JsonObject() : found.get(0);
        String name = str(store.patient(patientId(r)), "name");
        JsonArray vaccines = new JsonArray();
        JsonArray doses = c.has("doses") ? c.getAsJsonArray("doses") : new JsonArray();
        if (!str(in, "VaccineOrganizationID").isEmpty() && doses.size() > 0) {
            StringBuilder text = new StringBuilder(name);
            for (JsonElement d : doses) {
                text.append('|').append(str(d.getAsJsonObject(), "name")).append(',').append(Store.xmlDate(str(d.getAsJsonObject(), "date")))
                        .append(',').append(str(d.getAsJsonObject(), "manufacturer"));
            }
            vaccines.add(qrCode(text.toString()));
        }
        JsonArray tests = new JsonArray();
        if (!str(in, "TestResultsOrganizationID").isEmpty() && !str(c, "testing").isEmpty()) {
            tests.add(qrCode(name + "|testing," + str(c, "testing")));
        }
        return obj("VaccineBarcodes", vaccines, "TestResultsBarcodes", tests);
    }

    /** The text as a QR code (4 px a module), PNG bytes as numbers. */
    private static JsonArray qrCode(String text) {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 0, 0);
            int cell = 4;
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(code.getWidth() * cell, code.getHeight() * cell,
                    java.awt.image.BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, code.get(x / cell, y / cell) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (com.google.zxing.WriterException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        JsonArray out = new JsonArray();
        for (byte b : png.toByteArray()) {
            out.add(b);
        }
        return out;
    }

    // endregion

    // region documents

    /** Document/getDocument (DcsId): one of the patient's documents ("documents" in the data file), its bytes as Data. */
    private JsonObject document(StubServer.Request r, JsonObject in) {
        JsonObject d = store.byId("documents", str(in, "DcsId"));
        if (d == null || !patientId(r).equals(str(d, "patient"))) {
            return NOT_FOUND;
        }
        JsonArray data = new JsonArray();
        for (byte b : java.util.Base64.getDecoder().decode(str(d, "base64"))) {
            data.add(b);
        }
        return obj("Attachment", obj("DcsId", str(d, "id"), "Label", str(d, "label"), "FileExtension", str(d, "extension"), "Data", data));
    }

    // endregion

    // region now encounter

    /** The kind of the patient's current encounter (INPATIENT, ED), or null when there is none. */
    private String nowContextId(String patientId) {
        JsonObject e = store.currentEncounter(patientId);
        return e == null ? null : str(e, "context");
    }

    /** Now/GetCurrentContext: the current encounter with its reasons and features, or no encounter. */
    private JsonObject nowContext(StubServer.Request r) {
        JsonObject e = store.currentEncounter(patientId(r));
        if (e == null) {
            return obj("ContextID", "NONE");
        }
        JsonArray reasons = new JsonArray();
        for (JsonElement reason : e.getAsJsonArray("reasons")) {
            reasons.add(obj("Name", str(reason.getAsJsonObject(), "name"), "IsPrincipal", bool(reason.getAsJsonObject(), "principal")));
        }
        JsonArray features = new JsonArray();
        for (JsonElement f : e.getAsJsonArray("features")) {
            features.add(obj("Name", "", "Type", "2", "Activity", f.getAsString(), "ImageURL", "", "LaunchURI", ""));
        }
        return obj("ContextID", str(e, "context"), "OnboardingText", "",
                "Encounter", obj("CSN", str(e, "id"), "UCI", str(e, "uci"), "ContextID", str(e, "context"),
                        "StartDate", Store.xmlDate(str(e, "start")), "EndDate", str(e, "end").isEmpty() ? null : Store.xmlDate(str(e, "end")),
                        "Reasons", reasons, "Features", features));
    }

    /** The encounter a schedule request names (NowEncounterCSN), if it is one of the patient's. */
    private JsonObject encounterOf(StubServer.Request r, JsonObject in) {
        JsonObject e = store.byId("encounters", str(in, "NowEncounterCSN"));
        return e != null && patientId(r).equals(str(e, "patient")) ? e : null;
    }

    /** EncounterSchedule/GetInpatientSchedule: the encounter's events from Start to End. */
    private JsonObject inpatientSchedule(StubServer.Request r, JsonObject in) {
        JsonObject e = encounterOf(r, in);
        JsonArray events = new JsonArray();
        long from = in.has("Start") ? millisOf(in.get("Start")) : Long.MIN_VALUE;
        long to = in.has("End") ? millisOf(in.get("End")) : Long.MAX_VALUE;
        if (e != null) {
            for (JsonElement element : e.getAsJsonArray("events")) {
                JsonObject ev = element.getAsJsonObject();
                long start = Store.millis(str(ev, "start"));
                if (start < from || start >= to) {
                    continue;
                }
                String end = str(ev, "end").isEmpty() ? str(ev, "start") : str(ev, "end");
                events.add(obj("EventId", str(ev, "id"), "DisplayName", str(ev, "name"), "Type", str(ev, "type"), "Precision", "1",
                        "StartInstant", jsonDate(str(ev, "start")), "EndInstant", jsonDate(end),
                        "StartISOTime", isoTime(str(ev, "start")), "EndISOTime", isoTime(end)));
            }
        }
        return obj("Schedule", obj("Events", events));
    }

    /** EncounterSchedule/GetInpatientMedAdminEventDetails: the medications of one administration event. */
    private JsonObject medAdminDetails(StubServer.Request r, JsonObject in) {
        JsonObject e = encounterOf(r, in);
        JsonArray medications = new JsonArray();
        if (e != null) {
            for (JsonElement element : e.getAsJsonArray("events")) {
                JsonObject ev = element.getAsJsonObject();
                if (!str(ev, "id").equals(str(in, "EventID")) || !ev.has("medications")) {
                    continue;
                }
                for (JsonElement m : ev.getAsJsonArray("medications")) {
                    JsonObject med = m.getAsJsonObject();
                    JsonObject o = obj("Name", str(med, "name"), "OrderID", str(med, "orderId"), "Dose", str(med, "dose"),
                            "DoseUnit", str(med, "doseUnit"), "Route", str(med, "route"), "Frequency", str(med, "frequency"),
                            "AdminStatus", str(med, "status"), "ActionName", str(med, "action"),
                            "InstantDue", jsonDate(str(med, "due")), "InstantDueISO", isoTime(str(med, "due")),
                            "IsDiscontinued", false, "IsHiddenFromProxies", false, "HasEducationSource", false,
                            "OrderingProvider", providerOf(str(med, "orderedBy")));
                    if (!str(med, "taken").isEmpty()) {
                        o.addProperty("InstantTaken", jsonDate(str(med, "taken")));
                        o.addProperty("InstantTakenISO", isoTime(str(med, "taken")));
                        o.add("AdministeringProvider", providerOf(str(med, "givenBy")));
                    }
                    medications.add(o);
                }
            }
        }
        return obj("EventDetails", obj("Medications", medications, "LinkedMedications", new JsonArray(),
                "ProxiesWhoCantAccessConfMeds", new JsonArray(), "HighlightConfMeds", false));
    }

    /** EncounterSchedule/GetInpatientAppointmentEventDetails: the procedures, providers and instructions of one appointment event. */
    private JsonObject appointmentEventDetails(StubServer.Request r, JsonObject in) {
        JsonObject e = encounterOf(r, in);
        for (JsonElement element : e == null ? new JsonArray() : e.getAsJsonArray("events")) {
            JsonObject ev = element.getAsJsonObject();
            if (!str(ev, "id").equals(str(in, "EventID"))) {
                continue;
            }
            JsonArray procedures = new JsonArray();
            for (JsonElement p : ev.has("procedures") ? ev.getAsJsonArray("procedures") : new JsonArray()) {
                procedures.add(obj("Name", str(p.getAsJsonObject(), "name"), "ProcedureID", str(p.getAsJsonObject(), "id"), "HasEducationSource", false));
            }
            JsonArray providers = new JsonArray();
            for (JsonElement p : ev.has("providers") ? ev.getAsJsonArray("providers") : new JsonArray()) {
                providers.add(providerOf(p.getAsString()));
            }
            return obj("EventDetails", obj("Procedures", procedures, "Providers", providers,
                    "InstructionsPlainText", ev.has("instructions") ? str(ev, "instructions") : null, "VisitTypeNames", new JsonArray()));
        }
        return NOT_FOUND;
    }

    private JsonObject providerOf(String id) {
        JsonArray orgs = new JsonArray();
        orgs.add(organization());
        return obj("ProviderID", id, "Name", str(store.provider(id), "name"), "PhotoURL", "", "HasPhotoOnBlob", false, "orgInfo", orgs);
    }

    /** A data-file date as ISO 8601 with the offset of this time zone. */
    private static String isoTime(String value) {
        return Store.date(value).atZone(java.time.ZoneId.systemDefault()).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US));
    }

    /** A date the app sent: /Date(millis)/ (GsonUtil) or ISO text. */
    private static long millisOf(JsonElement value) {
        String text = value.isJsonNull() ? "" : value.getAsString();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/Date\\((-?\\d+)").matcher(text);
        if (m.find()) {
            return Long.parseLong(m.group(1));
        }
        try {
            return java.time.OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return Store.millis(text.length() > 19 ? text.substring(0, 19) : text);
        }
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
