/*
 * Shows an onboarding page explaining why a health wallet is required and, when a named link is
 * supplied, lets the patient open that link in a browser. newInstance packs the patient context,
 * the navigation flags and the link into arguments. onCreateView binds the views and takes the
 * page listener from a parent OnboardingHostFragment if none was set. It then loads the arguments,
 * texts, theme and link before setting up the navigation control. Next and back presses on the
 * control go to the page listener, and on the last page next requests completion instead of the
 * next page.
 */
package com.brivitra.patientengagement.infectioncontrol.covid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.onboarding.IOnboardingNavigationListener;
import com.brivitra.patientengagement.core.onboarding.IOnboardingPageFragmentListener;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingNavigationControlView;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.ResourceLink;

public class CovidWalletRequiredFragment extends Fragment implements IOnboardingNavigationListener {

    private static final String KEY_HEALTH_WALLET_LINK = ".infectioncontrol.CovidWalletRequiredFragment.KEY_HEALTH_WALLET_LINK";

    /**
     * The three onboarding keys are literal strings that loadArguments reads back, so a change to
     * any of them must be made in both places.
     */
    public static CovidWalletRequiredFragment newInstance(PatientContext context,
                                                          boolean canGoBack,
                                                          boolean isLast,
                                                          ResourceLink healthWalletLink) {
        CovidWalletRequiredFragment fragment = new CovidWalletRequiredFragment();

        Bundle args = new Bundle();
        args.putParcelable("Onboarding_PatientContext", context);
        args.putBoolean("Onboarding_CanGoBack", canGoBack);
        args.putBoolean("Onboarding_IsLast", isLast);
        args.putSerializable(KEY_HEALTH_WALLET_LINK, healthWalletLink);
        fragment.setArguments(args);

        return fragment;
    }

    private PatientContext patientContext;
    /**
     * These defaults apply only when the fragment has no arguments bundle.
     */
    private boolean canGoBack = true;
    private boolean isLast = false;
    private ResourceLink healthWalletLink;

    private View rootView;
    private TextView titleText;
    private ConstraintLayout vciContainer;
    private TextView vciLink;
    private ImageView vciLinkIcon;
    private TextView requiredText;
    private TextView definitionTitle;
    private TextView definitionText;
    private TextView descriptionRow;
    private TextView shareRow;
    private TextView storeRow;
    private OnboardingNavigationControlView navigationControl;

    private IOnboardingPageFragmentListener pageListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.covid_onboarding_wallet_required_fragment, container, false);

        titleText = rootView.findViewById(R.id.covid_onboarding_wallet_required_title);
        vciContainer = rootView.findViewById(R.id.covid_onboarding_wallet_required_vci_container);
        vciLink = rootView.findViewById(R.id.covid_onboarding_wallet_required_vci_link);
        vciLinkIcon = rootView.findViewById(R.id.covid_onboarding_wallet_required_vci_link_icon);
        requiredText = rootView.findViewById(R.id.covid_onboarding_wallet_required_text);
        definitionTitle = rootView.findViewById(R.id.covid_onboarding_wallet_required_definition_title);
        definitionText = rootView.findViewById(R.id.covid_onboarding_wallet_required_definition_text);
        descriptionRow = rootView.findViewById(R.id.covid_onboarding_wallet_required_description_row);
        shareRow = rootView.findViewById(R.id.covid_onboarding_wallet_required_share_row);
        storeRow = rootView.findViewById(R.id.covid_onboarding_wallet_required_store_row);
        navigationControl = rootView.findViewById(R.id.covid_onboarding_wallet_required_control);

        // A listener set earlier through setParentListener is kept. Otherwise the parent
        // OnboardingHostFragment's listener is used, and with neither, next and back presses do
        // nothing.
        if(pageListener == null && getParentFragment() instanceof OnboardingHostFragment) {
            this.setParentListener(((OnboardingHostFragment) getParentFragment()).getPageListener());
        }

        // This must run before navigationControl.setup: setupViews loads patientContext, isLast
        // and canGoBack from the arguments, and the control setup and button titles below depend
        // on them.
        setupViews();

        navigationControl.setup(patientContext, this);
        navigationControl.setPrimaryButton(getNavButtonType());

        // The last page shows the completion title, which matches onNext requesting completion
        // instead of moving on.
        if (isLast) {
            navigationControl.setNextTitle(getCompleteTitle());
        } else {
            navigationControl.setNextTitle(getNextTitle());
        }

        if (!canGoBack) {
            navigationControl.hideBackButton();
        }

        return rootView;
    }

    public void setParentListener(IOnboardingPageFragmentListener listener) {
        pageListener = listener;
    }

    @Override
    public void onNext() {
        // Without a listener the press is ignored. On the last page it requests completion with
        // false; on any other page it moves to the next page.
        if (pageListener != null) {
            if (isLast) {
                pageListener.onCompleteRequested(false);
            } else {
                pageListener.next();
            }
        }
    }

    @Override
    public void onPlayVideo() {
        // nothing to do
    }

    @Override
    public void onActionClicked() {
        // nothing to do
    }

    @Override
    public void onBack() {
        if (pageListener != null) {
            pageListener.onPreviousRequested();
        }
    }

    public void setupViews() {
        // loadArguments must come first, because bindWalletLink reads healthWalletLink, which is
        // null until then, and a null link hides the link container.
        loadArguments();
        bindTexts();
        applyTheme();
        bindWalletLink();
    }

    public void loadArguments() {
        Bundle args = getArguments();
        // With no bundle, the field defaults stay in place and patientContext and healthWalletLink
        // remain null.
        if (args != null) {
            patientContext = args.getParcelable("Onboarding_PatientContext");
            canGoBack = args.getBoolean("Onboarding_CanGoBack");
            isLast = args.getBoolean("Onboarding_IsLast");
            healthWalletLink = (ResourceLink)args.getSerializable(KEY_HEALTH_WALLET_LINK);
        }
    }

    protected void bindTexts() {
        titleText.setText(getString(R.string.wp_infection_control_wallet_export_required_title));
        requiredText.setText(getString(R.string.wp_infection_control_wallet_export_required_description));
        definitionTitle.setText(getString(R.string.wp_infection_control_wallet_export_definition_title));
        definitionText.setText(getString(R.string.wp_infection_control_wallet_export_definition_text));
        descriptionRow.setText(getString(R.string.wp_infection_control_wallet_export_definition_row_description));
        shareRow.setText(getString(R.string.wp_infection_control_wallet_export_definition_row_share));
        storeRow.setText(getString(R.string.wp_infection_control_wallet_export_definition_row_store));
        // Layout is requested again because the new texts can change the rows' sizes.
        rootView.requestLayout();
    }

    private void bindWalletLink() {
        // A missing link, or one with a blank name or URL, hides the link container and leaves no
        // click listener.
        if (healthWalletLink == null ||
                StringUtils.isBlank(healthWalletLink.getName()) ||
                StringUtils.isBlank(healthWalletLink.getUrl())) {
            vciContainer.setVisibility(View.GONE);
            return;
        }

        String name = healthWalletLink.getName();

        vciLink.setText(name);
        // The content description wraps the link name in an accessibility note, so screen readers
        // announce more than the bare name.
        vciLink.setContentDescription(getString(R.string.wp_infection_control_external_onboarding_link_accessibility_note, name));

        vciLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open same url when they click the link
                WebUtil.openInBrowser(getActivity(), healthWalletLink.getUrl());
            }
        });
    }

    /**
     * With no theme, every color stays as the layout sets it and the icon is not mirrored, because
     * the right-to-left check comes after this return.
     */
    protected void applyTheme() {
        IPETheme theme = ContextProvider.getTheme();
        if (theme == null) {
            return;
        }

        rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

        int headerTextColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
        titleText.setTextColor(headerTextColor);
        definitionTitle.setTextColor(headerTextColor);

        int linkColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR);
        vciLink.setTextColor(linkColor);
        vciLinkIcon.setColorFilter(linkColor);
        if(LocaleUtil.isRightToLeft(getContext())) {
            // In right-to-left locales the icon is flipped horizontally by a scale of -1 so it
            // follows the reading direction.
            vciLinkIcon.setScaleX(-1);
        }
    }

    /**
     * This and the two title methods are protected hooks that onCreateView reads once when it
     * builds the view.
     */
    protected OnboardingNavigationControlView.OnboardingNavButtonType getNavButtonType() {
        return OnboardingNavigationControlView.OnboardingNavButtonType.NEXT;
    }

    protected String getCompleteTitle(){
        return getResources().getString(R.string.wp_core_onboarding_complete);
    }

    protected String getNextTitle(){
        return getResources().getString(R.string.wp_core_onboarding_next);
    }
}
