/*
 * Shows one patient's COVID status screen and lets the user share it or control pre-login access
 * to it. The fragment observes a status held by an activity-scoped view model. Each emitted status
 * is rebuilt into a fresh details view, with bottom buttons for QR codes and for sharing. The
 * share dialog offers a PDF download, which polls the server while the document is generated, or a
 * wallet export, or both. Callbacks from the details view and from onboarding manage a pre-login
 * access token. Views are bound in onViewCreated, so the host from onAttach and the arguments from
 * onCreate must already be set before rendering starts.
 */
package com.brivitra.patientengagement.infectioncontrol.covid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.onboarding.IOnboardingListener;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.callbacks.InfectionControlCallbacks;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatusViewModel;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.VaccinePdfInfo;
import com.brivitra.patientengagement.infectioncontrol.models.VaccinePdfResponse;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;
import com.brivitra.patientengagement.infectioncontrol.views.CovidStatusDetails;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlWebServiceProvider;

import java.util.HashMap;
import java.util.List;

/**
 * Acts as the status observer, as the listener for the details view, as the onboarding listener
 * and as the token-creation listener all at once, so most of its public methods are callbacks
 * driven by other components.
 */
public class CovidBarcodeFragmentFactory extends Fragment implements Observer<PatientCovidStatus>, InfectionControlCallbacks, IOnboardingListener, IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener {
	private PatientContext patientContext;
	private IComponentHost componentHost;
	private CovidStatusViewModel viewModel;
	/**
	 * Stays true until the first onChanged finishes, so the status first delivered after the view
	 * is created is never treated as a fresh enable.
	 */
	private boolean firstUpdate = true;
	private PatientCovidStatus covidStatus;
	private CovidStatusDetails statusDetails;
	/**
	 * Holds the pre-login flag from the last non-null status, compared in onChanged to detect a
	 * change from off to on.
	 */
	private boolean previousEnabled = false;
	private boolean justEnabled = false;
	private View loadingView;
	private FrameLayout loadingFrame;
	private View errorView;
	private ViewGroup detailsHolder;
	private BottomButton scanQrButton;
	private BottomButton exportButton;
	private IPETheme theme;
	private String title;
	/**
	 * Counts delayed re-requests while the server reports the PDF is still generating; reset to
	 * zero by downloadRecord before each new download.
	 */
	private int retryCount;
	/**
	 * Recomputed on every render from the current status, and read by both button setups and the
	 * share dialog.
	 */
	private boolean canExport;
	/**
	 * When false, a failed or cancelled onboarding shows no toast; openOnboarding clears it and
	 * onSaved sets it again.
	 */
	private boolean showDismissedToast = true;

	public CovidBarcodeFragmentFactory() {
		// Required empty public constructor
	}

	/**
	 * Builds an "attachment" deep link for the document id as a PDF. The organization id is added
	 * only for an external organization. Needs covidStatus to be non-null, and does nothing when
	 * detached or when no deep-link component is registered.
	 */
	private void openAttachment(String dcsId) {
		if (getContext() == null) {
			return;
		}
		IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
		if (deepLinkComponentAPI != null) {
			HashMap<String, String> queryValues = new HashMap<>();
			queryValues.put("dcsId", dcsId);
			queryValues.put("dcsExt", "PDF");
			if (covidStatus.getOrganizationInfo() != null && covidStatus.getOrganizationInfo().isExternal()) {
				queryValues.put("org", covidStatus.getOrganizationInfo().getOrganizationID());
			}
			String url = deepLinkComponentAPI.buildUrl("attachment", queryValues);
			deepLinkComponentAPI.openDeepLink(getContext(), patientContext.getPatient(), url, null);
		}
	}

	private void openOnboarding() {
		// Opened from the display-options flow, so a cancelled onboarding here stays silent.
		showDismissedToast = false;
		Fragment fragment = CovidStatusFragmentFactory.newInstance(patientContext);
		fragment.setTargetFragment(this, getId());
		componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);
	}

	private void openWalletExport() {
		PatientContext patientContext = this.patientContext;
		// The card types and the vaccine and test organization infos are all derived from the
		// current covidStatus at the moment of the click.
		Fragment fragment = CovidWalletSelectionFragment.newInstance(patientContext, InfectionControlUtilities.getHealthCardTypes(covidStatus, patientContext), InfectionControlUtilities.getVaccineOrganizationInfo(covidStatus), InfectionControlUtilities.getTestResultOrganizationInfo(covidStatus), covidStatus);
		componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);
	}

	/**
	 * The two keys must match the ones onCreate reads; without the patient-context key, onCreate
	 * leaves both patientContext and title unset.
	 */
	public static CovidBarcodeFragmentFactory newInstance(PatientContext patientContext, String title) {
		CovidBarcodeFragmentFactory fragment = new CovidBarcodeFragmentFactory();
		Bundle bundle = new Bundle();
		bundle.putParcelable(".infectioncontrol.CovidStatusFragment.KEY_PATIENT_CONTEXT", patientContext);
		bundle.putString(".infectioncontrol.CovidStatusFragment.KEY_TITLE", title);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * The parameter shadows the field of the same name and is passed straight through to the
	 * authentication component. The method quietly does nothing if that component is not
	 * registered.
	 */
	private void removeRestrictedAccessToken(IPEOrganization organization, boolean showDismissedToast) {
		IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
		IPEUser user = patientContext.getUser();
		if (authenticationComponentAPI == null) {
			return;
		}
		authenticationComponentAPI.removeRestrictedAccessToken(ContextProvider.getInstance().getUserContext(organization, user), IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, showDismissedToast);
	}

	private void openSecondaryLoginSettings() {
		IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
		if (myChartRefComponentAPI == null) {
			return;
		}
		myChartRefComponentAPI.showMyChartRefPrompt(getContext());
	}

	/**
	 * Must run after renderStatus has created statusDetails, because the button attaches to that
	 * view's scroll view. It is shown only when wallet export is possible.
	 */
	private void setupScanButton() {
		if (canExport) {
			scanQrButton.setVisibility(View.VISIBLE);
		}
		else {
			scanQrButton.setVisibility(View.GONE);
		}
		scanQrButton.setScrollView((NestedScrollView)statusDetails.getScrollView());
		scanQrButton.setOnClickListener(v -> openScanQrCodes());
	}

	/**
	 * Visible when either a PDF download or a wallet export is available; the share dialog then
	 * picks which of them to offer.
	 */
	private void setupExportButton() {
		if (canExportPdf() || canExport) {
			exportButton.setVisibility(View.VISIBLE);
		}
		else {
			exportButton.setVisibility(View.GONE);
		}
		exportButton.setScrollView((NestedScrollView)statusDetails.getScrollView());
		exportButton.setOnClickListener(v -> showShareDialog());
	}

	/**
	 * Requires both the status flag and the organization's COVID PDF feature; a missing
	 * organization means no PDF.
	 */
	private boolean canExportPdf() {
		if (!covidStatus.isCanDownloadPdf()) {
			return false;
		}
		IPEOrganization organization = patientContext.getOrganization();
		return organization != null && organization.isFeatureAvailable(SupportedFeature.COVID_PDF);
	}

	private void showDownloadProgress() {
		if (loadingView != null && loadingFrame != null) {
			loadingView.setVisibility(View.VISIBLE);
			loadingFrame.setVisibility(View.VISIBLE);
		}
		if (getContext() != null) {
			AccessibilityUtil.announce(getContext(), getString(R.string.wp_infection_control_download_record_in_progress));
		}
	}

	/**
	 * On each layout pass, the heights of the visible bottom buttons are summed into the details
	 * view's bottom padding so the content can scroll clear of them. For example, two visible
	 * buttons 56 px high give 112 px, and only the export button gives 56 px. A new listener is
	 * added on each render.
	 */
	private void syncBottomButtonsInset() {
		exportButton.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			int bottomInset = 0;
			if (scanQrButton.getVisibility() == View.VISIBLE) {
				bottomInset += scanQrButton.getHeight();
			}
			if (exportButton.getVisibility() == View.VISIBLE) {
				bottomInset += exportButton.getHeight();
			}
			statusDetails.setBottomPadding(true, bottomInset);
		});
	}

	/**
	 * Each call replaces the details view with a newly bound one, so statusDetails always refers
	 * to the latest status. A null status switches to the error view instead.
	 */
	private void renderStatus() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		if (covidStatus == null) {
			if (errorView != null) {
				errorView.setVisibility(View.VISIBLE);
			}
			if (detailsHolder != null) {
				detailsHolder.setVisibility(View.GONE);
			}
			return;
		}
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
		if (detailsHolder == null) {
			return;
		}
		detailsHolder.removeAllViews();
		statusDetails = new CovidStatusDetails(getContext());
		statusDetails.bind(covidStatus, patientContext, theme, false, this, justEnabled, this);
		detailsHolder.addView(statusDetails);
		detailsHolder.setVisibility(View.VISIBLE);
		// Must be set before the two button setups below, because both read it to decide
		// visibility.
		canExport = InfectionControlUtilities.canExportToWallet(covidStatus, patientContext);
		setupScanButton();
		setupExportButton();
		// Accessibility traversal ordering needs API 22 or later, so older devices keep the
		// default order.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			scanQrButton.setAccessibilityTraversalBefore(R.id.wp_covid_status_export);
			exportButton.setAccessibilityTraversalBefore(R.id.wp_covid_status_content_root);
		}
		syncBottomButtonsInset();
	}

	private void openScanQrCodes() {
		if (covidStatus == null) {
			return;
		}
		Fragment fragment = CovidBarcodeDisplayFragment.newInstance(patientContext, covidStatus);
		componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);
	}

	/**
	 * Chooses among four cases. With both PDF and wallet, download is the positive button and
	 * wallet export replaces cancel as the neutral button. With only one of them, it becomes the
	 * positive button next to cancel. With neither, only cancel remains.
	 */
	private void showShareDialog() {
		if (covidStatus == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder
				.setTitle(getString(R.string.wp_infection_control_status_share_title))
				.setNeutralButton(getString(R.string.wp_infection_control_status_share_cancel), null);
		boolean canExportPDF = canExportPdf();
		if (canExportPDF && canExport) {
			builder.setPositiveButton(getString(R.string.wp_infection_control_download_record_button_text), (dialog, which) -> downloadRecord());
			builder.setNeutralButton(getString(R.string.wp_infection_control_wallet_export_button), (dialog, which) -> openWalletExport());
		} else if (canExportPDF) {
			builder.setPositiveButton(getString(R.string.wp_infection_control_download_record_button_text), (dialog, which) -> downloadRecord());
		} else if (canExport){
			builder.setPositiveButton(getString(R.string.wp_infection_control_wallet_export_button), (dialog, which) -> openWalletExport());
		}
		AlertDialog dialog = builder.create();
		dialog.show();
		// A neutral button is set in every case, so it exists; no positive button exists when
		// neither export is available, and no negative button is ever set, hence the null checks.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
		Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (buttonPositive != null) {
			buttonPositive.setAllCaps(false);
		}
		Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (buttonNegative != null) {
			buttonNegative.setAllCaps(false);
		}
	}

	private void showAlert(String message) {
		if (StringUtils.isNullOrEmpty(message)) {
			return;
		}
		Context context = getContext();
		if (componentHost == null || context == null) {
			return;
		}
		AlertUtil.AlertDialogFragment alert = AlertUtil.createAlert(context, theme, "", message, true);
		alert.setOkButton(context, null);
		componentHost.navigateTo(alert, NavigationType.ALERT);
	}

	/**
	 * A document id already cached on the status opens immediately without a server round trip;
	 * otherwise polling starts from a fresh retry count.
	 */
	private void downloadRecord() {
		if (covidStatus.getVaccinePdfInfo() != null && !StringUtils.isNullOrEmpty(covidStatus.getVaccinePdfInfo().getDocumentId())) {
			openAttachment(covidStatus.getVaccinePdfInfo().getDocumentId());
			return;
		}
		retryCount = 0;
		requestDocument();
	}

	/**
	 * Issues one PDF request for the status's organization. Without organization info it fails at
	 * once. A null response is ignored, and a service error goes to the failure alert.
	 */
	private void requestDocument() {
		PEOrganizationInfo organizationInfo = covidStatus.getOrganizationInfo();
		if (organizationInfo == null) {
			showDownloadError(getString(R.string.wp_infection_control_download_failed));
			return;
		}
		WebService service = (WebService) InfectionControlWebServiceProvider.getInstance().getCovidPdf(patientContext, organizationInfo.isExternal(), organizationInfo.getOrganizationID());
		service.setCompleteListener((OnWebServiceCompleteListener<VaccinePdfResponse>)response -> {
			if (response != null) {
				handleDocumentResult(response.getVaccinePdfInfo());
			}
		});
		service.setErrorListener(e-> showDownloadError(getString(R.string.wp_infection_control_download_failed)));
		// Progress is shown before the request runs, and it stays up across polling retries until
		// a result or an error hides it.
		showDownloadProgress();
		service.run();
	}

	/**
	 * Returns early if the fragment is no longer attached. A generated document with an id is
	 * cached and opened. A still-generating document schedules another request. Any other status,
	 * or a missing id, is a failure.
	 */
	private void handleDocumentResult(VaccinePdfInfo covidDocument) {
		if (getContext() == null) {
			return;
		}
		if (covidDocument == null) {
			showDownloadError(getString(R.string.wp_infection_control_download_failed));
			return;
		}
		switch (covidDocument.getDocumentStatus()) {
			case DocumentGenerated:
				if (!StringUtils.isNullOrEmpty(covidDocument.getDocumentId())) {
					// Caching the document on the status lets a later downloadRecord open it
					// directly.
					covidStatus.setVaccinePdfInfo(covidDocument);
					openAttachment(covidDocument.getDocumentId());
					hideDownloadProgress();
				}
				else {
					showDownloadError(getString(R.string.wp_infection_control_download_failed));
				}
				break;
			case GeneratingDocument:
				// Poll again every second, giving up after 10 attempts
				if (retryCount < 10) {
					new Handler().postDelayed(()->{
						retryCount += 1;
						requestDocument();
					}, 1000);
				}
				else {
					showDownloadError(getString(R.string.wp_infection_control_download_taking_long));
				}
				break;
			default:
				showDownloadError(getString(R.string.wp_infection_control_download_failed));
				break;
		}
	}

	/**
	 * Hides the progress first so the alert is not shown over the loading overlay.
	 */
	private void showDownloadError(String message) {
		hideDownloadProgress();
		showAlert(message);
	}

	private void hideDownloadProgress() {
		if (loadingView != null && loadingFrame != null) {
			loadingView.setVisibility(View.GONE);
			loadingFrame.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the screening link when the status has one. The request code 767 makes
	 * onActivityResult reload the status on return.
	 */
	@Override
	public void onDismiss() {
		IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
		if (deepLinkComponentAPI != null) {
			if (!StringUtils.isNullOrEmpty(covidStatus.getScreeningEpicHttp())) {
				Intent intent = deepLinkComponentAPI.createLinkIntent(covidStatus.getScreeningEpicHttp(), getContext());
				startActivityForResult(intent, 767);
			}
		}
	}

	/**
	 * Trace: if the first emission has pre-login enabled, justEnabled stays false because
	 * firstUpdate is true. If a later emission arrives with previousEnabled false and the flag now
	 * true, justEnabled becomes true for that render only. A null status leaves previousEnabled
	 * unchanged.
	 */
	@Override
	public void onChanged(PatientCovidStatus covidStatus) {
		this.covidStatus = covidStatus;
		justEnabled = false;
		if (covidStatus != null) {
			if (!firstUpdate && !previousEnabled && covidStatus.isPreloginEnabled()) {
				justEnabled = true;
			} else {
				justEnabled = false;
			}
			previousEnabled = this.covidStatus.isPreloginEnabled();
		}
		renderStatus();
		// After rendering, the home page is asked to refresh, if the home-page component exists
		// and a context is available.
		IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
		Context context = getContext();
		if (context != null && homePageComponentAPI != null) {
			homePageComponentAPI.refreshHomePage(context);
		}
		firstUpdate = false;
	}

	/**
	 * Shows loading, drops the cached status and asks the view model to refresh; the new value
	 * comes back through onChanged. Needs viewModel, which is set in onViewCreated.
	 */
	public void clearStatus() {
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		if (detailsHolder != null) {
			detailsHolder.setVisibility(View.GONE);
		}
		covidStatus = null;
		viewModel.refreshCovidStatus(patientContext);
	}

	@Override
	public void onCovidStatusLoaded(PatientCovidStatus covidStatus) {
		if (covidStatus != null) {
			viewModel.setCovidStatus(covidStatus);
		} else {
			clearStatus();
		}
	}

	@Override
	public void onBannerHidden() {
		IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
		if (deepLinkComponentAPI != null) {
			if (!StringUtils.isNullOrEmpty(covidStatus.getVaccineQuestionnaireEpicHttp())) {
				Intent intent = deepLinkComponentAPI.createLinkIntent(covidStatus.getVaccineQuestionnaireEpicHttp(), getContext());
				startActivityForResult(intent, 767);
			}
		}
	}

	@Override
	public void onReload() {
		Fragment fragment = CovidStatusHistoryFragment.newInstance(patientContext, covidStatus);
		componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);
	}

	/**
	 * If there is neither a valid pre-login token nor secondary login, onboarding opens directly.
	 * Otherwise a confirmation alert is built. If the valid token belongs to this organization and
	 * user, the alert offers to turn the feature off. Any other case, including an invalid token
	 * while secondary login is on, offers to replace it.
	 */
	@Override
	public void onDisplayOptionsUpdated() {
		IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
		IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
		IPEOrganization organization = patientContext.getOrganization();
		IPEUser user = patientContext.getUser();
		if (authenticationComponentAPI == null || organization == null || myChartRefComponentAPI == null || user == null) {
			return;
		}
		String organizationIdentifier = organization.getIdentifier();
		IAuthenticationComponentAPI.IRestrictedAccessToken restrictedAccessToken = authenticationComponentAPI.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
		boolean isEnabledInPreloginSettings = restrictedAccessToken != null && restrictedAccessToken.isValid();
		boolean secondaryLoginEnabled = myChartRefComponentAPI.isMyChartRefEnabled();
		if (!isEnabledInPreloginSettings && !secondaryLoginEnabled) {
			openOnboarding();
			return;
		}
		// Both identifiers must match through null-safe equality; an invalid token makes this
		// false without reading its identifiers.
		boolean userIsSameAsCurrentOne = isEnabledInPreloginSettings && StringUtils.equalsNullSafe(restrictedAccessToken.getOrganizationIdentifier(), organizationIdentifier) && StringUtils.equalsNullSafe(restrictedAccessToken.getUserIdentifier(), user.getIdentifier());
		String alertTitle;
		String alertMessage = "";
		String positiveButtonTitle;
		String negativeButtonTitle;
		DialogInterface.OnClickListener clickListener;
		if (userIsSameAsCurrentOne) {
			alertTitle = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_title);
			alertMessage = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_message);
			positiveButtonTitle = getString(R.string.wp_core_generic_yes);
			negativeButtonTitle = getString(R.string.wp_core_generic_no);
			// Turning off removes the token with the dismissal toast enabled and unchecks the
			// preview switch in the details view.
			clickListener = (dialog, which) -> {
				removeRestrictedAccessToken(organization,true);
				statusDetails.setStatusPreviewChecked(false);
			};
		} else {
			alertTitle = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_title);
			// With secondary login on, the message names biometrics when that method is available,
			// and otherwise mentions the passcode. The organization name fills the message either
			// way.
			if (secondaryLoginEnabled) {
				List<IMyChartRefComponentAPI.SecondaryLoginMethod> methods = myChartRefComponentAPI.getSecondaryLoginMethods(getContext());
				String organizationName = organization.getOrganizationName();
				if (methods.contains(IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC)) {
					alertMessage = getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_secondarylogin, getString(R.string.wp_core_biometrics_label), organizationName);
				} else {
					alertMessage = getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_passcode, organizationName);
				}
			} else {
				alertMessage = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_message);
			}
			positiveButtonTitle = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_replace_button);
			negativeButtonTitle = getString(R.string.wp_generic_cancel);
			// Replacing removes the existing token silently, shows the secondary-login prompt when
			// that login is on, then starts onboarding.
			clickListener = (dialog, which) -> {
				removeRestrictedAccessToken(organization, false);
				if (secondaryLoginEnabled) {
					openSecondaryLoginSettings();
				}
				openOnboarding();
			};
		}
		// The host is used as the dialog context; it is the Context captured in onAttach.
		AlertUtil.AlertDialogFragment dialog = AlertUtil.createAlert((Context) componentHost, organization.getTheme(), alertTitle, alertMessage, true);
		dialog.setPositiveButton(positiveButtonTitle, clickListener);
		dialog.setNeutralButton(negativeButtonTitle, null);
		dialog.show(getParentFragmentManager(), null);
	}

	@Override
	public void onSaved() {
		showDismissedToast = true;
		Fragment fragment = CovidStatusFragmentFactory.newInstance(patientContext);
		fragment.setTargetFragment(this, getId());
		componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);
	}

	@Override
	public void onError(String message) {
		ToastUtil.makeText(getContext(), getString(R.string.wp_infection_control_prelogin_onboarding_dismissed_toast, ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE)), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 767 is the code used by onDismiss and onBannerHidden; returning from either link reloads
		// the status.
		if (requestCode == 767) {
			clearStatus();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host is set only when the context implements IComponentHost; every navigation and
		// the alert in onDisplayOptionsUpdated use it.
		if (context instanceof IComponentHost) {
			componentHost = (IComponentHost)context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title and the retry reset are applied only when the patient-context key is present.
		if (getArguments() != null && getArguments().containsKey(".infectioncontrol.CovidStatusFragment.KEY_PATIENT_CONTEXT")) {
			patientContext = getArguments().getParcelable(".infectioncontrol.CovidStatusFragment.KEY_PATIENT_CONTEXT");
			title = getArguments().getString(".infectioncontrol.CovidStatusFragment.KEY_TITLE");
			retryCount = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.covid_status_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-shows the support action bar each time the fragment resumes.
		if (getContext() instanceof AppCompatActivity && getContext() != null) {
			AppCompatActivity activity = (AppCompatActivity)getContext();
			if (activity.getSupportActionBar() != null) {
				activity.getSupportActionBar().show();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rebuilds the details view from the cached status when the fragment starts again; on the
		// very first start the status is still null and the observer drives the first render.
		if (covidStatus != null) {
			renderStatus();
		}
	}

	@Override
	public void onSuccess() {
		ToastUtil.makeText(getContext(), getString(R.string.wp_infection_control_prelogin_covid_enabled), Toast.LENGTH_SHORT).show();
		statusDetails.setStatusPreviewChecked(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getActivity() != null && !StringUtils.isNullOrEmpty(title)) {
			getActivity().setTitle(title);
		}
		loadingView = view.findViewById(R.id.wp_covid_status_loadingview);
		loadingFrame = view.findViewById(R.id.wp_covid_status_loading_frame);
		errorView = view.findViewById(R.id.wp_covid_status_errortext);
		detailsHolder = view.findViewById(R.id.wp_covid_status_details_holder);
		scanQrButton = view.findViewById(R.id.wp_covid_status_scan_qr_codes);
		exportButton = view.findViewById(R.id.wp_covid_status_export);
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		if (detailsHolder != null) {
			detailsHolder.setVisibility(View.GONE);
		}
		theme = ContextProvider.getTheme();
		if (theme != null) {
			detailsHolder.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
		}
		// Scoped to the activity, so other fragments of the same activity share the same status
		// instance.
		viewModel = ViewModelProviders.of(getActivity()).get(CovidStatusViewModel.class);
		viewModel.getCovidStatus(patientContext).observe(getViewLifecycleOwner(), this);
	}

	@Override
	public void onOnboardingComplete(boolean isSuccess) {
		if (isSuccess) {
			IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
			IPEUser user = patientContext.getUser();
			if (authenticationComponentAPI == null || user == null) {
				return;
			}
			authenticationComponentAPI.createRestrictedAccessToken(getContext(), patientContext, IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, user.getIdentifier(), this);
		} else if (showDismissedToast) {
			ToastUtil.makeText(getContext(), getString(R.string.wp_infection_control_prelogin_onboarding_dismissed_toast, ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFailed() {
		Context context = getContext();
		InfectionControlUtilities.clearPreloginOnboarding(patientContext);
		ToastUtil.makeText(context, context.getString(R.string.wp_infection_control_prelogin_onboarding_dismissed_toast, ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE)), Toast.LENGTH_LONG).show();
	}
}
