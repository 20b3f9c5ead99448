/*
 * Maps each feature descriptor string from the back end to one constant that knows how to show and
 * open that feature. Each constant gives a display name, icons and widget or button flags,
 * patient-level and encounter-level access checks, and the fragment or deep link to launch. Most
 * constants fetch their component API from the ComponentAPIProvider singleton by key and delegate
 * to it; where that lookup returns null, the access check returns false and the launch returns a
 * null fragment. Callers resolve a constant with enumFromActivity, which reads the @SerializedName
 * values by reflection. Methods a constant does not override fall back to the defaults at the end
 * of the enum.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.alerts.IPEAlert.PEAlertType;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IHappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyDocumentsComponentAPI;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.component.IRequestsComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants with bodies override only the methods they need. getDefaultName is abstract, so every
 * constant must supply a name; all other methods have defaults.
 */
public enum MyChartNowFeatureType {
    /**
     * Gson uses this value when it reads or writes the enum, and enumFromActivity matches incoming
     * descriptors against it ignoring case, so renaming the value changes both.
     */
    @SerializedName("WB_PROBLEMS")
    Problems{
        // Problems does not override getIcon or getClassicIcon, so both return the missing-icon
        // drawable from the defaults.
        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_problems);
        }

        // Problems is the only constant that returns true here; every other constant gets false
        // from the default.
        @Override
        public boolean isButtonPlus() {
            return true;
        }

        // The encounter check calls the encounter-scoped problem list check, and the patient check
        // below calls the patient-scoped one. Each returns true only when the component exists and
        // answers ACCESS_ALLOWED.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IProblemListComponentAPI problemListComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            return problemListComponentAPI != null && problemListComponentAPI.checkProblemListEncounterAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            IProblemListComponentAPI problemListComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            return problemListComponentAPI != null && problemListComponentAPI.checkProblemListAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // patientContext and context are not used here. Only the encounter and the calling tag
        // reach the component, and a missing component yields a null fragment that the caller must
        // handle.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String callingFragmentTag) {
            IProblemListComponentAPI problemListComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if(problemListComponentAPI == null){
                return null;
            }
            return problemListComponentAPI.getProblemListFragment(encounterContext, callingFragmentTag);
        }
    },
    @SerializedName("WB_MEDICATIONS")
    Medications{
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_medications;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_medications_classic;
        }

        // Encounter access is decided by the Medications component alone, with no bridging check,
        // unlike hasSecurityForPatient below.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IMedicationsComponentAPI medicationsComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            return medicationsComponentAPI != null
                    && medicationsComponentAPI.checkMedicationsEncounterAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // Patient access is checked in two steps: first the bridging component, then the
        // medications component. When bridging is enabled the result is false whatever the
        // medications component would answer.
        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            IMedicationsBridgingComponentAPI medicationsBridgingComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MedicationsBridging, IMedicationsBridgingComponentAPI.class);
            if (medicationsBridgingComponentAPI.isMedicationsBridgingEnabled()) {
                //Do not show this option if the Medications Bridging Experience is enabled.
                return false;
            }

            // This step is reached only when bridging is not enabled; after that the result
            // depends only on the medications component's patient access answer.
            IMedicationsComponentAPI medicationsComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            return medicationsComponentAPI != null
                    && medicationsComponentAPI.checkMedicationsAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_medications);
        }

        // A null component gives a null fragment; otherwise the encounter and calling tag are
        // passed to the medications component.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String callingFragmentTag) {
            IMedicationsComponentAPI medicationsComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if(medicationsComponentAPI == null){
                return null;
            }
            return medicationsComponentAPI.getMedicationsFragment(encounterContext, callingFragmentTag);
        }
    },
    @SerializedName("WB_SCHEDULE")
    Schedule{
        // Schedule and CareTeam are the only constants that return true here.
        @Override
        public boolean isWidget() {
            return true;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_schedule);
        }

        // Schedule does not override hasSecurityForPatient, so it has no patient-level access, and
        // only this encounter check can enable it.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IHappeningSoonComponentAPI happeningSoonComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class);
            return happeningSoonComponentAPI != null
                    && happeningSoonComponentAPI.checkHappeningSoonAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // Unlike most constants, the HappeningSoon fragment is built from the encounter alone;
        // callingFragmentTag is not passed on.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String callingFragmentTag) {
            IHappeningSoonComponentAPI happeningSoonComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class);
            if(happeningSoonComponentAPI == null){
                return null;
            }
            return happeningSoonComponentAPI.getHappeningSoonFragment(encounterContext);
        }
    },
    @SerializedName("WB_CARETEAM")
    CareTeam{
        @Override
        public boolean isWidget() {
            return true;
        }

        // The name comes from one of three strings. If patientContext is null or isPatientChanged
        // is false, the plain care team name is used. Otherwise a proxy variant is used: formatted
        // with the patient's nickname when that is non-blank, or the no-name variant when it is
        // blank.
        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            if(patientContext != null && patientContext.isPatientChanged()){
                // Starting from an empty string means any path that skips the nickname lookup
                // falls through to the no-name proxy string.
                String proxiedFirstName = "";
                // The nickname is used only when a patient exists and its now-context id resolves
                // through NowContextID.getValueFromString to a non-null value. For example, a
                // patient whose id does not resolve gets the no-name variant even if a nickname is
                // set.
                if (patientContext.getPatient() != null && NowContextID.getValueFromString(patientContext.getPatient().getNowContextId()) != null) {
                    proxiedFirstName = patientContext.getPatient().getNickname();
                }
                // StringUtils.isBlank treats a whitespace-only nickname like an empty one, so that
                // case also selects the no-name variant.
                if(!StringUtils.isBlank(proxiedFirstName)){
                    return context.getString(R.string.wp_now_activity_name_care_team_proxy, proxiedFirstName);
                }
                else{
                    return context.getString(R.string.wp_now_activity_name_care_team_proxy_no_name);
                }
            }else{
                return context.getString(R.string.wp_now_activity_name_care_team);
            }
        }

        // The encounter-scoped care team fragment is requested here, even though CareTeam also
        // grants access at patient level below.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String callingFragmentTag) {
            ICareTeamComponentAPI careTeamComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if(careTeamComponentAPI == null){
                return null;
            }
            return careTeamComponentAPI.getEncounterCareTeamFragment(encounterContext, callingFragmentTag);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            ICareTeamComponentAPI careTeamComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            return careTeamComponentAPI != null
                    && careTeamComponentAPI.checkEncounterCareTeamAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // The patient-level check uses a separate care team API method from the encounter-level
        // check above, so the two can answer differently.
        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            ICareTeamComponentAPI careTeamComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            return careTeamComponentAPI != null
                    && careTeamComponentAPI.checkPatientCareTeamAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }
    },
    @SerializedName("WB_RESULTS")
    Results{
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_testresults;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_testresults_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_results);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            ITestResultsComponentAPI testResultsComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            return testResultsComponentAPI != null
                    && testResultsComponentAPI.checkTestResultsAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // The patient-level check asks about test result visibility, not the access call used for
        // encounters, so the two checks can answer differently.
        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            ITestResultsComponentAPI testResultsComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            return testResultsComponentAPI != null
                    && testResultsComponentAPI.checkTestResultsVisibility(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String callingFragmentTag) {
            ITestResultsComponentAPI testResultsComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if(testResultsComponentAPI == null){
                return null;
            }
            return testResultsComponentAPI.getEncounterTestResultsFragment(encounterContext, callingFragmentTag);
        }

        // Results is the only constant that returns alert types. Arrays.asList gives a fixed-size
        // list, so callers must not add to or remove from it.
        @Override
        public List<PEAlertType> getAlertTypes() {
            return Arrays.asList(PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB, PEAlertType.ALERT_TYPE_NEW_OUTPATIENT_LAB);
        }

        // Returns only the inpatient lab alert, a subset of getAlertTypes, for encounter-scoped
        // use. The singleton list cannot be modified.
        @Override
        public List<PEAlertType> getEncounterSpecificAlertTypes() {
            return Collections.singletonList(PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB);
        }
    },
    @SerializedName("WB_EDUCATION")
    Education{
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_education;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_education_classic;
        }

        // Education checks encounter and patient access through two different component methods,
        // and each needs the component to be present.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IEducationComponentAPI educationComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            return educationComponentAPI != null
                    && educationComponentAPI.checkEncounterEducationAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            IEducationComponentAPI educationComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            return educationComponentAPI != null
                    && educationComponentAPI.checkPatientEducationAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_education);
        }

        // The encounter-scoped education fragment is launched even when access was granted at
        // patient level.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String callingFragmentTag) {
            IEducationComponentAPI educationComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if(educationComponentAPI == null){
                return null;
            }
            return educationComponentAPI.getEncounterEducationFragment(encounterContext, callingFragmentTag);
        }
    },
    @SerializedName("WB_QUESTIONNAIRES")
    Questionnaires{
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_questionnaires;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_questionnaires_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_questionnaires);
        }

        // A null encounterContext short-circuits to false before the component is asked, so the
        // component never receives a null encounter from this check.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IQuestionnairesComponentAPI questionnairesComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            return questionnairesComponentAPI != null && encounterContext != null && questionnairesComponentAPI.checkQuestionnairesEncounterAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // The patient-level answer comes from the questionnaires setup access check, and a null
        // patientContext gives false without a call to the component.
        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            IQuestionnairesComponentAPI questionnairesComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            return questionnairesComponentAPI != null && patientContext != null && questionnairesComponentAPI.checkQuestionnairesSetupAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // This launch passes the Android context to the component along with the encounter and
        // calling tag.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String callingFragmentTag) {
            IQuestionnairesComponentAPI questionnairesComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            if(questionnairesComponentAPI == null){
                return null;
            }
            return questionnairesComponentAPI.getEncounterQuestionnairesFragment(encounterContext, context, callingFragmentTag);
        }
    },
    @SerializedName("WB_CONTINUINGCARE")
    ContinuingCare{
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_continuingcare;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_continuingcare_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_continuing_care);
        }

        // Only encounter-level access exists for ContinuingCare. A null encounter or a missing
        // component gives false.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IContinuingCareComponentAPI continuingCareComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI.class);
            return continuingCareComponentAPI != null && encounterContext != null && continuingCareComponentAPI.checkEncounterAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            //No patient level access.
            return false;
        }

        // The continuing care fragment receives the encounter, the context and the calling tag; a
        // missing component gives a null fragment.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String callingFragmentTag) {
            IContinuingCareComponentAPI continuingCareComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI.class);
            if(continuingCareComponentAPI == null){
                return null;
            }
            return continuingCareComponentAPI.getContinuingCareFragment(encounterContext, context, callingFragmentTag);
        }
    },
    @SerializedName("WB_MESSAGES")
    Messages{
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_messages;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_messages_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_messages);
        }

        // Messages is enabled only through an encounter; hasSecurityForPatient below returns
        // false.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IMessagingComponentAPI messagingComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            return messagingComponentAPI != null && encounterContext != null && messagingComponentAPI.checkMessagingEncounterAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            //No patient level access.
            return false;
        }

        // The fragment is created by the messaging component for the given encounter; a missing
        // component gives null.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String callingFragmentTag) {
            IMessagingComponentAPI messagingComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            if(messagingComponentAPI == null){
                return null;
            }
            return messagingComponentAPI.createEncounterMessagingFragment(encounterContext, context, callingFragmentTag);
        }
    },
    /**
     * The Consents constant uses the MyDocuments component key, icons and display name string,
     * while its descriptor stays WB_CONSENTS.
     */
    @SerializedName("WB_CONSENTS")
    Consents{
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_mydocuments;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_mydocuments_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_mydocuments);
        }

        // Encounter access needs two ALLOWED answers: the encounter-specific documents check and
        // the general documents access check, both given the encounter. The && chain stops at the
        // first check that fails.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IMyDocumentsComponentAPI myDocumentsComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            return myDocumentsComponentAPI != null && encounterContext != null
                    && myDocumentsComponentAPI.checkMyDocumentsEncounterAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED
                    && myDocumentsComponentAPI.checkMyDocumentsAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED ;
        }

        // Here the general documents access check receives the patient context, while the
        // encounter check above passes it an encounter, so the component accepts both argument
        // types.
        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            IMyDocumentsComponentAPI myDocumentsComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            return myDocumentsComponentAPI != null && patientContext != null && myDocumentsComponentAPI.checkMyDocumentsAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // The detail fragment call takes a final boolean argument, fixed to false here.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String callingFragmentTag) {
            IMyDocumentsComponentAPI myDocumentsComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            if (myDocumentsComponentAPI == null) {
                return null;
            }
            return myDocumentsComponentAPI.getMyDocumentsDetailFragment(encounterContext, context, callingFragmentTag, false);
        }
    },
    @SerializedName("WB_REQUESTS")
    Requests{
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_requests;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_requests_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_requests);
        }

        // A null encounter or a missing Requests component gives false; otherwise the component's
        // encounter answer decides.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IRequestsComponentAPI requestsComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Requests, IRequestsComponentAPI.class);
            return requestsComponentAPI != null && encounterContext != null
                    && requestsComponentAPI.checkRequestsAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            //No patient level access.
            return false;
        }

        // The requests fragment receives the encounter, the context and the calling tag, or null
        // is returned when the component is missing.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String callingFragmentTag) {
            IRequestsComponentAPI requestsComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Requests, IRequestsComponentAPI.class);
            if (requestsComponentAPI == null) {
                return null;
            }
            return requestsComponentAPI.getRequestsFragment(encounterContext, context, callingFragmentTag);
        }
    },
    /**
     * Custom does not override getLaunchFragment, so it yields a null fragment. It is opened
     * through launchDeepLinkActivity instead, and it is the only constant that overrides that
     * method.
     */
    @SerializedName("WB_CUSTOM_FDI")
    Custom {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_custom_fdi;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_custom_fdi_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_custom);
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            // Custom FDI always has security.
            return true;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            // Custom FDI always has security.
            return true;
        }

        // Passes the patient, title and target to the deep link component; when that component is
        // missing the call does nothing and gives no error.
        @Override
        public void launchDeepLinkActivity(Context context, IPEPerson patient, String title, String deepLinkTarget) {
            IDeepLinkComponentAPI deepLinkComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            if (deepLinkComponentAPI != null) {
                deepLinkComponentAPI.openDeepLink(context, patient, title, deepLinkTarget);
            }
        }
    },
    /**
     * OnboardingVideo is the only constant with ALERT navigation, and its launch has side effects
     * beyond building a fragment.
     */
    @SerializedName("WB_ONBOARDINGVIDEO")
    OnboardingVideo {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_moviecamera;
        }

        // There is no classic artwork for this feature, so the classic icon is the missing-icon
        // drawable.
        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_missing;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_onboarding_video);
        }

        // Every other constant keeps the NEW_WORKFLOW default.
        @Override
        public NavigationType getNavigationType() {
            return NavigationType.ALERT;
        }

        // The encounter argument is not used. Access depends only on whether the MyChartNow
        // component reports a non-blank identifier.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            String onboardingVideoResponseJson = myChartNowComponentAPI.getMyChartNowIdentifier();
            return !StringUtils.isBlank(onboardingVideoResponseJson);
        }

        // Patient level never enables the onboarding video; only the encounter check above can.
        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            return false;
        }

        // Each call runs these steps in order: starts the video download and records a video event
        // under the same key, builds an embedded video dialog from the MyChartNow identifier, sets
        // it to have no title, asks the component to launch MyChartNow for this encounter with
        // this feature's descriptor, and returns the dialog.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String callingFragmentTag) {
            VideoResponseViewModel.downloadVideo("OnboardingVideoBedsideMobile");
            VideoResponseViewModel.recordVideoEvent("OnboardingVideoBedsideMobile");
            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            DialogFragment videoFragment = EmbeddedVideoFragment.newInstance(myChartNowComponentAPI.getMyChartNowIdentifier());
            // Passing 0 as the theme lets DialogFragment choose its default theme for the no-title
            // style.
            videoFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            // The literal descriptor matches this constant's @SerializedName value; if one
            // changes, the other must change with it.
            myChartNowComponentAPI.launchMyChartNow(context, encounterContext, "WB_ONBOARDINGVIDEO");
            return videoFragment;
        }
    };

    /**
     * Determine the feature type given the back-end's descriptor.
     * @param featureActivityDescriptor The serialized value of the enum
     * @return The MyChartNowFeatureType or null if it doesn't exist.
     */
    public static MyChartNowFeatureType enumFromActivity(String featureActivityDescriptor) {
        // A null, empty or whitespace-only descriptor returns null before the loop runs.
        if(StringUtils.isBlank(featureActivityDescriptor)){
            return null;
        }

        // Scans constants in declaration order and returns the first whose annotation value
        // matches. For example, "wb_results" matches Results because equalsIgnoreCase ignores
        // case.
        for (MyChartNowFeatureType enumVal :
                MyChartNowFeatureType.values()) {
            // Descriptors are read by reflection on each call, not cached, so each lookup walks
            // every constant's annotation until one matches.
            String enumFeatureActivityDescriptor = getFeatureActivityDescriptor(enumVal);
            if(enumFeatureActivityDescriptor != null && enumFeatureActivityDescriptor.equalsIgnoreCase(featureActivityDescriptor)){
                return enumVal;
            }
        }
        // A descriptor that no constant declares returns null, so callers must handle an unknown
        // feature.
        return null;
    }

    public static String getFeatureActivityDescriptor(MyChartNowFeatureType featureType){
        SerializedName descriptorAnnotation = null;
        try {
            // Enum constants are public static fields named after the constant, so
            // getField(name()) finds the field that carries the annotation.
            Field enumField = MyChartNowFeatureType.class.getField(featureType.name());
            descriptorAnnotation = enumField.getAnnotation(SerializedName.class);
        } catch (NoSuchFieldException ignored) {
        }
        return descriptorAnnotation != null ? descriptorAnnotation.value() : null;
    }

    /**
     * Defaults used by every constant that does not override them.
     */
    public boolean isWidget() {
        return false;
    }

    public boolean isButtonPlus() {
        return false;
    }

    /**
     * The missing-icon drawable is the fallback for constants without their own artwork, such as
     * Problems, Schedule and CareTeam.
     */
    public int getIcon() {
        return R.drawable.wp_now_icon_missing;
    }

    public int getClassicIcon() {
        return R.drawable.wp_now_icon_missing;
    }

    /**
     * Each constant must supply a name. CareTeam is the only one that reads patientContext; the
     * others return a fixed resource string.
     */
    public abstract String getDefaultName(Context context, PatientContext patientContext);

    /**
     * By default there is no fragment to launch, which is the case for Custom.
     */
    public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String callingFragmentTag) {
        return null;
    }

    public NavigationType getNavigationType() {
        return NavigationType.NEW_WORKFLOW;
    }

    /**
     * No-op by default; only Custom opens a deep link.
     */
    public void launchDeepLinkActivity(Context context, IPEPerson patient, String title, String deepLinkTarget) {
    }

    /**
     * Access is denied by default at both levels, so a constant is usable only when it overrides
     * at least one of these checks.
     */
    public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
        return false;
    }

    public boolean hasSecurityForPatient(PatientContext patientContext) {
        return false;
    }

    /**
     * Both alert lists default to null rather than an empty list, so callers must check for null;
     * only Results overrides them.
     */
    public List<PEAlertType> getAlertTypes() {
        return null;
    }

    public List<PEAlertType> getEncounterSpecificAlertTypes() {
        return null;
    }
}
