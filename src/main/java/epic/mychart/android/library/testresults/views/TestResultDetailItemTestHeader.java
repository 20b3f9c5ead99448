/*
 * Builds the header shown above one test in a result detail screen: a constructor inflates a fixed
 * layout and caches its child views, and bind then fills them from a TestResultDetail. bind shows
 * or hides the ordered-by, specimen and result-date lines, and calls bindPreText for optional
 * custom pre-text. It calls bindExternalSource to show one of two organization banners, then
 * decides whether inline education appears by comparing the patient or encounter host URL with the
 * bridge URL. Accessibility descriptions are set last, from the text gathered along the way. A
 * line hidden by one bind call is never made visible again by a later one, so each view is meant
 * to be bound once.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestResultHelper;
import epic.mychart.android.library.testresults.listeners.TestResultListener;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.lang.ref.WeakReference;

/**
 * Header view for a single test in the test result detail.
 */
public class TestResultDetailItemTestHeader extends LinearLayout {

    private LinearLayout preTextContainer;
    private TextView preText;
    private Button showMoreButton;
    private TextView nameText;
    private TextView orderedByText;
    private TextView collectionInfoText;
    private TextView resultedOnText;
    private View externalContainer;
    private ImageView externalDataIcon;
    private TextView receivedFromText;
    private View dxrContainer;
    private ImageView dxrDataIcon;
    private TextView dxrReceivedFromText;
    private TextView dxrWarningText;

    /**
     * Held weakly so this header does not keep the listener alive. It stays null when built from
     * XML or given a null listener, and then pre-text taps are ignored.
     */
    private WeakReference<TestResultListener> listener;

    /**
     * Constructor for views created in code; the listener receives the show-more tap on the
     * pre-text.
     */
    public TestResultDetailItemTestHeader(Context context, TestResultListener l) {
        super(context);
        if (l != null) {
            listener = new WeakReference<>(l);
        }
        initViews(context);
    }

    /**
     * XML inflation constructor: no listener is ever set through this path, so the pre-text tap
     * handler finds none and does nothing.
     */
    public TestResultDetailItemTestHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Inflating with this view as the root attaches the layout's children directly to this
     * LinearLayout. The lookups also fill the fields declared further down (inlineEducation,
     * nameContainer, spacer, infoContainer), and bind relies on every one of them.
     */
    private void initViews(Context context) {
        View view = LinearLayout.inflate(context, getItemLayoutId(), this);
        preTextContainer = view.findViewById(R.id.wp_testdetail_pretext_container);
        preText = view.findViewById(R.id.wp_testdetail_pretext);
        showMoreButton = view.findViewById(R.id.wp_testdetail_pretext_showmorebutton);
        nameText = view.findViewById(R.id.wp_testdetail_name);
        orderedByText = view.findViewById(R.id.wp_testdetail_ordered_by);
        collectionInfoText = view.findViewById(R.id.wp_testdetail_collection_info);
        resultedOnText = view.findViewById(R.id.wp_testdetail_resulted_on);
        externalContainer = view.findViewById(R.id.wp_external_container);
        receivedFromText = view.findViewById(R.id.wp_testdetail_received_from);
        externalDataIcon = view.findViewById(R.id.wp_external_data_icon);
        dxrContainer = view.findViewById(R.id.wp_external_dxr_container);
        dxrReceivedFromText = view.findViewById(R.id.wp_testdetail_dxr_received_from);
        dxrDataIcon = view.findViewById(R.id.wp_external_dxr_data_icon);
        dxrWarningText = view.findViewById(R.id.wp_testdetail_dxr_warning);
        inlineEducation = view.findViewById(R.id.wp_testdetail_inlineeducation);
        nameContainer = view.findViewById(R.id.wp_testdetail_name_container);
        spacer = view.findViewById(R.id.spacer);
        infoContainer = view.findViewById(R.id.wp_testdetail_info);

        // Without a theme, the name keeps the color given by the layout.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            nameText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    private int getItemLayoutId() {
        return R.layout.wp_tes_test_detail_item_header;
    }

    /**
     * A banner appears only when the organization is external and its name is not blank.
     * Dxr-linked organizations get the tinted Dxr container, whose warning text has the
     * organization name formatted in; any other link type gets the plain external container. Each
     * branch hides the other container, so at most one banner is visible.
     */
    private void bindExternalSource(TestResultDetail detail) {
        if (detail.getOrganization().isExternal() && !StringUtils.isBlank(detail.getOrganization().getOrganizationName())) {

            if (detail.getOrganization().getLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr) {
                externalContainer.setVisibility(GONE);
                dxrContainer.setVisibility(VISIBLE);

                IPETheme theme = ContextProvider.getTheme();
                if (theme != null) {
                    dxrContainer.setBackgroundColor(theme.getBrandedColor(getContext(),
                            IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
                }

                dxrReceivedFromText.setText(detail.getOrganization().getOrganizationName());
                CommunityUtil.loadOrganizationImage(getContext(), detail.getOrganization(), dxrDataIcon);
                dxrWarningText.setText(getContext().getString(
                        R.string.wp_community_organization_dxr_warning, detail.getOrganization().getOrganizationName()));
            } else {
                dxrContainer.setVisibility(GONE);
                externalContainer.setVisibility(VISIBLE);

                receivedFromText.setText(detail.getOrganization().getOrganizationName());
                CommunityUtil.loadOrganizationImage(getContext(), detail.getOrganization(), externalDataIcon);
                // Accessibility focus goes to the whole container instead of its text and icon
                externalContainer.setFocusable(true);
                externalContainer.setFocusableInTouchMode(true);
                externalContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                externalContainer.setContentDescription(detail.getOrganization().getOrganizationName());
                receivedFromText.setFocusable(false);
                receivedFromText.setFocusableInTouchMode(false);
                receivedFromText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                externalDataIcon.setFocusable(false);
                externalDataIcon.setFocusableInTouchMode(false);
                externalDataIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }

        } else {
            // For an internal organization, or an external one with a blank name, both banners are
            // hidden.
            externalContainer.setVisibility(GONE);
            dxrContainer.setVisibility(GONE);
        }
    }

    /**
     * The pre-text comes from the custom string lookup, not from the detail, so every test shows
     * the same text. The detail is only used to skip it for external organizations.
     */
    private void bindPreText(final TestResultDetail detail) {
        final String preTextString = CustomStrings.lookupString(getContext(), CustomStrings.StringType.TEST_RESULTS_PRE_TEXT);
        final boolean hasPreText = !StringUtils.isBlank(preTextString);
        boolean includePreText = !detail.getOrganization().isExternal();
        if (hasPreText && includePreText) {
            preText.setText(preTextString);
            showMoreButton.setText(R.string.wp_generic_show_more);

            IPETheme theme = ContextProvider.getTheme();
            if (theme != null) {
                showMoreButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR));
            }
            // Whether the text is ellipsized is known only after layout, so the check runs in a
            // global layout listener. The listener is never removed, so every layout pass of the
            // tree re-checks it and resets the button and click handlers to match.
            preText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (UiUtil.isEllipsized(preText)) {
                        showMoreButton.setVisibility(VISIBLE);

                        // One handler serves both the container and the button. It shows the full
                        // pre-text through the listener's showMessageAlert.
                        View.OnClickListener clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A listener that has already been collected makes get()
                                // return null, and the tap is then ignored.
                                TestResultListener l = listener != null ? listener.get() : null;
                                if (l != null) {
                                    l.showMessageAlert(preTextString);
                                }
                            }
                        };
                        preTextContainer.setOnClickListener(clickListener);
                        showMoreButton.setOnClickListener(clickListener);
                    } else {
                        // When the text fits, the button is hidden and both handlers are cleared,
                        // so taps do nothing.
                        showMoreButton.setVisibility(GONE);
                        preTextContainer.setOnClickListener(null);
                        showMoreButton.setOnClickListener(null);
                    }
                }
            });
        } else {
            // Blank pre-text, or an external organization, hides the whole pre-text area,
            // including the button.
            preTextContainer.setVisibility(GONE);
        }
    }

    /**
     * Declared here but filled by initViews during construction.
     */
    private InlineEducationView inlineEducation;
    private LinearLayout infoContainer;
    private ConstraintLayout nameContainer;
    private View spacer;

    /**
     * detail must not be null, because its organization is read without a check. context may be
     * null, and then inline education is hidden. componentHost and activity are used only by the
     * inline education view.
     */
    public void bind(final TestResultDetail detail, IComponentHost componentHost, FragmentActivity activity, String bridgeUrl, PatientContext context) {
        bindPreText(detail);
        // This local String shadows the nameText field; this.nameText is the TextView. The string
        // is later extended with the education accessibility text and becomes the name container's
        // description.
        String nameText = detail.getName();

        // Collects the text of each shown line, in the order ordered-by, specimen summary, result
        // date, appended with no separator. It becomes the description of the info container.
        String headerDescription = "";

        this.nameText.setText(nameText);

        if (!StringUtils.isBlank(detail.getOrderedBy())) {
            orderedByText.setText(getContext().getString(R.string.wp_testdetail_orderedby, detail.getOrderedBy()));
            headerDescription = orderedByText.getText().toString();
        }
        else {
            orderedByText.setVisibility(GONE);
        }

        String specimenSummary = TestResultHelper.buildSpecimenSummary(getContext(), detail);
        if (!StringUtils.isBlank(specimenSummary)) {
            collectionInfoText.setText(specimenSummary);
            headerDescription += collectionInfoText.getText();
        }
        else {
            collectionInfoText.setVisibility(GONE);
        }

        if (detail.getResultDate() != null) {
            resultedOnText.setText(getContext().getString(R.string.wp_testdetail_resultedon,
                    DateUtil.formatDate(getContext(), detail.getResultDate())));
            headerDescription += resultedOnText.getText();
        }
        else {
            resultedOnText.setVisibility(GONE);
        }
        bindExternalSource(detail);

        // An EncounterContext always uses its encounter's Interconnect URL and never falls back to
        // the patient, so it is left empty when the encounter is null. Any other context uses the
        // patient's URL, and hostId stays empty if the patient or context is null.
        String hostId = "";
        EncounterContext encounterContext = context instanceof EncounterContext ? (EncounterContext) context : null;
        if (encounterContext != null) {
            if (encounterContext.getEncounter() != null) {
                hostId = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
            }
        } else if(context != null && context.getPatient()!=null) {
            hostId = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
        }
        if(context != null && detail.isAvailable()) {
            // Inline education only when the host is unknown or matches the bridge URL
            if (StringUtilities.isEmpty(hostId) ||StringUtilities.equalsIgnoreCaseNullSafe(hostId, bridgeUrl)) {
                // bindToActivity reports whether education could be bound. When it could, tapping
                // the name container loads it, and the spacer is shown along with it.
                if (inlineEducation.bindToActivity(detail, componentHost, context, encounterContext, activity)) {
                    final InlineEducationView footerView = inlineEducation;
                    nameContainer.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            footerView.loadEducation();
                        }
                    });
                    // Appending the education's accessibility text means a screen reader
                    // announcing the name also hears that education is available.
                    nameText += footerView.getAccessibilityText();
                    inlineEducation.setVisibility(VISIBLE);
                    spacer.setVisibility(VISIBLE);
                } else {
                    inlineEducation.setVisibility(GONE);
                    spacer.setVisibility(GONE);
                }
            }
        }
        else {
            inlineEducation.setVisibility(GONE);
            spacer.setVisibility(GONE);
        }

        // Set after all optional lines and education are resolved, so the descriptions contain
        // only text that was actually bound.
        infoContainer.setContentDescription(headerDescription);
        nameContainer.setContentDescription(nameText);
    }
}
