/*
 * Defines the features the app can open, from springboard tiles to screens reached only by launch,
 * as enum constants whose bodies supply a name, icon, launch activity or component intent, alert
 * types, server support and security points. addToSpringboard receives the server-supported
 * feature set and the badge counts, and most tile constants add a SpringboardFeatureItem only when
 * that set contains them. By default enablement is isServerSupported combined with
 * isSecurityEnabled, while component-backed constants replace isFeatureEnabled with an access
 * check from the component API for the given patient. Before launch, modifyIntent rewrites the
 * intent's query parameter and fragment argument extras for the target screen. Per-constant names
 * and the static icon map are shared mutable state that resetAllFeatures clears together.
 */
package epic.mychart.android.library.springboard;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IBillingComponentAPI;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IMyDocumentsComponentAPI;
import com.brivitra.patientengagement.core.component.IPreventiveCareComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.component.IShareEverywhereComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.component.IUpcomingOrdersComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.questionnaires.QuestionnairesAnswerWebViewFragmentManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.ContactVerificationWebViewManager;
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentsListFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.Models.SchedulingType;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.attachments.AttachmentLauncherActivity;
import epic.mychart.android.library.attachments.TiffLauncherActivity;
import epic.mychart.android.library.billing.BillingActivity;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.billing.PaperlessSignupActivity;
import epic.mychart.android.library.billing.WebFinancialAssistanceActivity;
import epic.mychart.android.library.billing.WebPatientEstimatesActivity;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.evisit.EVisitWebViewActivity;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.FDILauncherActivity;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.healthadvisories.HealthAdvisoriesActivity;
import epic.mychart.android.library.healthsummary.HealthSummaryActivity;
import epic.mychart.android.library.healthsummary.WebViewRefreshManager;
import epic.mychart.android.library.insurance.InsuranceActivity;
import epic.mychart.android.library.letters.WebLettersActivity;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity;
import epic.mychart.android.library.location.activities.AppointmentMonitoringDebugActivity;
import epic.mychart.android.library.location.models.AppointmentArrivalFeatureStatus;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.onmyway.WebOnMyWayActivity;
import epic.mychart.android.library.personalize.LegacyPersonalizeActivity;
import epic.mychart.android.library.personalize.PersonalizeFragment;
import epic.mychart.android.library.personalize.PersonalizeUtils;
import epic.mychart.android.library.preferences.PreferencesFragmentActivity;
import epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.symptomchecker.SymptomCheckerWebViewActivity;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A listing of possible WebFeatures that may be included on the springboard.
 *
 * This is the base enum class from which the Wedgie feature types are created.
 */
public enum BaseFeatureType {
    /**
     * Test results tile. It reports itself as a component feature and builds its intent from the
     * test results component's fragment, titled with getName, and hosts it in ComponentActivity.
     * Only server feature set membership and the LABS tag gate it, since isServerSupported is
     * fixed to true.
     */
    TEST_RESULTS_LIST {
        @Override
        public String getName(Context context) {
            // A non-blank name stored by setName wins; a null or blank one, such as the null that
            // resetAllFeatures stores, falls back to the localized custom title string.
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.TEST_RESULTS_TITLE);
        }

        // Stores the name exactly as given, null included; getName decides at read time whether
        // the stored value is usable.
        @Override
        public void setName(String name) {
            _name = name;
        }

        // Key under which getAllCustomFeatureMap indexes this constant; any non-empty return makes
        // the feature reachable by that key.
        @Override
        public String customizeFeatureString() {
            return "testresults";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            // getIcon uses this drawable only when no server bitmap is stored for this constant in
            // the shared icon map.
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_testresults);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            // ComponentActivity hosts the fragment that getComponentIntent places into its intent.
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            // With no makeBadgeNum override, the badge is the base sum over these three lab alert
            // types; e.g. counts of 2 new labs and 1 new outpatient lab give 3, and a missing key
            // adds nothing.
            return new AlertType[]{AlertType.NEW_LABS, AlertType.NEW_INPATIENT_LAB, AlertType.NEW_OUTPATIENT_LAB};
        }

        @Override
        public boolean isServerSupported() {
            // No server feature flag is needed, so the base isFeatureEnabled reduces to the
            // security check on the LABS tag.
            return true;
        }

        @Override
        public String getActivityDescriptor() {
            // isFeatureFiltered hides this constant when the caller's descriptor list contains
            // this exact string.
            return "WB_RESULTS";
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            // A null API lookup makes this method return null, so callers must handle a null
            // intent.
            ITestResultsComponentAPI testResultsApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);

            if (testResultsApi != null) {
                return ComponentActivity.createIntent(context, testResultsApi.getTestResultsFragment(patientContext, getName(context)));
            }

            return null;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Holding the LABS tag is enough for the base isSecurityEnabled to allow the tile.
            return getSecurityPoints("LABS");
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            // Adds the tile only when the server feature set contains this constant; the sort
            // order key and the badge map are passed straight through to the item.
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        // Per-constant override title. An enum constant exists once, so a value stored here is
        // seen by every caller until setName or resetAllFeatures changes it.
        private String _name;
    },
    /**
     * Messages tile. Whether it launches through the messaging component or through
     * MessagesActivity is decided on each isComponentFeature call by a fresh access check for the
     * session's current patient access, so the answer can change when the selected patient
     * changes.
     */
    MESSAGES_LIST {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.MESSAGES_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "messages";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MessagesActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_MESSAGE};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_MESSAGES";
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMessagingComponentAPI messagingApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);

            // Any null among the API, the patient context or the context yields a null intent
            // rather than a fragment.
            if (messagingApi != null && patientContext != null && context != null) {
                return ComponentActivity.createIntent(context, messagingApi.createMessagingWebFragment(patientContext, context));
            }

            return null;
        }

        @Override
        public boolean isComponentFeature() {
            // Looks the API up and checks access for the session's current patient access rather
            // than for a passed person.
            IMessagingComponentAPI messagingApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            // When no API exists the access check is skipped and access stays null, which can
            // never equal ACCESS_ALLOWED.
            ComponentAccessResult access = messagingApi == null ? null : messagingApi.checkMessagingAccess(ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()));
            return messagingApi != null && (access == ComponentAccessResult.ACCESS_ALLOWED);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Repeats the component access check from isComponentFeature, because the choice of
            // security points depends on whether component messaging is usable.
            IMessagingComponentAPI messagingApi = ComponentAPIProvider
                    .getInstance()
                    .getComponentAPI(
                            ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            ComponentAccessResult access = messagingApi == null ? null : messagingApi
                    .checkMessagingAccess(
                            ContextProvider.getInstance()
                                    .getPatientContext(
                                            Session.getServer(),
                                            Session.getUser(),
                                            Session.getCurrentPatientAccess()));
            // Worked cases: with the 2020 messages feature and allowed access, only INBOX is
            // returned; without them but with the 2018 sent messages feature, INBOX and OUTBOX;
            // otherwise INBOX alone. Since the base isSecurityEnabled needs any one tag, the
            // middle case also admits a person holding only OUTBOX.
            boolean supports2020Messages = Session
                    .hasFeature2020(AuthenticateResponse.Available2020Features.MO_MESSAGES)
                    && messagingApi != null && access == ComponentAccessResult.ACCESS_ALLOWED;
            if (supports2020Messages) {
                return getSecurityPoints("INBOX");
            } else if (Session.hasFeature2018(AuthenticateResponse.Available2018Features.SENT_MESSAGES)) {
                return getSecurityPoints("INBOX", "OUTBOX");
            } else {
                return getSecurityPoints("INBOX");
            }
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Without a query parameter list there is nothing to mark, so the intent is left
            // unchanged.
            if (intent.getParcelableArrayListExtra("queryparameters") == null) {
                return;
            }

            // Marks the launch as coming from the local organization
            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");
            // The list is read a second time here; the first read above only tested for its
            // presence.
            if (extraParamsList != null) {
                extraParamsList.add(new Parameter("MyChartWebViewFragment.KEY_LAUNCH_H2G_FROM_LOCAL_ORG", "1"));
                // Removing and re-putting the extra stores the list with the added flag whether or
                // not the getter returned the instance held by the intent.
                intent.removeExtra("queryparameters");
                intent.putExtra("queryparameters", extraParamsList);
            }
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            // Same gate as the other tiles: present only when the server feature set contains
            // MESSAGES_LIST.
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        // Override title; LEGACY_MESSAGE_DETAIL and MESSAGE_DETAIL fall back to this constant's
        // getName, so a name stored here also titles them when their own is blank.
        private String _name;
    },
    /**
     * Appointments tile, launched through the intent that AppointmentsListFragment builds. Its
     * badge merges appointment, encounter, telemedicine, fast pass and scheduling alerts in its
     * own makeBadgeNum rather than the base sum.
     */
    APPOINTMENTS_LIST {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.APPOINTMENTS_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "appointments";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_appointments);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            // makeBadgeNum below reads alert keys directly instead of looping over this array, so
            // adding a type here does not by itself change the badge.
            return new AlertType[]{AlertType.UPCOMING_APPOINTMENT, AlertType.RECENT_ENCOUNTER};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            // Delegates to the fragment class's own intent factory, which takes only the context;
            // the patient context argument is not used.
            return AppointmentsListFragment.createIntent(context);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Any one of these four tags enables the tile under the base isSecurityEnabled.
            return getSecurityPoints(
                    "RECENTAPPTS",
                    "RECENTVISITS",
                    "APPTREVIEW",
                    "ADMISSIONS"
            );
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                // A fast pass offer shows a dot badge instead of a count
                if (badgeNumbers.containsKey(AlertType.FAST_PASS_OFFER.getTypeString())) {
                    // Writes into the caller's badge map, so the -1 upcoming appointment entry
                    // stays visible to anything reading the map afterwards, including
                    // makeBadgeNum, where -1 is returned as the dot badge.
                    badgeNumbers.put(AlertType.UPCOMING_APPOINTMENT.getTypeString(), -1);
                }
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public int makeBadgeNum(Map<String, Integer> badgeNumbers) {
            // Worked cases: a fast pass offer returns -1 at once; a scheduling ticket returns -1
            // only when scheduling is web-based; otherwise the result is recent encounters plus
            // upcoming appointments, e.g. 2 + 3 = 5, or -1 if the upcoming entry is -1.
            if (badgeNumbers.containsKey(AlertType.FAST_PASS_OFFER.getTypeString())) {
                return -1;
            }
            // Both conditions must hold; a scheduling ticket with non-web scheduling falls through
            // to the counts below.
            if (badgeNumbers.containsKey(AlertType.SCHEDULING_TICKET.getTypeString()) && AppointmentService.getSchedulingType() == SchedulingType.WEB) {
                return -1;
            }

            // Missing keys count as 0, so an empty map yields 0.
            int numRecentEncouters = 0;
            if (badgeNumbers.containsKey(AlertType.RECENT_ENCOUNTER.getTypeString())) {
                numRecentEncouters = badgeNumbers.get(AlertType.RECENT_ENCOUNTER.getTypeString());
            }

            // Upcoming appointments take precedence over telemedicine: when both keys are present,
            // the telemedicine count is not added.
            if (badgeNumbers.containsKey(AlertType.UPCOMING_APPOINTMENT.getTypeString())) {
                int numUpcomingAppointments = badgeNumbers.get(AlertType.UPCOMING_APPOINTMENT.getTypeString());
                // -1 is the dot marker, including the one addToSpringboard writes for a fast pass
                // offer, so it is returned before any encounter count is added to it.
                if (numUpcomingAppointments == -1) {
                    return -1;
                }
                return numRecentEncouters + numUpcomingAppointments;
            }
            else if (badgeNumbers.containsKey(AlertType.TELEMEDICINE.getTypeString())) {
                int numTelemedVisits = badgeNumbers.get(AlertType.TELEMEDICINE.getTypeString());
                return numRecentEncouters + numTelemedVisits;
            }

            // Only recent encounters, or 0 when that key is absent too.
            return numRecentEncouters;
        }

        // Override title; FUTURE_APPOINTMENT and PAST_APPOINTMENT fall back to this constant's
        // getName when their own is blank.
        private String _name;
    },
    /**
     * Native scheduling entry started through ScheduleStartActivity. It shares the appointments
     * icon and the scheduling title with WEB_SCHEDULE_APPOINTMENT and yields the springboard slot
     * to the appointments tile.
     */
    SCHEDULE_APPOINTMENT {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.SCHEDULING_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            // The key depends on live enablement for the current person, so getAllCustomFeatureMap
            // maps scheduling to this constant only while native scheduling is enabled at the time
            // of the call.
            return (isFeatureEnabled()) ? "scheduling" : "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_appointments);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ScheduleStartActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            // NONE is skipped by the base makeBadgeNum, so this tile's badge is always 0.
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // The start action and the main-activity origin extra are set on every launch,
            // regardless of the extras the intent already carries.
            intent.setAction("epic.mychart.android.library.scheduling.library.ACTION_START");
            intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN", ScheduleStartActivity.Origin.MAIN_ACTIVITY);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            // Shown only when the appointments tile is absent from the server feature set, so the
            // appointments tile takes the slot when both are supported.
            if (!serverFeatures.contains(APPOINTMENTS_LIST) && serverFeatures.contains(SCHEDULE_APPOINTMENT)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, SCHEDULE_APPOINTMENT, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Holding MOBSCHED is enough under the base security rule.
            return getSecurityPoints("MOBSCHED");
        }

        private String _name;
    },
    /**
     * Web-based scheduling through WebSchedulingActivity, offered as a tile only when neither the
     * appointments tile nor native scheduling is in the server feature set.
     */
    WEB_SCHEDULE_APPOINTMENT {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.SCHEDULING_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            // Claims the scheduling key only while native scheduling is disabled, so the two
            // scheduling constants never both return it at once; e.g. with native scheduling
            // enabled this returns an empty string and SCHEDULE_APPOINTMENT returns scheduling.
            return (!BaseFeatureType.SCHEDULE_APPOINTMENT.isFeatureEnabled() && isFeatureEnabled()) ? "scheduling" : "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_appointments);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebSchedulingActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            // Server support here is only mobile-optimized web availability; the three scheduling
            // tags still apply through the base isSecurityEnabled.
            return WebLoginTokens.isMobileOptimizedWebAvailable();
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Without query parameters there is no message scheduling request to detect.
            if(intent.getParcelableArrayListExtra("queryparameters") == null) {
                return;
            }

            //This parameter tells the web scheduling view to launch the messages scheduling flow, if applicable
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (parameters != null) {
                // Looks for the first parameter named emid, compared without regard to case.
                for (Parameter p : parameters) {
                    if (p.getName().equalsIgnoreCase("emid")) {
                        // Switches the activity to message scheduling mode and appends an
                        // isTicketIDEncrypted=true parameter to the list.
                        intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode", WebSchedulingActivity.WebSchedulingType.MessageScheduling.getValue());
                        parameters.add(new Parameter("isTicketIDEncrypted", String.valueOf(true)));
                        // Breaking right after the add is required: continuing a for-each over an
                        // ArrayList that was just modified would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            // All three conditions are needed; e.g. a set holding WEB_SCHEDULE_APPOINTMENT and
            // SCHEDULE_APPOINTMENT shows only the native tile, added by SCHEDULE_APPOINTMENT.
            if (!serverFeatures.contains(APPOINTMENTS_LIST) && !serverFeatures.contains(SCHEDULE_APPOINTMENT) && serverFeatures.contains(WEB_SCHEDULE_APPOINTMENT)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, WEB_SCHEDULE_APPOINTMENT, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Any of the three scheduling tags is enough under the base check.
            return getSecurityPoints("APPTSCHEDULE", "MAKEAPPT", "TKTSCHED");
        }

        private String _name;
    },
    /**
     * Medications tile launched natively through MedicationsActivity; its badge adds up four
     * refill alert counts instead of using declared alert types.
     */
    MEDICATIONS_LIST {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.MEDICATIONS_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "medications";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_medications);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MedicationsActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            // No alert types are declared, so the base makeBadgeNum would give 0; the override
            // below reads the refill keys itself.
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return !Session.canShowMedications();
        }

        @Override
        public String getActivityDescriptor() {
            // Lets isFeatureFiltered hide the tile when the caller's descriptor list contains this
            // string.
            return "WB_MEDICATIONS";
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // MEDSREVIEW is the only tag that grants the tile under the base rule.
            return getSecurityPoints("MEDSREVIEW");
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public int makeBadgeNum(Map<String, Integer> badgeNumbers) {
            // Sums whichever of the four refill counts are present; e.g. 1 delivered and 2 ready
            // give 3, and a map with no refill keys gives 0.
            int num = 0;

            if (badgeNumbers.containsKey(AlertType.RX_REFILL_DELIVERED.getTypeString())) {
                num += badgeNumbers.get(AlertType.RX_REFILL_DELIVERED.getTypeString());
            }
            if (badgeNumbers.containsKey(AlertType.RX_REFILL_DUE.getTypeString())) {
                num += badgeNumbers.get(AlertType.RX_REFILL_DUE.getTypeString());
            }
            if (badgeNumbers.containsKey(AlertType.RX_REFILL_READY.getTypeString())) {
                num += badgeNumbers.get(AlertType.RX_REFILL_READY.getTypeString());
            }
            if (badgeNumbers.containsKey(AlertType.RX_REFILL_READY_FOR_PICKUP.getTypeString())) {
                num += badgeNumbers.get(AlertType.RX_REFILL_READY_FOR_PICKUP.getTypeString());
            }

            return num;
        }

        private String _name;
    },
    /**
     * To Do tile backed by the To Do component. Enablement is the component's access check for a
     * patient, and query parameters can swap the default detail arguments for the overdue list or
     * the changes tab.
     */
    TODO {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.TODO_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "todo";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_todo);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            // With no makeBadgeNum override the badge is the sum of these three counts, e.g. 2
            // tasks plus 1 reminder give 3.
            return new AlertType[]{AlertType.TODO_TASKS, AlertType.HEALTH_REMINDERS, AlertType.TODO_CHANGE_TASKS};
        }

        @Override
        public boolean isServerSupported() {
            // This same flag also keeps HEALTH_REMINDERS_LIST off the springboard, since that tile
            // requires its absence.
            return Session.hasFeature2017(AuthenticateResponse.Available2017Features.TODO);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IToDoComponentAPI todoApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            if (todoApi != null) {
                // The false flag here contrasts with the true that modifyIntent passes when a
                // changes tab parameter arrives.
                return ComponentActivity.createIntent(context, todoApi.getToDoDetailFragment(patientContext, context, false));
            }

            return null;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;

            // A non-patient person, or null, leaves the feature disabled.
            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IToDoComponentAPI todoApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                // The patient context is built from the session server and user for the given
                // patient, not for the session's current patient.
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                enabled = (todoApi != null && todoApi.checkToDoAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }
        @Override
        public Set<String> getSecurityPointStrings() {
            // With the home page feature only the two task tags gate the tile; otherwise
            // APPTREVIEW and HEALTHREMINDERS also grant it.
            if (Session.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage)) {
                return getSecurityPoints("ASSIGNEDTASKS", "PATIENTCREATEDTASKSVIEW");
            }
            return getSecurityPoints(
                    "APPTREVIEW",
                    "HEALTHREMINDERS",
                    "ASSIGNEDTASKS",
                    "PATIENTCREATEDTASKSVIEW");
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Does nothing unless query parameters are present.
            if (intent.getParcelableArrayListExtra("queryparameters") != null) {
                ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");

                PatientContext patientContext = null;
                Bundle fragmentArguments = intent.getBundleExtra("fragmentArguments");
                if (fragmentArguments != null) {
                    // Bundle.get returns an Object, hence the cast to PatientContext.
                    patientContext = (PatientContext) fragmentArguments.get("ToDo_PatientContext");
                }
                IToDoComponentAPI todoApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);

                if (patientContext != null && todoApi != null && extraParamsList != null) {
                    // The first matching parameter decides: overdue switches to the list screen,
                    // tab=changes to the detail screen with its changes flag set; later parameters
                    // are not examined once one matches.
                    for (Parameter parameter : extraParamsList) {
                        if (parameter.getName().equals("overdue")) {
                            // A fragment is built only to take its arguments bundle, which then
                            // replaces the intent's fragment arguments.
                            Fragment fragment = todoApi.getToDoListFragment(patientContext, context);
                            Bundle arguments = fragment.getArguments();

                            intent.removeExtra("fragmentArguments");
                            intent.putExtra("fragmentArguments", arguments);

                            return;
                        }
                        else if (parameter.getName().equals("tab") && parameter.getValue().equals("changes")) {
                            Fragment fragment = todoApi.getToDoDetailFragment(patientContext, context, true);
                            Bundle arguments = fragment.getArguments();

                            intent.removeExtra("fragmentArguments");
                            intent.putExtra("fragmentArguments", arguments);

                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        private String _name;

        private final static String DEEP_LINK_TODO_OVERDUE = "ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue";
    },
    /**
     * Target for a single To Do change, never placed on the springboard. modifyIntent swaps in
     * arguments for a specific change id and date taken from the query parameters.
     */
    TODO_CHANGE_DETAIL {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.TODO_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "todo";
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public boolean isServerSupported() {
            // Needs both mobile-optimized web and the 2017 To Do feature.
            return WebLoginTokens.isMobileOptimizedWebAvailable() && Session.hasFeature2017(AuthenticateResponse.Available2017Features.TODO);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IToDoComponentAPI todoApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            if (todoApi != null) {
                // Empty change id and date are the values that modifyIntent replaces when both
                // arrive as parameters.
                return ComponentActivity.createIntent(context, todoApi.createToDoWebView(patientContext, context, "", ""));
            }

            return null;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;

            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IToDoComponentAPI todoApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                enabled = (todoApi != null && todoApi.checkToDoAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("ASSIGNEDTASKS");
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            // No default icon; getIcon returns a stored server bitmap if there is one, otherwise
            // this null.
            return null;
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Without query parameters the arguments built by getComponentIntent stay as they are.
            if (intent.getParcelableArrayListExtra("queryparameters") == null) {
                return;
            }

            // isComponentFeature is fixed to true in this constant, so this flag is true here.
            boolean isComponent = isComponentFeature();
            // Uses the session's current patient access, not a context carried by the intent.
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
            IToDoComponentAPI todoApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");

            String changeID = "";
            String changeDate = "";
            if (extraParamsList != null&& todoApi != null && patientContext != null) {
                for (Parameter parameter : extraParamsList) {
                    if ("changeId".equals(parameter.getName())) {
                        // Spaces are turned back into plus signs, which form-style query decoding
                        // turns into spaces; e.g. "a b" becomes "a+b".
                        changeID = parameter.getValue().replace(" ", "+");
                    }
                    else if ("changeDAT".equals(parameter.getName())) {
                        changeDate = parameter.getValue().replace(" ", "+");
                    }
                }

                // Arguments are replaced only when both values are present and the intent already
                // carries fragment arguments; otherwise the intent stays unchanged.
                if (!StringUtilities.isEmpty(changeID) && !StringUtilities.isEmpty(changeDate) && isComponent && (intent.getBundleExtra("fragmentArguments") != null)) {
                    intent.removeExtra("fragmentArguments");
                    intent.putExtra("fragmentArguments", todoApi.createToDoArgs(patientContext, context, changeID, changeDate, true));
                }
            }
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public boolean isComponentFeature() { return true; }

        private String _name;
    },
    TODO_LINK_TASK {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.TODO_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "todo";
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            // Needs mobile-optimized web plus the 2021 mobile To Do feature.
            return WebLoginTokens.isMobileOptimizedWebAvailable()
                    && Session.hasFeature2021(AuthenticateResponse.Available2021Features.MO_TO_DO);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IToDoComponentAPI todoApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            if (todoApi != null) {
                // Empty id and instant are the defaults that modifyIntent replaces; the trailing 0
                // is the same in both builders of this constant.
                return ComponentActivity.createIntent(context, todoApi.createToDoWebFragment(patientContext, context,"", "", 0));
            }

            return null;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;

            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IToDoComponentAPI todoApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                enabled = (todoApi != null && todoApi.checkToDoVisibility(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("ASSIGNEDTASKS");
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // There is no early return for a missing parameter list here; the null check below
            // covers that case.
            IToDoComponentAPI todoApi = ComponentAPIProvider
                    .getInstance()
                    .getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);

            PatientContext patientContext = ContextProvider
                    .getInstance()
                    .getPatientContext(Session.getServer(), Session.getUser(),
                            Session.getCurrentPatientAccess());

            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");

            if (todoApi != null && patientContext != null && extraParamsList != null) {

                String ltkId = "";
                String ltkInstant = "";
                // Names match without regard to case; a repeated name keeps its last value, and
                // absent names stay empty strings.
                for (Parameter parameter : extraParamsList) {
                    if (parameter.getName().equalsIgnoreCase("ltkId")) {
                        ltkId = parameter.getValue();
                    } else if (parameter.getName().equalsIgnoreCase("ltkInstant")) {
                        ltkInstant = parameter.getValue();
                    }
                }

                // The fragment is built only for its arguments; the intent's fragment arguments
                // are replaced even if none were present before.
                Fragment fragment = todoApi.createToDoWebFragment(patientContext, context, ltkId, ltkInstant, 0);
                Bundle arguments = fragment.getArguments();

                intent.removeExtra("fragmentArguments");
                intent.putExtra("fragmentArguments", arguments);
            }
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        private String _name;
    },
    /**
     * Launched through WebOnMyWayActivity and gated by a deny tag rather than a grant tag.
     */
    ONMYWAY {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.ON_MY_WAY_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "onmyway";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_onmyway);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebOnMyWayActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            // Needs mobile-optimized web and the 2018 on-my-way feature.
            return (WebLoginTokens.isMobileOptimizedWebAvailable() &&
                    Session.hasFeature2018(AuthenticateResponse.Available2018Features.ON_MY_WAY));
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // The listed point is a deny tag; isSecurityEnabled below inverts its meaning.
            return getSecurityPoints("DENYONMYWAY");
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // Enabled unless the person holds DENYONMYWAY; under the base rule, holding it would
            // instead enable the feature.
            return !Session.hasPersonTag("DENYONMYWAY", person);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        private String _name;
    },
    /**
     * Health reminders tile through HealthAdvisoriesActivity, shown only on servers without the
     * 2017 To Do feature.
     */
    HEALTH_REMINDERS_LIST {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.HEALTH_ADVISORIES_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "healthreminders";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_healthadvisories);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return HealthAdvisoriesActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.HEALTH_REMINDERS};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if ((!Session.hasFeature2017(AuthenticateResponse.Available2017Features.TODO)) && serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("HEALTHREMINDERS");
        }

        private String _name;
    },
    /**
     * Preventive care web screen hosted in ComponentActivity, reachable by key or launch but not
     * placed on the springboard.
     */
    PREVENTIVE_CARE {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.PREVENTIVE_CARE_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            // Shares the healthreminders key with HEALTH_REMINDERS_LIST; being declared later, it
            // is the constant getAllCustomFeatureMap keeps for that key.
            return "healthreminders";
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.HEALTH_REMINDERS};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            // Needs mobile-optimized web and the server's preventive-care-for-health-maintenance
            // feature flag.
            return
                    WebLoginTokens.isMobileOptimizedWebAvailable() &&
                            Session.getServer().isFeatureAvailable(SupportedFeature.LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT);
        }

        @Override
        public String getActivityDescriptor() {
            return "WP_PREVENTIVE_CARE";
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IPreventiveCareComponentAPI preventiveCareAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.PreventiveCare, IPreventiveCareComponentAPI.class);
            // Any null among the API, patient context or context yields a null intent.
            if (preventiveCareAPI != null && patientContext != null && context != null) {
                return ComponentActivity.createIntent(context, preventiveCareAPI.createPreventiveCareWebFragment(patientContext, context));
            }

            return null;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("HEALTHREMINDERS");
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            // Not shown on the springboard directly.
        }

        private String _name;
    },
    /**
     * Opens an enrollment web mode through CustomWebModeJumpActivity; it has no customize key and
     * no security points, so only server support limits it.
     */
    PREGNANCY_HUB_ENROLL {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.PREGNANCY_HUB_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return CustomWebModeJumpActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return
                    WebLoginTokens.isMobileOptimizedWebAvailable() &&
                            Session.getServer().isFeatureAvailable(SupportedFeature.HOME_PAGE);
        }

        @Override
        public String getActivityDescriptor() {
            return "WP_PREGNANCY_HUB_ENROLL";
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            // Not shown on the springboard directly.
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // An empty set makes the base isSecurityEnabled return true.
            return new HashSet<>();
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Puts the localized title and the pregnancyhubenroll mode into the intent as extras
            // for the jump activity.
            CustomWebModeJumpActivity.putActivityExtras(
                    intent,
                    context.getString(R.string.wp_pregnancy_hub_title),
                    "pregnancyhubenroll");
        }

        private String _name;
    },
    /**
     * Health summary that runs natively or as a web jump. hasWebOnlySecurityPoints picks the path:
     * a session with none of ALLERGIES, IMMUNIZATIONS or HEALTHISSUES but with MEDSREVIEW or
     * HEALTHREMINDERS goes through GENERIC_MO_JUMP with a health summary link.
     */
    HEALTH_SUMMARY {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.HEALTH_SUMMARY_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "healthsummary";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_healthsummary);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            // E.g. a session holding only MEDSREVIEW gets ComponentActivity through
            // GENERIC_MO_JUMP; one holding ALLERGIES gets HealthSummaryActivity.
            return (hasWebOnlySecurityPoints() ? GENERIC_MO_JUMP.getActivityClass() : HealthSummaryActivity.class);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            // Reuses the generic web jump intent and adds the health summary link as a fragment
            // argument.
            Intent intent = GENERIC_MO_JUMP.getComponentIntent(context, patientContext);
            ComponentActivity.putFragmentArgument(intent, "KEY_GENERIC_LINK", "epichttp://HealthSummary");
            return intent;
        }

        @Override
        public boolean isComponentFeature() {
            // Kept in step with getActivityClass, so the component path is used exactly when the
            // web jump class is chosen.
            return hasWebOnlySecurityPoints();
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // With the home page feature the two web-only tags are added, so they also grant the
            // feature under the base any-one-tag rule.
            if (isHomepageEnabled()) {
                return getSecurityPoints("ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES", "MEDSREVIEW", "HEALTHREMINDERS");
            }
            return getSecurityPoints("ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES");
        }

        // Evaluated against the session through Session.hasAccessToAny, not against the person
        // passed to isSecurityEnabled.
        private boolean hasWebOnlySecurityPoints() {
            // True when the user has none of the native health summary security points but has a web-only one,
            // in which case this feature is a web jump similar to the generic mo jump
            return (!Session.hasAccessToAny(getSecurityPoints("ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES"))) &&
                    Session.hasAccessToAny(getSecurityPoints("MEDSREVIEW", "HEALTHREMINDERS"));
        }

        private boolean isHomepageEnabled() {
            // Reads the home page flag from the session user's organization.
            return ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser())
                    .getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE);
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // The web path also needs the HEALTHSNAPSHOT tag; e.g. MEDSREVIEW without
            // HEALTHSNAPSHOT disables it.
            if (hasWebOnlySecurityPoints()) {
                return super.isSecurityEnabled(person) && Session.hasPersonTag("HEALTHSNAPSHOT", person);
            }
            return super.isSecurityEnabled(person);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        private String _name;
    },
    /**
     * Billing tile. BillingUtils decides between the billing component and BillingActivity, and
     * the billing component's access check alone decides enablement.
     */
    BILLING_ACCOUNTS_LIST {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.BILLING_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "billing";
        }

        @Override
        @SuppressLint("UseCompatLoadingForDrawables")
        public Drawable getDefaultIcon(Context context) {
            // The lint suppression covers loading the drawable through Context.getDrawable instead
            // of the ContextCompat call the other constants use.
            return context.getDrawable(R.drawable.branding_springboard_billing);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            // Kept in step with isComponentFeature so the activity class matches the launch path.
            if (BillingUtils.isBillingComponentEnabled()) {
                return ComponentActivity.class;
            } else {
                return BillingActivity.class;
            }
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_BILLING_STATEMENT};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return BillingUtils.isBillingComponentEnabled();
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // Access is decided by the billing component in isFeatureEnabled
            return true;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // isSecurityEnabled above does not read these points, and isFeatureEnabled below does
            // not call it either.
            return getSecurityPoints("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            // A non-patient person leaves patient null, which is still passed to
            // getPatientContext.
            IWPPatient patient = null;
            if (person instanceof IWPPatient) {
                patient = (IWPPatient)person;
            }

            IBillingComponentAPI billingComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);

            if (billingComponentApi == null) {
                return false;
            }

            // Server support is not checked; only ACCESS_ALLOWED enables the tile.
            ComponentAccessResult access = billingComponentApi.checkBillingAccess(patientContext);
            return (access == ComponentAccessResult.ACCESS_ALLOWED);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public int makeBadgeNum(Map<String, Integer> badgeNumbers) {
            // Any of the five billing alerts gives -1, the dot badge, whatever its count; e.g. a
            // balance-due count of 3 still gives -1. No billing alert gives 0.
            if (badgeNumbers.containsKey(AlertType.BILLING_BALANCE_DUE.getTypeString())) {
                return -1;
            }
            if(badgeNumbers.containsKey(AlertType.BILLING_AUTOPAY_ERROR.getTypeString())) {
                return -1;
            }
            if(badgeNumbers.containsKey(AlertType.NEW_BILLING_STATEMENT.getTypeString())) {
                return -1;
            }
            if(badgeNumbers.containsKey(AlertType.NEW_BILLING_LETTER.getTypeString())) {
                return -1;
            }
            if(badgeNumbers.containsKey(AlertType.NEW_FINANCIAL_ASSISTANCE_LETTER.getTypeString())) {
                return -1;
            }

            return 0;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IBillingComponentAPI billingComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (billingComponentApi != null && context != null) {
                // The summary fragment is built from the context alone; the patient context
                // argument is not used.
                return ComponentActivity.createIntent(context, billingComponentApi.getBillingSummaryFragment(context));
            }
            return null;
        }

        private String _name;
    },
    /**
     * Entry into billing payments, never on the springboard. It shares billing's title, access
     * rule and launch path, and modifyIntent rebuilds the fragment arguments in payments mode.
     */
    BILLING_PAYMENTS {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.BILLING_TITLE);
        }

        @Override
        public String customizeFeatureString() {
            return "billing_payments";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            if (BillingUtils.isBillingComponentEnabled()) {
                return ComponentActivity.class;
            } else {
                return BillingActivity.class;
            }
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_BILLING_STATEMENT};
        }

        @Override
        public boolean isComponentFeature() {
            return BillingUtils.isBillingComponentEnabled();
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // Access is decided by the billing component in isFeatureEnabled
            return true;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            IWPPatient patient = null;
            if (person instanceof IWPPatient) {
                patient = (IWPPatient)person;
            }

            IBillingComponentAPI billingComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);

            // The API is checked before the patient context is built, so a missing API returns
            // false without any context lookup.
            if (billingComponentApi == null) {
                return false;
            }

            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
            ComponentAccessResult access = billingComponentApi.checkBillingAccess(patientContext);
            return (access == ComponentAccessResult.ACCESS_ALLOWED);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Nothing is rebuilt without query parameters.
            if (intent.getParcelableArrayListExtra("queryparameters") == null) {
                return;
            }

            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");
            IBillingComponentAPI billingComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (billingComponentApi == null) {
                return;
            }

            Bundle fragmentArguments = intent.getBundleExtra("fragmentArguments");
            // Arguments are replaced only when the intent already carries fragment arguments.
            if (fragmentArguments != null) {
                intent.removeExtra("fragmentArguments");
                // The billing API receives a new list copied from the query parameters together
                // with the payments mode string.
                intent.putExtra("fragmentArguments", billingComponentApi.buildBillingArguments(context, "billingpayments", new ArrayList<>(extraParamsList)));
            }
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IBillingComponentAPI billingComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (billingComponentApi != null && context != null) {
                return ComponentActivity.createIntent(context, billingComponentApi.getBillingSummaryFragment(context));
            }
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        private String _name;
    },
    /**
     * Entry for autopay signup; it matches BILLING_PAYMENTS except for its customize key and the
     * billingautopay mode passed to buildBillingArguments.
     */
    BILLING_AUTO_PAY_SIGNUP {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.BILLING_TITLE);
        }

        @Override
        public String customizeFeatureString() {
            return "billing_auto_pay";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            if (BillingUtils.isBillingComponentEnabled()) {
                return ComponentActivity.class;
            } else {
                return BillingActivity.class;
            }
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_BILLING_STATEMENT};
        }

        @Override
        public boolean isComponentFeature() {
            return BillingUtils.isBillingComponentEnabled();
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // Access is decided by the billing component in isFeatureEnabled
            return true;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            IWPPatient patient = null;
            if (person instanceof IWPPatient) {
                patient = (IWPPatient)person;
            }

            IBillingComponentAPI billingComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);

            if (billingComponentApi == null) {
                return false;
            }

            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
            ComponentAccessResult access = billingComponentApi.checkBillingAccess(patientContext);
            return (access == ComponentAccessResult.ACCESS_ALLOWED);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.getParcelableArrayListExtra("queryparameters") == null) {
                return;
            }

            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");
            IBillingComponentAPI billingComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (billingComponentApi == null) {
                return;
            }

            Bundle fragmentArguments = intent.getBundleExtra("fragmentArguments");
            if (fragmentArguments != null) {
                intent.removeExtra("fragmentArguments");
                // Same rebuild as BILLING_PAYMENTS with the autopay mode string.
                intent.putExtra("fragmentArguments", billingComponentApi.buildBillingArguments(context, "billingautopay", new ArrayList<>(extraParamsList)));
            }
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IBillingComponentAPI billingComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (billingComponentApi != null && context != null) {
                return ComponentActivity.createIntent(context, billingComponentApi.getBillingSummaryFragment(context));
            }
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        private String _name;
    },
    /**
     * Entry for billing details, the same pattern as BILLING_PAYMENTS with the billingdetails
     * mode.
     */
    BILLING_DETAILS {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.BILLING_TITLE);
        }

        @Override
        public String customizeFeatureString() {
            return "billing_details";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            if (BillingUtils.isBillingComponentEnabled()) {
                return ComponentActivity.class;
            } else {
                return BillingActivity.class;
            }
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_BILLING_STATEMENT};
        }

        @Override
        public boolean isComponentFeature() {
            return BillingUtils.isBillingComponentEnabled();
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // Access is decided by the billing component in isFeatureEnabled
            return true;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            IWPPatient patient = null;
            if (person instanceof IWPPatient) {
                patient = (IWPPatient)person;
            }

            IBillingComponentAPI billingComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);

            if (billingComponentApi == null) {
                return false;
            }

            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
            ComponentAccessResult access = billingComponentApi.checkBillingAccess(patientContext);
            return (access == ComponentAccessResult.ACCESS_ALLOWED);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.getParcelableArrayListExtra("queryparameters") == null) {
                return;
            }

            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");
            IBillingComponentAPI billingComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (billingComponentApi == null) {
                return;
            }

            Bundle fragmentArguments = intent.getBundleExtra("fragmentArguments");
            if (fragmentArguments != null) {
                intent.removeExtra("fragmentArguments");
                // Same rebuild as BILLING_PAYMENTS with the details mode string.
                intent.putExtra("fragmentArguments", billingComponentApi.buildBillingArguments(context, "billingdetails", new ArrayList<>(extraParamsList)));
            }
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IBillingComponentAPI billingComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (billingComponentApi != null && context != null) {
                return ComponentActivity.createIntent(context, billingComponentApi.getBillingSummaryFragment(context));
            }
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        private String _name;
    },
    /**
     * Has no _name field: getName returns null, setName ignores its argument, and there is no
     * icon, key, alert type or security point.
     */
    EXTERNAL_PAYMENT_WINDOW {
        @Override
        public String getName(Context context) {
            return null;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            // Returns the base AppCompatActivity class rather than a feature screen.
            return AppCompatActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // An empty set lets the base isSecurityEnabled return true, so with server support
            // fixed to true the base isFeatureEnabled is true.
            return new HashSet<>();
        }

        @Override
        public void setName(String name) {

        }
    },
    /**
     * Estimates tile through WebPatientEstimatesActivity; needs the 2017 estimates feature and
     * mobile-optimized web.
     */
    PATIENT_ESTIMATES {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.PATIENT_ESTIMATES);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "estimates";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_estimates);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebPatientEstimatesActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_ESTIMATES};
        }

        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2017(AuthenticateResponse.Available2017Features.PATIENT_ESTIMATES) &&
                    WebLoginTokens.isMobileOptimizedWebAvailable();
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PATIENTESTIMATES");
        }

        private String _name;
    },
    /**
     * Opens the same estimates activity in detail mode and is not placed on the springboard.
     */
    PATIENT_ESTIMATE_DETAILS {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.PATIENT_ESTIMATES);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "estimate_details";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebPatientEstimatesActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_ESTIMATES};
        }

        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2017(AuthenticateResponse.Available2017Features.PATIENT_ESTIMATES) &&
                    WebLoginTokens.isMobileOptimizedWebAvailable();
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PATIENTESTIMATES");
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Calls the base modifyIntent, which does nothing, before adding the detail mode
            // extra.
            super.modifyIntent(intent, context);

            // Indicate that this is estimate detail mode
            intent.putExtra("estimate_mode_key", "estimatedetails");
        }

        private String _name;
    },
    /**
     * Letters tile through WebLettersActivity, needing mobile-optimized web and the 2018 letters
     * feature.
     */
    LETTERS {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.LETTERS_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "letters";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_letters);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebLettersActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_LETTER};
        }

        @Override
        public boolean isServerSupported() {
            return WebLoginTokens.isMobileOptimizedWebAvailable() &&
                    Session.hasFeature2018(AuthenticateResponse.Available2018Features.MO_LETTERS);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("LETTERS");
        }

        private String _name;
    },
    /**
     * Opens one questionnaire from a link passed as extraData. Only the three-argument
     * getComponentIntent is overridden, so the two-argument form returns the base null.
     */
    ASK_QUESTIONNAIRE {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.QUESTIONNAIRES);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            // No customize key, so getAllCustomFeatureMap leaves this constant out.
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_questionnaires);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return WebLoginTokens.isMobileOptimizedWebAvailable();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;

            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IQuestionnairesComponentAPI questionnairesAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                // Uses the questionnaire setup access check, as QUESTIONNAIRES does.
                enabled = (questionnairesAPI != null && patientContext != null && questionnairesAPI.checkQuestionnairesSetupAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String extraData) {
            IQuestionnairesComponentAPI questionnairesApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            // extraData is required here, unlike QUESTIONNAIRES, because the detail fragment is
            // built from it.
            if (questionnairesApi == null || patientContext == null || context == null || extraData == null) {
                return null;
            }

            final Fragment fragment = questionnairesApi.getQuestionnairesDetailFragment(patientContext, context, extraData);
            // With a NOW encounter CSN, the title is updated with the encounter's display name
            String nowCSN = getNowEncounterCSN(extraData);
            // E.g. extraData containing nowEncounterCSN=ab12&x=1 yields ab12, and the title
            // request starts.
            if (!StringUtils.isBlank(nowCSN)) {
                IMyChartNowComponentAPI myChartNowApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                if (myChartNowApi != null) {
                    // The title arrives through a callback after this method has returned the
                    // intent; the captured fragment instance is updated in place when a non-blank
                    // title comes back.
                    myChartNowApi.requestMyChartNowData(context, patientContext, "WB_QUESTIONNAIRES", title -> {
                        if (!StringUtils.isBlank(title) && (fragment != null)) {
                            ((MyChartWebViewFragment) fragment).setPageTitle(title);
                        }
                    });
                }
            }
            return ComponentActivity.createIntent(context, fragment);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("GENERALQUESTIONNAIRE");
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        private String _name;
    },
    /**
     * Questionnaires tile and launch target. With an encounter CSN in extraData it opens that
     * encounter's questionnaires; otherwise, or if that fragment cannot be built, the patient's
     * questionnaire list.
     */
    QUESTIONNAIRES {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.QUESTIONNAIRES);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "questionnaires";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_questionnaires);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            // Badged by the questionnaire reminder count through the base makeBadgeNum.
            return new AlertType[]{AlertType.QUESTIONNAIRE_REMINDER};
        }

        @Override
        public boolean isServerSupported() {
            return WebLoginTokens.isMobileOptimizedWebAvailable();
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_QUESTIONNAIRES";
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;

            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IQuestionnairesComponentAPI questionnairesAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                enabled = (questionnairesAPI != null && patientContext != null && questionnairesAPI.checkQuestionnairesSetupAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String extraData) {
            String csn = null;
            // A null extraData leaves csn null and leads straight to the list.
            if (extraData != null) {
                csn = getNowEncounterCSN(extraData);
            }
            IQuestionnairesComponentAPI questionnairesApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            // The patient context is checked before getEncounterContext, which reads its
            // organization, user and patient.
            if (questionnairesApi == null || patientContext == null || context == null) {
                return null;
            }
            if(!StringUtils.isBlank(csn)){
                EncounterContext encounterContext = getEncounterContext(patientContext, csn);
                // A null encounter context or fragment falls through to the list rather than
                // returning null.
                if (encounterContext != null){
                    Fragment fragment = questionnairesApi.getEncounterQuestionnairesFragment(encounterContext, context, "");
                    if (fragment != null) return ComponentActivity.createIntent(context, fragment);
                }
            }
            return ComponentActivity.createIntent(context, questionnairesApi.getQuestionnairesFragment(patientContext, context));
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Either questionnaire tag enables the tile.
            return getSecurityPoints("HISTORYQUESTIONNAIRE", "GENERALQUESTIONNAIRE");
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        private String _name;
    },
    /**
     * Launch target that reopens a general questionnaire in the component's web view, swapping the
     * web arguments and the web view manager before launch.
     */
    LEGACY_GENERAL_QUESTIONNAIRE {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.QUESTIONNAIRES);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_questionnaires);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return WebLoginTokens.isMobileOptimizedWebAvailable();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;

            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IQuestionnairesComponentAPI questionnairesAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                // Uses the visibility check, unlike the access check of HISTORY_QUESTIONNAIRE.
                enabled = (questionnairesAPI != null && patientContext != null && questionnairesAPI.checkQuestionnairesVisibility(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IQuestionnairesComponentAPI questionnairesApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            if (questionnairesApi == null || patientContext == null || context == null) {
                return null;
            }

            return ComponentActivity.createIntent(context, questionnairesApi.getQuestionnairesFragment(patientContext, context));
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("GENERALQUESTIONNAIRE");
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.getParcelableArrayListExtra("queryparameters") == null) {
                return;
            }

            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(),
                    Session.getCurrentPatientAccess());

            IQuestionnairesComponentAPI api = ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);

            // Without the API or a patient context for the current patient access, the intent
            // keeps its default arguments.
            if (api == null || patientContext == null) {
                return;
            }

            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");

            Bundle fragmentArguments = intent.getBundleExtra("fragmentArguments");
            if (fragmentArguments != null) {
                // Replace the default web view args with questionnaire web view args
                fragmentArguments.remove("MyChartWebViewFragment.KEY_WEBVIEW_ARGS");
                // The default web view arguments are removed first, so the new ones are the only
                // ones present.
                if (extraParamsList != null) {
                    fragmentArguments.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", api.createQuestionnairesWebArgs(patientContext, new ArrayList<>(extraParamsList)));
                }

                // The manager's class and its saved state are stored side by side in the
                // arguments.
                MyChartWebViewFragmentManager manager = new QuestionnairesAnswerWebViewFragmentManager();
                fragmentArguments.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS", QuestionnairesAnswerWebViewFragmentManager.class);
                fragmentArguments.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS", manager.getSavedState());

                // Make sure to set a close button
                if (fragmentArguments.getInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", -1) == -1) {
                    // -1 is the fallback returned when no style was stored, so an existing style
                    // is kept and only a missing one becomes CLOSE.
                    fragmentArguments.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
                }

                // Re-putting the bundle stores the edited arguments whether or not the getter
                // returned the intent's own instance.
                intent.removeExtra("fragmentArguments");
                intent.putExtra("fragmentArguments", fragmentArguments);
            }
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        private String _name;
    },
    /**
     * History questionnaire launch target: the same flow as LEGACY_GENERAL_QUESTIONNAIRE, but with
     * the questionnaires access check, the HISTORYQUESTIONNAIRE tag and createQuestionnairesArgs.
     */
    HISTORY_QUESTIONNAIRE {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.QUESTIONNAIRES);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_questionnaires);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return WebLoginTokens.isMobileOptimizedWebAvailable();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;

            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IQuestionnairesComponentAPI questionnairesAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                enabled = (questionnairesAPI != null && patientContext != null && questionnairesAPI.checkQuestionnairesAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IQuestionnairesComponentAPI questionnairesApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            if (questionnairesApi == null || patientContext == null || context == null) {
                return null;
            }

            return ComponentActivity.createIntent(context, questionnairesApi.getQuestionnairesFragment(patientContext, context));
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("HISTORYQUESTIONNAIRE");
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.getParcelableArrayListExtra("queryparameters") == null) {
                return;
            }

            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(),
                    Session.getCurrentPatientAccess());

            IQuestionnairesComponentAPI api = ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);

            if (api == null || patientContext == null) {
                return;
            }

            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");

            Bundle fragmentArguments = intent.getBundleExtra("fragmentArguments");
            if (fragmentArguments != null) {
                // Replace the default web view args with history questionnaire web view args
                fragmentArguments.remove("MyChartWebViewFragment.KEY_WEBVIEW_ARGS");
                if (extraParamsList != null) {
                    // createQuestionnairesArgs here, instead of createQuestionnairesWebArgs, is
                    // the only difference in the rebuilt arguments.
                    fragmentArguments.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", api.createQuestionnairesArgs(patientContext, new ArrayList<>(extraParamsList)));
                }

                MyChartWebViewFragmentManager manager = new QuestionnairesAnswerWebViewFragmentManager();
                fragmentArguments.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS", QuestionnairesAnswerWebViewFragmentManager.class);
                fragmentArguments.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS", manager.getSavedState());

                // Make sure to set a close button
                if (fragmentArguments.getInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", -1) == -1) {
                    fragmentArguments.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
                }

                intent.removeExtra("fragmentArguments");
                intent.putExtra("fragmentArguments", fragmentArguments);
            }
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        private String _name;
    },
    /**
     * Opens a link passed as extraData in a component web view; it has no default title, key or
     * security points.
     */
    SCREENING {
        @Override
        public String getName(Context context) {
            // No fallback: the name is whatever setName stored, starting as an empty string and
            // null after resetAllFeatures.
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String extraData) {
            UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
            if (userContext != null) {
                // The link itself travels separately as the KEY_GENERIC_LINK fragment argument,
                // not in the web arguments.
                MyChartWebArgs webArgs = new MyChartWebArgs(userContext, patientContext, "handleepichttp", null);
                MyChartWebViewFragment fragment = MyChartWebViewFragment.newInstance(
                        webArgs,
                        new WebViewRefreshManager(),
                        null,
                        MyChartWebViewFragment.ButtonStyle.CLOSE);

                Intent intent = ComponentActivity.createIntent(context, fragment);
                ComponentActivity.putFragmentArgument(intent, "KEY_GENERIC_LINK", extraData);

                return intent;
            }
            // Null without a user context for the session.
            return null;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        // Starts as an empty string so getName returns empty, not null, until resetAllFeatures
        // stores null.
        private String _name = "";
    },
    /**
     * Native flowsheet tracking tile gated by the 2014 patient-entered flowsheets feature and the
     * PTENTDFLSH tag.
     */
    TRACK_MY_HEALTH {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.TRACK_MY_HEALTH_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "trackmyhealth";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_trackmyhealth);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return TrackMyHealthActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            // NONE yields a badge of 0 from the base makeBadgeNum.
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2014(AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PTENTDFLSH");
        }

        private String _name;
    },
    /**
     * Opens the add-readings screen directly; same gates as TRACK_MY_HEALTH, but never on the
     * springboard and without a customize key.
     */
    ADD_FLOWSHEET_READINGS {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.ADD_FLOWSHEET_READINGS_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_trackmyhealth);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AddFlowsheetReadingsActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2014(AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PTENTDFLSH");
        }

        private String _name;
    },
    /**
     * Share tile backed by the share component; the component's access check decides enablement.
     */
    SHARE_EVERYWHERE {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.SHARE_EVERYWHERE_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "shareeverywhere";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_shareeverywhere);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // The listed point is a deny tag.
            return getSecurityPoints("DENYSHAREEVERYWHERE");
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;

            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IShareEverywhereComponentAPI shareEverywhereAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                // Only a patient with allowed component access enables it; server support and tags
                // are not consulted.
                enabled = (shareEverywhereAPI != null && shareEverywhereAPI.checkShareEverywhereAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IShareEverywhereComponentAPI shareEverywhereAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class);
            if (shareEverywhereAPI != null) {
                return ComponentActivity.createIntent(context, ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class).getShareEverywhereFragment(patientContext));
            }
            else {
                return null;
            }
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // Without this override the base rule would enable the feature for a person holding
            // DENYSHAREEVERYWHERE and disable it for everyone else.
            return true;
        }

        private String _name;
    },
    /**
     * Native insurance card tile; the tag that gates it depends on the server's home page feature.
     */
    INSURANCE_LEGACY {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.INSURANCE_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "insurance";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_insurance);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return InsuranceActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2014(AuthenticateResponse.Available2014Features.Insurance);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Home page servers gate on HTMLINSURANCEIDCARD, others on INSURANCEIDCARD.
            if (Session.getServer().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
                return getSecurityPoints("HTMLINSURANCEIDCARD");
            }
            return getSecurityPoints("INSURANCEIDCARD");
        }

        private String _name;
    },
    /**
     * On-demand telehealth scheduling through WebSchedulingActivity, with a compound tag rule in
     * isSecurityEnabled.
     */
    QUICKSCHEDULE {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.QUICK_SCHEDULE_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "quickschedule";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_quickschedule);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebSchedulingActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return WebLoginTokens.isMobileOptimizedWebAvailable();
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // These four points are listed, but isSecurityEnabled below applies its own rule
            // rather than the any-one-tag base rule.
            return getSecurityPoints("MAKEAPPT", "TELEMEDICINESCHEDULING", "ONDEMANDVIDEOVISITS", "QUICKSCHEDULE");
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            boolean canSchedule =
                    Session.hasPersonTag("MAKEAPPT", person) &&
                            Session.hasPersonTag("TELEMEDICINESCHEDULING", person);
            boolean hasOnDemand = Session.hasPersonTag("ONDEMANDVIDEOVISITS", person);
            boolean hasQuickSchedule = Session.hasPersonTag("QUICKSCHEDULE", person);
            boolean denyVideoVisits = Session.hasPersonTag("DENYJOININGVIDEOVISITS", person);

            // Worked case: MAKEAPPT, TELEMEDICINESCHEDULING and QUICKSCHEDULE without
            // DENYJOININGVIDEOVISITS is enabled; dropping TELEMEDICINESCHEDULING, or adding the
            // deny tag, disables it.
            return (canSchedule && (hasOnDemand || hasQuickSchedule) && (!denyVideoVisits));
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // The mode is set on every launch, and extraParameters gets a new list, replacing any
            // earlier value of that extra.
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode", WebSchedulingActivity.WebSchedulingType.OnDemandTelehealth.getValue());

            // On Demand Telehealth parameters
            ArrayList<Parameter> params = new ArrayList<>();
            params.add(new Parameter("workflow", "OnDemandTelehealth"));
            // The flag is the telehealth setting written as true or false text.
            params.add(new Parameter("isXorgFeatureAvailable", Boolean.toString(TelemedicineUtil.isTelehealthEnabled())));
            intent.putParcelableArrayListExtra("extraParameters", params);
        }

        private String _name;
    },
    /**
     * E-visit tile through EVisitWebViewActivity, needing mobile-optimized web and the 2017
     * e-visit feature.
     */
    EVISIT {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.EVISIT_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "evisit";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_evisits);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return EVisitWebViewActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return WebLoginTokens.isMobileOptimizedWebAvailable() && Session.hasFeature2017(AuthenticateResponse.Available2017Features.EVISIT);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("EVISIT");
        }

        private String _name;
    },
    /**
     * Online check-in screen, reachable only by launch and never a tile.
     */
    ECHECKIN {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.ECHECKIN);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "echeckin";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebCheckInOnlineActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return WebLoginTokens.isMobileOptimizedWebAvailable();
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            // Not shown on the springboard.
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("ECHECKIN");
        }

        private String _name;
    },
    /**
     * Opens the messaging overview: with component messaging allowed for the current patient it
     * uses the component, otherwise MessagesActivity with the ask-question extra.
     */
    ASK_QUESTION {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            // No default title: a blank stored name gives an empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MessagesActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            // Evaluated fresh on each call against the session's current patient access.
            return (api != null && api.checkMessagingAccess(ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess())) == ComponentAccessResult.ACCESS_ALLOWED);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            // Checks access for the passed patient context, which may differ from the session's
            // current patient used by isComponentFeature.
            ComponentAccessResult access = api == null ? null : api.checkMessagingAccess(patientContext);
            if (api != null && access == ComponentAccessResult.ACCESS_ALLOWED) {
                return ComponentActivity.createIntent(context, api.createMessagingOverviewFragment(patientContext, context));
            }

            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Either message kind's tag is enough.
            return getSecurityPoints("MEDICALADVICE", "CUSTOMERSERVICE");
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Adds the ask-question extra on every launch, whichever path is used.
            MessagesActivity.putAskQuestionExtra(intent);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            // Not shown on the springboard.
        }

        private String _name;
    },
    /**
     * Medical advice compose screen through ComposeActivity, with an optional remote organization
     * taken from the query parameters.
     */
    LEGACY_GET_MEDICAL_ADVICE {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.MED_ADVICE_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComposeActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MEDICALADVICE");
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // The message type and refresh flag are set before the parameter check, so they are
            // present even on launches without query parameters.
            intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeMedicalAdvice.toString());
            intent.putExtra("extras_msgShouldRefreshWebview", true);

            if (intent.getParcelableArrayListExtra("queryparameters") == null) {
                return;
            }

            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");
            String orgID = "";
            String orgName = "";
            if (extraParamsList != null) {
                for (Parameter parameter : extraParamsList) {
                    if ("h2g_org_id".equals(parameter.getName())) {
                        // The organization id gets its spaces turned back into plus signs, which
                        // form-style query decoding turns into spaces.
                        orgID = parameter.getValue().replace(" ", "+");
                    } else if ("remoteOrgName".equals(parameter.getName())) {
                        // The display name goes the other way, plus signs becoming spaces; e.g.
                        // "Main+Clinic" becomes "Main Clinic".
                        orgName = parameter.getValue().replace("+", " ");
                    }
                }
            }
            // Without an organization id no organization extra is added, even if a name arrived.
            if (!StringUtilities.isEmpty(orgID)) {
                OrganizationInfo org = new OrganizationInfo(orgID, orgName, true);
                intent.putExtra("extras_msgOrganization", org);
            }
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            // feature type is not visible on Springboard
        }

        private String _name;
    },
    /**
     * Medical advice compose entry that prefers the messaging component when access is allowed and
     * otherwise uses ComposeActivity, with query parameters for provider, subject, organization
     * and thread.
     */
    GET_MEDICAL_ADVICE {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.MED_ADVICE_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComposeActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            ComponentAccessResult requestStatus = api == null ? null : api.checkMessagingAccess(ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()));
            return (api != null && requestStatus == ComponentAccessResult.ACCESS_ALLOWED);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            ComponentAccessResult access = api == null ? null : api.checkMessagingAccess(patientContext);
            if (api != null && access == ComponentAccessResult.ACCESS_ALLOWED) {
                return ComponentActivity.createIntent(context, api.createMessagingFragment(patientContext, context));
            }

            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MEDICALADVICE");
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Without query parameters only the message type is set, unlike the legacy variant,
            // which also sets the refresh flag.
            if (intent.getParcelableArrayListExtra("queryparameters") == null) {
                intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeMedicalAdvice.toString());
                return;
            }

            boolean isComponent = isComponentFeature();
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");

            String subject = "";
            String source = "";
            String orgID = "";
            Provider provider = null;
            String ltkId = "";
            if (extraParamsList != null) {
                for (Parameter parameter : extraParamsList) {
                    if ("provider".equals(parameter.getName())) {
                        try {
                            // The provider arrives as URL-encoded JSON: it is decoded as UTF-8 and
                            // then parsed by Gson into a Provider.
                            String providerJson = URLDecoder.decode(parameter.getValue(), "UTF-8");
                            Gson gson = new Gson();
                            provider = gson.fromJson(providerJson, Provider.class);
                        }catch (JsonSyntaxException | UnsupportedEncodingException e) {
                            // A malformed provider is ignored
                        }
                    } else if ("subject".equals(parameter.getName())) {
                        subject = parameter.getValue();
                    }
                    else if ("fromActivity".equals(parameter.getName())) {
                        source = parameter.getValue();
                    } else if ("h2g_org_id".equals(parameter.getName())) {
                        // Spaces revert to plus signs as for the other organization ids.
                        orgID = parameter.getValue().replace(" ", "+");
                    } else if ("ltkId".equals(parameter.getName())) {
                        ltkId = parameter.getValue();
                    }
                }
            }

            // The three steps below run in order and each replaces fragmentArguments when it
            // applies, so the last applicable one wins: e.g. provider, subject and ltkId together
            // end with the thread arguments.
            if (provider != null) {
                if (isComponent) {
                    IMessagingComponentAPI messagingApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
                    // Returning here also skips the subject and thread steps.
                    if (messagingApi == null) {
                        return;
                    }

                    Bundle fragmentArguments = intent.getBundleExtra("fragmentArguments");
                    // Arguments are only replaced, never added, so a component intent without
                    // fragment arguments is left alone.
                    if (fragmentArguments != null) {
                        intent.removeExtra("fragmentArguments");
                        intent.putExtra("fragmentArguments", messagingApi.createMessageProviderArgs(patientContext, provider));
                    }
                } else {
                    // The activity path carries the provider as ComposeActivity extras instead of
                    // component arguments.
                    ComposeActivity.putProviderExtras(intent, provider);
                }
            }

            // Sources 4 and 2 are the activities that may pass a subject
            if (!StringUtils.isBlank(subject) && !StringUtils.isBlank(source) && (source.equalsIgnoreCase(Integer.toString(4)) || source.equalsIgnoreCase(Integer.toString(2)))) {
                // The source check admits only "4" or "2", so Integer.parseInt below cannot fail;
                // the organization id reaches only the component path.
                if (isComponent) {
                    IMessagingComponentAPI messagingApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
                    if (messagingApi == null) {
                        return;
                    }

                    Bundle fragmentArguments = intent.getBundleExtra("fragmentArguments");
                    if (fragmentArguments != null) {
                        intent.removeExtra("fragmentArguments");
                        intent.putExtra("fragmentArguments", messagingApi.createMessagingArgs(patientContext, subject, orgID));
                    }
                } else {
                    ComposeActivity.putMedicalAdviceExtras(intent, subject, Integer.parseInt(source));
                }
            }
            // Thread arguments apply only on the component path; the compose activity path ignores
            // ltkId.
            if(!StringUtils.isBlank(ltkId) && isComponent) {
                IMessagingComponentAPI messagingApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
                if (messagingApi == null) {
                    return;
                }
                Bundle fragmentArguments = intent.getBundleExtra("fragmentArguments");
                if (fragmentArguments != null) {
                    intent.removeExtra("fragmentArguments");
                    intent.putExtra("fragmentArguments", messagingApi.createMessagingThreadArgs(patientContext, ltkId));
                }
            }
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            // feature type is not visible on Springboard
        }

        private String _name;
    },
    /**
     * Customer service compose screen with the same parameter handling as
     * LEGACY_GET_MEDICAL_ADVICE and the customer service message type; needs the 2019 customer
     * service messages feature.
     */
    LEGACY_GET_CUSTOMER_SERVICE {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.CUST_SVC_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComposeActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return (Session.hasFeature2019(AuthenticateResponse.Available2019Features.CUSTOMER_SERVICE_MESSAGES));
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("CUSTOMERSERVICE");
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Set before the parameter check, so every launch carries the type and the refresh
            // flag.
            intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeCustomerService.toString());
            intent.putExtra("extras_msgShouldRefreshWebview", true);

            if (intent.getParcelableArrayListExtra("queryparameters") == null) {
                return;
            }

            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");
            String orgID = "";
            String orgName = "";
            if (extraParamsList != null) {
                for (Parameter parameter : extraParamsList) {
                    if ("h2g_org_id".equals(parameter.getName())) {
                        orgID = parameter.getValue().replace(" ", "+");
                    } else if ("remoteOrgName".equals(parameter.getName())) {
                        orgName = parameter.getValue().replace("+", " ");
                    }
                }
            }
            if (!StringUtilities.isEmpty(orgID)) {
                OrganizationInfo org = new OrganizationInfo(orgID, orgName, true);
                intent.putExtra("extras_msgOrganization", org);
            }
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            // feature type is not visible on Springboard
        }

        private String _name;
    },
    /**
     * Customer service entry that uses the messaging component when access is allowed, else
     * ComposeActivity; an account parameter feeds either component arguments or the
     * extras_encmsginfo extra.
     */
    GET_CUSTOMER_SERVICE {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.CUST_SVC_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComposeActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return (Session.hasFeature2019(AuthenticateResponse.Available2019Features.CUSTOMER_SERVICE_MESSAGES));
        }

        @Override
        public boolean isComponentFeature() {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            ComponentAccessResult requestStatus = api == null ? null : api.checkMessagingAccess(ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()));
            return (api != null && requestStatus == ComponentAccessResult.ACCESS_ALLOWED);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            ComponentAccessResult access = api == null ? null : api.checkMessagingAccess(patientContext);
            if (api != null && access == ComponentAccessResult.ACCESS_ALLOWED) {
                return ComponentActivity.createIntent(context, api.createMessagingSettingsFragment(patientContext, context));
            }

            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("CUSTOMERSERVICE");
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // The type is set on every launch, before the parameter check.
            intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeCustomerService.toString());

            if (intent.getParcelableArrayListExtra("queryparameters") == null) {
                return;
            }

            boolean isComponent = isComponentFeature();
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");

            String account = "";
            String messageInfo = "";
            String contextParam = "";
            if (extraParamsList != null) {
                for (Parameter parameter : extraParamsList) {
                    // Each value is replaced by its encoded form before it is read, so the values
                    // below are the encoded ones.
                    parameter.setValue(parameter.getEncodedValue());

                    // Names match without regard to case; a repeated name keeps its last value.
                    if ("account".equalsIgnoreCase(parameter.getName())) {
                        account = parameter.getValue();
                    } else if ("context".equalsIgnoreCase(parameter.getName())) {
                        contextParam = parameter.getValue();
                    } else if ("messageinfo".equalsIgnoreCase(parameter.getName())) {
                        messageInfo = parameter.getValue();
                    }
                }
            }

            // Nothing is added without an account; with one, the component path uses account and
            // context, while the activity path uses only messageinfo.
            if (!StringUtils.isBlank(account)) {
                if (isComponent) {
                    IMessagingComponentAPI messagingApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
                    if (messagingApi == null) {
                        return;
                    }

                    Bundle fragmentArguments = intent.getBundleExtra("fragmentArguments");
                    if (fragmentArguments != null) {
                        intent.removeExtra("fragmentArguments");
                        intent.putExtra("fragmentArguments", messagingApi.createMessagingBundle(patientContext, account, contextParam));
                    }
                } else {
                    intent.putExtra("extras_encmsginfo", messageInfo);
                }
            }
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            // feature type is not visible on Springboard
        }

        private String _name;
    },
    /**
     * Premium billing tile through WebPremiumBillingActivity; a new insurance invoice shows a dot
     * badge, and modifyIntent renames incoming parameters for the web view.
     */
    PREMIUM_BILLING {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.PREMIUM_BILLING);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "premiumbilling";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_premium_billing);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebPremiumBillingActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_INSURANCE_INVOICE};
        }

        @Override
        public boolean isServerSupported() {
            return WebLoginTokens.isMobileOptimizedWebAvailable() &&
                    Session.hasFeature2018(AuthenticateResponse.Available2018Features.MO_PREMIUM_BILLING);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PREMIUMBILLING");
        }

        @Override
        public int makeBadgeNum(Map<String, Integer> badgeNumbers) {
            // -1 for an invoice alert regardless of its count; otherwise 0.
            if (badgeNumbers.containsKey(AlertType.NEW_INSURANCE_INVOICE.getTypeString())) {
                return -1;
            }
            return 0;
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Tests for the extra's presence rather than for a non-null list.
            if (intent.hasExtra("queryparameters")) {
                ArrayList<Parameter> webviewParams = new ArrayList<>();
                List<Parameter> params = intent.getParcelableArrayListExtra("queryparameters");
                if (params != null) {
                    for (Parameter param : params) {
                        // Values are replaced by their encoded form before being copied.
                        param.setValue(param.getEncodedValue());
                        String paramName = null;
                        // id becomes payment and accountId becomes autopay; e.g. id=7 is passed on
                        // as payment=7.
                        if (param.getName().equals("id")){
                            paramName = "payment";
                        }
                        else if (param.getName().equals("accountId")){
                            paramName = "autopay";
                        }
                        webviewParams.add(new Parameter(paramName, param.getValue()));
                    }

                }
                // The renamed list goes into a separate parameters extra; queryparameters is left
                // in the intent.
                intent.putParcelableArrayListExtra("parameters", webviewParams);
            }
        }

        private String _name;
    },
    /**
     * Native account settings screen; never a tile, and its server support follows the 2014
     * insurance feature flag.
     */
    ACCOUNT_SETTINGS {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.ACCOUNT_SETTINGS_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "accountsettings";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_accountsettings);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AccountSettingsActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2014(AuthenticateResponse.Available2014Features.Insurance);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // No arguments give an empty set, which the base isSecurityEnabled treats as enabled.
            return getSecurityPoints();
        }

        private String _name;
    },
    /**
     * Notification preferences, opened as a personal information web page when the 2021 feature
     * exists and through NotificationPreferencesActivity otherwise.
     */
    NOTIFICATION_PREFERENCES {


        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            // The default title comes from a string resource rather than CustomStrings.
            return context.getString(R.string.wp_notification_preferences_title);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "notification_preferences";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return NotificationPreferencesActivity.class;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            // The 2021 personal information feature enables it outright; without it, enablement
            // follows device settings availability. Server support and security points are not
            // consulted.
            if (Session.hasFeature2021(AuthenticateResponse.Available2021Features.MO_PERSONAL_INFORMATION)) {
                return true;
            }

            return AccountDeviceManager.isDeviceSettingsAvailable();
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String extraData) {
            Intent intent;
            // E.g. extraData with showUserInfoInTitleBar=1 opens the page for the logged-in user's
            // own patient record instead of the passed patient context.
            if (shouldShowUserInfoInTitleBar(extraData)) {
                PatientContext proxyContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getUser().getPatient());
                intent = GENERIC_MO_JUMP.getComponentIntent(context, proxyContext);
            } else {
                intent = GENERIC_MO_JUMP.getComponentIntent(context, patientContext);
            }

            // The link is added after the jump intent is built, whichever patient context was
            // chosen.
            ComponentActivity.putFragmentArgument(intent, "KEY_GENERIC_LINK", "epichttp://personalinformation");
            return intent;
        }

        @Override
        public boolean isComponentFeature() {
            // Matches the first branch of isFeatureEnabled, so the component path is used exactly
            // when that feature flag is set.
            return Session.hasFeature2021(AuthenticateResponse.Available2021Features.MO_PERSONAL_INFORMATION);
        }

        private String _name;
    },
    /**
     * Care team entry mapped to MainActivity with descriptor WB_CARETEAM; it is neither a tile nor
     * a component feature.
     */
    CARE_TEAM {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            // The default title comes from a string resource.
            return context.getString(R.string.wp_fragment_pt_careteam_header);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "careteam";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_icon_careteam);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MainActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_CARETEAM";
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PROVIDERWIDGETLIST");
        }

        private String _name;
    },
    /**
     * Care team screen from the care team component, enabled by that component's access check for
     * a patient.
     */
    CARE_TEAM_ACTIVITY {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return context.getString(R.string.wp_fragment_pt_careteam_header);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "careteam_activity";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_icon_careteam);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_CARETEAM_ACTIVITY";
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PROVIDERWIDGETLIST");
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;

            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                ICareTeamComponentAPI careTeamApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                enabled = (careTeamApi != null && careTeamApi.checkPatientCareTeamAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            ICareTeamComponentAPI careTeamAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if (careTeamAPI != null) {
                // The fragment is titled with getName, so a stored name also retitles the screen.
                return ComponentActivity.createIntent(context, careTeamAPI.getPatientCareTeamFragment(patientContext, getName(context)));
            }

            return null;
        }

        private String _name;
    },
    /**
     * Infection control status tile, gated by the server's COVID_STATUS flag for springboard
     * membership and by the component access check for enablement.
     */
    COVID_STATUS {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.COVID_ACTIVITY_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "covidstatus";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_covidstatus);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            // isFeatureEnabled is overridden below and does not call this, so the flag matters
            // only where isServerSupported is called directly, as in filterAvailableFeatures.
            return Session.getServer().isFeatureAvailable(SupportedFeature.COVID_STATUS);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Empty set, so the base security check would pass.
            return getSecurityPoints();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IInfectionControlComponentAPI infectionControlApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);

            if (infectionControlApi != null) {
                // The option flags are passed positionally; they have to match
                // ComponentActivity.createIntentWithOptions. The tile shows the status under the
                // tile's name; the status offers quick access itself (getInfectionControlFragment is
                // that offer alone, as account settings uses it).
                return ComponentActivity.createIntentWithOptions(context, infectionControlApi.getInfectionControlDetailFragment(patientContext, getName(context)), false, true, false);
            }

            return null;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;
            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IInfectionControlComponentAPI infectionControlAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                // A non-patient person, a missing API or a null patient context leaves it
                // disabled.
                enabled = (infectionControlAPI != null && patientContext != null && infectionControlAPI.checkInfectionControlAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }

        private String _name;
    },
    /**
     * Overview screen from its component, enabled by that component's access check; no default
     * title, icon or customize key.
     */
    MYCHART_NOW_HOME {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            // A blank stored name gives an empty title.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMyChartNowComponentAPI myChartNowApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);

            if (myChartNowApi != null) {
                return ComponentActivity.createIntent(context, myChartNowApi.getMyChartNowOverviewFragment(patientContext));
            }

            return null;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;
            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IMyChartNowComponentAPI myChartNowApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                enabled = (myChartNowApi != null && myChartNowApi.checkMyChartNowAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }

        private String _name;
    },
    /**
     * Returns null or empty from its getters and false from isServerSupported, so
     * filterAvailableFeatures and the base isFeatureEnabled both exclude it.
     */
    UNSUPPORTED {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            // The argument is ignored; any call, including resetAllFeatures with null, stores an
            // empty string.
            _name = "";
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return null;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            // False here makes the base isFeatureEnabled return before isSecurityEnabled would
            // iterate the null point set below.
            return false;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return null;
        }

        private String _name;
    },
    /**
     * Symptom checker tile through its web view activity, needing the 2018 symptom checker feature
     * and mobile-optimized web.
     */
    SYMPTOMCHECKER {
        @Override
        public String getName(Context context) {
            if (!StringUtilities.isEmpty(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context, CustomStrings.StringType.SYMPTOM_CHECKER_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "symptomchecker";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_symptom_checker);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return SymptomCheckerWebViewActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2018(AuthenticateResponse.Available2018Features.MO_SYMPTOMCHECKER) &&
                    WebLoginTokens.isMobileOptimizedWebAvailable();
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("SELFTRIAGE");
        }

        private String _name;
    },
    /**
     * Family access web screen, judged against the logged-in user rather than the selected
     * patient.
     */
    FAMILY_ACCESS {
        @Override
        public String getName(Context context) {
            // No fallback title: the stored name is returned as is, null until setName is called.
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebFamilyAccessActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return WebLoginTokens.isMobileOptimizedWebAvailable();
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Home page servers gate on PERSONALIZE, others on SENDPROXYINVITE.
            if (Session.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage)) {
                return getSecurityPoints("PERSONALIZE");
            }
            return getSecurityPoints("SENDPROXYINVITE");
        }

        @Override
        public boolean isFeatureEnabled() {
            if (!isServerSupported()) {
                return false;
            }
            // Needs the user's family access permission as well as the security check.
            return (Session.getUser().isFamilyAccessAllowed() && isSecurityEnabled(Session.getUserAsPatient()));
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // Ignores the person passed in and checks the tags of Session.getUser().
            return super.isSecurityEnabled(Session.getUser());
        }

        private String _name;
    },
    /**
     * Education tile from the education component, enabled by its patient education access check
     * and titled with getName.
     */
    EDUCATION {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.EDUCATION_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }


        @Override
        public String customizeFeatureString() {
            return "education";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_education);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_EDUCATION";
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("EDUCATIONLIST");
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;

            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IEducationComponentAPI educationAPI = ComponentAPIProvider
                        .getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                enabled = (educationAPI != null && educationAPI.checkPatientEducationAccess(patientContext)
                        == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IEducationComponentAPI educationApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);

            if (educationApi != null) {
                return ComponentActivity.createIntent(context, educationApi.getEducationFragment(patientContext, getName(context)));
            }

            return null;
        }

        private String _name;
    },
    /**
     * Opens a single education item as a web page; not a tile, and enabled by the component's
     * education access check rather than the patient education check that EDUCATION uses.
     */
    EDUCATION_POINT {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.EDUCATION_TITLE);
        }

        @Override
        public String customizeFeatureString() {
            // Shares the education key with EDUCATION; declared later, it is the constant
            // getAllCustomFeatureMap keeps for that key.
            return "education";
        }

        @Override
        public boolean isServerSupported() {
            // isFeatureEnabled is overridden below without calling this, so the flag matters only
            // where isServerSupported is called directly.
            return Session.hasFeature2018(AuthenticateResponse.Available2018Features.EDUCATION);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PATIENTHANDOUTS");
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;

            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IEducationComponentAPI educationAPI = ComponentAPIProvider
                        .getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                enabled = (educationAPI != null && educationAPI.checkEducationAccess(patientContext)
                        == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IEducationComponentAPI educationApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);

            if (educationApi != null) {
                // The empty id, task and title arguments are the values that modifyIntent
                // replaces.
                return ComponentActivity.createIntent(context, educationApi.createEducationWebFragment(patientContext, "", "", "", "", true, MyChartWebViewFragment.ButtonStyle.CLOSE, ""));
            }

            return null;
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            IEducationComponentAPI educationApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");

            String id = "";
            String key = "";
            String ltkId = "";
            String ltkInstant = "";
            String taskTitle = "";

            // All three must be present; otherwise the intent keeps the arguments from
            // getComponentIntent.
            if (educationApi != null && patientContext != null && extraParamsList != null) {

                for (Parameter parameter : extraParamsList) {
                    // Names match without regard to case; a repeated name keeps its last value.
                    if (parameter.getName().equalsIgnoreCase("iedID")) {
                        id = parameter.getValue();
                    } else if (parameter.getName().equalsIgnoreCase("iedKey")) {
                        key = parameter.getValue();
                    } else if (parameter.getName().equalsIgnoreCase("ltkID")) {
                        ltkId = parameter.getValue();
                    } else if (parameter.getName().equalsIgnoreCase("ltkInstant")) {
                        ltkInstant = parameter.getValue();
                    } else if (parameter.getName().equalsIgnoreCase("taskTitle")) {
                        taskTitle = parameter.getValue();
                    }
                }

                //if task title doesn't exist, get the educations title string
                if (taskTitle.isEmpty()) {
                    // An absent task title falls back to the custom education title.
                    taskTitle = CustomStrings.lookupString(context, CustomStrings.StringType.EDUCATION_TITLE);
                }
                // Builds the web fragment only to take its arguments for the intent.
                Fragment fragment = educationApi.createEducationWebFragment(patientContext, id, ltkId, ltkInstant, taskTitle, true, MyChartWebViewFragment.ButtonStyle.CLOSE, key);

                intent.removeExtra("fragmentArguments");
                intent.putExtra("fragmentArguments", fragment.getArguments());
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        private String _name;
    },
    /**
     * Document center tile through the documents component, enabled by its access check and badged
     * by new released documents.
     */
    DOCUMENT_CENTER {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return CustomStrings.lookupString(context,
                    CustomStrings.StringType.DOCUMENT_CENTER_TITLE);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "mydocuments";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_document_center);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_RELEASED_DOCUMENT};
        }

        @Override
        public boolean isServerSupported() {
            return WebLoginTokens.isMobileOptimizedWebAvailable();
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardItems.add(new SpringboardFeatureItem(sortOrderKey, this, badgeNumbers));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MYDOCUMENTS");
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMyDocumentsComponentAPI docCenterApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            if (docCenterApi != null && patientContext != null && context != null) {
                return ComponentActivity.createIntent(context, docCenterApi.getMyDocumentsFragment(patientContext, context));
            }

            return null;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;

            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IMyDocumentsComponentAPI docCenterApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                enabled = (docCenterApi != null && patientContext != null && (docCenterApi.checkMyDocumentsAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED));
            }

            return enabled;
        }

        private String _name;
    },
    /**
     * Document hub web page with a fixed title and no buttons; any one of the nine listed tags
     * grants it under the base rule.
     */
    DOCUMENT_HUB {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            // Needs the 2019 home page feature and a mobile-optimized jump, whose availability
            // depends on whether a proxy is logged in.
            return
                    Session.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage) &&
                            WebLoginTokens.isMobileOptimizedJumpAvailable(Session.isProxyLoggedIn());
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MYDOCUMENTS", "DOWNLOADCCD",
                    "DOWNLOADVISITSUMMARY", "TRANSMITVISITSUMMARYCE",
                    "TRANSMITVISITSUMMARYDIRECT", "TRANSMITVISITSUMMARYEMAIL",
                    "ROIACCESS", "USERAUDITTRAIL", "MYCHARTAUDITTRAIL");
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
            // Returns null without a context or a user context for the session.
            if (context != null && userContext != null) {
                MyChartWebArgs webArgs = new MyChartWebArgs(userContext, patientContext, "documents", null);
                MyChartWebViewFragment fragment = MyChartWebViewFragment.newInstance(
                        webArgs,
                        null,
                        context.getString(R.string.wp_document_hub_title),
                        MyChartWebViewFragment.ButtonStyle.NONE);

                return ComponentActivity.createIntent(context, fragment);
            }
            return null;
        }

        private String _name;
    },
    /**
     * Opens the home page web fragment; its name is always empty and setName ignores its argument.
     */
    SHORTCUT_PERSONALIZATION {
        @Override
        public String getName(Context context) {
            return "";
        }

        @Override
        public void setName(String name) {
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return Session.getServer().isFeatureAvailable(SupportedFeature.MO_SHORTCUT_PERSONALIZATION);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            UserContext userContext = Session.getUserContext();
            if (homePageAPI != null && userContext != null) {
                return homePageAPI.checkHomePageVisibility(userContext) == ComponentAccessResult.ACCESS_ALLOWED;
            }
            return false;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());

            IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homePageAPI != null && context != null) {
                return ComponentActivity.createIntent(context, homePageAPI.createHomePageWebFragment(userContext, patientContext, context));
            }
            return null;
        }
    },
    /**
     * Upcoming orders web page from its component; a non-patient person is passed as a null
     * patient to the context lookup, and only ACCESS_ALLOWED enables it.
     */
    UPCOMING_ORDERS {
        @Override
        public String getName(Context context) {
            return "";
        }

        @Override
        public void setName(String name) {
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            // Needs mobile-optimized web and the server's upcoming orders flag.
            return
                    WebLoginTokens.isMobileOptimizedWebAvailable() &&
                            Session.getServer().isFeatureAvailable(SupportedFeature.UPCOMING_ORDERS);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("UPCOMINGORDERS");
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            IWPPatient patient = null;
            if (person instanceof IWPPatient) {
                patient = (IWPPatient)person;
            }

            IUpcomingOrdersComponentAPI upcomingOrdersAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.UpcomingOrders, IUpcomingOrdersComponentAPI.class);
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
            if (upcomingOrdersAPI != null) {
                return upcomingOrdersAPI.checkUpcomingOrdersAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
            }

            return false;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IUpcomingOrdersComponentAPI upcomingOrdersAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.UpcomingOrders, IUpcomingOrdersComponentAPI.class);
            if (upcomingOrdersAPI != null && context != null) {
                return ComponentActivity.createIntent(context, upcomingOrdersAPI.createUpcomingOrdersWebFragment(patientContext, context));
            }
            return null;
        }
    },
    /**
     * Single future appointment screen whose default title borrows the appointments tile name.
     */
    FUTURE_APPOINTMENT {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            // Falls back to APPOINTMENTS_LIST, so that constant's own stored name applies here
            // too.
            return APPOINTMENTS_LIST.getName(context);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_appointments);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("APPTDETAILS", "PREADMISSION");
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            // Delegates to the fragment's launch intent; the patient context is not used.
            return FutureAppointmentFragment.getLaunchIntent(context);
        }

        private String _name;
    },
    /**
     * Past visit summary through AppointmentAfterVisitSummaryActivity, titled like the
     * appointments tile.
     */
    PAST_APPOINTMENT {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return APPOINTMENTS_LIST.getName(context);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_appointments);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AppointmentAfterVisitSummaryActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("VISITSUMMARY", "ADMISSIONS");
        }

        private String _name;
    },
    /**
     * Native message detail through MessagesActivity, titled like the messages tile.
     */
    LEGACY_MESSAGE_DETAIL {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }

            return MESSAGES_LIST.getName(context);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MessagesActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("INBOX");
        }

        private String _name;
    },
    /**
     * Message detail that uses the messaging component when access is allowed; modifyIntent
     * resolves which message id to open and how.
     */
    MESSAGE_DETAIL {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }

            return MESSAGES_LIST.getName(context);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MessagesActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            ComponentAccessResult requestStatus = api == null ? null : api.checkMessagingAccess(ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()));
            return (api != null && requestStatus == ComponentAccessResult.ACCESS_ALLOWED);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            if (api != null && patientContext != null && context != null) {
                return ComponentActivity.createIntent(context, api.createMessagingWebFragment(patientContext, context));
            }

            return null;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("INBOX");
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.getParcelableArrayListExtra("queryparameters") == null) {
                return;
            }

            boolean isComponent = isComponentFeature();

            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
            ArrayList<Parameter> extraParamsList = intent.getParcelableArrayListExtra("queryparameters");
            String messageID = null;
            String fallbackMessageID = "";
            String messageIDType = "message";   // Default value for message ID type
            String orgID = "";
            boolean isEncrypted = false;
            if (extraParamsList != null) {
                for (Parameter parameter : extraParamsList) {
                    // id sets the primary id and switches the id type to id; mid, emid and
                    // messageid fill a fallback, with the last of them winning.
                    if ("id".equals(parameter.getName())) {
                        messageID = parameter.getValue().replace(" ", "+");
                        messageIDType = "id";
                    }
                    else if ("mid".equals(parameter.getName())) {
                        fallbackMessageID = parameter.getValue().replace(" ", "+");
                    } else if ("isencrypted".equals(parameter.getName())) {
                        // Order matters: an isencrypted parameter after emid can turn the flag
                        // back off, e.g. emid=x followed by isencrypted=false ends unencrypted.
                        isEncrypted = Boolean.parseBoolean(parameter.getValue());
                    } else if ("emid".equals(parameter.getName())) {
                        fallbackMessageID = parameter.getValue().replace(" ", "+");
                        isEncrypted = true;
                    } else if ("h2g_org_id".equals(parameter.getName())) {
                        orgID = parameter.getValue().replace(" ", "+");
                    }
                    else if ("messageid".equals(parameter.getName())) {
                        fallbackMessageID = parameter.getValue().replace(" ", "+");
                    }

                }
            }

            // An "id" parameter takes precedence over the other message ID parameters
            if (messageID == null) messageID = fallbackMessageID;
            // E.g. id=a b gives a+b with type id; with only emid=c d, the id is c+d, the type
            // stays message and the flag is encrypted.
            if (!StringUtilities.isEmpty(messageID)) {
                if (isComponent) {
                    IMessagingComponentAPI messagingApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
                    if (messagingApi == null) {
                        return;
                    }

                    Bundle fragmentArguments = intent.getBundleExtra("fragmentArguments");
                    // Replaced only when the intent already carries fragment arguments.
                    if (fragmentArguments != null) {
                        intent.removeExtra("fragmentArguments");
                        intent.putExtra("fragmentArguments", messagingApi.createMessagingArgsWithFlag(patientContext, messageID, messageIDType, isEncrypted, orgID));
                    }
                } else {
                    // The activity path gets only the id and the encryption flag; the id type and
                    // organization are not passed.
                    MessagesActivity.putMessageIdExtras(intent, messageID, isEncrypted);
                }
            }
        }

        private String _name;
    },
    /**
     * Native test result detail, titled like the test results tile and gated by LABDETAILS.
     */
    TEST_RESULTS_DETAIL {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }

            return TEST_RESULTS_LIST.getName(context);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_testresults);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return TestResultDetailActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("LABDETAILS");
        }

        private String _name;
    },
    /**
     * Management of linked external accounts through its own web activity, supported when
     * CommunityUtil allows managing them.
     */
    COMMUNITY_MANAGE {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return context.getString(R.string.wp_community_link_my_accounts_title);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public String getActivityDescriptor() {
            // An empty descriptor is non-null, unlike the base default, so isFeatureFiltered hides
            // this constant when the list holds an empty string.
            return "";
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebCommunityManageMyAccountsActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return CommunityUtil.canManageExternalAccounts();
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {}

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MANAGEEXTERNALACCOUNTS");
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
            // With the home page feature the person's own tags decide; otherwise a logged-in proxy
            // is checked with the user's tags instead of the person's.
            if ((organizationContext != null) && (organizationContext.getOrganization() != null) && (organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE))) {
                return super.isSecurityEnabled(person);
            } else {
                return super.isSecurityEnabled(Session.isProxyLoggedIn() ? Session.getUser() : person);
            }
        }

        private String _name;
    },
    /**
     * Launches FDILauncherActivity; no title fallback, no icon and no security points.
     */
    FDI_LINK_ACTIVITY {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "fdi_launch_activity";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return FDILauncherActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        private String _name = "";
    },
    /**
     * Launches CustomWebModeJumpActivity for custom web modes; with no security points, only
     * server support, fixed to true, applies.
     */
    CUSTOM_MODE {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "custom_web_mode";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return CustomWebModeJumpActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        private String _name = "";
    },
    /**
     * Generic web jump in a component web view; HEALTH_SUMMARY and NOTIFICATION_PREFERENCES reuse
     * its intent and add the link to open.
     */
    GENERIC_MO_JUMP {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "generic_mo";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return (WebLoginTokens.isMobileOptimizedWebAvailable() &&
                    Session.hasFeature2019(AuthenticateResponse.Available2019Features.GENERIC_MO_JUMP));
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            // Enablement is only the 2019 feature flag; mobile-optimized web and security points
            // are not checked here, though isServerSupported also requires the former.
            return Session.hasFeature2019(AuthenticateResponse.Available2019Features.GENERIC_MO_JUMP);
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_GENERIC_MO";
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
            if (userContext != null) {
                MyChartWebArgs webArgs = new MyChartWebArgs(userContext, patientContext, "handleepichttp", null);
                // Built with newInstanceFull and a final true flag, with no manager and no title.
                MyChartWebViewFragment fragment = MyChartWebViewFragment.newInstanceFull(
                        webArgs,
                        null,
                        null,
                        MyChartWebViewFragment.ButtonStyle.CLOSE,
                        true);

                return ComponentActivity.createIntent(context, fragment);
            }
            // Null without a user context for the session.
            return null;
        }

        private String _name = "";
    },
    /**
     * Personalization, as a component screen on home page organizations and through
     * LegacyPersonalizeActivity otherwise.
     */
    PERSONALIZE {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "personalize";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return LegacyPersonalizeActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
            // A null organization context or organization counts as no home page.
            return (organizationContext != null && organizationContext.getOrganization() != null && organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE));
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            return PersonalizeUtils.isPersonalizeAllowed();
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_PERSONALIZE";
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            // The fragment is built for the session user context; the patient context is not used,
            // and the three flags are passed by position to createIntentWithOptions.
            return ComponentActivity.createIntentWithOptions(
                    context,
                    PersonalizeFragment.newInstance(ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser())),
                            true,
                            false,
                            false);

        }

        private String _name = "";
    },
    /**
     * Native account settings under a separate key and descriptor, enabled when device settings
     * are available.
     */
    MOBILE_ACCOUNT_SETTINGS {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "mobile_account_settings";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AccountSettingsActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            return AccountDeviceManager.isDeviceSettingsAvailable();
        }

        @Override
        public String getActivityDescriptor() {
            return "WP_MOBILE_ACCOUNT_SETTINGS";
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        private String _name = "";
    },
    /**
     * Password change screen opened in password reset mode.
     */
    CHANGE_PASSWORD {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "change_password";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return PasswordChangeActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            // Needs device settings and password change both available.
            return (AccountDeviceManager.isDeviceSettingsAvailable() && AccountDeviceManager.isPasswordChangeAvailable());
        }

        @Override
        public String getActivityDescriptor() {
            return "CHANGE_PASSWORD";
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            super.modifyIntent(intent, context);
            // The reset change type is added after the base modifyIntent, which does nothing.
            PasswordChangeActivity.putChangeType(intent, PasswordChangeActivity.PasswordChangeType.PasswordReset);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        private String _name = "";
    },
    /**
     * App preferences screen; always server supported and with no security points.
     */
    APP_PREFERENCES {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "mobile_app_preferences";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return PreferencesFragmentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public String getActivityDescriptor() {
            return "WP_APP_PREFERENCES";
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        private String _name = "";
    },
    /**
     * Paperless statement signup, badged by paperless signup alerts and gated by the billing
     * account inquiry tags.
     */
    PAPERLESS_STATEMENTS {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "paperless";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return PaperlessSignupActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.PAPERLESS_SIGNUP};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public String getActivityDescriptor() {
            return "WP_PAPERLESS";
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }

        private String _name = "";
    },
    /**
     * Financial assistance web screen, supported only when the billing component is enabled.
     */
    FINANCIAL_ASSISTANCE {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "financialassistance";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebFinancialAssistanceActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return BillingUtils.isBillingComponentEnabled();
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("FINANCIALASSISTANCE");
        }

        private String _name = "";
    },
    /**
     * Appointment monitoring debug screen with a fixed English name; isFeatureEnabled returns true
     * for any person.
     */
    TEST_APPOINTMENT_MONITORING {
        @Override
        public String getName(Context context) {
            return "Test Appointment Monitoring";
        }

        @Override
        public void setName(String name) {
        }

        @Override
        public String customizeFeatureString() {
            return "internal_appointment_monitoring";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AppointmentMonitoringDebugActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            return true;
        }
    },
    /**
     * Launches AttachmentLauncherActivity; no name fallback, icon or security points.
     */
    OPEN_ATTACHMENT {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AttachmentLauncherActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        private String _name = "";
    },
    /**
     * Contact verification web page in a component web view; it shares its manager, title and
     * gates with EMAIL_VERIFICATION and MOBILE_VERIFICATION, and only the mode string differs.
     */
    CONTACT_VERIFICATION {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            // Needs the 2020 contact verification feature and a mobile-optimized jump for the
            // current proxy state.
            return (Session.hasFeature2020(AuthenticateResponse.Available2020Features.MO_CONTACT_VERIFICATION) && WebLoginTokens.isMobileOptimizedJumpAvailable(Session.isProxyLoggedIn()));
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
            // Null without a user context for the session.
            if (userContext != null) {
                MyChartWebArgs webArgs = new MyChartWebArgs(userContext, patientContext, "contactverification", null);
                MyChartWebViewFragment fragment = MyChartWebViewFragment.newInstance(
                        webArgs,
                        new ContactVerificationWebViewManager(),
                        context.getString(R.string.wp_personal_information_title),
                        MyChartWebViewFragment.ButtonStyle.CLOSE);

                return ComponentActivity.createIntent(context, fragment);
            }
            return null;
        }

        private String _name = "";

    },
    /**
     * Email verification variant of CONTACT_VERIFICATION with the emailverification mode.
     */
    EMAIL_VERIFICATION {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return (Session.hasFeature2020(AuthenticateResponse.Available2020Features.MO_CONTACT_VERIFICATION) && WebLoginTokens.isMobileOptimizedJumpAvailable(Session.isProxyLoggedIn()));
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
            if (userContext != null) {
                MyChartWebArgs webArgs = new MyChartWebArgs(userContext, patientContext, "emailverification", null);
                MyChartWebViewFragment fragment = MyChartWebViewFragment.newInstance(
                        webArgs,
                        new ContactVerificationWebViewManager(),
                        context.getString(R.string.wp_personal_information_title),
                        MyChartWebViewFragment.ButtonStyle.CLOSE);

                return ComponentActivity.createIntent(context, fragment);
            }
            return null;
        }

        private String _name = "";
    },
    /**
     * Mobile verification variant of CONTACT_VERIFICATION with the mobileverification mode.
     */
    MOBILE_VERIFICATION {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return (Session.hasFeature2020(AuthenticateResponse.Available2020Features.MO_CONTACT_VERIFICATION) && WebLoginTokens.isMobileOptimizedJumpAvailable(Session.isProxyLoggedIn()));
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
            if (userContext != null) {
                MyChartWebArgs webArgs = new MyChartWebArgs(userContext, patientContext, "mobileverification", null);
                MyChartWebViewFragment fragment = MyChartWebViewFragment.newInstance(
                        webArgs,
                        new ContactVerificationWebViewManager(),
                        context.getString(R.string.wp_personal_information_title),
                        MyChartWebViewFragment.ButtonStyle.CLOSE);

                return ComponentActivity.createIntent(context, fragment);
            }
            return null;
        }

        private String _name = "";
    },
    /**
     * Entry with no name, icon or security points; setName always stores an empty string.
     */
    LOGOUT {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = "";
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }
        private String _name = "";
    },
    /**
     * Appointment arrival setup, reached through getComponentIntent, which returns null once
     * arrival is already enabled.
     */
    APPOINTMENT_ARRIVAL_SETUP {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AppointmentArrivalSetupActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2017(AuthenticateResponse.Available2017Features.GEOLOCATION_SIGNIN);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Either tag grants it under the base rule.
            return getSecurityPoints("GEOLOCATIONSELFARRIVAL", "APPTREVIEW");
        }

        /**
         * Returns the intent to the appointment arrival setup, or null if launching isn't possible.
         * @param context Activity Context
         * @param patientContext PatientContext object for the current patient
         * @return Intent to AppointmentArrivalSetupActivity, or null if launching isn't possible for any reason.
         */
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            // No setup is needed once appointment arrival is already enabled
            if (AppointmentLocationManager.getFeatureStatus(context) == AppointmentArrivalFeatureStatus.ENABLED) {
                return null;
            }

            UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
            if (userContext == null) {
                // Null without a user context for the session.
                return null;
            }

            return AppointmentArrivalSetupActivity.createIntent(context, userContext);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        private String _name = "";
    },

    /**
     * Check-in for one appointment, built from the query parameters of a link passed as extraData.
     */
    APPOINTMENT_ARRIVAL_CHECKIN {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AppointmentArrivalCheckInActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2017(AuthenticateResponse.Available2017Features.GEOLOCATION_SIGNIN);
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        /**
         * Returns the check-in intent built from the deep link's query parameters, if launching is possible.
         * @param context Activity Context
         * @param patientContext PatientContext object for the current patient
         * @param extraData the deep link whose query parameters describe the appointment
         * @return Intent to the appointment check-in, or null if launching isn't possible for any reason.
         */
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String extraData) {
            Uri uri = null;
            if (extraData != null) {
                uri = Uri.parse(extraData);
            }

            String csn = null;
            Date startTime = null;
            PatientAccess patientAccess = null;
            boolean isInitiatedWithBeacons = false;
            boolean isUserInitiated = false;
            if (uri != null) {
                // Keys are compared in lower case, so CSN and csn both match; a repeated key keeps
                // its last value and null values are skipped.
                for (String key : uri.getQueryParameterNames()) {
                    String value = uri.getQueryParameter(key);
                    if (value == null) {
                        continue;
                    }
                    if (StringUtilities.toLowerCaseSafe(key).equals("csn")) {
                        csn = value;
                    }
                    else if (StringUtilities.toLowerCaseSafe(key).equals("starttime")) {
                        // The start time is URI-decoded before ISO 8601 parsing.
                        startTime = DateUtil.parseDate(Uri.decode(value), DateUtil.DateFormatType.ISO_8601);
                    }
                    else if (StringUtilities.toLowerCaseSafe(key).equals("patientindex")) {
                        // patientindex selects a session patient access by index.
                        patientAccess = Session.getPatientAccess(Integer.parseInt(value));
                    }
                    else if (StringUtilities.toLowerCaseSafe(key).equals("isinitiatedwithbeacons")) {
                        isInitiatedWithBeacons = Boolean.parseBoolean(value);
                    }
                    else if (StringUtilities.toLowerCaseSafe(key).equals("isuserinitiated")) {
                        isUserInitiated = Boolean.parseBoolean(value);
                    }
                }
            }

            // All three are required; e.g. a link with csn and starttime but no patientindex gives
            // null.
            if (StringUtilities.isEmpty(csn) || startTime == null || patientAccess == null) {
                return null;
            }

            return AppointmentLocationManager.createCheckInIntent(context, csn, startTime, patientAccess, isInitiatedWithBeacons, isUserInitiated);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        private String _name = "";
    },
    /**
     * Launches TiffLauncherActivity; no name fallback, icon or security points.
     */
    TIFF_ATTACHMENT {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return TiffLauncherActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        private String _name = "";
    },
    /**
     * Opens the app's store page, first turning on notifications through its component API and
     * refreshing the home page; setName always stores an empty string.
     */
    MOBILE_APP_REVIEW {
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = "";
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        /**
         * Returns an intent to the app's Google Play store page.
         */
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMyChartRefComponentAPI myChartRefApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (myChartRefApi != null) {
                // These side effects happen on each call, before any intent is built.
                myChartRefApi.setMyChartRefNotifications(true);
            }

            IHomePageComponentAPI homePageComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homePageComponent != null) {
                homePageComponent.refreshHomePage(context);
            }

            // Get intent to Google Play
            final String appPackageName = context.getPackageName();
            // The market scheme is tried first; the package name comes from the running app.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));

            // Check if Google Play is installed
            PackageManager pm = context.getPackageManager();
            // Flag 0 asks the package manager for all matching activities.
            List<ResolveInfo> viewIntents = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo viewIntent : viewIntents) {
                // Jump to Google Play if the app is installed (com.android.vending)
                if (viewIntent.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo info = viewIntent.activityInfo;

                    // Create a ComponentName for Google Play
                    ComponentName playMarketComponent = new ComponentName(info.applicationInfo.packageName, info.name);

                    // Create this intent so that it can only be handled by Google Play
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Attempt to close an existing instance of Google Play, if one exists
                    intent.setComponent(playMarketComponent);

                    return intent;
                }
            }

            // Google Play isn't installed
            return new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        }

        private String _name = "";
    },
    /**
     * Continuing care screen for an encounter CSN found in extraData; without a CSN, the API or an
     * encounter context it returns null.
     */
    CONTINUING_CARE {
        @Override
        public String getName(Context context) {
            if (!StringUtils.isBlank(_name)) {
                return _name;
            }
            return context.getResources().getString(R.string.wp_now_activity_name_continuing_care);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public String customizeFeatureString() {
            // Null rather than empty customize key.
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return WebLoginTokens.isMobileOptimizedWebAvailable();
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_CONTINUINGCARE";
        }

        @Override
        public void addToSpringboard(String sortOrderKey, List<SpringboardItem> springboardItems, Map<String, Integer> badgeNumbers, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Null points; isSecurityEnabled below is overridden and does not read them.
            return null;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // Only the DENYCONTINUINGCARE person tag is respected
            return (!Session.hasPersonTag("DENYCONTINUINGCARE", person));
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            boolean enabled = false;
            if (person instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) person;
                IContinuingCareComponentAPI continuingCareAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
                enabled = (continuingCareAPI != null && patientContext != null && continuingCareAPI.checkPatientAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }

            return enabled;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String extraData) {
            String nowCSN = null;
            if (extraData != null) {
                nowCSN = getNowEncounterCSN(extraData);
            }
            IContinuingCareComponentAPI continuingCareAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI.class);
            // Both a CSN and the API are needed before an encounter context is built.
            if(!StringUtils.isBlank(nowCSN) && continuingCareAPI != null) {
                EncounterContext encounterContext = getEncounterContext(patientContext, nowCSN);
                if (encounterContext != null && context != null){
                    final Fragment fragment = continuingCareAPI.getContinuingCareFragment(encounterContext, context, null);
                    if (fragment != null) {
                        // The display title for the CSN is fetched asynchronously and applied when it arrives;
                        // the fragment is shown without waiting for it.
                        IMyChartNowComponentAPI myChartNowApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                        if (myChartNowApi != null) {
                            myChartNowApi.requestMyChartNowData(context, patientContext, "WB_CONTINUINGCARE", title -> {
                                if (!StringUtils.isBlank(title)) {
                                    ((MyChartWebViewFragment)fragment).setPageTitle(title);
                                }
                            });
                        }

                        return ComponentActivity.createIntent(context, fragment);
                    }
                }
            }
            return null;
        }

        private String _name;
    };

    /**
     * Built once; getFeatureSet hands out copies, so this set cannot be changed through them.
     */
    private static final EnumSet<BaseFeatureType> ALL_FEATURES = EnumSet.allOf(BaseFeatureType.class);
    /**
     * Server-provided icons shared by all constants, filled by putWebIcon and cleared by
     * resetAllFeatures.
     */
    private static final Map<BaseFeatureType, Bitmap> WEB_ICON_MAP = new EnumMap<>(BaseFeatureType.class);

    /**
     * Returns the enum constants in this type in their wedgie display order
     *
     * @return The list of enum constants in this type in their wedgie display order
     */
    public static List<BaseFeatureType> getAllTypesInOrder() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries; the
        // order here is the tile order.
        return Arrays.asList(
                TEST_RESULTS_LIST,
                MESSAGES_LIST,
                APPOINTMENTS_LIST,
                COVID_STATUS,
                SCHEDULE_APPOINTMENT,
                WEB_SCHEDULE_APPOINTMENT,
                MEDICATIONS_LIST,
                TODO,
                ONMYWAY,
                DOCUMENT_CENTER,
                HEALTH_REMINDERS_LIST,
                HEALTH_SUMMARY,
                BILLING_ACCOUNTS_LIST,
                PREMIUM_BILLING,
                PATIENT_ESTIMATES,
                LETTERS,
                QUESTIONNAIRES,
                TRACK_MY_HEALTH,
                SHARE_EVERYWHERE,
                INSURANCE_LEGACY,
                QUICKSCHEDULE,
                EVISIT,
                SYMPTOMCHECKER,
                EDUCATION
        );
    }

    /**
     * Return a mapping of the customize strings of all features to their features. Features that
     * have no customize string are not included in the mapping.
     */
    public static Map<String, BaseFeatureType> getAllCustomFeatureMap() {
        Map<String, BaseFeatureType> features = new HashMap<>();
        for (BaseFeatureType featureType : BaseFeatureType.values()) {
            String customName = featureType.customizeFeatureString();
            if (!StringUtilities.isEmpty(customName)) {
                features.put(customName, featureType);
            }
        }
        return features;
    }

    /**
     * Return whether this feature is supported by the server.
     *
     * @return The availability of the feature
     */
    public abstract boolean isServerSupported();

    /**
     * Returns the activity descriptor of this feature.
     *
     * @return null
     */
    public String getActivityDescriptor() {
        // With a null descriptor isFeatureFiltered never hides the feature.
        return null;
    }

    /**
     * Returns whether or not this feature is a component feature.
     *
     * @return false by default.
     */
    public boolean isComponentFeature() {
        return false;
    }

    /**
     * Returns the security points used by the feature, as a set of strings.
     *
     * @return The security points used by the feature
     */
    public abstract Set<String> getSecurityPointStrings();

    /**
     * Returns this feature's security enablement.
     *
     * @return This feature's security enablement
     */
    public boolean isSecurityEnabled() {
        // Uses the session's current person.
        return isSecurityEnabled(Session.getCurrentPerson());
    }

    /**
     * Returns the feature's security enablement.
     *
     * @param person The person to check the enablement for
     * @return The feature's security enablement
     */
    public boolean isSecurityEnabled(IWPPerson person) {
        // Any one matching tag suffices; e.g. points INBOX and OUTBOX with a person holding only
        // OUTBOX return true.
        Set<String> pointStrings = getSecurityPointStrings();
        for (String securityPoint : pointStrings) {
            if (Session.hasPersonTag(securityPoint, person)) {
                return true;
            }
        }

        // The feature has no security points, default to enabled
        return pointStrings.isEmpty();
    }

    /**
     * Returns whether the feature is enabled from the server and security point point of view.
     *
     * @param person The person to check the enablement for
     * @return Indicates if the feature is enabled from the server and security point point of view
     */
    public boolean isFeatureEnabled(IWPPerson person) {
        // Short-circuits, so isSecurityEnabled runs only when the server supports the feature.
        return isServerSupported() && isSecurityEnabled(person);
    }

    /**
     * Returns whether the feature is enabled from the server and security point point of view.
     *
     * @return Indicates if the feature is enabled from the server and security point point of view
     */
    public boolean isFeatureEnabled() {
        return isFeatureEnabled(Session.getCurrentPerson());
    }

    /**
     * Returns whether or not this feature should be hidden based on the array of activity descriptors.
     *
     * @param type       The {@link BaseFeatureType} that should be evaluated
     * @param descriptor List of activity descriptors that could be hidden
     * @return True if the {@link BaseFeatureType} should be hidden.
     */
    static boolean isFeatureFiltered(BaseFeatureType type, List<String> descriptor) {
        // A null list or a null descriptor means not filtered.
        return descriptor != null && type.getActivityDescriptor() != null && descriptor.contains(type.getActivityDescriptor());
    }

    /**
     * Returns the subset of input features that are server supported.
     *
     * @param input The set to filter from
     * @return The subset of input features that are server supported
     */
    public static Set<BaseFeatureType> filterAvailableFeatures(Set<BaseFeatureType> input) {
        // Builds a new set sized to the input; the input is not modified.
        Set<BaseFeatureType> serverSupported = new HashSet<>(input.size());
        for (BaseFeatureType type : input) {
            if (type.isServerSupported()) {
                serverSupported.add(type);
            }
        }
        return serverSupported;
    }

    /**
     * Returns the subset of input features that are enabled for the given patient.
     *
     * @param patient The patient to check the enablement for
     * @param input   The set to filter from
     * @return The subset of input features that are enabled for the patient
     */
    public static Set<BaseFeatureType> filterEnabledFeatures(IWPPatient patient, Set<BaseFeatureType> input) {
        Set<BaseFeatureType> enabled = new HashSet<>(input.size());
        for (BaseFeatureType type : input) {
            // Uses each constant's one-argument isFeatureEnabled, so component constants apply
            // their access checks here.
            if (type.isFeatureEnabled(patient)) {
                enabled.add(type);
            }
        }
        return enabled;
    }

    /**
     * Returns the complete set of every feature in this enum.
     *
     * @return A new set holding every feature in this enum.
     */
    public static Set<BaseFeatureType> getFeatureSet() {
        // A fresh copy on each call, so callers may modify it freely.
        return EnumSet.copyOf(ALL_FEATURES);
    }

    /**
     * Clears all web icons and resets the name of every feature.
     */
    public static void resetAllFeatures() {
        // Icons are cleared, then each setName receives null; constants that store it raw then
        // return their default title, or null where getName has no fallback.
        WEB_ICON_MAP.clear();
        for (BaseFeatureType feature : EnumSet.allOf(BaseFeatureType.class)) {
            feature.setName(null);
        }
    }

    /**
     * Returns whether or not the webview should create the nativeheader based on the server-configured
     * URL.
     *
     * @param serverConfiguredUrl The URL to read the showUserInfoInTitleBar parameter from
     * @return True if the parameter is "1"
     */
    private static boolean shouldShowUserInfoInTitleBar(String serverConfiguredUrl) {
        // E.g. a URL with showUserInfoInTitleBar=1 gives true; a value of true, or a missing
        // parameter, gives false.
        if (serverConfiguredUrl == null) {
            return false;
        }
        Uri parsedUrl = Uri.parse(serverConfiguredUrl);
        String showUserInfoInTitle = parsedUrl.getQueryParameter("showUserInfoInTitleBar");
        if (StringUtilities.isEmpty(showUserInfoInTitle)) {
            return false;
        }
        return "1".equals(showUserInfoInTitle);
    }

    /**
     * Return the thing that should be shown in the wedgie.
     *
     * @param c The context to use. Cannot be null.
     * @return the drawable that should be used in the wedgie
     */
    public Drawable getIcon(Context c) {
        // If the feature has a special icon from the server, use it, otherwise default to what we have
        Bitmap specialIcon = getBitmap();
        // A stored server bitmap is wrapped with the context's resources; otherwise the default
        // icon, which is null for many constants.
        if (specialIcon != null) {
            return new BitmapDrawable(c.getResources(), specialIcon);
        }
        return getDefaultIcon(c);
    }

    /**
     * Adds this feature to the wedgie (if appropriate based on the feature+user)
     *
     * @param environment The environment string
     * @param wedgieList  The list to which the item should be added
     * @param badgeCounts The counts of all unseen items for each alert category
     * @param securePrereleaseFeatures Prerelease features to be included in the springboard.
     */
    public abstract void addToSpringboard(
            String environment,
            List<SpringboardItem> wedgieList,
            Map<String, Integer> badgeCounts,
            Set<BaseFeatureType> securePrereleaseFeatures);

    /**
     * Returns the activity class for this feature.
     *
     * @return The activity class for this feature
     */
    public abstract Class<? extends AppCompatActivity> getActivityClass();

    /**
     * @return The alert types associated with this element in the wedgie
     */
    public abstract AlertType[] getAlertTypes();

    /**
     * @param context The context to use
     * @return The name associated with this element in the wedgie
     */
    public abstract String getName(Context context);

    /**
     * @param newName The new name
     */
    public abstract void setName(String newName);

    /**
     * @param context The {@link Context} object to use to get the resource
     * @return The default springboard icon for this feature
     */
    public abstract Drawable getDefaultIcon(Context context);

    /**
     * @return The springboard icon that was parsed from the custom list. NULL if there isn't one
     */
    public Bitmap getBitmap() {
        // Null when no server icon was stored for this constant.
        return WEB_ICON_MAP.get(this);
    }

    /**
     * @param newBitmap The springboard icon from the custom list
     */
    public void putWebIcon(Bitmap newBitmap) {
        // Replaces any earlier icon for this constant in the shared map.
        WEB_ICON_MAP.put(this, newBitmap);
    }

    /**
     * Returns the string under which this feature can be customized.
     *
     * @return The customize string, or null or empty if the feature cannot be customized.
     */
    public abstract String customizeFeatureString();

    /**
     * Returns the component intent which represents this feature.
     *
     * @param context        The context to use.
     * @param patientContext The patient context to use.
     * @return The component intent, null by default.
     */
    public Intent getComponentIntent(Context context, PatientContext patientContext) {
        // The two overloads are independent: a constant overriding only the three-argument form,
        // like QUESTIONNAIRES, returns null from this one.
        return null;
    }

    /**
     * Returns the component intent which represents this feature.
     *
     * @param context        The context to use.
     * @param patientContext The patient context to use.
     * @param educationIdStr The identifier used to build the intent
     * @return The component intent, null by default.
     */
    public Intent getComponentIntent(Context context, PatientContext patientContext, String educationIdStr) {
        // Overridden by the constants that take a link or other data, such as ASK_QUESTIONNAIRE,
        // SCREENING and APPOINTMENT_ARRIVAL_CHECKIN.
        return null;
    }

    /**
     * @param intent  The intent to modify
     * @param context The context to use
     */
    public void modifyIntent(Intent intent, Context context) {
        // Do nothing
    }

    /**
     * Builds the encounter context from the patient context's organization, user and patient, so
     * patientContext must be non-null.
     */
    private static EncounterContext getEncounterContext(PatientContext patientContext, String csn) {
        return ContextProvider.getInstance().buildBedsideContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), csn);
    }

    /**
     * Sums the badge counts of all alert types of this feature.
     */
    public int makeBadgeNum(Map<String, Integer> badgeCounts) {
        // Null or NONE types, missing keys and null counts add nothing; e.g. types NEW_LABS and
        // NEW_INPATIENT_LAB with counts 2 and absent give 2.
        int badgeNum = 0;
        if (this.getAlertTypes() != null) {
            for (AlertType alertType : this.getAlertTypes()) {
                if (alertType != null && !alertType.equals(AlertType.NONE) && badgeCounts.containsKey(alertType.getTypeString())) {
                    Integer count = badgeCounts.get(alertType.getTypeString());
                    badgeNum += count != null ? count : 0;
                }
            }
        }
        return badgeNum;
    }

    /**
     * Returns and extracts a nowencountercsn value from a passed in URL. If the URL doesn't have
     * the parameter, returns null.
     *
     * @param url The url to pull the CSN from
     * @return The nowencountercsn in the URL
     */
    private static String getNowEncounterCSN(String url) {
        // Lower-casing makes the name match regardless of case and also lower-cases the returned
        // CSN.
        url = url.toLowerCase();
        int attributeIndex = url.indexOf("nowencountercsn");
        if (attributeIndex < 0) {
            // The nowencountercsn parameter isn't there
            return null;
        }
        String afterParameterName = url.substring(attributeIndex);
        // Splits at each '=' after the name and keeps part 1 up to the next '&'; e.g.
        // "h?NowEncounterCSN=AB12&x=1" gives "ab12".
        String[] parsedParts = afterParameterName.split("=");

        return parsedParts[1].split("&")[0];
    }

    /**
     * Creates a HashSet from a series of security points provided
     */
    private static Set<String> getSecurityPoints(String... securityPoints) {
        // A call with no arguments returns an empty set, which the base isSecurityEnabled treats
        // as enabled.
        HashSet<String> points = new HashSet<>();
        Collections.addAll(points, securityPoints);

        return points;
    }
}
