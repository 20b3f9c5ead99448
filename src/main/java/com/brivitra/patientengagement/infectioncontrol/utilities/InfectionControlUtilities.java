/*
 * Static helpers for the infection-control screens, holding no state beyond two colour constants.
 * Permission checks on the user's security points and the organization's features decide which
 * COVID cards may appear. canShowVaccineCard and canShowTestResultCard feed getHealthCardTypes,
 * hasHealthCard, canExportToWallet and getDoseDisplayMode. The prelogin onboarding flag is written
 * by markOnboardingActedUpon, blanked by clearPreloginOnboarding and read by
 * shouldPromptCovidOnboarding, all through the MyChartRef component under the key built by
 * onboardingActedUponKey. The remaining helpers pick which organization a result came from and
 * show warning banners or data-source popups.
 */
package com.brivitra.patientengagement.infectioncontrol.utilities;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidVaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestResult;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.views.BannerCardView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class InfectionControlUtilities {
    /**
     * Parsed once when the class loads; a six-digit hex string passed to Color.parseColor yields a
     * fully opaque colour.
     */
    public static final int alertColor = Color.parseColor("#D80000");
    public static final int successColor = Color.parseColor("#0F784A");

    /**
     * Card kinds that getHealthCardTypes collects into its returned set.
     */
    public enum HealthCardType implements Serializable {
        VACCINE, TEST_RESULT
    }

    /**
     * Fills the banner with the warning icon and its accessibility text, recolours it only when a
     * theme is given, and then makes it visible. It therefore also re-shows a banner that was
     * hidden before.
     */
    public static void showWarningBanner(Context context, BannerCardView bannerCardView, String title, String subtext, IPETheme theme) {
        bannerCardView.setTitleSubtextAndIcon(title, subtext, ResourcesCompat.getDrawable(context.getResources(), R.drawable.warning_banner_icon, null));
        bannerCardView.setupIconAx(context.getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
        // With a null theme, the banner keeps the colours from its layout. When a theme is given,
        // setBannerColors applies the branded warning background and black title text.
        if (theme != null) {
            bannerCardView.setBannerColors(theme.getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR),
                    context.getResources().getColor(R.color.wp_Black));
        }

        bannerCardView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false for a null context or a null user. Otherwise the user needs LABDETAILS, plus
     * COVIDTESTRESULTS when the organization supports COVID_TEST_RESULTS. For example, a
     * supporting organization and a user holding only LABDETAILS gives false.
     */
    public static boolean canViewLabDetails(PatientContext patientContext) {
        boolean canViewLabDetails = false;
        if (patientContext != null && patientContext.getUser() != null) {
            boolean securityPointPermission;
            // A null organization counts as lacking the feature, so only LABDETAILS is then
            // required.
            if (patientContext.getOrganization() != null && patientContext.getOrganization().supportsFeature(SupportedFeature.COVID_TEST_RESULTS)) {
                // With the COVID test results feature, the 'COVID Test Results' security point is also required.
                securityPointPermission = patientContext.getUser().hasSecurityPoint("COVIDTESTRESULTS");
            } else {
                // Without the feature, only the 'Lab Details' security point is checked.
                securityPointPermission = true;
            }

            canViewLabDetails = patientContext.getUser().hasSecurityPoint("LABDETAILS") && securityPointPermission;
        }
        return canViewLabDetails;
    }

    /**
     * covidStatus must be non-null, because it is dereferenced before the permission check runs.
     */
    public static boolean canShowTestResultCard(PatientCovidStatus covidStatus, PatientContext patientContext) {
        return covidStatus.hasResultedTest() && canViewLabDetails(patientContext);
    }

    /**
     * A null context or user returns false before covidStatus is touched. Otherwise the result
     * needs both a vaccine status and the IMMUNIZATIONS security point.
     */
    public static boolean canShowVaccineCard(PatientCovidStatus covidStatus, PatientContext patientContext) {
        boolean canShowVaccineCard = false;
        if (patientContext != null && patientContext.getUser() != null) {
            boolean canViewImmunizationDetails = patientContext.getUser().hasSecurityPoint("IMMUNIZATIONS");
            canShowVaccineCard = covidStatus.hasVaccineStatus() && canViewImmunizationDetails;
        }
        return canShowVaccineCard;
    }

    /**
     * Builds a new set on each call, which is empty when neither card passes. It is non-empty
     * exactly when hasHealthCard is true.
     */
    public static HashSet<HealthCardType> getHealthCardTypes(PatientCovidStatus covidStatus, PatientContext patientContext) {
        HashSet<HealthCardType> result = new HashSet<>();
        if (canShowVaccineCard(covidStatus, patientContext)) {
            result.add(HealthCardType.VACCINE);
        }
        if (canShowTestResultCard(covidStatus, patientContext)) {
            result.add(HealthCardType.TEST_RESULT);
        }
        return result;
    }

    /**
     * The organization id comes before the person value, whatever the argument order. For example,
     * person "P1" in organization "ORG" gives "CovidPreloginOnboardingActedUponKey#ORG#P1". The
     * mark, clear and prompt methods share this key.
     */
    private static String onboardingActedUponKey(String prelimAccessKey, String organizationId) {
        return "CovidPreloginOnboardingActedUponKey#" + organizationId + "#" + prelimAccessKey;
    }

    /**
     * Returns null when there are no supporting test results. Otherwise it takes the first
     * result's own organization info, falling back to the status-level info, which can itself be
     * null. getSupportingTestResults must return a non-null list.
     */
    @Nullable
    public static PEOrganizationInfo getTestResultOrganizationInfo(@NonNull PatientCovidStatus covidStatus) {
        // Only the first test result is consulted.
        @Nullable
        CovidTestResult covidTestResult = covidStatus.getSupportingTestResults().isEmpty()
                ? null
                : covidStatus.getSupportingTestResults().get(0);

        if (covidTestResult == null) {
            // No COVID test result.
            return null;
        }

        PEOrganizationInfo peOrganizationInfo;
        if(covidTestResult.getOrganizationInfo() != null) {
            // COVID test result has its own organization information.
            peOrganizationInfo = covidTestResult.getOrganizationInfo();
        }
        else {
            // Fall back to the organization information of the COVID status.
            peOrganizationInfo = covidStatus.getOrganizationInfo();
        }

        return peOrganizationInfo;
    }

    /**
     * Returns null when no vaccines were administered. Otherwise it gives the single status-level
     * vaccine organization, whichever dose is involved.
     */
    @Nullable
    public static PEOrganizationInfo getVaccineOrganizationInfo(@NonNull PatientCovidStatus covidStatus) {
        return covidStatus.getAdministeredVaccines().isEmpty()
                ? null
                : covidStatus.getVaccineStatusOrganizationInfo();
    }

    /**
     * patientContext must be non-null. Stores "1" under the onboarding key. The write is skipped
     * silently when the account is a MyChart account or when the component, organization or person
     * is missing.
     */
    public static void markOnboardingActedUpon(PatientContext patientContext) {
        if (patientContext.isMyChartAccount()) {
            // Nothing to record when in a MyChart account.
            return;
        }

        IMyChartRefComponentAPI ref = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IPEOrganization org = patientContext.getOrganization();
        IPEPerson pe = patientContext.getPerson();
        if (ref != null && org != null && pe != null) {
            ref.saveMyChartRefSettings("1", onboardingActedUponKey(pe.getIdentifier(), org.getIdentifier()), false);
        }
    }

    /**
     * Checks run in order, and the first failing one returns false. The order is: not a MyChart
     * account; both components, the organization and the person are present; PRELOGIN_COVID_STATUS
     * is supported; MyChartRef is not locked; the vaccine status is Completed; the onboarding key
     * yields a blank value; and no prelogin restricted token exists.
     */
    public static boolean shouldPromptCovidOnboarding(PatientContext patientContext, PatientCovidStatus covidStatus) {
        if (patientContext.isMyChartAccount()) {
            // Already in a MyChart account - no onboarding prompt.
            return false;
        }

        IAuthenticationComponentAPI auth = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        IMyChartRefComponentAPI ref = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IPEOrganization peOrg = patientContext.getOrganization();
        IPEPerson pe = patientContext.getPerson();
        // Short-circuiting matters here: supportsFeature is called only once peOrg is known to be
        // non-null.
        if (auth == null || ref == null || peOrg == null || pe == null || !peOrg.supportsFeature(SupportedFeature.PRELOGIN_COVID_STATUS)) {
            return false;
        }

        if (ref.isMyChartRefLocked()) {
            return false;
        }

        if (!covidStatus.hasVaccineStatus() || covidStatus.getVaccineStatus() != CovidVaccineStatus.Completed) {
            //We should only try to onboard the patient if they have a completed vaccine status.
            return false;
        }

        // Have they been done onboarding yet?
        String onboardingUrl = ref.buildMyChartRefUrl(onboardingActedUponKey(pe.getIdentifier(), peOrg.getIdentifier()), false);
        // A non-blank value built for the onboarding key, or an existing PreloginCovidStatus
        // restricted token, suppresses the prompt.
        if (!StringUtils.isBlank(onboardingUrl) || auth.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, null)) {
            //They've already been prompted for onboarding, OR they've already onboarded.
            return false;
        }

        return true;
    }

    /**
     * Wraps the single organization in a list for the data-source dialog. The dialog is built for
     * any non-null context but shown only when the context is a FragmentActivity.
     */
    public static void showOrganizationInfoPopup(Context context, PEOrganizationInfo orgInfo) {
        if (context == null) { return; }
        List<PEOrganizationInfo> peOrganizationInfos = new ArrayList<>();
        peOrganizationInfos.add(orgInfo);

        DialogFragment h2GDataSourceFragment = H2GDataSourceFragment.newInstanceShowingUpToDate(peOrganizationInfos,
                context.getResources().getString(R.string.wp_infection_control_information_from), true, false);
        FragmentManager fm = null;

        if (context instanceof FragmentActivity) {
            fm = ((FragmentActivity) context).getSupportFragmentManager();
        }
        if (fm != null) {
            h2GDataSourceFragment.show(fm, "h2g_pop_up");
        }
    }

    /**
     * True when at least one of the two card checks passes. covidStatus must be non-null when the
     * context has a user.
     */
    public static boolean hasHealthCard(PatientCovidStatus covidStatus, PatientContext patientContext) {
        return canShowVaccineCard(covidStatus, patientContext) || canShowTestResultCard(covidStatus, patientContext);
    }

    /**
     * Whether each vaccine dose row offers the reconcile banner: only when the organization lets
     * the patient reconcile vaccines directly and the vaccine card can be shown.
     */
    public static boolean getDoseDisplayMode(PatientCovidStatus covidStatus, PatientContext patientContext) {
        // The null check on covidStatus runs first, so a null status returns false without any
        // permission lookup.
        return covidStatus != null && covidStatus.isCanReconcileDirectly() && canShowVaccineCard(covidStatus, patientContext);
    }

    /**
     * Whether a health card can be exported to a wallet: a card can be shown and the server has
     * one available for vaccinations or test results.
     */
    public static boolean canExportToWallet(PatientCovidStatus covidStatus, PatientContext patientContext) {
        // The availability flags are read only after a card is showable. For example, a shown
        // vaccine card plus an available test-result health card returns true.
        if (covidStatus == null || !hasHealthCard(covidStatus, patientContext)) {
            return false;
        }
        return covidStatus.isVaccinationHealthCardAvailable() || covidStatus.isTestResultHealthCardAvailable();
    }

    /**
     * Forgets that the prelogin onboarding was acted upon, so the prompt can appear again (the
     * reverse of markOnboardingActedUpon).
     */
    public static void clearPreloginOnboarding(PatientContext patientContext) {
        // Unlike markOnboardingActedUpon, this tolerates a null context. It overwrites the same
        // key with an empty string instead of "1".
        if (patientContext == null || patientContext.isMyChartAccount()) {
            return;
        }

        IMyChartRefComponentAPI ref = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IPEOrganization org = patientContext.getOrganization();
        IPEPerson pe = patientContext.getPerson();
        if (ref != null && org != null && pe != null) {
            ref.saveMyChartRefSettings("", onboardingActedUponKey(pe.getIdentifier(), org.getIdentifier()), false);
        }
    }
}
