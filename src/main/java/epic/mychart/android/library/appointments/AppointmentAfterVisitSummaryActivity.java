package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.EncryptionUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfScrollChangeListener;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AppointmentAfterVisitSummaryActivity extends TitledMyChartActivity implements PastAppointmentDetailFragment.OnStatementClickListener, IOnPdfScrollChangeListener {

    private static String csnParamName = "csn";
    //dat contains the appointment ID
    public static String datParamName = "dat";

    View rootView;
    View loadingView;

    PastAppointment appointment;
    OrganizationInfo organizationInfo;

    TextView warningMessageView;

    PdfFragment pdfFragment;
    PastAppointmentDetailFragment summaryFragment;

    String appointmentId;
    String csn;
    String h2gOrgId;
    String submode;

    boolean dataLoaded;
    boolean appointmentLoaded;

    /**
     * Creates an intent for the AVS page in My Chart.
     * @param context   The context query this method for the AVS.
     * @param appointmentID The ID of the appointment to fetch the AVS for.
     * @return  The intent that will open the AVS page, or null if the context is null or the security is disabled.
     */
    public static Intent createIntent(Context context, String appointmentID) {
        return createIntentIfSecurityEnabled(context, appointmentID, null);
    }

    /**
     * Create an intent for the AVS page in My Chart.
     * @param context           The context to query the AVS.
     * @param appointmentID     The ID of the appointment to fetch the AVS for.
     * @param organizationInfo  The organization object associated with the provided appointment. If it is known.
     * @param isAdmissionDetailsAvailable   Whether admission details are available
     * @return      An intent that will open the AVS Page.  Null if the context is null or the page is not enabled.
     */
    public static Intent createIntentWithOrg(Context context, String appointmentID, OrganizationInfo organizationInfo, boolean isAdmissionDetailsAvailable) {
        if (context == null) {
            return null;
        }

        if (organizationInfo == null || !organizationInfo.getExternal()) {
            //If we know that this webview is not enabled, don't display.

            // When organizationInfo is null, we do not know the org's specific settings. Display the avs page if the feature is enabled
            // in MyChart in general.
            if (!AppointmentDisplayUtil.isVisitSummaryOrAdmissionsEnabled(isAdmissionDetailsAvailable)) {
                return null;
            }
        }
        Intent intent = new Intent(context, AppointmentAfterVisitSummaryActivity.class);
        intent.putExtra("epic.mychart.android.library.appointments$Appointment", appointmentID);
        intent.putExtra("epic.mychart.android.library.appointments$AppointmentOrg", organizationInfo);
        return intent;
    }

    /**
     * Create an intent for the AVS page in My Chart.
     * @param context           The context to query the AVS.
     * @param appointmentID     The ID of the appointment to grab the AVS for.
     * @param patientIndex      The index of the patient to get the AVS for.
     * @return      An intent that will open the AVS Page if Security is not disabled.  Null otherwise.
     */
    public static Intent createIntentIfSecurityEnabled(Context context, String appointmentID, Integer patientIndex) {
        if (context == null) {
            return null;
        }
        if (patientIndex == null) {
            patientIndex = Session.getCurrentPatientIndex();
        }
        if (!BaseFeatureType.PAST_APPOINTMENT.isSecurityEnabled(Session.getPatient(patientIndex))) {
            return null;
        }
        OrganizationInfo organizationInfo = new OrganizationInfo();
        organizationInfo.setExternalFromText("false");

        Intent intent = new Intent(context, AppointmentAfterVisitSummaryActivity.class);
        intent.putExtra("epic.mychart.android.library.appointments$Appointment", appointmentID);
        intent.putExtra("epic.mychart.android.library.appointments$AppointmentOrg", organizationInfo);
        return intent;
    }

    /**
     * Record that the user has now seen this AVS, and refresh the cached alerts.
     */
    private void markAvsAlertViewed(){
        if (!Session.hasFeature2018(AuthenticateResponse.Available2018Features.RECENT_ENCOUNTER_ALERT)) {
            // The key hashes organization, user and patient account together, so each patient
            // under each login keeps its own viewed set.
            String key = EncryptionUtil.hash(Session.getCurrentOrganization().getId() + "-" + Session.getUserId() + "-" + Session.getCurrentPatientAccess().getAccountId() + "-AVS_Alert_Viewed", EncryptionUtil.DEFAULT_HASH_ALGORITHM);
            Set<String> viewed = AppPreferences.getStringSet(key);
            // The stored set is copied before adding, so a new set is written back rather than the
            // one that was read.
            Set<String> viewedAdded = new HashSet<>(viewed);
            String csnOrg = appointment.getCsn();
            // For external organizations the org ID is appended, so the same appointment ID from
            // two organizations counts as two entries.
            if (organizationInfo != null && organizationInfo.getExternal()) {
                csnOrg += "-" + organizationInfo.getOrganizationId();
            }
            viewedAdded.add(csnOrg);
            AppPreferences.putStringSet(key, viewedAdded);
        }
        // Alerts are refreshed whether or not the local record was written, so the alert list
        // reflects the view on both paths.
        AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());
    }

    /**
     * Runs only once the appointment is loaded: no PDFs shows the web view or a summary, one PDF
     * shows it inline, and several show a summary with a statement list.
     */
    @Override
    protected void loadContent() {
        if (appointment != null) {
            markAvsAlertViewed();
            //dont show loading container.
            loadingView.setVisibility(View.GONE);
            // no available AVS
            if (appointment.getAvsPdfs() == null || appointment.getAvsPdfs().size() <= 0) {
                // Open the AVS web view when it is available
                if (appointment.hasMoAvs() && Session.hasFeature2018(AuthenticateResponse.Available2018Features.MO_HAPPYTOGETHER)) {
                    // With no PDFs but a web summary available, this activity hands off to the web
                    // view and closes itself.
                    startActivity(AppointmentAvsWebViewActivity.createAvsIntent(this, appointment.getVisitName(), organizationInfo,
                            appointment.isPastAdmission(), appointment.isClinicalInformationAvailable(), submode));
                    finish();
                }
                // Otherwise show the summary fragment.
                else if(summaryFragment == null && !isDestroyed()) {
                    summaryFragment = PastAppointmentDetailFragment.newInstance(appointment);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.avs_pdf_content, summaryFragment);
                    ft.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
            else if (appointment.getAvsPdfs().size() == 1) {
                if (pdfFragment == null && !isDestroyed()) {
                    pdfFragment = PdfFragment.createFromBytes(this, appointment.getAvsPdfs().get(0).getFileBlob(), null, true);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.avs_pdf_content, pdfFragment);
                    ft.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
                warningMessageView.setText(CustomStrings.lookupString(this, CustomStrings.StringType.AVS_PDF_WARNING_HEADER));
                warningMessageView.setVisibility(View.VISIBLE);
                setTitle(appointment.getAvsPdfs().get(0).getFileName());
                // The background is cleared so the PDF view shows through instead of the branded
                // background color.
                rootView.setBackgroundColor(Color.TRANSPARENT);
            }
            else {
                if(summaryFragment == null && !isDestroyed()) {
                    summaryFragment = PastAppointmentDetailFragment.newInstance(appointment);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.avs_pdf_content, summaryFragment);
                    ft.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }

            // Marks the content as shown, which hasSession reports from now on.
            dataLoaded = true;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_apt_avs_activity;
    }

    /**
     * Fetches the appointment details; with neither an appointment ID nor a CSN there is nothing
     * to ask for.
     */
    @Override
    protected void showSignIn() {
        if (appointmentId == null && csn == null) {
            return;
        }

        AppointmentService.getPastAppointmentDetails(appointmentId, csn, organizationInfo, h2gOrgId, new AppointmentService.PastAppointmentDetailsCallback() {
            @Override
            public void onSuccess(PastAppointment appointment) {
                // An external organization returning neither a visit name nor a CSN counts as no
                // data and shows the unavailable alert.
                if (organizationInfo != null && organizationInfo.getExternal()
                        && StringUtils.isBlank(appointment.getVisitName()) && StringUtils.isBlank(appointment.getCsn())) {
                    showDetailsUnavailableAlert(organizationInfo, true);
                } else {
                    // A known appointment ID replaces the returned CSN, so saveState later stores
                    // the same ID this screen was opened with.
                    if (!StringUtils.isBlank(appointmentId)) {
                        appointment.setCsn(appointmentId);
                    }
                    appointment.setDetailsLoaded(true);

                    AppointmentAfterVisitSummaryActivity.this.appointment = appointment;

                    // An org passed in wins over the server's; otherwise the server's is taken,
                    // and an empty one is used if both are missing.
                    if (organizationInfo != null) {
                        appointment.setOrgInfo(organizationInfo);
                    } else {
                        organizationInfo = appointment.getPrimaryOrgInfo();
                    }
                    if (organizationInfo == null) {
                        organizationInfo = new OrganizationInfo();
                    }

                    appointmentLoaded = true;
                    loadContent();
                }
            }

            @Override
            public void onError(ServerResponse error) {
                showDetailsUnavailableAlert(organizationInfo, true);
            }
        });
    }

    /**
     * Opens an alert dialog indicating that appointment details are not available for a particular organization
     * @param organizationInfo The organization for which details are not available
     */
    private void showDetailsUnavailableAlert(OrganizationInfo organizationInfo, boolean dismissOnBack) {
        // Wording depends on whether the signed-in patient is viewing their own record (index 0)
        // and whether the org name is known.
        if (Session.getCurrentUser().isPatient() && Session.getCurrentPatientIndex() == 0) {
            if (organizationInfo == null || StringUtils.isBlank(organizationInfo.getOrganizationName())){
                showAlertFromResources(R.string.wp_alert_message_appt_details_not_available,
                        R.string.wp_alert_title_details_not_available, dismissOnBack, false);
            } else {
                showAlert(getBaseContext().getString(
                        R.string.wp_alert_message_appt_details_not_available_org,organizationInfo.getOrganizationName()),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available), dismissOnBack, false);
            }
        } else {
            if (organizationInfo == null || StringUtils.isBlank(organizationInfo.getOrganizationName())){
                showAlert(getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_proxy),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available), dismissOnBack, false);
            } else {
                showAlert(getBaseContext().getString(
                        R.string.wp_alert_message_appt_details_not_available_org_proxy, organizationInfo.getOrganizationName(), Session.getCurrentPatientAccess().getNickname()),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available), dismissOnBack, false);
            }
        }
    }

    @Override
    protected boolean hasSession() {
        return dataLoaded;
    }

    @Override
    protected boolean isSessionRequired() {
        return appointmentLoaded;
    }

    /**
     * Saves the loaded appointment's CSN and org when present, or else passes the launch intent's
     * extras through.
     */
    @Override
    protected void saveState(Bundle outState) {
        if (appointment != null) {
            outState.putString("epic.mychart.android.library.appointments$Appointment", appointment.getCsn());
            outState.putParcelable("epic.mychart.android.library.appointments$AppointmentOrg", appointment.getPrimaryOrgInfo());
        } else {
            outState.putString("epic.mychart.android.library.appointments$Appointment", getIntent().getStringExtra("epic.mychart.android.library.appointments$Appointment"));
            outState.putParcelable("epic.mychart.android.library.appointments$AppointmentOrg", getIntent().getParcelableExtra("epic.mychart.android.library.appointments$AppointmentOrg"));
        }
    }

    @Override
    protected void prepareContent() {
        setTitle(getResources().getString(R.string.wp_after_visit_summary));

        rootView = findViewById(R.id.wp_root);
        loadingView = findViewById(R.id.wp_appointment_loading);
        warningMessageView = findViewById(R.id.wp_avs_warning_message);

        IPETheme theme = ContextProvider.getTheme();
        if(theme != null){
            rootView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            warningMessageView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //If we are using a deep link, we grab the extras that are passed in.
        if (getIntent() != null && getIntent().hasExtra("queryparameters")) {
            ArrayList<Parameter> parameters = getIntent().getParcelableArrayListExtra("queryparameters");

            // Deep link parameter names are matched case-insensitively; if a name repeats, the
            // last value wins.
            for (Parameter param : parameters) {
                if (param.getName().equalsIgnoreCase(csnParamName)) {
                    csn = param.getValue();
                }
                if (param.getName().equalsIgnoreCase(datParamName)) {
                    appointmentId = param.getValue();
                }
                if (param.getName().equalsIgnoreCase("h2g_org_id")){
                    h2gOrgId = param.getValue();
                }
                if(param.getName().equalsIgnoreCase("submode")){
                    submode = param.getValue();
                }
            }
        }

        //If we didnt have a deep link extra for the appointment id use the data that
        //its parent activity provided
        if (appointmentId == null) {
            if (savedInstanceState == null) {
                appointmentId = getIntent().getStringExtra("epic.mychart.android.library.appointments$Appointment");
                organizationInfo = getIntent().getParcelableExtra("epic.mychart.android.library.appointments$AppointmentOrg");
            } else {
                appointmentId = savedInstanceState.getString("epic.mychart.android.library.appointments$Appointment");
                organizationInfo = savedInstanceState.getParcelable("epic.mychart.android.library.appointments$AppointmentOrg");
            }
        }

        //If there was not a dat param or expected csn, we have no legitimate data.
        if (appointmentId == null && csn == null) {
            finish();
        }
        // Clears any fragment restored into the content area so loadContent can add a fresh one.
        removeAvsFragment();
    }

    @Override
    public void onScrollChanged(int yScroll) {
        // The app bar collapses only on the first downward scroll; dismissOnBack then stops it
        // repeating.
        if (appBarLayout != null && toolbar != null && yScroll > 0 && !dismissOnBack) {
            dismissOnBack = true;
            appBarLayout.setExpanded(false, true);
        }
    }

    /**
     * Remove the avs fragment
     */
    private void removeAvsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.avs_pdf_content);
        if (fragment != null && !isDestroyed()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        appointmentId = savedInstanceState.getString("epic.mychart.android.library.appointments$Appointment");
        organizationInfo = savedInstanceState.getParcelable("epic.mychart.android.library.appointments$AppointmentOrg");
    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object restoredData) {
        return false;
    }

    @Override
    public void onStatementClick(int position) {
        // Each statement opens in its own activity; position indexes the appointment's PDF list.
        Intent intent = ComponentActivity.createIntent(this, PdfFragment.createFromBytes(this,
                appointment.getAvsPdfs().get(position).getFileBlob(), null, true));
        startActivity(intent);
    }
}
