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

    /** Answers by the longest leading part of the path that names a service (the rest are its parameters). */
    StubServer.Reply answer(StubServer.Request r) {
        for (int k = r.segments.size(); k > 0; k--) {
            r.argStart = k;
            r.service = String.join("/", r.segments.subList(0, k)).toLowerCase(Locale.US);
            StubServer.Reply reply = route(r.service, r);
            if (reply != null) {
                return reply;
            }
        }
        return null;
    }

    private StubServer.Reply route(String n, StubServer.Request r) {
        switch (n) {
            // login (LoginWebService.loginInternal, AuthenticationService2)
            case "authenticate":
            case "token/authenticate":
            case "auth/device/authenticate":
                return r.json ? null : authenticate(r);
            case "patientaccesses":
                return r.json ? null : patientAccesses(r);
            case "patientinformation":
                return patientInformation(r);
            case "termsconditions":
            case "proxydisclaimer":
                return X.root("string", r.year).text("").reply("string");
            // account settings (accountsettings/AccountDeviceManager, PasswordResetManager; personalize/PersonalizeUtils)
            case "preferences/getpatientpreferences":
                return X.root("GetPrefsResponse", r.year).el("EmailAddress", str(patient(r), "email"))
                        .el("PhoneNumber", str(patient(r), "phone")).reply("GetPrefsResponse");
            case "preferences/savepreferencesreview":
                return savePreferencesReview(r);
            case "auth/resetpassword":
            case "auth/setnewpassword":
                return setPassword(r);
            case "preferences/setpatientdisplayname":
                return setDisplayName(r);
            case "preferences/setmychartpatientphoto":
            case "preferences/removemychartpatientphoto":
                return setPhoto(r);
            case "auth/device/add":
                return addDevice(r);
            case "logout":
                store.endSession(r.authorization);
                return ok(r);
            case "auth/device/list":
                // a test's switch: the list fails
                if (user(r).has("failDeviceList")) {
                    return StubServer.Reply.status(500, "device list failed");
                }
                return X.root("GetDevicesResponse", r.year).open("Devices").close("Devices").reply("GetDevicesResponse");
            // web-view features' login tokens (webapp/WebLoginTokens): a page of this server
            case "getmychartlogintoken":
            case "getmychartlogintokenfornpp":
                return loginToken(r);
            // campaigns (campaigns/CampaignsService)
            case "campaigns/getcampaigns":
                return campaigns(r);
            case "campaigns/getcampaigndetail":
                return campaignDetail(r);
            case "campaigns/dismisscampaign":
                return dismissCampaign(r);
            case "campaigns/auditcampaigns":
                return ok(r);
            case "auth/device/save":
            case "auth/device/remove":
            case "auth/device/removeall":
            case "accepttermsconditions":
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
            // health summary (healthsummary/HealthSummaryApi) and health advisories (healthadvisories/HealthAdvisoryRequests)
            case "clinicalinfo/allergies":
            case "allergies":
                return allergies(r);
            case "clinicalinfo/currenthealthissues":
            case "currenthealthissues":
                return healthIssues(r);
            case "immunizations":
                return immunizations(r);
            case "healthadvisory":
                return healthAdvisories(r);
            case "healthadvisory/markcomplete":
                return markAdvisoryComplete(r);
            // appointments (appointments/Services/AppointmentService)
            case "visits/futureappointments":
            case "futureappointments":
                return appointments(r, true);
            case "visits/pastappointments":
                return appointments(r, false);
            case "appointments":
                return appointments(r, !"past".equalsIgnoreCase(r.arg(0)));
            case "visits/futureappointmentdetails":
            case "visits/pastappointmentdetails":
            case "encounter":
                return appointmentDetails(r);
            case "visits/cancelappointment":
            case "cancelappointment":
                return cancelAppointment(r);
            // billing (billing/BillingActivity, BillingWebRequests, BillPaymentActivity, BillingStatementFragment)
            case "billing/billsandstatements":
                return billsAndStatements(r);
            case "billing/accountdetails":
                return accountDetails(r);
            case "billing/statement":
                return statement(r);
            case "billing/statement/updateviewedstatus":
                return statementViewed(r);
            case "billing/makepayment":
            case "billing/makebillpayment":
                return payment(r);
            case "billing/storedcards":
                return storedCards(r);
            case "billing/paperless/signupsettings":
                return X.root("PaperlessBillingSignupSettings", r.year).el("PaperlessStatus", paperless(r) ? "1" : "3")
                        .el("PatientEmail", str(patient(r), "email")).el("IsEmailAllowed", "true").el("IsPhoneAllowed", "false")
                        .el("TicklerSignupRequired", "false").reply("PaperlessBillingSignupSettings");
            case "billing/paperless/updatestatus":
                return paperlessUpdate(r);
            // track my health (trackmyhealth/FlowsheetTasks, AddFlowsheetReadingsFragment)
            case "flowsheets":
                return flowsheets(r);
            case "flowsheetinfo":
                return flowsheetInfo(r);
            case "flowsheets/getreadings":
                return readings(r);
            case "flowsheets/addreadings":
            case "flowsheets/googlefit/addreadings":
                return addReadings(r);
            case "flowsheets/googlefit/link":
            case "flowsheets/googlefit/unlink":
                return X.root("Response", r.year).el("Status", "Success").reply("Response");
            // care team (clinical/ClinicalInfoApi; an XML body: the JSON one is answered by JsonServices)
            case "clinicalinfo/getproviders":
                return r.json ? null : careTeam(r);
            case "clinicalinfo/getgoals":
                return X.root("GetGoalsResponse", r.year).open("Goals").close("Goals").reply("GetGoalsResponse");
            // insurance (insurance/CoverageService)
            case "insurance/getcoverages":
                return coverages(r);
            case "insurance/getidcard":
                return idCard(r);
            case "confirmappointment":
                return confirmAppointment(r);
            case "visits/checkinappointment":
                return checkIn(r);
            // scheduling (scheduling/ScheduleStartActivity, SlotsLoader, SlotReviewActivity)
            case "scheduling/information":
                return schedulingReasons(r);
            case "scheduling/visittypes":
                return schedulingVisitType(r);
            case "scheduling/providers":
                return schedulingProviders(r);
            case "scheduling/slots":
                return schedulingSlots(r);
            case "scheduling/slotreview":
            case "scheduling/post":
                return schedulingReviewOrPost(r);
            // video visits (telemedicine/TelemedicineUtil, TelehealthWaitingRoomActivity) and their web pages
            case "telemedicine/initialize":
                return videoInitialize(r);
            case "telemedicine/getproviderstatus":
                return X.root("GetProviderStatusResponse", r.year).el("IsProviderConnected", bool(videoAppointment(r), "providerConnected"))
                        .reply("GetProviderStatusResponse");
            case "telemedicine/setconnectionstatus":
                return videoConnectionStatus(r);
            case "extensibility/getextensiblelink":
                return extensibleLink(r);
            default:
                break;
        }
        if (n.equals("customstrings") || n.equals("customfeatures") || n.equals("customlinks")) {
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

    /** The user whose password this is, or null (the one check of both login forms). */
    static JsonObject checkLogin(Store store, String username, String password) {
        JsonObject user = store.user(username);
        return user != null && str(user, "password").equals(password) ? user : null;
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
        JsonObject user = checkLogin(store, username, password);
        if (user == null && r.service.startsWith("auth/device") && store.user(username) != null
                && store.user(username).has("deviceTokens") && store.user(username).getAsJsonArray("deviceTokens").contains(new com.google.gson.JsonPrimitive(password))) {
            // a passcode or biometric login: the token auth/device/add gave this device
            user = store.user(username);
        }
        X x = X.root("AuthenticateResponse", r.year);
        if (user == null) {
            return x.el("Status", "Failed").el("CanRedirectToPasswordReset", "false")
                    .el("MaxPasswordResetTriesReached", "false").reply("AuthenticateResponse");
        }
        JsonObject patient = store.patient(str(user, "patient"));
        x.el("Status", "Success");
        x.el("Ticket", store.issueTicket(user));
        x.el("TicketTimeout", str(user, "ticketTimeout"));
        x.el("DeviceTimeout", str(user, "deviceTimeout"));
        x.el("ShowTerms", "DoNotShow");
        x.el("IsPatient", "true");
        x.el("AccountID", str(patient, "accountId"));
        x.el("Name", str(patient, "name"));
        x.el("LegalName", str(patient, "legalName"));
        x.el("DisplayName", displayName(patient));
        x.el("Photo", str(patient, "photo"));
        x.el("ColorIndex", str(patient, "colorIndex"));
        x.el("HomeUrl", "");
        x.el("AuthUsername", str(user, "username"));
        x.strings("EnabledFeatures", "string", patient.getAsJsonArray("features"));
        x.open("DisabledFeatures").close("DisabledFeatures");
        x.el("ReadOnlyServer", "false");
        x.el("TwoFactorStatus", "Disabled");
        // the patient's current stay, as the JSON login answers it: home shows its card
        JsonObject encounter = store.currentEncounter(str(user, "patient"));
        if (encounter != null) {
            x.el("NowContextID", str(encounter, "context"));
        }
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
                    .el("DisplayName", displayName(p))
                    .el("Status", "active")
                    .el("ColorIndex", str(p, "colorIndex"))
                    .el("HomeUrl", "")
                    .strings("EnabledFeatures", "string", p.getAsJsonArray("features"))
                    .open("DisabledFeatures").close("DisabledFeatures")
                    .close("PatientAccess");
        }
        return x.close("PatientAccesses").reply("GetPatientAccessesResponse");
    }

    /** The name the patient chose for the record (personalize), else the name. */
    private static String displayName(JsonObject patient) {
        return str(patient, "nickname").isEmpty() ? str(patient, "name") : str(patient, "nickname");
    }

    /** preferences/savePreferencesReview: keeps the notification email and phone. */
    private StubServer.Reply savePreferencesReview(StubServer.Request r) {
        JsonObject p = patient(r);
        p.addProperty("email", value(r.body, "Email"));
        p.addProperty("phone", value(r.body, "Phone"));
        return X.root("PreferencesReviewAlertResponse", r.year).el("Success", "true").el("PhoneValid", "true")
                .el("HasMismatchedEmail", "false").el("HasMismatchedPhone", "false")
                .el("ContactVerificationDisabled", "true").reply("PreferencesReviewAlertResponse");
    }

    /** auth/ResetPassword (old and new) and auth/SetNewPassword: a wrong old password is refused with the server's reason. */
    private StubServer.Reply setPassword(StubServer.Request r) {
        JsonObject user = user(r);
        X x = X.root("SetPasswordResponse", r.year);
        if (r.service.equals("auth/resetpassword") && !str(user, "password").equals(value(r.body, "OldPassword"))) {
            return x.el("Success", "false").el("ErrorMessage", "The current password is not correct.").reply("SetPasswordResponse");
        }
        user.addProperty("password", value(r.body, "NewPassword"));
        return x.el("Success", "true").reply("SetPasswordResponse");
    }

    /** preferences/setPatientDisplayName: the nickname of the record at PatientIndex. */
    private StubServer.Reply setDisplayName(StubServer.Request r) {
        String index = value(r.body, "PatientIndex");
        JsonObject p = store.patient(store.patientAt(user(r), index.isEmpty() ? r.index : Integer.parseInt(index)));
        p.addProperty("nickname", value(r.body, "DisplayName"));
        return X.root("SetPatientDisplayNameResponse", r.year).el("Status", "1").reply("SetPatientDisplayNameResponse");
    }

    /**
     * preferences/setMyChartPatientPhoto (PatientIndex, Photo: Data in base64, FileType) and
     * preferences/removeMyChartPatientPhoto (PatientIndex): the photo of the record, given back at login.
     */
    private StubServer.Reply setPhoto(StubServer.Request r) {
        String index = value(r.body, "PatientIndex");
        JsonObject p = store.patient(store.patientAt(user(r), index.isEmpty() ? r.index : Integer.parseInt(index)));
        String data = value(r.body, "Data").replaceAll("\\s", "");
        synchronized (store) {
            if (r.service.equals("preferences/setmychartpatientphoto") && !data.isEmpty()) {
                p.addProperty("photo", data);
            } else {
                p.remove("photo");
            }
        }
        return X.root("SetPatientPhotoResponse", r.year).el("Status", "1").reply("SetPatientPhotoResponse");
    }

    /** auth/device/add: checks the password and gives the device a login token (passcode, biometric). */
    private StubServer.Reply addDevice(StubServer.Request r) {
        JsonObject user = checkLogin(store, value(r.body, "Username"), value(r.body, "Password"));
        X x = X.root("AddDeviceResponse", r.year);
        if (user == null) {
            return x.el("Status", "2").reply("AddDeviceResponse");
        }
        // a test's switch: the reply comes back empty
        if (user.has("emptyDeviceAddReply")) {
            return new StubServer.Reply(200, "text/xml; charset=utf-8", "");
        }
        String token = store.newId("DEVICE-") + "-" + Long.toHexString(System.nanoTime());
        if (!user.has("deviceTokens")) {
            user.add("deviceTokens", new JsonArray());
        }
        user.getAsJsonArray("deviceTokens").add(token);
        return x.el("Status", "300").el("AuthenticationToken", token).reply("AddDeviceResponse");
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
        // a message always names both ends: the provider, and the patient on the other side
        JsonObject patient = store.patient(str(m, "patient"));
        if (m.has("from")) {
            recipient(x, "From", str(m, "from"));
        } else {
            x.open("From").el("Name", str(patient, "name")).el("ObjectID", str(patient, "id")).el("IsPCP", false).close("From");
        }
        if (m.has("to")) {
            recipient(x, "To", str(m, "to"));
        } else {
            x.open("To").el("Name", str(patient, "name")).el("ObjectID", str(patient, "id")).el("IsPCP", false).close("To");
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
        String id = !r.arg(0).isEmpty() ? r.arg(0) : value(r.body, "MessageID");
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
        for (String id : careTeamIds(store, str(patient(r), "id"))) {
            JsonObject p = store.provider(id);
            if (bool(p, "canMessage")) {
                x.open("WPMessageRecipient").el("Name", str(p, "name")).el("ObjectID", id)
                        .el("IsPCP", bool(p, "pcp")).close("WPMessageRecipient");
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
        String id = !r.arg(0).isEmpty() ? r.arg(0) : value(r.body, "TestDetailID");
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
                    .el("RefRange", str(c, "range")).el("Flag", str(c, "flag").isEmpty() ? "" : "A"); // the app's flag codes: A abnormal, AA panic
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
        X x = X.root("PreferredPharmaciesResponse", r.year).el("AllowFreeTextPharmacy", "true")
                .el("ShowPickupDateTime", "false").open("PreferredPharmacies");
        int i = 0;
        for (String name : names) {
            x.open("Pharmacy").el("ID", "PH" + (++i)).el("Name", name).el("Phone", "555-0150")
                    .open("DeliveryMethods").open("DeliveryMethod").el("Type", "1").close("DeliveryMethod").close("DeliveryMethods") // pickup
                    .close("Pharmacy");
        }
        return x.close("PreferredPharmacies").reply("PreferredPharmaciesResponse");
    }

    /**
     * medication/refillRequest (MedicationForRefill: OrderID, Comment; PharmacyName, Comments): each
     * medication of the request gets a refill request with its comment and the request's comments,
     * listed from then on.
     */
    private StubServer.Reply refillRequest(StubServer.Request r) {
        String patientId = str(patient(r), "id");
        X x = X.root("MedicationRefillResponse", r.year).el("Status", "Success").open("RefilledMedications");
        synchronized (store) {
            for (String forRefill : values(r.body, "MedicationForRefill")) {
                String id = value(forRefill, "OrderID");
                JsonObject m = store.byId("medications", id);
                if (m == null || !patientId.equals(str(m, "patient"))) {
                    continue;
                }
                JsonObject request = new JsonObject();
                request.addProperty("id", store.newId("RF"));
                request.addProperty("patient", patientId);
                request.addProperty("medication", id);
                request.addProperty("pharmacy", value(r.body, "PharmacyName"));
                request.addProperty("comment", value(forRefill, "Comment"));
                request.addProperty("comments", value(r.body, "Comments"));
                request.addProperty("date", Store.now());
                request.addProperty("status", "Sent");
                store.list("refillRequests").add(request);
                x.open("RefillMedication").el("OrderID", id).el("Name", str(m, "name")).close("RefillMedication");
            }
        }
        return x.close("RefilledMedications").reply("MedicationRefillResponse");
    }

    // endregion

    // region health summary and health advisories

    /** ClinicalInfo/allergies (2016, H2G) and allergies (GET): the patient's allergies. */
    private StubServer.Reply allergies(StubServer.Request r) {
        X x = X.root("GetAllergiesResponse", r.year).open("Allergies");
        for (JsonObject a : store.forPatient("allergies", str(patient(r), "id"))) {
            x.open("Allergy").el("ID", str(a, "id")).el("Name", str(a, "name")).el("Type", str(a, "type"))
                    .el("Date", xmlDate(str(a, "date")))
                    .strings("Reactions", "string", a.getAsJsonArray("reactions")).close("Allergy");
        }
        return x.close("Allergies").reply("GetAllergiesResponse");
    }

    /** ClinicalInfo/currentHealthIssues (2016, H2G) and currentHealthIssues (GET): the patient's current health issues. */
    private StubServer.Reply healthIssues(StubServer.Request r) {
        X x = X.root("GetCurrentHealthIssuesResponse", r.year).open("CurrentHealthIssues");
        for (JsonObject h : store.forPatient("healthIssues", str(patient(r), "id"))) {
            x.open("CurrentHealthIssue").el("ID", str(h, "id")).el("Name", str(h, "name"))
                    .el("DateNoted", xmlDate(str(h, "noted"))).close("CurrentHealthIssue");
        }
        return x.close("CurrentHealthIssues").reply("GetCurrentHealthIssuesResponse");
    }

    /** immunizations (GET): the patient's immunizations with the dates given. */
    private StubServer.Reply immunizations(StubServer.Request r) {
        X x = X.root("ArrayOfImmunization", r.year);
        for (JsonObject i : store.forPatient("immunizations", str(patient(r), "id"))) {
            x.open("Immunization").el("ImmID", str(i, "id")).el("Name", str(i, "name")).open("Dates");
            for (JsonElement d : i.getAsJsonArray("dates")) {
                x.el("dateTime", xmlDate(d.getAsString()));
            }
            x.close("Dates").close("Immunization");
        }
        return x.reply("ArrayOfImmunization");
    }

    /** healthAdvisory (2017, GET): the patient's health advisories with what can be done to each. */
    private StubServer.Reply healthAdvisories(StubServer.Request r) {
        X x = X.root("GetHealthAdvisoriesResponse", r.year).open("HealthAdvisories");
        int priority = 0;
        for (JsonObject a : store.forPatient("healthAdvisories", str(patient(r), "id"))) {
            x.open("HealthAdvisory").el("TopicId", str(a, "id")).el("Name", str(a, "name")).el("Status", str(a, "status"))
                    .el("PriorityKey", ++priority);
            if (a.has("due")) {
                x.el("DueDate", Store.date(str(a, "due")).toLocalDate());
            }
            if (a.has("lastDone")) {
                x.el("LastDoneDate", Store.date(str(a, "lastDone")).toLocalDate());
            }
            // a completion the patient entered waits for the care team's review
            x.open("UpdateInformation").el("CanMarkAsComplete", bool(a, "canComplete")).el("IsUpdatePending", a.has("completedOn"));
            if (a.has("completedOn")) {
                x.el("EnteredDateISO", Store.date(str(a, "completedOn")).toLocalDate());
            }
            x.close("UpdateInformation").close("HealthAdvisory");
        }
        return x.close("HealthAdvisories").reply("GetHealthAdvisoriesResponse");
    }

    /** healthAdvisory/MarkComplete (TopicID, DateCompleted): the patient's completion is kept, pending review. */
    private StubServer.Reply markAdvisoryComplete(StubServer.Request r) {
        JsonObject a = store.byId("healthAdvisories", value(r.body, "TopicID"));
        String date = value(r.body, "DateCompleted");
        boolean ok = a != null && str(patient(r), "id").equals(str(a, "patient")) && bool(a, "canComplete")
                && date.matches("\\d{4}-\\d{2}-\\d{2}.*");
        X x = X.root("MarkCompleteResponse", r.year).el("Success", ok);
        if (ok) {
            synchronized (store) {
                a.addProperty("completedOn", date.substring(0, 10) + "T00:00:00");
            }
        } else {
            x.open("ErrorCodes").el("string", a == null ? "NOTFOUND" : "INVALID").close("ErrorCodes");
        }
        return x.reply("MarkCompleteResponse");
    }

    // endregion

    // region appointments

    /** Visits/FutureAppointments, futureAppointments, Visits/PastAppointments, appointments/past/{dat}: upcoming (soonest first) or past (latest first). */
    private StubServer.Reply appointments(StubServer.Request r, boolean future) {
        long now = System.currentTimeMillis();
        List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonObject a : store.forPatient("appointments", str(patient(r), "id"))) {
            if ((Store.millis(str(a, "date")) > now) == future && !bool(a, "canceled")) {
                list.add(a);
            }
        }
        list.sort((a, b) -> Long.compare(Store.millis(str(a, "date")), Store.millis(str(b, "date"))) * (future ? 1 : -1));
        String root = future ? ("futureappointments".equals(r.service) ? "AppointmentListResult" : "GetFutureAppointmentsResponse")
                : "GetPastAppointmentsResponse";
        X x = X.root(root, r.year).open("Appointments");
        for (JsonObject a : list) {
            appointment(x, "Appointment", a, r.year);
        }
        x.close("Appointments");
        if (!future) {
            x.el("IsMoreAvailable", "false");
        }
        return x.reply(root);
    }

    private void appointment(X x, String tag, JsonObject a, String year) {
        JsonObject provider = store.provider(str(a, "provider"));
        boolean future = Store.millis(str(a, "date")) > System.currentTimeMillis();
        x.open(tag)
                .el("CSN", str(a, "id"))
                .el("DAT", str(a, "id"))
                .el("Date", xmlDate(str(a, "date")))
                .el("IsTimeNull", "false")
                .el("DurationMinutes", str(a, "minutes"))
                .el("CanDisplayDuration", "true");
        if ("2014".equals(year)) {
            x.open("VisitType").el("ID", str(a, "visitType")).el("Name", str(a, "visitType")).close("VisitType");
        } else {
            x.el("VisitType", str(a, "visitType"));
        }
        x.open("PrimaryProvider").el("ID", str(a, "provider")).el("Name", str(provider, "name"))
                .el("IsPCP", bool(provider, "pcp")).close("PrimaryProvider")
                .open("PrimaryDepartment").el("ID", "D-" + str(a, "provider")).el("Name", str(a, "department"))
                .el("Phone", str(provider, "phone")).el("Specialty", str(provider, "specialty"))
                .el("DisplayAddress", str(a, "address"));
        if (a.has("lat")) {
            // where the department is (arrival by location: geofence center and radius)
            x.el("Latitude", str(a, "lat")).el("Longitude", str(a, "lng")).el("Radius", str(a, "radius"));
        }
        x.close("PrimaryDepartment")
                .el("CancelDirectAllowed", future && bool(a, "canCancel"))
                .el("CancelRequestAllowed", "false")
                .el("CancelRequestSent", "false")
                .el("IsTelemedicine", bool(a, "video"))
                // a video visit can be joined from 30 minutes before its start to its end
                .el("CanJoinVideoVisit", bool(a, "video") && System.currentTimeMillis() > Store.millis(str(a, "date")) - 30 * 60000L
                        && System.currentTimeMillis() < Store.millis(str(a, "date")) + a.get("minutes").getAsLong() * 60000L)
                .el("FdiId", str(a, "fdi")).el("WaitingRoomFdiid", str(a, "waitingRoomFdi"))
                .el("IsClinicalInformationAvailable", a.has("summary"))
                .el("IsCanceled", bool(a, "canceled"))
                // a clinic visit has no surgery time of day: the element comes empty (the details header reads it)
                .el("SurgeryTimeOfDay", "");
        if (a.has("summary")) {
            x.el("PatientInstruction", str(a, "summary"));
        }
        if (a.has("eCheckIn")) {
            // the visit's eCheck-in status (Appointment.ECheckInStatus: 3 not started, 4 in progress, 5 done)
            x.el("ECheckInStatus", str(a, "eCheckIn"));
        }
        x.close(tag);
    }

    /** Visits/FutureAppointmentDetails, Visits/PastAppointmentDetails (CSN in the body) and encounter/{id}: one appointment. */
    private StubServer.Reply appointmentDetails(StubServer.Request r) {
        String id = !r.arg(0).isEmpty() ? r.arg(0) : value(r.body, "CSN");
        if (id.isEmpty()) {
            id = value(r.body, "DAT");
        }
        JsonObject a = store.byId("appointments", id);
        if (a == null) {
            return StubServer.Reply.status(404, "No appointment " + id);
        }
        String root = r.service.contains("past") ? "GetPastAppointmentDetailsResponse" : r.service.equals("encounter") ? "Encounter" : "Appointment";
        X x = X.root(root, r.year);
        if (root.equals("Appointment")) {
            // the details parser reads the Appointment element itself
            X inner = new X();
            appointment(inner, "Appointment", a, r.year);
            return StubServer.Reply.xml(inner.sb.toString().replaceFirst("<Appointment>",
                    "<Appointment xmlns=\"urn:Epic-com:MyChartMobile." + r.year + ".Services\">"));
        }
        JsonObject provider = store.provider(str(a, "provider"));
        x.el("Csn", str(a, "id")).el("Dat", str(a, "id")).el("Date", xmlDate(str(a, "date"))).el("IsTimeNull", "false")
                .el("VisitType", str(a, "visitType"))
                .open("Provider").el("ID", str(a, "provider")).el("Name", str(provider, "name"))
                .el("DepartmentName", str(a, "department")).close("Provider")
                .el("IsClinicalInformationAvailable", a.has("summary"))
                .el("PatientInstruction", str(a, "summary"))
                .el("FollowUpInstructions", str(a, "followUp"))
                .el("LocationName", str(a, "department"))
                // the order of the summary's sections (PastAppointment.SectionType): patient instructions, follow-up
                .el("Avs_order", !a.has("summary") ? "" : a.has("followUp") ? "3,4" : "3");
        return x.reply(root);
    }

    /** Visits/CancelAppointment (CSN in the body): the appointment is gone from the lists; answers true when it could be cancelled. */
    private StubServer.Reply cancelAppointment(StubServer.Request r) {
        String id = value(r.body, "CSN");
        if (id.isEmpty()) {
            id = r.arg(0);
        }
        JsonObject a = store.byId("appointments", id);
        boolean ok = a != null && bool(a, "canCancel") && Store.millis(str(a, "date")) > System.currentTimeMillis()
                && str(patient(r), "id").equals(str(a, "patient"));
        if (ok) {
            synchronized (store) {
                a.addProperty("canceled", true);
            }
        }
        return X.root("CancelAppointmentResponse", r.year).text(String.valueOf(ok)).reply("CancelAppointmentResponse");
    }

    /** confirmAppointment, Visits/CheckInAppointment: marks the appointment confirmed / arrived. */
    private StubServer.Reply confirmAppointment(StubServer.Request r) {
        String id = value(r.body, "Csn");
        if (id.isEmpty()) {
            id = value(r.body, "CSN");
        }
        JsonObject a = store.byId("appointments", id);
        if (a != null) {
            synchronized (store) {
                a.addProperty(r.service.contains("checkin") ? "arrived" : "confirmed", true);
            }
        }
        return X.root("ConfirmAppointmentResponse", r.year).el("Success", a != null).el("Status", a != null ? "Success" : "Failed")
                .reply("ConfirmAppointmentResponse");
    }

    // endregion

    // region scheduling

    /** An item of a list of the data file's scheduling section (reasons, centers, departments) by id, or null. */
    private JsonObject scheduling(String list, String id) {
        for (JsonElement e : store.object("scheduling").getAsJsonArray(list)) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** scheduling/information: whether the patient may schedule (security point MOBSCHED) and the reasons for visit. */
    private StubServer.Reply schedulingReasons(StubServer.Request r) {
        boolean allowed = patient(r).getAsJsonArray("features").contains(new com.google.gson.JsonPrimitive("MOBSCHED"));
        X x = X.root("VisitReasonParser", r.year).el("Allowed", allowed).open("ReasonsForVisit");
        for (JsonElement e : store.object("scheduling").getAsJsonArray("reasons")) {
            x.open("ReasonForVisit").el("ID", str(e.getAsJsonObject(), "id")).el("Name", str(e.getAsJsonObject(), "name")).close("ReasonForVisit");
        }
        return x.close("ReasonsForVisit").reply("VisitReasonParser");
    }

    /** scheduling/visitTypes/{reason}: the reason's visit type and the days it can be booked on (from tomorrow, daysAhead days). */
    private StubServer.Reply schedulingVisitType(StubServer.Request r) {
        JsonObject reason = scheduling("reasons", r.arg(0));
        java.time.LocalDate first = java.time.LocalDate.now().plusDays(1);
        long days = store.object("scheduling").get("daysAhead").getAsLong();
        return X.root("VisitTypeInformation", r.year).open("VisitType").el("ID", str(reason, "visitType")).el("Name", str(reason, "visitType"))
                .el("AllowedStartDate", first.toString()).el("AllowedEndDate", first.plusDays(days - 1).toString())
                .el("CanSchedule", reason != null).close("VisitType").reply("VisitTypeInformation");
    }

    /** scheduling/providers/{reason}: the centers, the departments of the reason's providers and those providers. */
    private StubServer.Reply schedulingProviders(StubServer.Request r) {
        JsonObject reason = scheduling("reasons", r.arg(0));
        JsonArray providers = reason == null ? new JsonArray() : reason.getAsJsonArray("providers");
        X x = X.root("SchedulingInfoParser", r.year).el("CanSchedule", reason != null).open("Centers");
        for (JsonElement e : store.object("scheduling").getAsJsonArray("centers")) {
            x.open("Center").el("ID", str(e.getAsJsonObject(), "id")).el("Name", str(e.getAsJsonObject(), "name")).close("Center");
        }
        x.close("Centers").open("SchedulingDepartments");
        for (JsonElement e : store.object("scheduling").getAsJsonArray("departments")) {
            for (JsonElement p : e.getAsJsonObject().getAsJsonArray("providers")) {
                if (providers.contains(p)) {
                    schedulingDepartment(x, "SchedulingDepartment", e.getAsJsonObject());
                    break;
                }
            }
        }
        x.close("SchedulingDepartments").open("SchedulingProviders");
        for (JsonElement p : providers) {
            JsonObject provider = store.provider(p.getAsString());
            x.open("SchedulingProvider").el("ID", p.getAsString()).el("Name", str(provider, "name")).el("IsPCP", bool(provider, "pcp")).open("DepartmentIDs");
            for (JsonElement e : store.object("scheduling").getAsJsonArray("departments")) {
                if (e.getAsJsonObject().getAsJsonArray("providers").contains(p)) {
                    x.el("string", str(e.getAsJsonObject(), "id"));
                }
            }
            x.close("DepartmentIDs").close("SchedulingProvider");
        }
        return x.close("SchedulingProviders").reply("SchedulingInfoParser");
    }

    private void schedulingDepartment(X x, String tag, JsonObject d) {
        JsonObject center = scheduling("centers", str(d, "center"));
        x.open(tag).el("ID", str(d, "id")).el("Name", str(d, "name"))
                .open("Center").el("ID", str(center, "id")).el("Name", str(center, "name")).close("Center")
                .open("Address").open("Lines").el("string", str(d, "street")).close("Lines").el("City", str(d, "city"))
                .open("State").el("Name", str(d, "state")).close("State").el("ZIP", str(d, "zip")).close("Address")
                .el("Phone", str(d, "phone")).close(tag);
    }

    /** Whether a (not canceled) appointment of the provider starts at that time. */
    private boolean booked(String providerId, java.time.LocalDateTime at) {
        synchronized (store) {
            for (JsonElement e : store.list("appointments")) {
                JsonObject a = e.getAsJsonObject();
                if (!bool(a, "canceled") && str(a, "provider").equals(providerId) && Store.date(str(a, "date")).equals(at)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * scheduling/slots: for each day asked (StartDate to EndDate), the free times of each provider asked at
     * each of its departments asked: weekdays only, at the data file's times, less the provider's booked ones.
     */
    private StubServer.Reply schedulingSlots(StubServer.Request r) {
        JsonObject reason = scheduling("reasons", value(r.body, "ReasonForVisitIndex"));
        java.time.LocalDate end = java.time.LocalDate.parse(value(r.body, "EndDate"));
        X x = X.root("SlotsResponse", r.year).open("Slots");
        for (java.time.LocalDate day = java.time.LocalDate.parse(value(r.body, "StartDate")); reason != null && !day.isAfter(end); day = day.plusDays(1)) {
            if (day.getDayOfWeek().getValue() > 5) {
                continue;
            }
            for (JsonElement time : store.object("scheduling").getAsJsonArray("times")) {
                java.time.LocalDateTime at = day.atTime(java.time.LocalTime.parse(time.getAsString()));
                for (String asked : values(r.body, "SlotRequestProvider")) {
                    String providerId = value(asked, "ProviderID");
                    for (String department : values(asked, "SlotDepartment")) {
                        JsonObject d = scheduling("departments", value(department, "ID"));
                        if (d != null && d.getAsJsonArray("providers").contains(new com.google.gson.JsonPrimitive(providerId))
                                && reason.getAsJsonArray("providers").contains(new com.google.gson.JsonPrimitive(providerId)) && !booked(providerId, at)) {
                            slot(x, reason, providerId, d, at);
                        }
                    }
                }
            }
        }
        return x.close("Slots").reply("SlotsResponse");
    }

    private void slot(X x, JsonObject reason, String providerId, JsonObject d, java.time.LocalDateTime at) {
        String date = at.toLocalDate().toString();
        String time = at.toLocalTime().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US));
        JsonObject center = scheduling("centers", str(d, "center"));
        x.open("Slot").el("Date", date).el("Time", time).el("Length", str(reason, "minutes"))
                .open("Appointments").open("SlotAppointment").el("Index", 0).open("Pools").open("SlotAppointmentPool").el("Index", 0)
                .open("Options").open("SlotAppointmentPoolOption").el("Line", 1).el("VisitTypeID", str(reason, "visitType"))
                .el("Date", date).el("Time", time).el("Length", str(reason, "minutes"))
                .open("Resource").open("Provider").el("ID", providerId).el("Name", str(store.provider(providerId), "name")).close("Provider")
                .open("Department").el("ID", str(d, "id")).el("Name", str(d, "name")).close("Department")
                .open("Center").el("ID", str(center, "id")).el("Name", str(center, "name")).close("Center").close("Resource")
                .close("SlotAppointmentPoolOption").close("Options").close("SlotAppointmentPool").close("Pools")
                .close("SlotAppointment").close("Appointments").close("Slot");
    }

    /**
     * scheduling/slotReview and scheduling/post: the slot sent back (its first option's provider and
     * department). The review tells it with the reason's instructions and whether comments are required
     * ("slottaken" once booked); the post books it for the patient: a new appointment in the store.
     */
    private StubServer.Reply schedulingReviewOrPost(StubServer.Request r) {
        JsonObject reason = scheduling("reasons", value(r.body, "ReasonForVisitIndex"));
        String slot = value(r.body, "Slot");
        String resource = value(slot, "Resource");
        String providerId = value(value(resource, "Provider"), "ID");
        JsonObject d = scheduling("departments", value(value(resource, "Department"), "ID"));
        java.time.LocalDateTime at = java.time.LocalDate.parse(value(slot, "Date")).atTime(java.time.LocalTime.parse(value(slot, "Time")));
        boolean post = r.service.equals("scheduling/post");
        synchronized (store) {
            boolean taken = reason == null || d == null || booked(providerId, at);
            if (post) {
                String id = taken ? "" : nextCsn();
                if (!taken) {
                    JsonObject a = new JsonObject();
                    a.addProperty("id", id);
                    a.addProperty("patient", str(patient(r), "id"));
                    a.addProperty("date", at.format(Store.SERVER_DATE));
                    a.addProperty("minutes", reason.get("minutes").getAsInt());
                    a.addProperty("visitType", str(reason, "visitType"));
                    a.addProperty("provider", providerId);
                    a.addProperty("department", str(d, "name"));
                    a.addProperty("address", str(d, "street") + ", " + str(d, "city"));
                    for (String where : new String[] {"lat", "lng", "radius"}) {
                        // where the department is (the visit's arrival by location)
                        if (d.has(where)) {
                            a.add(where, d.get(where));
                        }
                    }
                    a.addProperty("canCancel", true);
                    a.addProperty("video", false);
                    a.addProperty("reason", str(reason, "name"));
                    a.addProperty("comments", value(r.body, "Comments").replaceAll("(?s)^<!\\[CDATA\\[(.*)]]>$", "$1"));
                    store.list("appointments").add(a);
                }
                return X.root("PostAppointmentInformation", r.year).el("Success", !taken).el("DidTimeout", false).el("CSN", id)
                        .reply("PostAppointmentInformation");
            }
            X x = X.root("SlotReviewInformation", r.year).el("ErrorCode", taken ? "slottaken" : "")
                    .open("ReasonForVisit").el("ID", str(reason, "id")).el("Name", str(reason, "name")).close("ReasonForVisit")
                    .open("VisitType").el("ID", str(reason, "visitType")).el("Name", str(reason, "visitType")).close("VisitType")
                    .el("Date", value(slot, "Date")).el("Time", value(slot, "Time")).el("Length", str(reason, "minutes"))
                    .el("CommentsRequired", bool(reason, "commentsRequired")).el("SchedulingInstructions", str(reason, "instructions"))
                    .open("Resources").open("AppointmentResourceWithDepartmentDetails");
            if (d != null) {
                schedulingDepartment(x, "Department", d);
            }
            return x.open("Provider").el("ID", providerId).el("Name", str(store.provider(providerId), "name")).close("Provider")
                    .close("AppointmentResourceWithDepartmentDetails").close("Resources").open("Warnings").close("Warnings")
                    .reply("SlotReviewInformation");
        }
    }

    /** A new visit's CSN: a number (the app parses CSNs as numbers), one past the store's highest. */
    private String nextCsn() {
        long max = 1000;
        for (JsonElement e : store.list("appointments")) {
            String id = str(e.getAsJsonObject(), "id");
            max = id.matches("\\d{1,18}") ? Math.max(max, Long.parseLong(id)) : max;
        }
        return String.valueOf(max + 1);
    }

    /**
     * Visits/CheckInAppointment (arrival): the patient's appointment is marked arrived when it starts within
     * 30 minutes (or began less than its length ago); the next step is then "have a seat" (1), else an error (-1).
     */
    private StubServer.Reply checkIn(StubServer.Request r) {
        JsonObject a = store.byId("appointments", value(r.body, "CSN"));
        long now = System.currentTimeMillis();
        boolean ok = a != null && !bool(a, "canceled") && str(patient(r), "id").equals(str(a, "patient"))
                && now > Store.millis(str(a, "date")) - 30 * 60000L && now < Store.millis(str(a, "date")) + a.get("minutes").getAsLong() * 60000L;
        if (ok) {
            synchronized (store) {
                a.addProperty("arrived", true);
                a.addProperty("arrivalMechanism", value(r.body, "SelfArrivalMechanism"));
            }
        }
        return X.root("CheckInAppointmentResponse", r.year).el("PatientNextStep", ok ? 1 : -1)
                .el("PatientNextStepInstructions", ok ? "You are checked in. Please have a seat." : "We could not check you in. Please see the front desk.")
                .el("PromptForECheckIn", false).reply("CheckInAppointmentResponse");
    }

    /** The video visit a telemedicine request names: by Dat, else by CSN. */
    private JsonObject videoAppointment(StubServer.Request r) {
        String id = value(r.body, "Dat");
        return store.byId("appointments", id.isEmpty() ? value(r.body, "CSN") : id);
    }

    /** Telemedicine/Initialize: the visit's key; it can be joined in its join window (CanJoinVideoVisit of the list). */
    private StubServer.Reply videoInitialize(StubServer.Request r) {
        JsonObject a = videoAppointment(r);
        boolean video = a != null && bool(a, "video");
        return X.root("InitializeResponse", r.year).el("Status", video ? 1 : 0).el("VideoVisitKey", video ? "VVK-" + str(a, "id") : "")
                .el("CanJoinVideoVisit", video).reply("InitializeResponse");
    }

    /** Telemedicine/SetConnectionStatus: keeps where the patient is (1 joined, 2 hung up, 3 in the waiting room). */
    private StubServer.Reply videoConnectionStatus(StubServer.Request r) {
        JsonObject a = videoAppointment(r);
        boolean known = a != null && ("VVK-" + str(a, "id")).equals(value(r.body, "VideoVisitKey"));
        if (known) {
            synchronized (store) {
                a.addProperty("videoStatus", value(r.body, "ConnectionStatus"));
            }
        }
        return X.root("TelemedicineSetConnectionStatusResponse", r.year).el("Success", known).reply("TelemedicineSetConnectionStatusResponse");
    }

    /** Extensibility/GetExtensibleLink: the portal page of the feature (fdiID) with its context items as parameters. */
    private StubServer.Reply extensibleLink(StubServer.Request r) {
        StringBuilder url = new StringBuilder(server.url()).append(StubServer.WEB).append("extensibility/")
                .append(value(r.body, "fdiID").replaceAll("[^A-Za-z0-9_-]", ""));
        String separator = "?";
        for (String item : values(r.body, "ContextItem")) {
            url.append(separator).append(value(item, "Name").replaceAll("[^A-Za-z0-9_-]", "")).append('=')
                    .append(java.net.URLEncoder.encode(value(item, "Value"), java.nio.charset.StandardCharsets.UTF_8));
            separator = "&";
        }
        return X.root("GetExtensibleLinkResponse", r.year).el("Url", url.toString()).reply("GetExtensibleLinkResponse");
    }

    // endregion

    // region billing

    private JsonObject billing(StubServer.Request r) {
        JsonObject billing = store.object("billing");
        String patientId = str(patient(r), "id");
        return billing != null && billing.has(patientId) ? billing.getAsJsonObject(patientId) : new JsonObject();
    }

    private boolean paperless(StubServer.Request r) {
        return bool(billing(r), "paperless");
    }

    private JsonArray accounts(StubServer.Request r) {
        JsonObject b = billing(r);
        return b.has("accounts") ? b.getAsJsonArray("accounts") : new JsonArray();
    }

    private JsonObject account(StubServer.Request r, String id) {
        for (JsonElement e : accounts(r)) {
            if (str(e.getAsJsonObject(), "id").equalsIgnoreCase(id)) {
                return e.getAsJsonObject();
            }
        }
        return accounts(r).size() > 0 ? accounts(r).get(0).getAsJsonObject() : null;
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /** The account's type as the app reads it (BillSummary.BillingAccountType): 0 professional, 1 hospital, 2 single billing office. */
    private static String accountType(JsonObject account) {
        switch (str(account, "type").toLowerCase(Locale.US)) {
            case "hospital":
                return "1";
            case "sbo":
                return "2";
            default:
                return "0";
        }
    }

    /** The account's payments, the latest first (the app reads the first as the last payment). */
    private static List<JsonObject> paymentsLatestFirst(JsonObject account) {
        List<JsonObject> payments = new java.util.ArrayList<>();
        for (JsonElement p : account.getAsJsonArray("payments")) {
            payments.add(p.getAsJsonObject());
        }
        payments.sort((a, b) -> Long.compare(Store.millis(str(b, "date")), Store.millis(str(a, "date"))));
        return payments;
    }

    private void statementXml(X x, String tag, JsonObject account, JsonObject st) {
        x.open(tag).el("BillNumber", str(st, "id")).el("Date", xmlDate(str(st, "date")))
                .el("Balance", money(st.get("amount").getAsDouble())).el("IsViewed", bool(st, "viewed"))
                .el("AccountID", str(account, "id")).el("AccountType", accountType(account)).el("ServiceAreaName", str(store.organization(), "name"))
                .close(tag);
    }

    private void paymentXml(X x, String tag, JsonObject p) {
        x.open(tag).el("Amount", money(p.get("amount").getAsDouble())).el("Date", xmlDate(str(p, "date")))
                .el("Source", str(p, "method")).el("Description", "Payment").el("Reference", str(p, "id")).close(tag);
    }

    /** billing/billsandstatements: one bill per guarantor account, and the past statements. */
    private StubServer.Reply billsAndStatements(StubServer.Request r) {
        X x = X.root("BillsAndStatementsSummary", r.year).el("PaperlessStatus", paperless(r) ? "1" : "3")
                .el("AllowCancelPaperless", "true").open("Bills");
        for (JsonElement e : accounts(r)) {
            JsonObject a = e.getAsJsonObject();
            JsonArray statements = a.getAsJsonArray("statements");
            List<JsonObject> payments = paymentsLatestFirst(a);
            x.open("BillSummary").el("BillingAccountType", accountType(a)).el("AcceptPayment", "true").el("HasNewInfo", "false")
                    .open("Account").el("ID", str(a, "id")).el("PatientName", str(a, "payer"))
                    .el("ServiceAreaName", str(store.organization(), "name")).close("Account")
                    .el("OutstandingBalance", money(a.get("balance").getAsDouble()))
                    .el("AmountDue", money(a.get("balance").getAsDouble()));
            if (payments.size() > 0) {
                paymentXml(x, "RecentPayment", payments.get(0));
            }
            if (statements.size() > 0) {
                statementXml(x, "RecentStatement", a, statements.get(0).getAsJsonObject());
            }
            x.close("BillSummary");
        }
        x.close("Bills").open("PastStatements");
        for (JsonElement e : accounts(r)) {
            JsonObject a = e.getAsJsonObject();
            for (JsonElement st : a.getAsJsonArray("statements")) {
                statementXml(x, "Statement", a, st.getAsJsonObject());
            }
        }
        return x.close("PastStatements").reply("BillsAndStatementsSummary");
    }

    /** billing/accountdetails (BillingAccountId): balance, statements and recent payments of one account. */
    private StubServer.Reply accountDetails(StubServer.Request r) {
        JsonObject a = account(r, value(r.body, "BillingAccountId"));
        if (a == null) {
            return StubServer.Reply.status(404, "No account");
        }
        X x = X.root("BillingAccountDetailsResponse", r.year)
                .open("AccountDemographics").el("Name", str(a, "name")).el("ID", str(a, "id")).close("AccountDemographics")
                .el("OutstandingBalance", money(a.get("balance").getAsDouble()))
                .el("AmountDue", money(a.get("balance").getAsDouble()))
                .el("RecentStatementsEnabled", "true").el("UnviewableStatementsAvailable", "false").open("Statements");
        for (JsonElement st : a.getAsJsonArray("statements")) {
            statementXml(x, "Statement", a, st.getAsJsonObject());
        }
        x.close("Statements").open("RecentPayments");
        for (JsonObject p : paymentsLatestFirst(a)) {
            paymentXml(x, "RecentPayment", p);
        }
        return x.close("RecentPayments").reply("BillingAccountDetailsResponse");
    }

    /** billing/statement (BillingAccountID, BillNumber): the statement as a small PDF, base64. */
    private StubServer.Reply statement(StubServer.Request r) {
        JsonObject a = account(r, value(r.body, "BillingAccountID"));
        String number = value(r.body, "BillNumber");
        String text = "Statement " + number + " - " + (a == null ? "" : str(a, "name") + " - balance " + money(a.get("balance").getAsDouble()));
        String pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>endobj\n"
                + "4 0 obj<</Length " + (34 + text.length()) + ">>stream\nBT /F1 14 Tf 72 720 Td (" + text + ") Tj ET\nendstream endobj\n"
                + "5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
        return X.root("BillingStatementResponse", r.year)
                .el("StatementBlob", java.util.Base64.getEncoder().encodeToString(pdf.getBytes(java.nio.charset.StandardCharsets.US_ASCII)))
                .reply("BillingStatementResponse");
    }

    /** billing/statement/updateviewedstatus (BillingAccountId, StatementRecordId): the statement is viewed. */
    private StubServer.Reply statementViewed(StubServer.Request r) {
        JsonObject a = account(r, value(r.body, "BillingAccountId"));
        int status = 0;
        if (a != null) {
            for (JsonElement st : a.getAsJsonArray("statements")) {
                if (str(st.getAsJsonObject(), "id").equals(value(r.body, "StatementRecordId"))) {
                    synchronized (store) {
                        st.getAsJsonObject().addProperty("viewed", true);
                    }
                    status = 1;
                }
            }
        }
        return X.root("UpdateStatementViewedStatusResponse", r.year).el("Status", status).reply("UpdateStatementViewedStatusResponse");
    }

    /** The card brands the organization takes (ids as the app's BillingUtils reads them). */
    private static final String[][] CARD_BRANDS = {{"1", "Visa"}, {"2", "Mastercard"}};

    /** billing/storedcards: the accepted brands; no card is kept for the patient (the app adds a new one). */
    private StubServer.Reply storedCards(StubServer.Request r) {
        X x = X.root("StoredCardsAndSettingsResponse", r.year).el("RequireSecurityCode", "true")
                .el("AllowSavingCards", "false").open("Brands");
        for (String[] brand : CARD_BRANDS) {
            x.open("Brand").el("ID", brand[0]).el("Name", brand[1]).close("Brand");
        }
        return x.close("Brands").open("Cards").close("Cards").reply("StoredCardsAndSettingsResponse");
    }

    /** How a payment's card is listed: "Visa ending 1111" from the request's CardDetails (Brand, Number). */
    private static String cardMethod(String body) {
        String number = value(body, "Number").replaceAll("\\D", "");
        String brand = "Card";
        for (String[] b : CARD_BRANDS) {
            if (b[0].equals(value(body, "Brand"))) {
                brand = b[1];
            }
        }
        return number.length() >= 4 ? brand + " ending " + number.substring(number.length() - 4) : brand;
    }

    /** billing/makebillpayment, billing/makepayment (BillingAccountID, Amount, CardDetails): the payment is listed and the balance goes down. */
    private StubServer.Reply payment(StubServer.Request r) {
        JsonObject a = account(r, value(r.body, "BillingAccountID"));
        double amount;
        try {
            amount = Double.parseDouble(value(r.body, "Amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        boolean ok = a != null && amount > 0 && amount <= a.get("balance").getAsDouble() + 0.001;
        String id = store.newId("PY");
        if (ok) {
            synchronized (store) {
                a.addProperty("balance", Math.round((a.get("balance").getAsDouble() - amount) * 100) / 100.0);
                JsonObject p = new JsonObject();
                p.addProperty("id", id);
                p.addProperty("date", Store.now());
                p.addProperty("amount", amount);
                p.addProperty("method", cardMethod(r.body));
                a.getAsJsonArray("payments").add(p);
            }
        }
        return X.root("PaymentResponse", r.year).el("Amount", money(amount)).el("ResultCode", ok ? "1" : "2")
                .el("ResultMessage", ok ? "Payment received" : "Payment declined").el("TransactionId", ok ? id : "")
                .el("AuthorizationCode", ok ? "AUTH" + id : "").reply("PaymentResponse");
    }

    /** billing/paperless/updatestatus: signs the patient up for (or out of) paperless statements. */
    private StubServer.Reply paperlessUpdate(StubServer.Request r) {
        String wanted = value(r.body, "NewStatus");
        if (wanted.isEmpty()) {
            wanted = value(r.body, "Status");
        }
        boolean signUp = !"2".equals(wanted) && !"3".equals(wanted) && !"false".equalsIgnoreCase(wanted);
        synchronized (store) {
            billing(r).addProperty("paperless", signUp);
        }
        return X.root("UpdatePaperlessStatusResponse", r.year).el("NewStatus", signUp ? "1" : "2").el("ResultCode", "1")
                .reply("UpdatePaperlessStatusResponse");
    }

    // endregion

    // region track my health

    private void flowsheet(X x, String tag, JsonObject f) {
        x.open(tag).el("EpisodeID", str(f, "id")).el("Name", str(f, "name")).el("Status", "1").el("EntryType", "1")
                .el("EntryMode", "1").el("Instructions", "Enter your readings.").open("Rows");
        for (JsonElement e : f.getAsJsonArray("rows")) {
            JsonObject row = e.getAsJsonObject();
            x.open("FlowsheetRow").el("ID", str(row, "id")).el("Name", str(row, "name")).el("Unit", str(row, "units"))
                    .el("ValueType", "1").el("DataType", row.has("dataType") ? str(row, "dataType") : "-1").el("Decimals", "0")
                    .el("MinValue", "0").el("MaxValue", "1000").close("FlowsheetRow");
        }
        // the rows in one group, unassigned (ID -1), as the server lists them
        x.close("Rows").open("RowGroups").open("FlowsheetRowGroup").el("ID", "-1").el("Name", "").open("RowIDs");
        for (JsonElement e : f.getAsJsonArray("rows")) {
            x.el("string", str(e.getAsJsonObject(), "id"));
        }
        x.close("RowIDs").close("FlowsheetRowGroup").close("RowGroups").close(tag);
    }

    /** Flowsheets: the patient's flowsheets with their rows (Status is a direct child of the root). */
    private StubServer.Reply flowsheets(StubServer.Request r) {
        X x = X.root("GetFlowsheetsResponse", r.year).el("Status", "Success").open("Flowsheets");
        for (JsonObject f : store.forPatient("flowsheets", str(patient(r), "id"))) {
            flowsheet(x, "Flowsheet", f);
        }
        return x.close("Flowsheets").reply("GetFlowsheetsResponse");
    }

    /** FlowsheetInfo (EpisodeID): one flowsheet. */
    private StubServer.Reply flowsheetInfo(StubServer.Request r) {
        JsonObject f = store.byId("flowsheets", value(r.body, "EpisodeID"));
        X x = X.root("GetFlowsheetInfoResponse", r.year).el("Status", f == null ? "Failed" : "Success");
        if (f != null) {
            flowsheet(x, "Flowsheet", f);
        }
        return x.reply("GetFlowsheetInfoResponse");
    }

    /** Flowsheets/GetReadings (EpisodeID, StartInstant, EndInstant): the readings of the flowsheet's rows in that time. */
    private StubServer.Reply readings(StubServer.Request r) {
        JsonObject f = store.byId("flowsheets", value(r.body, "EpisodeID"));
        X x = X.root("GetReadingsResponse", r.year).el("Status", f == null ? "Failed" : "Success").el("HasMoreData", "false")
                .open("Readings");
        if (f != null) {
            long start = parseInstant(value(r.body, "StartInstant"), Long.MIN_VALUE);
            long end = parseInstant(value(r.body, "EndInstant"), Long.MAX_VALUE);
            // the readings of all the rows oldest first (the app walks them back from the newest): {row, [when, value]}
            List<JsonElement[]> sorted = new java.util.ArrayList<>();
            for (JsonElement row : f.getAsJsonArray("rows")) {
                for (JsonElement reading : row.getAsJsonObject().getAsJsonArray("readings")) {
                    sorted.add(new JsonElement[]{row, reading});
                }
            }
            sorted.sort((a, b) -> Long.compare(Store.millis(a[1].getAsJsonArray().get(0).getAsString()),
                    Store.millis(b[1].getAsJsonArray().get(0).getAsString())));
            for (JsonElement[] entry : sorted) {
                JsonObject row = entry[0].getAsJsonObject();
                JsonArray pair = entry[1].getAsJsonArray();
                long when = Store.millis(pair.get(0).getAsString());
                if (when < start || when > end) {
                    continue;
                }
                x.open("FlowsheetReading").el("RowID", str(row, "id")).el("ValueType", "1")
                        .el("DataType", row.has("dataType") ? str(row, "dataType") : "-1")
                        .el("NumericValue", pair.get(1).getAsString()).el("StringValue", pair.get(1).getAsString())
                        .el("InstantTaken", xmlDate(pair.get(0).getAsString())).el("IsEditable", "true")
                        .el("IsAbnormal", "false").close("FlowsheetReading");
            }
        }
        return x.close("Readings").reply("GetReadingsResponse");
    }

    private static long parseInstant(String text, long otherwise) {
        try {
            return Store.millis(text.length() > 19 ? text.substring(0, 19) : text);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** Flowsheets/AddReadings (EpisodeID, NewFlowsheetReading: RowID, NumericValue or StringValue, InstantTaken): the readings join their rows. */
    private StubServer.Reply addReadings(StubServer.Request r) {
        JsonObject f = store.byId("flowsheets", value(r.body, "EpisodeID"));
        int added = 0;
        int asked = 0;
        if (f != null) {
            for (String reading : values(r.body, "NewFlowsheetReading")) {
                asked++;
                String rowId = value(reading, "RowID");
                String number = value(reading, "NumericValue");
                String text = number.isEmpty() ? value(reading, "StringValue") : number;
                String when = value(reading, "InstantTaken");
                when = when.length() > 19 ? when.substring(0, 19) : when;
                for (JsonElement e : f.getAsJsonArray("rows")) {
                    JsonObject row = e.getAsJsonObject();
                    if (str(row, "id").equals(rowId) && !text.isEmpty()) {
                        JsonArray pair = new JsonArray();
                        pair.add(when.isEmpty() ? Store.now() : when);
                        pair.add(text);
                        synchronized (store) {
                            row.getAsJsonArray("readings").add(pair);
                        }
                        added++;
                    }
                }
            }
        }
        String status = added > 0 && added == asked ? "Success" : added > 0 ? "Partial-Success" : "Failed";
        return X.root("AddReadingsResponse", r.year).el("Status", status).reply("AddReadingsResponse");
    }

    // endregion

    // region care team

    /** ClinicalInfo/GetProviders (XML): the patient's care team as Provider elements. */
    private StubServer.Reply careTeam(StubServer.Request r) {
        X x = X.root("GetProvidersResponse", r.year).open("Providers");
        for (String id : careTeamIds(store, str(patient(r), "id"))) {
            JsonObject p = store.provider(id);
            x.open("Provider").el("ID", id).el("Name", str(p, "name")).el("IsPCP", bool(p, "pcp"))
                    .el("Type", str(p, "specialty")).el("Phone", str(p, "phone")).el("CanMessage", bool(p, "canMessage"))
                    .el("DepartmentName", str(p, "department"))
                    .open("Specialties").open("Specialty").el("Name", str(p, "specialty")).close("Specialty").close("Specialties")
                    .open("Department").el("ID", "D-" + id).el("Name", str(p, "department")).el("Phone", str(p, "phone"))
                    .el("Specialty", str(p, "specialty")).close("Department")
                    .close("Provider");
        }
        return x.close("Providers").reply("GetProvidersResponse");
    }

    /** The provider ids of a patient's care team. */
    static List<String> careTeamIds(Store store, String patientId) {
        List<String> ids = new java.util.ArrayList<>();
        JsonObject careTeam = store.object("careTeam");
        if (careTeam != null && careTeam.has(patientId)) {
            for (JsonElement e : careTeam.getAsJsonArray(patientId)) {
                ids.add(e.getAsString());
            }
        }
        return ids;
    }

    // endregion

    // region insurance

    /** insurance/getcoverages: the patient's coverages. */
    private StubServer.Reply coverages(StubServer.Request r) {
        X x = X.root("CoveragesResponse", r.year).open("Coverages");
        for (JsonObject c : store.forPatient("coverages", str(patient(r), "id"))) {
            x.open("Coverage").el("CoverageID", str(c, "id")).el("DisplayName", str(c, "payor") + " - " + str(c, "plan"))
                    .el("MemberID", str(c, "memberId")).close("Coverage");
        }
        return x.close("Coverages").reply("CoveragesResponse");
    }

    /** insurance/getidcard/{coverageId}: the coverage's card as HTML. */
    private StubServer.Reply idCard(StubServer.Request r) {
        JsonObject c = store.byId("coverages", r.arg(0));
        if (c == null || !str(patient(r), "id").equals(str(c, "patient"))) {
            return StubServer.Reply.status(404, "No coverage " + r.arg(0));
        }
        String html = "<html><body><h2>" + str(c, "payor") + "</h2><p>Plan: " + str(c, "plan") + "</p><p>Member ID: "
                + str(c, "memberId") + "</p><p>Group: " + str(c, "groupNumber") + "</p><p>Subscriber: " + str(c, "subscriber")
                + "</p><p>Effective: " + Store.date(str(c, "effective")).toLocalDate() + "</p><p>Member services: "
                + str(c, "phone") + "</p></body></html>";
        return X.root("IDCardResponse", r.year).el("HTMLString", html).reply("IDCardResponse");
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

    /**
     * GetMyChartLoginToken[ForNpp] (Mode, Parameters): a one-time login token and the url of the
     * page the mode names on this server, the parameters kept in its query.
     */
    private StubServer.Reply loginToken(StubServer.Request r) {
        StringBuilder url = new StringBuilder(server.url()).append(StubServer.WEB)
                .append(value(r.body, "Mode").replaceAll("[^A-Za-z0-9_-]", "")).append("?token=").append(store.newId("LT"));
        List<String> names = values(r.body, "Name");
        List<String> vals = values(r.body, "Value");
        for (int i = 0; i < names.size() && i < vals.size(); i++) {
            url.append('&').append(java.net.URLEncoder.encode(names.get(i), java.nio.charset.StandardCharsets.UTF_8))
                    .append('=').append(java.net.URLEncoder.encode(vals.get(i), java.nio.charset.StandardCharsets.UTF_8));
        }
        return X.root("GetMyChartLoginTokenResponse", r.year).open("AllowedHosts").el("string", "127.0.0.1").close("AllowedHosts")
                .el("IsSSOPost", "false").el("RedirectURL", url.toString()).reply("GetMyChartLoginTokenResponse");
    }

    /** Campaigns/GetCampaigns: the patient's campaigns not dismissed, each a card with a "learn more" link to its detail (a pop-up). */
    private StubServer.Reply campaigns(StubServer.Request r) {
        X x = X.root("GetCampaignsResponse", r.year).open("Campaigns");
        for (JsonObject c : store.forPatient("campaigns", str(patient(r), "id"))) {
            if (bool(c, "dismissed")) {
                continue;
            }
            x.open("CampaignCard").el("CampaignID", str(c, "id")).el("Title", str(c, "title")).el("Text", str(c, "text"))
                    .el("ImageURL", "").open("Buttons").open("CampaignButton").el("Label", "Learn more").el("ActionType", "0")
                    .el("InfoType", "2").close("CampaignButton").close("Buttons").close("CampaignCard");
        }
        return x.close("Campaigns").reply("GetCampaignsResponse");
    }

    /** Campaigns/GetCampaignDetail (CampaignID): the campaign's page, as HTML text. */
    private StubServer.Reply campaignDetail(StubServer.Request r) {
        JsonObject c = store.byId("campaigns", value(r.body, "CampaignID"));
        return X.root("GetCampaignDetailResponse", r.year).el("CampaignDetail", c == null ? "" : str(c, "detail"))
                .reply("GetCampaignDetailResponse");
    }

    /** Campaigns/DismissCampaign (CampaignID): the campaign is no longer listed. */
    private StubServer.Reply dismissCampaign(StubServer.Request r) {
        JsonObject c = store.byId("campaigns", value(r.body, "CampaignID"));
        if (c != null) {
            synchronized (store) {
                c.addProperty("dismissed", true);
            }
        }
        return ok(r);
    }
}
