package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays information for AVS and Visit Details pages.
 */
public class AppointmentAvsWebViewActivity extends JavaScriptWebViewActivity {

    /**
     * Creates an intent to begin this activity for the notes page.
     *
     * @param context     The Context querying for this activity.
     * @param appointment The appointment to display.
     * @param org         The organization page that holds this csn.
     * @param createHIE   true to open the admission notes page.
     * @return An intent that can be used to start the AppointmentAvsWebViewActivity
     */
    public static Intent createNotesIntent(Context context, String appointment, OrganizationInfo org, boolean createHIE) {
        // The intent type selects which web page readIntentExtras opens.
        Intent i = new Intent(context, AppointmentAvsWebViewActivity.class);
        i.putExtra(EXTRA_APPOINTMENT_CSN, appointment);
        i.putExtra(EXTRA_APPOINTMENT_ORG, org);
        if (createHIE) {
            i.setType(TYPE_ADMISSION_NOTES);
        } else {
            i.setType(TYPE_NOTES);
        }
        return i;
    }

    /**
     * <p>Creates an intent to begin this activity for the notes page.</p>
     *
     * @param context     The Context querying for this activity.
     * @param appointment The appointment to display.
     * @param org         The organization page that holds this csn.
     * @param hideTabs    Indicates if tabs should be hidden on notes view
     * @param createHIE   true to open the admission notes page.
     * @return An intent that can be used to start the AppointmentAvsWebViewActivity
     */
    public static Intent createNotesIntentWithTabs(Context context, String appointment, OrganizationInfo org,
                                                   boolean hideTabs, boolean createHIE) {
        Intent i = createNotesIntent(context, appointment, org, createHIE);
        i.putExtra(EXTRA_APPOINTMENT_HIDETABS, hideTabs);
        return i;
    }

    /**
     * Creates an intent to begin this activity for the AVS page.
     *
     * @param context          The Context querying for this activity.
     * @param appointment      The appointment to display.
     * @param org              The organization page that holds this csn.
     * @param isAdmissionsAvs  True if we need to launch admission AVS page.
     * @param launchAvsDetails True to open the visit summary page, false to open the visit details page.
     * @param submode          An optional submode to define if we should be loading into a particular subselection of the page.
     * @return An intent that can be used to start the AppointmentAvsWebViewActivity
     */
    public static Intent createAvsIntent(Context context, String appointment, OrganizationInfo org, boolean isAdmissionsAvs,
                                         boolean launchAvsDetails, String submode) {
        Intent i = new Intent(context, AppointmentAvsWebViewActivity.class);
        i.putExtra(EXTRA_APPOINTMENT_CSN, appointment);
        i.putExtra(EXTRA_APPOINTMENT_ORG, org);
        if (isAdmissionsAvs) {
            i.setType(TYPE_ADMISSION_AVS);
        } else {
            i.setType(launchAvsDetails ? TYPE_AVS_VISIT_SUMMARY : TYPE_AVS_VISIT_DETAILS);
        }
        if (!StringUtils.isBlank(submode)) {
            // Added only when not blank, so readIntentExtras sends a submode parameter only if one
            // was supplied.
            i.putExtra("AppointmentAvsWebViewActivity.submode", submode);
        }
        return i;
    }

    /**
     * Creates an intent to begin this activity for the DXR visits page.
     * @param context     The Context querying for this activity.
     * @param referenceId The reference ID to display.
     * @param org         The organization that holds this reference.
     * @return An intent that can be used to start the AppointmentAvsWebViewActivity
     */
    public static Intent createDxrVisitsIntent(Context context, String referenceId, OrganizationInfo org) {
        Intent i = new Intent(context, AppointmentAvsWebViewActivity.class);
        i.putExtra(EXTRA_APPOINTMENT_REFERENCE, referenceId);
        i.putExtra(EXTRA_APPOINTMENT_ORG, org);
        i.setType(TYPE_DXR_VISITS);
        return i;
    }

    private static final String EXTRA_APPOINTMENT_CSN = "epic.mychart.android.library.appointmentAVS$AppointmentCSN";
    private static final String EXTRA_APPOINTMENT_ORG = "epic.mychart.android.library.appointmentAVS$AppointmentORG";
    private static final String EXTRA_APPOINTMENT_REFERENCE = "epic.mychart.android.library.appointmentAVS$AppointmentREF";
    private static final String EXTRA_APPOINTMENT_HIDETABS = "epic.mychart.android.library.appointmentAVS$AppointmentHIDETABS";
    private static final String TYPE_AVS_VISIT_SUMMARY = "avsvisitsummary";
    private static final String TYPE_AVS_VISIT_DETAILS = "avsvisitdetails";
    private static final String TYPE_ADMISSION_AVS = "admissionsavs";
    private static final String TYPE_DXR_VISITS = "dxrvisits";
    private static final String TYPE_NOTES = "notes";
    private static final String TYPE_ADMISSION_NOTES = "admissionsnotes";
    private static final String SUBMODE_PARAM = "submode";

    @Override
    protected void readIntentExtras(Intent intent) {
        displayMode = 1;
        pageTitle = getResources().getString(R.string.wp_after_visit_summary);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Extras are read from getIntent() while the type is read from the intent argument.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            // A launch with no extras fails fast, because every page needs at least the org info.
            throw new RuntimeException("AppointmentAvsWebViewActivity onIntentReceive did not receive any extras. This activity needs information to be passed in via intent extras - such as csn and org info.");
        }
        String accountCSN = bundle.getString(EXTRA_APPOINTMENT_CSN);
        organizationInfo = bundle.getParcelable(EXTRA_APPOINTMENT_ORG);

        List<Parameter> parameters = new ArrayList<>();
        boolean hideTabs = bundle.getBoolean(EXTRA_APPOINTMENT_HIDETABS, false);
        String beanType = intent.getType();
        // With no type there is no page to open and no session is requested.
        if (StringUtils.isBlank(beanType))
            return;

        String submode = bundle.getString("AppointmentAvsWebViewActivity.submode", null);
        if(!StringUtils.isBlank(submode)){
            parameters.add(new Parameter(SUBMODE_PARAM, submode));
        }

        // Summary, details and admission AVS pages all take the CSN and the org's external flag
        // and ID.
        if (TextUtils.equals(beanType, TYPE_AVS_VISIT_SUMMARY) || TextUtils.equals(beanType, TYPE_AVS_VISIT_DETAILS) || TextUtils.equals(beanType, TYPE_ADMISSION_AVS)) {
            parameters.add(new Parameter("csn", accountCSN));
            // organizationInfo must be present for every typed intent, since its fields are read
            // with no null check.
            requestWebSessionWithFlag(beanType, parameters, true, organizationInfo.getExternal(), organizationInfo.getOrganizationId());
        } else if (TextUtils.equals(beanType, TYPE_DXR_VISITS)) {
            // DXR visits use their own title and identify the visit by org ID and reference ID
            // instead of a CSN.
            pageTitle = getResources().getString(R.string.wp_visit_details);
            String referenceId = bundle.getString(EXTRA_APPOINTMENT_REFERENCE);
            parameters.add(new Parameter("dxoID", organizationInfo.getOrganizationId()));
            parameters.add(new Parameter("refID", referenceId));
            startWebSession(TYPE_DXR_VISITS, parameters, true);
        } else if (TextUtils.equals(beanType, TYPE_NOTES) || TextUtils.equals(beanType, TYPE_ADMISSION_NOTES)) {
            parameters.add(new Parameter("csn", accountCSN));
            if (hideTabs) {
                // Show notes with hidden tabs
                parameters.add(new Parameter("hidetabs", "1"));
            }
            requestWebSessionWithFlag(beanType, parameters, true, organizationInfo.getExternal(), organizationInfo.getOrganizationId());
        }
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }
}
