/*
 * Renders one patient's COVID status card as a FrameLayout whose layout is inflated once in the
 * constructor and filled in later by bind(). bind() stores the status, patient context, theme,
 * read-only flag and callbacks, derives permission flags from the patient's security points, then
 * calls applyTheme() and populate() in that order. populate() shows or hides each section: the
 * prelogin banner, the vaccine, test and screening rows, the history and screening links, the
 * resource links, the H2G error banner and the quick access options. Quick access changes go
 * through a web service whose callbacks reset the toggle, and the video card's visibility follows
 * VideoResponse updates observed through this class's onChanged. Most click handlers read status,
 * patientContext or listener, so bind() must run before the user can interact with the view.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.core.ui.H2GErrorBannerView;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.ui.VideoCardView;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.covid.CovidBarcodeFragmentFactory;
import com.brivitra.patientengagement.infectioncontrol.callbacks.InfectionControlCallbacks;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlWebServiceProvider;
import com.brivitra.patientengagement.infectioncontrol.models.HealthCardUnavailableBannerType;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.ResourceLink;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

import java.util.List;

/**
 * View for displaying COVID-19 status details.
 */
public class CovidStatusDetails extends FrameLayout implements H2GErrorBannerView.IH2GErrorBannerListener, Observer<VideoResponse> {

    private ViewGroup preloginBannerHolder;
    private ViewGroup scrollView;
    private View enablePreloginBanner;
    private ActionButton preloginDismissButton;
    private ActionButton preloginLearnMoreButton;
    private PersonImageView patientPhoto;
    private TextView patientName;
    private TextView patientDob;
    private LinearLayout detailRows;
    private ScreeningStatusDetailRow screeningRow;
    private VaccineStatusDetailRow vaccineRow;
    private TestStatusDetailRow testRow;
    private View screeningLinkDivider;
    private LinearLayout screeningLink;
    private TextView screeningLinkText;
    private ImageView screeningLinkImage;
    private LinearLayout viewHistoryLink;
    private ImageView viewHistoryLinkImage;
    private TextView viewHistoryLinkText;

    private VideoCardView videoCard;

    private LinearLayout quickAccessOptions;
    private View quickAccessDivider;
    private TextView quickAccessHeader, quickAccessLabel;
    private SwitchCompat quickAccessToggle, statusPreviewToggle;
    private LinearLayout statusPreviewContainer, quickAccessContainer;
    private ImageLoaderImageView quickAccessIcon;
    private TextView resourcesHeader;
    private RecyclerView resourcesList;
    private H2GErrorBannerView h2gErrorBanner;
    
    private View rootView;
    
    private PatientCovidStatus status;
    private PatientContext patientContext;
    private IPETheme theme;
    private boolean isReadOnly;
    private boolean showVaccineDetails = false;
    private boolean hasCovidHistory, hasQuestionnaire, hasImmunizations;
    private InfectionControlCallbacks listener;
    private boolean h2gBannerDismissed;
    private List<ResourceLink> resourceLinks;

    /**
     * Adapter over the resourceLinks field rather than over a list of its own. populate() assigns
     * that field from the status and calls notifyDataSetChanged, so the rows always reflect the
     * most recently bound status.
     */
    private RecyclerView.Adapter<ResourceLinkViewHolder> resourcesAdapter = new RecyclerView.Adapter<ResourceLinkViewHolder>() {

        @Override
        public void onBindViewHolder(ResourceLinkViewHolder holder, int position) {
            final ResourceLink link = resourceLinks.get(position);
            holder.linkText.setText(link.getName());
            // In right-to-left locales the link icon is mirrored horizontally with a scaleX of -1,
            // so the arrow points along the reading direction.
            if (LocaleUtil.isRightToLeft(getContext())) {
                holder.linkIcon.setScaleX(-1f);
            }
            holder.linkIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_covid_link_external_ax_notice));
            holder.linkIcon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.wp_Grey69, null));
            // Each tap builds a view intent for the link's URL. Any exception from startActivity,
            // such as no installed app being able to handle the URL, is caught and shown as a long
            // toast instead of propagating.
            holder.linkContainer.setOnClickListener(v -> {
                Context context = getContext();
                Intent intent = IntentUtil.createViewIntent(link.getUrl());
                try {
                    context.startActivity(intent);
                }
                catch (Exception e) {
                    ToastUtil.makeText(context,
                            getResources().getString(R.string.wp_infection_control_covid_link_failed), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public ResourceLinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The RecyclerView attaches item views itself, so attachToRoot is false here and the
            // parent is passed only for layout params.
            LinearLayout linkContainer = (LinearLayout) LayoutInflater.from(CovidStatusDetails.this.getContext()).inflate(R.layout.covid_resource_link, parent, false);
            return new ResourceLinkViewHolder(linkContainer);
        }

        @Override
        public int getItemCount() {
            return resourceLinks.size();
        }
    };

    /**
     * The only constructor. It inflates the layout and caches child views but shows no data until
     * bind() is called.
     */
    public CovidStatusDetails(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * The link is only made visible when a listener exists, because its click handler calls
     * listener.onDismiss(). With a null listener the link keeps whatever visibility it already
     * had.
     */
    private void showScreeningLink() {
        if (listener == null) {
            return;
        }
        screeningLink.setVisibility(VISIBLE);
        screeningLinkDivider.setVisibility(VISIBLE);
        screeningLink.setOnClickListener(v -> listener.onDismiss());
    }

    private void populate() {
        updatePreloginBanner();
        loadQrCode();

        // The display name is set every time, while the date of birth row is hidden when the
        // status carries no date.
        patientName.setText(status.getPatientDisplayName());
        if (status.getPatientDob() != null) {
            String dob = DateUtil.formatDate(status.getPatientDob(),
                    DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
            patientDob.setText(getResources().getString(R.string.wp_infection_control_dateofbirth_label, dob));
            patientDob.setContentDescription(getResources()
                    .getString(R.string.wp_infection_control_dateofbirth_accessibility_label, dob));
        }
        else {
            patientDob.setVisibility(GONE);
        }

        // Rows are rebuilt on every populate(), so clearing them first stops repeated bind() calls
        // from stacking duplicate rows.
        detailRows.removeAllViews();

        // Rows are added in a fixed order: vaccine, then test, then screening. Each row's bottom
        // divider depends on whether a later row follows. For example, with immunization rights
        // and a vaccine status but no lab history and no screening link, only the vaccine row is
        // added, and it has no divider.
        boolean hasScreeningRow = hasCovidHistory;
        boolean hasScreeningLink = hasQuestionnaire && status.hasScreeningLink() && !isReadOnly;
        boolean hasVaccineRow = hasImmunizations && status.hasVaccineStatus();

        if (hasVaccineRow) {
            addVaccineRow(status, hasScreeningRow || hasScreeningLink);
        }

        if (hasScreeningRow) {
            addTestRow(status, hasScreeningLink);
        }

        // The screening row and the screening link appear together. When there is no link, both
        // the link and its divider are hidden explicitly, because an earlier bind may have shown
        // them.
        if (hasScreeningLink) {
            addScreeningRow(status);
            showScreeningLink();
        }
        else {
            screeningLink.setVisibility(GONE);
            screeningLinkDivider.setVisibility(GONE);
        }

        // Because && binds tighter than ||, this reads as (lab history and a resulted test) or
        // (screening link and at least one previous screening submission). For example, a patient
        // with a resulted test but no screening rights still gets the history link.
        boolean showCovidScreening = hasCovidHistory
                && status.hasResultedTest()
                || hasScreeningLink
                && status.getPreviousScreeningSubmissions() != null
                && !status.getPreviousScreeningSubmissions().isEmpty();

        // The history link is hidden in read-only mode and when there is nothing to show. It is
        // made visible only when a listener exists, since tapping it calls listener.onReload().
        if (!showCovidScreening || isReadOnly) {
            viewHistoryLink.setVisibility(GONE);
        }
        else {
            if (listener != null) {
                viewHistoryLink.setOnClickListener((view) -> listener.onReload());
                viewHistoryLink.setVisibility(VISIBLE);
            }
            else {
                viewHistoryLink.setVisibility(GONE);
            }
        }

        // The adapter reads this same field, so it is assigned before notifyDataSetChanged runs.
        // When the list is empty or the view is read-only, both the header and the list are
        // hidden.
        resourceLinks = status.getResourceLinks();
        if (resourceLinks.isEmpty() || isReadOnly) {
            resourcesHeader.setVisibility(GONE);
            resourcesList.setVisibility(GONE);
        }
        else {
            resourcesAdapter.notifyDataSetChanged();
        }

        // The H2G error banner appears only in read-only mode, when at least one organization is
        // listed and the banner has not been dismissed. Its text takes the plural form for the
        // number of organizations and names only the first one. For example, three organizations
        // select the plural form and show the first organization's name.
        List<PEOrganizationInfo> orgInfoErrorResponse = status.getOrganizationInfoList();
        if (isReadOnly && orgInfoErrorResponse != null && orgInfoErrorResponse.size() > 0 && !h2gBannerDismissed) {
            String orgName = orgInfoErrorResponse.get(0).getOrganizationName();
            h2gErrorBanner.setBannerText(getResources().getQuantityString(R.plurals.wp_infection_control_covid_status_h2g_error, orgInfoErrorResponse.size(), orgName));
            h2gErrorBanner.setVisibility(VISIBLE);
        }
        else {
            h2gErrorBanner.setVisibility(GONE);
        }

        // Quick access options exist only in editable mode; read-only mode hides the whole block.
        if (!isReadOnly) {
            updateQuickAccessOptions();
        }
        else {
            quickAccessOptions.setVisibility(GONE);
        }
    }

    /**
     * Builds a fresh screening row on every populate() and stores it in the field. In read-only
     * mode the row's expansion is toggled once, immediately after it is added.
     */
    private void addScreeningRow(PatientCovidStatus status) {
        ScreeningStatusDetailRow screeningRow = new ScreeningStatusDetailRow(getContext());
        screeningRow.setScreeningStatus(status, theme);
        this.screeningRow = screeningRow;

        detailRows.addView(screeningRow);
        if (isReadOnly) {
            this.screeningRow.toggleExpanded();
        }
    }

    private int getLayoutId() {
        return R.layout.covid_status_details;
    }

    /**
     * Returns false when no MyChartRef component is registered. Otherwise it returns whether that
     * component reports a passcode as set. The result seeds the status preview toggle.
     */
    private boolean getPreloginCovidSwitchValue(){
        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (api == null) {
            return false;
        }

        return api.isMyChartRefPasscodeSet();
    }

    /**
     * Builds the test row and gives it a bottom divider only when a screening row will follow it.
     * In read-only mode its expansion is toggled once, just like the screening row.
     */
    private void addTestRow(PatientCovidStatus status, boolean bottomDivider) {
        TestStatusDetailRow testRow = new TestStatusDetailRow(getContext());
        testRow.setTestResult(status, bottomDivider, theme);
        this.testRow = testRow;

        detailRows.addView(testRow);
        if (isReadOnly) {
            this.testRow.toggleExpanded();
        }
    }

    /**
     * The vaccine row is built with the patient context and listener, so its own actions can reach
     * the host.
     */
    private void addVaccineRow(PatientCovidStatus status, boolean displayBottomDivider) {
        VaccineStatusDetailRow vaccineRow = new VaccineStatusDetailRow(getContext(), patientContext, listener);
        vaccineRow.bindStatus(status, displayBottomDivider, theme, showVaccineDetails, isReadOnly);
        this.vaccineRow = vaccineRow;

        detailRows.addView(vaccineRow);

        // The row is opened with expand() instead of a toggle. This happens in read-only mode, or
        // when the status carries a health card banner other than NoBanner and hasHealthCard
        // returns true for this patient.
        boolean hasImmunizationBanner = status.getVaccinationHealthCardBanner() != null && status.getVaccinationHealthCardBanner() != HealthCardUnavailableBannerType.NoBanner;
        boolean isHealthCardPrompt = hasImmunizationBanner && InfectionControlUtilities.hasHealthCard(status, patientContext);
        if (isReadOnly || isHealthCardPrompt) {
            vaccineRow.expand();
        }
    }

    private void initViews(Context context) {
        // Passing this view as the root attaches the inflated layout to it, and View.inflate then
        // returns that root, so rootView refers to this view.
        rootView = FrameLayout.inflate(context, getLayoutId(), this);

        preloginBannerHolder = rootView.findViewById(R.id.wp_covid_status_enable_prelogin_banner_holder);
        enablePreloginBanner = rootView.findViewById(R.id.wp_covid_status_enable_prelogin_banner);
        // The two prelogin buttons are looked up inside the banner and null-checked, so the view
        // still builds when the layout lacks them. Either button hides the banner whether or not a
        // listener is set. Dismiss first calls listener.onFailed(), and Learn More first calls
        // listener.onSaved().
        preloginDismissButton = enablePreloginBanner.findViewById(R.id.wp_covid_status_enable_prelogin_dismiss_button);
        preloginLearnMoreButton = enablePreloginBanner.findViewById(R.id.wp_covid_status_enable_prelogin_learnmore_button);
        if (preloginDismissButton != null) {
            preloginDismissButton.setStyle(ActionButton.ButtonStyle.TERTIARY);
            preloginDismissButton.setOnClickListener((v) -> {
                if (listener != null) {
                    listener.onFailed();
                }
                preloginBannerHolder.setVisibility(GONE);
            });
        }
        if (preloginLearnMoreButton != null) {
            preloginLearnMoreButton.setStyle(ActionButton.ButtonStyle.NEUTRAL_PRIMARY);
            preloginLearnMoreButton.setOnClickListener((v) -> {
                if (listener != null) {
                    listener.onSaved();
                }
                preloginBannerHolder.setVisibility(GONE);
            });
        }

        scrollView = rootView.findViewById(R.id.wp_covid_status_content_root);
        patientPhoto = rootView.findViewById(R.id.wp_covid_status_card_patient_photo);
        patientName = rootView.findViewById(R.id.wp_covid_status_card_patient_name);
        patientDob = rootView.findViewById(R.id.wp_covid_status_card_patient_dob);
        detailRows = rootView.findViewById(R.id.wp_covid_status_detail_rows);
        viewHistoryLink = rootView.findViewById(R.id.wp_covid_status_view_history_link);
        viewHistoryLinkImage = rootView.findViewById(R.id.wp_covid_status_view_history_link_image);
        viewHistoryLinkText = rootView.findViewById(R.id.wp_covid_status_view_history_link_text);
        screeningLinkDivider = rootView.findViewById(R.id.wp_covid_status_screening_link_divider);
        screeningLink = rootView.findViewById(R.id.wp_covid_status_screening_link);
        screeningLinkText = rootView.findViewById(R.id.wp_covid_status_screening_link_text);
        screeningLinkImage = rootView.findViewById(R.id.wp_covid_status_screening_link_image);
        videoCard = rootView.findViewById(R.id.wp_video_card_container);
        // The video card gets a component host only when the context implements IComponentHost.
        if (getContext() instanceof IComponentHost) {
            videoCard.setComponentHost((IComponentHost) getContext());
            if (patientContext != null && patientContext.getOrganization() != null) {
                videoCard.applyTheme(patientContext.getOrganization().getTheme());
            }
        }

        quickAccessOptions = rootView.findViewById(R.id.wp_covid_status_quick_access_options);
        quickAccessDivider = rootView.findViewById(R.id.wp_quick_access_menu_divider);
        quickAccessHeader = rootView.findViewById(R.id.wp_covid_quick_access_header);
        quickAccessLabel = rootView.findViewById(R.id.wp_covid_status_quick_access_label);
        quickAccessToggle = rootView.findViewById(R.id.wp_covid_status_quick_access_toggle);
        statusPreviewToggle = rootView.findViewById(R.id.wp_covid_status_enable_status_preview_toggle);
        statusPreviewContainer = rootView.findViewById(R.id.wp_covid_status_enable_status_preview_container);
        quickAccessContainer = rootView.findViewById(R.id.wp_covid_status_quick_access_container);
        quickAccessIcon = rootView.findViewById(R.id.wp_covid_quick_access_icon);
        resourcesHeader = rootView.findViewById(R.id.wp_covid_status_resources_list_header);
        resourcesList = rootView.findViewById(R.id.wp_covid_status_resources_list);
        // The adapter is attached before any data exists, and a vertical LinearLayoutManager lays
        // out the links.
        resourcesList.setAdapter(resourcesAdapter);
        resourcesList.setLayoutManager(new LinearLayoutManager(getContext()));

        h2gErrorBanner = rootView.findViewById(R.id.wp_covid_status_h2g_banner);
        // This view receives the banner's tap and dismiss events through onBannerTapped and
        // onDismissClicked.
        h2gErrorBanner.setListener(this);
    }

    /**
     * When bind() supplied no theme, the one from ContextProvider is stored in the field. bind()
     * calls this before populate(), so the detail rows and prelogin banner built afterwards use
     * the same fallback theme.
     */
    private void applyTheme() {
        if (theme == null) {
            theme = ContextProvider.getTheme();
        }

        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

            // One tint color is applied to both the history and screening links, covering their
            // text and their arrow images.
            int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            viewHistoryLinkText.setTextColor(tintColor);
            viewHistoryLinkImage.setColorFilter(tintColor);
            screeningLinkText.setTextColor(tintColor);
            screeningLinkImage.setColorFilter(tintColor);

            int curHeaderColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
            resourcesHeader.setTextColor(curHeaderColor);
            quickAccessHeader.setTextColor(curHeaderColor);
        }
    }

    private void loadQrCode() {
        // The processor tints the QR bitmap with the patient's color before it is displayed, and
        // leaves it untinted when there is no patient. A white circle image is then loaded into
        // the secondary icon, which overlays it.
        quickAccessIcon.loadImage(new LocalImageDataSource(getContext(), R.drawable.qr_code), null, null, null, new ImageLoaderImageView.IImageProcessor() {

            @Override
            public Drawable process(BitmapDrawable bitmapDrawable) {
                if (patientContext.getPatient() != null) {
                    UiUtil.tintDrawable(bitmapDrawable, patientContext.getPatient().getColor(getContext()));
                }
                return bitmapDrawable;
            }
        });
        quickAccessIcon.setVisibility(VISIBLE);

        ImageLoaderImageView quickAccessForeground = rootView.findViewById(R.id.wp_covid_quick_access_secondary_icon);
        quickAccessForeground.loadImage(new LocalImageDataSource(getContext(), R.drawable.covid_status_white_circle_background), null, null, null, null);
        quickAccessForeground.setVisibility(VISIBLE);
    }

    private void updatePreloginBanner() {
        // The banner shows only in editable mode and only when shouldPromptCovidOnboarding agrees
        // for this patient and status. Its inner background is recolored only when it is a
        // GradientDrawable; any other drawable keeps its own color.
        if (!isReadOnly && InfectionControlUtilities.shouldPromptCovidOnboarding(patientContext, status)) {
            preloginBannerHolder.setVisibility(VISIBLE);

            final IPETheme theme = this.theme;
            if (theme != null) {
                preloginBannerHolder.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
                Drawable backgroundDrawable = enablePreloginBanner.getBackground();
                if (backgroundDrawable instanceof GradientDrawable) {
                    ((GradientDrawable)backgroundDrawable).setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
                }
            }
        }
        else {
            preloginBannerHolder.setVisibility(GONE);
        }
    }

    private void updateQuickAccessToggle(){
        // The container is disabled for the whole request so repeated taps cannot send overlapping
        // updates. It is re-enabled in both the success and the error callback.
        quickAccessContainer.setEnabled(false);
        // The checked state is captured once and sent to the server. The callbacks work from this
        // captured value: success sets the toggle to !checked, and error restores checked. For
        // example, if the toggle was on at the call, success turns it off and an error leaves it
        // on.
        final boolean checked = quickAccessToggle.isChecked();
        WebService<Void> webservice = (WebService<Void>) InfectionControlWebServiceProvider.getInstance().updateDisplayOptions(patientContext, checked);
        webservice.setCompleteListener(new OnWebServiceCompleteListener<Void>() {

            @Override
            public void onWebServiceComplete(Void webServiceResult) {
                quickAccessToggle.setChecked(!checked);
                if(AccessibilityUtil.isAccessibilityEnabled(getContext())) {
                    quickAccessToggle.announceForAccessibility(quickAccessToggle.getText());
                }
                quickAccessContainer.setEnabled(true);

                // After a successful update, the home page is shown when a HomePage component is
                // registered and the view still has a context.
                final IHomePageComponentAPI api = ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
                if (getContext() != null && api != null) {
                    api.showHomePage(getContext());
                }
            }
        });

        webservice.setErrorListener(new OnWebServiceErrorListener() {

            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                if(AccessibilityUtil.isAccessibilityEnabled(getContext())) {
                    quickAccessToggle.announceForAccessibility(quickAccessToggle.getText());
                }
                quickAccessToggle.setChecked(checked);
                quickAccessContainer.setEnabled(true);
            }
        });
        webservice.run();
    }

    /**
     * Without an infection control component the whole options block is hidden. Without a
     * MyChartRef component the method returns early and leaves the current visibilities unchanged.
     */
    private void updateQuickAccessOptions() {
        IInfectionControlComponentAPI infectionControlAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        if (infectionControlAPI == null) {
            quickAccessOptions.setVisibility(GONE);
            return;
        }

        IMyChartRefComponentAPI refAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (refAPI == null){
            return;
        }

        // These two flags record which sub-options are shown. The final block uses them to show
        // the block with a divider when both are shown, without one when only one is shown, and to
        // hide the block when neither is.
        boolean prelogi = false, quickAccess = false;
        if (!refAPI.isMyChartRefEnabled()) {
            quickAccessContainer.setVisibility(GONE);
        }
        else if (status.getCovidDisplayOptions() != null) {
            // The toggle shows the inverse of the server's hide flag. For example,
            // isHideQuickAccess false leaves the toggle checked.
            boolean isPublicOptionEnabled = status.getCovidDisplayOptions().isHideQuickAccess();
            quickAccess = true;
            quickAccessOptions.setVisibility(VISIBLE);
            quickAccessToggle.setChecked(!isPublicOptionEnabled);

            quickAccessContainer.setVisibility(VISIBLE);
            quickAccessContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Turning quick access off, while the toggle is checked, first asks for
                    // confirmation. Yes runs the update, and No does nothing. The dialog is only
                    // shown when the context is an AppCompatActivity. Turning it on runs the
                    // update directly.
                    if (quickAccessToggle.isChecked()) {
                        Context context = getContext();
                        // The organization's custom activity title is inserted into both the alert
                        // title and the alert message.
                        String activityTitle = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE);

                        String alertTitle = context.getString(R.string.wp_infection_control_disable_quick_access_alert_title, activityTitle);
                        String alertMessage = context.getString(R.string.wp_infection_control_disable_quick_access_alert_message, activityTitle);
                        AlertUtil.AlertDialogFragment fragment = AlertUtil.createAlert(context, ContextProvider.getTheme(), alertTitle, alertMessage, true);

                        fragment.setPositiveButton(context.getString(R.string.wp_core_generic_yes), (dialog, which) -> updateQuickAccessToggle());
                        fragment.setNeutralButton(getContext().getString(R.string.wp_core_generic_no), null);
                        if (getContext() instanceof AppCompatActivity) {
                            fragment.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), null);
                        }
                    }
                    else {
                        updateQuickAccessToggle();
                    }
                }
            });
        }
        else {
            quickAccessContainer.setVisibility(GONE);
        }

        // Status preview is offered only when the access check returns ACCESS_ALLOWED. Its toggle
        // starts from the MyChartRef passcode state, and a tap hands off to
        // listener.onDisplayOptionsUpdated() instead of changing the toggle here.
        ComponentAccessResult infectionControlAccess = infectionControlAPI.checkInfectionControlVisibility(patientContext);
        if (infectionControlAccess != ComponentAccessResult.ACCESS_ALLOWED) {
            statusPreviewContainer.setVisibility(GONE);
        }
        else {
            prelogi = true;
            quickAccessOptions.setVisibility(VISIBLE);
            statusPreviewToggle.setChecked(getPreloginCovidSwitchValue());

            statusPreviewContainer.setVisibility(VISIBLE);
            statusPreviewContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onDisplayOptionsUpdated();
                }
            });
        }

        if (!prelogi && !quickAccess) {
            quickAccessOptions.setVisibility(GONE);
        }
        else if (prelogi && quickAccess) {
            quickAccessDivider.setVisibility(VISIBLE);
            quickAccessOptions.setVisibility(VISIBLE);
        }
        else {
            quickAccessDivider.setVisibility(GONE);
            quickAccessOptions.setVisibility(VISIBLE);
        }
    }

    /**
     * Lets the host set the status preview toggle from outside, since tapping its container only
     * notifies the listener.
     */
    public void setStatusPreviewChecked(boolean checked) {
        statusPreviewToggle.setChecked(checked);
    }

    /**
     * Sets extra padding at the bottom of the scrollable content when there is another view
     * rendered on top of the layout.
     *
     * @param topmostLayoutWillBeCoveredByHeader Whether the top-most content is covered.
     * @param headerHeight                       The height of the header that covers the content.
     */
    public void setBottomPadding(boolean topmostLayoutWillBeCoveredByHeader, int headerHeight) {
        // The extra padding is the header height plus the double general padding, or 0 when
        // nothing covers the content. For example, a 120 px header with a 32 px double padding
        // gives 152 px.
        int additionalPadding = headerHeight + (int) getResources().getDimension(R.dimen.wp_general_padding_double);
        if (!topmostLayoutWillBeCoveredByHeader) {
            additionalPadding = 0;
        }

        // isShown is true only when the list and all its ancestors are visible. Because of that,
        // this method should be called after populate() has set visibilities; otherwise the
        // padding may land on the wrong view.
        if (resourcesList.isShown()) {
            resourcesList.setPadding(0, 0, 0, additionalPadding);
        }
        else {
            quickAccessOptions.setPadding(0, 0, 0, additionalPadding);
        }
    }

    @Override
    public void onBannerTapped() {
        // The popup title is pluralized by the number of organizations. The popup fragment comes
        // from the HappyTogetherOrgPopup component and is shown with the tag "h2g_error" only when
        // the context is an AppCompatActivity.
        String title = getResources().getQuantityString(R.plurals.wp_infection_control_covid_status_h2g_error_title, status.getOrganizationInfoList().size());
        IH2GOrgPopupComponentAPI h2gComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class);

        DialogFragment infoDialog = h2gComponent.createOrgPopupFragment(status.getOrganizationInfoList(), title, false);

        FragmentManager manager = (getContext() instanceof AppCompatActivity) ? ((AppCompatActivity) getContext()).getSupportFragmentManager() : null;
        if (manager != null) {
            infoDialog.show(manager, "h2g_error");
        }
    }

    @Override
    public void onDismissClicked() {
        // Hides the banner for this display. When accessibility is enabled, a focus event on the
        // patient name is posted 500 ms later rather than sent at once.
        h2gErrorBanner.setVisibility(GONE);
        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            postDelayed(() -> patientName.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED), 500);
        }
    }

    /**
     * Caches the container, text and icon from one covid_resource_link item, so binding does not
     * repeat findViewById calls.
     */
    public static class ResourceLinkViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout linkContainer;
        private TextView linkText;
        private ImageView linkIcon;
    
        public ResourceLinkViewHolder(LinearLayout container) {
            super(container);
            linkContainer = container;

            linkText = container.findViewById(R.id.wp_covid_resource_link_textview);
            linkIcon = container.findViewById(R.id.wp_covid_resource_link_icon);
        }
    }

    /**
     * Exposes the content root container to the host.
     */
    public ViewGroup getScrollView() {
        return scrollView;
    }

    @Override
    public void onChanged(VideoResponse response) {
        if (videoCard.bindResponse(response)) {
            updateScreeningLinkVisibility();
        }
        else {
            videoCard.setVisibility(GONE);
        }
    }

    /**
     * Leaves the video card's visibility unchanged when patientContext or status is still null.
     * Otherwise the card shows only when the patient has a health card and the context has an
     * organization.
     */
    private void updateScreeningLinkVisibility() {
        if (patientContext != null && status != null) {
            if (InfectionControlUtilities.hasHealthCard(status, patientContext)
                    && patientContext.getOrganization() != null) {
                videoCard.setVisibility(VISIBLE);
            }
            else {
                videoCard.setVisibility(GONE);
            }
        }
    }

    /**
     * Stores every argument before doing any work, because applyTheme, populate and the click
     * handlers all read these fields.
     */
    public void bind(PatientCovidStatus patientCovidStatus, PatientContext patientContext, IPETheme pETheme,
                     boolean isReadOnly, InfectionControlCallbacks listener, boolean showVaccineDetails, final CovidBarcodeFragmentFactory fragmentFactory) {
        status = patientCovidStatus;
        this.patientContext = patientContext;
        theme = pETheme;
        this.isReadOnly = isReadOnly;
        this.listener = listener;
        this.showVaccineDetails = showVaccineDetails;
        // The permission flags are derived only when a patient is present. Without a patient they
        // keep their earlier values, which are false on a fresh view.
        if (this.patientContext != null && this.patientContext.getPatient() != null) {
            patientPhoto.setPerson(this.patientContext.getPatient(), 64);
            patientName.setTextColor(this.patientContext.getPatient().getTextColor(getContext()));
            this.hasCovidHistory = InfectionControlUtilities.canViewLabDetails(this.patientContext);
            // The GENERALQUESTIONNAIRE security point gates the screening link, and IMMUNIZATIONS
            // gates the vaccine row.
            this.hasQuestionnaire = this.patientContext.getPatient().hasSecurityPoint("GENERALQUESTIONNAIRE");
            this.hasImmunizations = this.patientContext.getPatient().hasSecurityPoint("IMMUNIZATIONS");
            quickAccessLabel.setText(R.string.wp_infection_control_quick_access_toggle_label);

            // The video is requested only when a fragment factory is given and the organization
            // supports the how-to video feature. The view model is scoped to the activity, so the
            // context must be a FragmentActivity. The observer is tied to the fragment's view
            // lifecycle, so updates stop when that view is destroyed.
            if (fragmentFactory != null && this.patientContext.getOrganization().supportsFeature(SupportedFeature.COVID_CREDENTIALS_HOW_TO_VIDEO)) {
                VideoResponseViewModel videoResponseViewModel = ViewModelProviders.of((FragmentActivity) getContext()).get(VideoResponseViewModel.class);
                videoResponseViewModel.getVideoResponse(this.patientContext, "COVIDCredentialsHowToMobile").observe(fragmentFactory.getViewLifecycleOwner(), this);
            }        
        }


        applyTheme();
        populate();
    }
}
