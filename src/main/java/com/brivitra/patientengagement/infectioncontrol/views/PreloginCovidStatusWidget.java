/*
 * Pre-login card that shows a patient's COVID vaccine or test status after a login with a
 * restricted access token. initialize stores its collaborators, inflates the layout and logs in
 * through the authentication component. On success it checks infection-control access and observes
 * PatientCovidStatus LiveData, with the widget itself as observer, so each update runs onChanged
 * and then updateUi. covidStatus and patientContext are shared state that resetAndReload clears
 * before logging in again. A resume observer reloads once the restricted session has ended, and
 * the details and barcodes buttons open bottom sheets either at once or after a fresh login.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.covid.CovidBarcodeBottomSheet;
import com.brivitra.patientengagement.infectioncontrol.covid.CovidBottomSheet;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatusViewModel;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidVaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

public class PreloginCovidStatusWidget extends FrameLayout implements Observer<PatientCovidStatus> {

    private CovidStatusViewModel viewModel;
    private LifecycleOwner lifecycleOwner;
    private PatientContext patientContext;
    /**
     * Created on the first successful login and kept afterwards, so later logins refresh the same
     * LiveData instead of adding a second observer.
     */
    private LiveData<PatientCovidStatus> statusLiveData;
    private IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry;
    private IPETheme theme;

    private ViewGroup rootView;
    private View loadingView;
    private TextView loadingText;
    private ViewGroup contentView;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView nameText;
    private ActionButton detailsButton;
    private ActionButton barcodesButton;
    private TextView errorText;

    /**
     * Latest status from the LiveData. It is null until the first update and again after
     * resetAndReload; the resume observer uses that to skip resumes.
     */
    private PatientCovidStatus covidStatus;
    /**
     * Set when a button needed a fresh login. updateUi opens the matching sheet once the reloaded
     * status arrives, then clears the flag.
     */
    private boolean showDetailsAfterLogin;
    private boolean showBarcodesAfterLogin;

    /**
     * The constructors inflate nothing; the views exist only after initialize runs initViews.
     */
    public PreloginCovidStatusWidget(Context context) {
        super(context);
    }

    public PreloginCovidStatusWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreloginCovidStatusWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The null checks let this run even before initViews has found the views.
     */
    private void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(VISIBLE);
            loadingText.setText(getContext().getString(R.string.wp_infection_control_prelogin_covid_loading_text));
        }

        if (contentView != null) {
            contentView.setVisibility(GONE);
        }

        if (errorText != null) {
            errorText.setVisibility(GONE);
        }
    }

    /**
     * Unlike showLoading, this uses the views without null checks, so initViews must have run
     * first. initialize runs it before starting the login whose callbacks call this.
     */
    private void showError(String errorString) {
        errorText.setText(errorString);

        loadingView.setVisibility(GONE);
        contentView.setVisibility(GONE);
        errorText.setVisibility(VISIBLE);
    }

    private void showGeneralError() {
        showError(getContext().getString(R.string.wp_infection_control_prelogin_covid_general_loading_error));
    }

    private void initViews() {
        rootView = (ViewGroup) inflate(getContext(), R.layout.prelogin_covid_fragment, this);

        loadingView = rootView.findViewById(R.id.wp_covid_status_loadingview);
        loadingText = loadingView.findViewById(R.id.wp_loading_message);
        contentView = rootView.findViewById(R.id.wp_prelogin_covid_status_content);
        statusIcon = rootView.findViewById(R.id.wp_prelogin_covid_status_icon);
        statusText = rootView.findViewById(R.id.wp_prelogin_covid_status_text);
        nameText = rootView.findViewById(R.id.wp_prelogin_covid_name_text);
        detailsButton = rootView.findViewById(R.id.wp_prelogin_covid_show_details_button);
        barcodesButton = rootView.findViewById(R.id.wp_prelogin_covid_show_barcodes_button);
        errorText = rootView.findViewById(R.id.wp_prelogin_covid_status_errortext);

        // Loading shows straight away; the content appears only when the first status reaches
        // onChanged.
        showLoading();

        detailsButton.setOnClickListener(v -> showDetailsSheet());
        // Reads theme, so initialize must assign it before calling initViews.
        detailsButton.setTheme(theme);
        detailsButton.setStyle(ActionButton.ButtonStyle.TERTIARY);
        detailsButton.setEnabled(true);
    }

    private void observeStatus() {
        // The first call creates the LiveData and observes it with this widget. Later calls, such
        // as after resetAndReload, ask the view model to refresh instead, and the existing
        // observer gets the new value.
        if (statusLiveData == null) {
            statusLiveData = viewModel.getCovidStatus(patientContext);
            statusLiveData.observe(lifecycleOwner, this);
        } else {
            viewModel.refreshCovidStatus(patientContext);
        }
    }

    private void loginWithAccessToken() {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider
                .getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);

        // Without the authentication component the widget stays on its loading view.
        if (authenticationComponentAPI == null) {
            return;
        }

        IAuthenticationComponentAPI.IRestrictedAccessTokenLoginListener loginListener =
                new IAuthenticationComponentAPI.IRestrictedAccessTokenLoginListener() {
                    @Override
                    public void onError(String errorString) {
                        showError(errorString);
                    }

                    @Override
                    public void onLoginSuccess(PatientContext context) {
                        // Stored before observing, because observeStatus, setStatusText and the
                        // sheets all read patientContext.
                        patientContext = context;

                        final IInfectionControlComponentAPI covidVisibilityAPI = ComponentAPIProvider.getInstance()
                                .getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
                        // Status loads only when the infection-control component exists and grants
                        // access for the logged-in context.
                        if (covidVisibilityAPI != null
                                && covidVisibilityAPI.checkInfectionControlVisibility(context) == ComponentAccessResult.ACCESS_ALLOWED) {
                            observeStatus();
                        } else {
                            // Access to infection control is no longer allowed, so revoke the
                            // restricted access token.
                            authenticationComponentAPI.removeRestrictedAccessToken(context, IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, true);
                            showError(getContext().getString(R.string.wp_infection_control_prelogin_covid_lost_access));
                        }
                    }
                }
                ;

        authenticationComponentAPI.loginWithRestrictedAccessToken(
                getContext(),
                IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus,
                phonebookEntry,
                theme,
                loginListener
        );
    }

    private void resetAndReload() {
        // Clearing covidStatus first makes the resume observer ignore resumes while this reload
        // runs.
        covidStatus = null;
        patientContext = null;
        showLoading();
        loginWithAccessToken();
    }

    /**
     * Registers an observer that will reload the covid status data if the user
     * has re-entered the app in an expired restricted access session.
     */
    public void registerResumeObserver() {
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().addObserver(new LifecycleObserver() {
                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                public void reloadCovidStatusIfNecessary() {
                    if (covidStatus == null) {
                        // Ignore resumes before initial status was loaded.
                        return;
                    }

                    IAuthenticationComponentAPI authAPI = ComponentAPIProvider
                            .getInstance()
                            .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);

                    // Reloads only after a status has been shown and the restricted session has
                    // ended. If the authentication component is missing, nothing happens.
                    if (authAPI != null && !authAPI.hasCurrentRestrictedAccessSession()) {
                        resetAndReload();
                    }
                }
            });
        }
    }

    private void setupBarcodesButton() {
        barcodesButton.setOnClickListener(v -> showBarcodeSheet());
        barcodesButton.setTheme(theme);
        barcodesButton.setStyle(ActionButton.ButtonStyle.NEUTRAL_PRIMARY);
        barcodesButton.setEnabled(true);
    }

    /**
     * Sets up the status text based on the given covid status. View must be initialized.
     *
     * @param status The status to use.
     */
    private void setStatusText(PatientCovidStatus status) {
        boolean isVaccinated = false;
        boolean isTestResults = false;
        switch (status.getVaccineStatus()) {
            case Completed:
            case InProgress:
                isVaccinated = true;
        }
        switch (status.getTestingStatus()) {
            case Detected:
            case NotDetected:
            case Pending:
                isTestResults = true;
        }

        // Vaccine wording is used when the vaccine status is Completed or InProgress, or when
        // testing is not Detected, NotDetected or Pending. For example, an InProgress vaccine with
        // a Detected test still shows vaccine text. A vaccine status outside those two, with a
        // Pending test, shows the plain beaker and test text.
        if (isVaccinated || !isTestResults) {
            IPEOrganization organizationInfo = this.patientContext.getOrganization();
            // The warning syringe icon is set only when the organization supports vaccine
            // reconciliation and an unreconciled vaccine exists.
            if (organizationInfo != null && organizationInfo.supportsFeature(SupportedFeature.COVID_VACCINE_RECONCILIATION) && covidStatus.hasUnreconciledVaccine()) {
                statusIcon.setImageResource(R.drawable.syringe_emblem_yield);
                statusIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
            }
            // Checked after the reconciliation icon, so a completed, green-lit status replaces
            // that icon with the check mark and turns the text green.
            if (status.getVaccineStatus() == CovidVaccineStatus.Completed && status.isShowVaccineGreenLight()) {
                statusIcon.setImageResource(R.drawable.circle_check_icon);
                statusText.setTextColor(InfectionControlUtilities.successColor);
            }
            String text = VaccineStatusDetailRow.getVaccineStatusText(getContext(),
                    status.getVaccineStatus(),
                    status.getVaccineDosesAdministered(),
                    status.getVaccineDosesRequired(),
                    false,
                    covidStatus.isShowVaccineGreenLight());
            // When no text comes back, showGeneralError hides the content and shows the general
            // error message.
            if (text == null) {
                showGeneralError();
            } else {
                statusText.setText(text);
            }

        } else {
            // Detected gets the critical beaker and the alert color; NotDetected and Pending keep
            // the plain beaker.
            if (status.getTestingStatus() == CovidTestingStatus.Detected) {
                statusIcon.setImageResource(R.drawable.beakerwithcritical_emblem);
                statusText.setTextColor(InfectionControlUtilities.alertColor);
            } else {
                statusIcon.setImageResource(R.drawable.beaker_emblem);
            }
            String text = TestStatusDetailRow.statusText(getContext(), status.getTestingStatus());
            if (text == null) {
                showGeneralError();
            } else {
                statusText.setText(text);
            }
        }
    }

    /**
     * Shows the barcodes sheet
     */
    private void showBarcodeSheet() {
        // The sheet opens at once with the current status when there is no context, no user, or
        // only one person. When the context has several persons, the widget logs in again, and
        // updateUi opens the sheet once fresh status arrives.
        if (this.patientContext == null || this.patientContext.getUser() == null || !this.patientContext.hasMultiplePersons()) {
            showSheet(CovidBarcodeBottomSheet.newInstance(covidStatus, this.patientContext), "covidBarcodeBottomSheet");
        } else {
            showBarcodesAfterLogin = true;
            resetAndReload();
        }
    }

    /**
     * Shows the details sheet.
     */
    private void showDetailsSheet() {
        // Same rule as the barcodes button, but for the details sheet.
        if (this.patientContext == null || this.patientContext.getUser() == null || !this.patientContext.hasMultiplePersons()) {
            showSheet(CovidBottomSheet.newInstance(covidStatus, this.patientContext, true), "covidBottomSheet");
        } else {
            showDetailsAfterLogin = true;
            resetAndReload();
        }
    }

    /**
     * Hides loading/error views and reloads UI from current covidStatus value.
     */
    private void updateUi() {
        if (loadingView != null) {
            loadingView.setVisibility(GONE);
        }
        if (errorText != null) {
            errorText.setVisibility(GONE);
        }

        // A null emission leads to the general error rather than to empty content.
        if (covidStatus == null) {
            showGeneralError();
            return;
        }

        // The views are not inflated yet, so there is nothing to fill.
        if (contentView == null) {
            return;
        }

        // Hidden first, so a reload for a patient with no health card removes a button shown
        // earlier.
        barcodesButton.setVisibility(GONE);
        if (this.patientContext != null && InfectionControlUtilities.hasHealthCard(this.covidStatus, this.patientContext)) {
            setupBarcodesButton();
            barcodesButton.setVisibility(VISIBLE);
        }

        contentView.setVisibility(VISIBLE);

        setStatusText(covidStatus);

        nameText.setText(getResources().getString(R.string.wp_infection_control_prelogin_covid_primary_text, covidStatus.getPatientDisplayName()));

        // Details wins if both flags are set. Each flag is cleared before its sheet opens, so
        // later updates do not open it again.
        if (showDetailsAfterLogin) {
            showDetailsAfterLogin = false;
            showSheet(CovidBottomSheet.newInstance(covidStatus, this.patientContext, true), "covidBottomSheet");
        } else if (showBarcodesAfterLogin){
            showBarcodesAfterLogin = false;
            showSheet(CovidBarcodeBottomSheet.newInstance(covidStatus, this.patientContext), "covidBarcodeBottomSheet");
        }
    }

    /**
     * Shows the sheet when the widget sits in a fragment activity.
     */
    private void showSheet(DialogFragment bottomSheet, String tag) {
        // Outside a FragmentActivity no sheet is shown and the call does nothing.
        if (getContext() instanceof FragmentActivity) {
            bottomSheet.show(((FragmentActivity) getContext()).getSupportFragmentManager(), tag);
        }
    }

    @Override
    public void onChanged(PatientCovidStatus patientCovidStatus) {
        // Every emission, including refreshes after resetAndReload, replaces the status and
        // redraws the whole card.
        this.covidStatus = patientCovidStatus;
        updateUi();
    }

    /**
     * Initialize the widget and begin loading data.
     *
     * @param lifecycleOwner  A lifecycle owner to use for observing data.
     * @param viewModel       The view model with which data is retrieved.
     * @param phonebookEntry  The phonebook entry with which the restricted access login will
     *                        be attempted.
     * @param currentTheme    The theme to use for styling.
     */
    public void initialize(LifecycleOwner lifecycleOwner, CovidStatusViewModel viewModel,
                           IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme currentTheme) {
        this.lifecycleOwner = lifecycleOwner;
        this.viewModel = viewModel;
        this.phonebookEntry = phonebookEntry;
        this.theme = currentTheme;

        // Needs lifecycleOwner assigned above, since registerResumeObserver registers nothing when
        // it is null.
        registerResumeObserver();
        initViews();

        // Login runs last, so its callbacks find inflated views and the stored phonebook entry and
        // theme.
        loginWithAccessToken();
    }
}
