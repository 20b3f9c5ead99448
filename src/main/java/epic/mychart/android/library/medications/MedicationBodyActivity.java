/*
 * Shows the details of one medication handed over in the launching intent and lets the patient go
 * on to the refill list. onSetupActivity fills the medication, permission and flag fields that
 * every binder later reads, so it must run before prepareContent. prepareContent looks up the
 * shared views and calls bindMedication, which hands off in turn to bindOrganization, bindRefills,
 * bindPharmacy and bindStatus. Views whose data is blank are set to GONE rather than left empty,
 * and warnings are inflated as cards into warningsHolder by createWarningView. The refill button
 * opens MedRefillListActivity with the same medication.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.Date;

public class MedicationBodyActivity extends TitledMyChartActivity
{

    /**
     * Medication read from the "Medication" intent extra. After onSetupActivity its organization
     * is never null, because a missing one is replaced there.
     */
    private Medication medication;
    /**
     * True only when a session is active and the current account has MEDSREFILL access. It is
     * forced false for external medications when the H2G_ENABLED feature is on.
     */
    private boolean refillAllowed;

    private LinearLayout warningsHolder;
    private TextView prescribedDateView;
    private ProviderImageView prescriberImage;
    private TextView refillsView;
    private View pharmacyLayout;
    private TextView receivedFromView;
    private ImageView externalDataIcon;
    /**
     * Icon size in pixels, set in onSetupActivity. It is shared by the call, directions and refill
     * icons.
     */
    private int iconSize;

    /**
     * Read from an intent extra, and false when that extra is absent. When true, the refill button
     * is shown disabled.
     */
    private boolean admittedForRefill;
    /**
     * Chooses the community wording for the duplicate warning, and together with an external
     * organization it turns refills off.
     */
    private boolean h2gEnabled;

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_med_medication_body;
    }

    @Override
    protected boolean hasSession()
    {
        // Together with isSessionRequired, this tells the base activity that no session is needed.
        // Refill access is still checked against Session in onSetupActivity.
        return false;
    }

    @Override
    protected boolean isSessionRequired()
    {
        return false;
    }

    @Override
    public void showSignIn()
    {

    }

    @Override
    protected void prepareContent()
    {
        // The title is the medications-list feature name, not the medication's own name.
        setTitle(BaseFeatureType.MEDICATIONS_LIST.getName(this));

        warningsHolder = findViewById(R.id.wp_medicationbody_warningsholder);
        prescribedDateView = findViewById(R.id.wp_medicationbody_prescribeddate);
        prescriberImage = findViewById(R.id.wp_medicationbody_prescriberimage);
        refillsView = findViewById(R.id.wp_medicationbody_refills);
        pharmacyLayout = findViewById(R.id.wp_medicationbody_pharmacylayout);
        receivedFromView = findViewById(R.id.wp_medication_received_from);
        externalDataIcon = findViewById(R.id.wp_external_data_icon);
        IPETheme theme = ContextProvider.getTheme();
        // With no theme, the container keeps the background from the layout.
        if(theme != null)
        {
            findViewById(R.id.wp_medicationbody_container).setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        // All view fields above must be looked up first, because the binders write into them
        // directly.
        bindMedication(medication);
    }

    @Override
    protected void loadContent()
    {
    }

    public void onRefillButtonClick(View v){
        // Records the click through ThemeUiUtil before navigating away.
        ThemeUiUtil.registerClick(v);
        openRefillList();
    }

    /**
     * Creates a warning card. When help text is given, a help icon is appended and tapping the card shows the help text.
     *
     * @param headerText Text displayed to the left of the icon.
     */
    private View createWarningView(LayoutInflater inflater, String headerText, final String helpText){
        // Inflated with attachToRoot false so the caller decides when to add it. warningsHolder is
        // passed only to supply layout params.
        CardView warningView = (CardView) inflater.inflate(R.layout.wp_med_body_warnings, warningsHolder, false);
        TextView warningText = warningView.findViewById(R.id.wp_medicationbody_warningtext);
        if (!StringUtils.isBlank(helpText)) {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            Drawable mDrawable = AndroidCompat.getDrawableCompat(this, R.drawable.wp_icon_help);
            int imageSize = getResources().getDimensionPixelSize(R.dimen.wp_general_row_icon_small_size);
            // An ImageSpan draws nothing sensible without bounds, so the drawable is sized to the
            // small row-icon dimension first.
            mDrawable.setBounds(0, 0, imageSize, imageSize);
            UiUtil.tintDrawable(mDrawable, AndroidCompat.getColorCompat(this, R.color.wp_text_tertiary));

            // Add the help icon image span
            ImageSpan imageSpan = new ImageSpan(mDrawable, ImageSpan.ALIGN_BASELINE);

            // Two spaces are appended and the span covers only the last one. The icon replaces the
            // second space and one space remains as a gap. For example, "Pending" (7 chars)
            // becomes length 9, and the span covers 8..9.
            builder.append(headerText);
            builder.append("  ");
            builder.setSpan(imageSpan, builder.length() - 1, builder.length(), 0);

            warningText.setText(builder);

            // Only cards that have help text react to taps, by showing that text in a message
            // dialog.
            warningView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DialogHelper.createMessageDialogText(MedicationBodyActivity.this, helpText);
                }
            });
        }
        else {
            warningText.setText(headerText);
        }
        return warningView;
    }

    /**
     * Loads pharmacy information with phone and directions links.
     */
    private void bindPharmacy(final Medication medication) {
        // With no pharmacy at all, the whole pharmacy section is hidden.
        final Pharmacy pharmacy = medication.getPharmacy();
        if (pharmacy != null) {
            TextView pharmacyNameView = findViewById(R.id.wp_medicationbody_pharmacyname);
            SessionUtil.setTextOrHide(pharmacyNameView, pharmacy.getName());

            TextView pharmacyPhoneView = findViewById(R.id.wp_medicationbody_pharmacyphone);
            View pharmacyCallView = findViewById(R.id.wp_medicationbody_pharmacycallbutton);
            TextView pharmacyCallText = pharmacyCallView.findViewById(R.id.wp_medicationbody_pharmacycalltext);
            final String phone = pharmacy.getPhone();
            // A blank phone hides both the number text and the call button. Otherwise both are
            // tinted and wired to dial the same number.
            if (!StringUtils.isBlank(phone)) {
                IPETheme theme = ContextProvider.getTheme();
                if (theme != null) {
                    int tintColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
                    // The call icon is tinted only when a theme exists, so without one the
                    // layout's icon styling stays.
                    ThemeUiUtil.applyIconTint(this, pharmacyCallText, R.drawable.wp_icon_call, iconSize, tintColor);
                }
                pharmacyPhoneView.setText(phone);
                pharmacyPhoneView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        ThemeUiUtil.registerClick(v);
                        SessionUtil.dialPhoneNumber(MedicationBodyActivity.this, phone);
                    }
                });
                pharmacyCallView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        ThemeUiUtil.registerClick(v);
                        SessionUtil.dialPhoneNumber(MedicationBodyActivity.this, phone);
                    }
                });
            } else {
                pharmacyPhoneView.setVisibility(View.GONE);
                pharmacyCallView.setVisibility(View.GONE);
            }

            TextView pharmacyDirectionText = findViewById(R.id.wp_medicationBody_pharmacydirection);
            View pharmacyDirectionView = findViewById(R.id.wp_medicationbody_pharmacydirectionbutton);
            TextView pharmacyDirectionTextView = pharmacyDirectionView.findViewById(R.id.wp_medicationbody_pharmacydirectiontext);
            final String pharmacyAddress = pharmacy.getAddress();
            // A blank address hides both the address text and the directions button. Otherwise
            // both open directions to the address.
            if (!StringUtils.isBlank(pharmacyAddress)) {
                IPETheme theme = ContextProvider.getTheme();
                if (theme != null) {
                    int tintColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
                    ThemeUiUtil.applyIconTint(this, pharmacyDirectionTextView, R.drawable.wp_icon_directions, iconSize, tintColor);
                }
                // The display uses the formatted address, while the click handlers pass the raw
                // address from the pharmacy.
                pharmacyDirectionText.setText(StringUtilities.formatAddress(pharmacyAddress));
                pharmacyDirectionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        ThemeUiUtil.registerClick(v);
                        SessionUtil.openDirections(MedicationBodyActivity.this, pharmacy.getAddress(), "for pharmacy", v);
                    }
                });
                pharmacyDirectionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        ThemeUiUtil.registerClick(v);
                        SessionUtil.openDirections(MedicationBodyActivity.this, pharmacy.getAddress(), "for pharmacy", v);
                    }
                });
            } else {
                pharmacyDirectionText.setVisibility(View.GONE);
                pharmacyDirectionView.setVisibility(View.GONE);
            }

            // This check reads the visibilities set just above, so it must stay after the phone
            // and address steps. The section hides when there is no name and neither link is
            // shown.
            if (StringUtils.isBlank(pharmacy.getName()) && pharmacyDirectionText.getVisibility() == View.GONE && pharmacyPhoneView.getVisibility() == View.GONE) {
                pharmacyLayout.setVisibility(View.GONE);
            }

        } else {
            pharmacyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With a null organization the received-from views keep their layout state. An external
     * organization shows the received-from text and icon, and any other hides both.
     */
    private void bindOrganization(OrganizationInfo organization)
    {
        if(organization == null)
        {
            return;
        }
        if(organization.getExternal())
        {
            receivedFromView.setText(organization.getReceivedFromText());
            receivedFromView.setVisibility(View.VISIBLE);
            externalDataIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            receivedFromView.setVisibility(View.GONE);
            externalDataIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Decides between a refill button, refill status text, or both.
     * MedicationText.bindRefillButton reports whether a button is shown. Refill text goes under
     * the button when there is one, and into refillsView itself when there is not.
     */
    private void bindRefills(Medication medication)
    {
        View refillTextContainer =  findViewById(R.id.wp_medicationbody_refilltextcontainer);
        TextView refillsSubtext = findViewById(R.id.wp_medicationbody_refills_subtext);

        final String refillText = MedicationText.getRefillText(medication, this);
        boolean hasRefillText = !StringUtils.isBlank(refillText);

        // The button may be enabled only when there is no refill text and refills are allowed. For
        // example, any non-blank refill text passes false here even when refillAllowed is true.
        boolean showRefills = MedicationText.bindRefillButton(refillsView, medication, !hasRefillText && refillAllowed, this, admittedForRefill);
        if(hasRefillText){
            if(showRefills){
                refillsSubtext.setVisibility(View.VISIBLE);
                refillsSubtext.setText(refillText);
            }
            else {
                refillsView.setText(refillText);
                // Plain refill color is used only when the medication is not a refill alert and
                // has no refill status. Otherwise the notification color is used.
                if(!MedicationText.isRefillAlert(medication) && (!medication.hasRefillStatus() || medication.getRefillStatus() == null))
                {
                    refillsView.setTextColor(AndroidCompat.getColorCompat(MedicationBodyActivity.this, R.color.wp_refilltextcolor));
                }
                else
                {
                    refillsView.setTextColor(AndroidCompat.getColorCompat(MedicationBodyActivity.this, R.color.wp_notification));
                }
            }
            // Any refill text keeps the container visible, even when no button was bound.
            showRefills = true;
        }

        if(showRefills){
            View refillsFrame = findViewById(R.id.wp_medicationbody_refillsframe);
            TextView refillButtonText = findViewById(R.id.wp_medicationbody_refillbutton_text);

            IPETheme theme = ContextProvider.getTheme();
            if(theme != null){
                refillButtonText.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            }
            //Only set visibilities if the feature is possible.
            if (!refillAllowed || this.medication.getOrganization().getExternal()){
                refillsFrame.setVisibility(View.GONE);
            } else {
                PatientAccess patientAccess = Session.getCurrentPatientAccess();
                // Disable the button for admitted patients or medications that can't be refilled.
                if ((patientAccess != null && patientAccess.isAdmitted()) || (admittedForRefill || !medication.canRefill())){
                    refillButtonText.setText(CustomStrings.lookupString(this, CustomStrings.StringType.RX_REFILL_BUTTON_TEXT_DISABLED));
                    ThemeUiUtil.applyIconTint(this, refillButtonText, R.drawable.wp_icon_refresh_alt, iconSize, AndroidCompat.getColorCompat(this, R.color.wp_DisabledButtonColor));
                    refillsFrame.setEnabled(false);
                    refillButtonText.setEnabled(false);
                } else {
                    refillButtonText.setText(CustomStrings.lookupString(this, CustomStrings.StringType.RX_REFILL_BUTTON_TEXT_ENABLED));
                    if(theme != null){
                        int tintColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
                        ThemeUiUtil.applyIconTint(this, refillButtonText, R.drawable.wp_icon_refresh_alt, iconSize, tintColor);
                    }
                    refillsFrame.setEnabled(true);
                    refillButtonText.setEnabled(true);
                }
            }
        }
        else{
            // Reached only when there is neither refill text nor a button, so the whole refill
            // area is removed.
            refillTextContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the header, prescription number and organization first, then refills and pharmacy.
     * bindStatus runs last because it can hide the pharmacy and instructions that the earlier
     * steps set up.
     */
    private void bindMedication(Medication medication)
    {
        TextView productNameView = findViewById(R.id.wp_medicationbody_productname);
        productNameView.setText(MedicationText.getDisplayName(medication, this));

        final String commonName = MedicationText.getSubtext(medication, this);
        TextView commonNameView = findViewById(R.id.wp_medicationbody_commonname);
        if (!StringUtils.isBlank(commonName))
        {
            commonNameView.setText(commonName);
        }
        else
        {
            commonNameView.setVisibility(View.GONE);
        }

        TextView prescriptionNumberView = findViewById(R.id.wp_medicationbody_prescriptionnumber);
        // Both the raw prescription number and the label-formatted text are passed, so the helper
        // can judge the raw value.
        SessionUtil.setTextWithFormatOrHide(prescriptionNumberView, medication.getPrescriptionNumber(), getString(R.string.wp_medicationbody_rxlabel, medication.getPrescriptionNumber()));

        // Uses the field rather than the parameter. Both refer to the same object when called from
        // prepareContent.
        bindOrganization(this.medication.getOrganization());

        bindRefills(medication);

        bindPharmacy(medication);

        IPETheme theme = ContextProvider.getTheme();
        if(theme != null){
            productNameView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        bindStatus(medication);
    }

    private void bindStatus(Medication medication)
    {
        LayoutInflater inflater = getLayoutInflater();
        View instructionsCard = findViewById(R.id.wp_medicationbody_instructionscard);
        View priorAuthHelp = findViewById(R.id.wp_medicationbody_priorauthhelp);

        // A pending update hides the pharmacy, instructions and prescriber cards and adds a
        // tappable warning. No start-date, prior-auth or prescriber text is bound in that case.
        if(medication.isPendingUpdate())
        {

            //Pending update: hide the details and show a warning
            pharmacyLayout.setVisibility(View.GONE);
            instructionsCard.setVisibility(View.GONE);
            findViewById(R.id.wp_medicationbody_prescribercard).setVisibility(View.GONE);

            View pendingWarning = createWarningView(inflater, getString(R.string.wp_medicationbody_pendUpdateWarning), getString(R.string.wp_medicationbody_pendUpdateHelp));
            warningsHolder.addView(pendingWarning);
        }
        else
        {

            //Add future start date warning if the start date is in the future
            if (!medication.isStartDateWarningSuppressed() && (medication.getStartDate() != null && medication.getStartDate().after(new Date())))
            {
                //Remove pharmacy info
                pharmacyLayout.setVisibility(View.GONE);

                View futureStartWarning = createWarningView(inflater,
                        getString(R.string.wp_medicationbody_futureStartDateWarning,
                                DateUtil.formatDate(this, medication.getStartDate(), DateUtil.DateFormatType.LONG)), null);
                warningsHolder.addView(futureStartWarning);
            }

            View instructions = findViewById(R.id.wp_medicationbody_instructionscard);
            TextView instructionsTextView = findViewById(R.id.wp_medicationbody_instructions);
            SessionUtil.setTextOrHideContainer(instructions, instructionsTextView, MedicationText.getOrderInstructions(medication, this));

            //Add prior auth help view
            if(medication.needsPriorAuth())
            {
                priorAuthHelp.setVisibility(View.VISIBLE);
            }

            Date dateToDisplay = (medication.getPrescribedDate() != null ? medication.getPrescribedDate() : null);

            // A patient-reported medication shows "documented by" wording with no date. Any other
            // source, or a null source, uses the approved wording.
            if (medication.getReportedSource() != null)
            {
                switch (medication.getReportedSource())
                {

                    case kWPMedReportedPatient:
                        prescribedDateView.setText(getString(R.string.wp_medicationbody_documented_by, medication.getPrescriberName()));
                        loadPrescriberImage(prescriberImage);
                        break;
                    default:
                        bindApprovedText(dateToDisplay);
                        break;
                }
            }
            else
            {
                bindApprovedText(dateToDisplay);
            }
        }


        //Add possible duplicate warning
        if (medication.isPossibleDuplicate())
        {
            String possibleDuplicateWarningText;
            if (h2gEnabled){
                possibleDuplicateWarningText = getString(R.string.wp_medicationbody_community_possibleduplicate_warning);
            }else {
                possibleDuplicateWarningText = getString(R.string.wp_medicationbody_possibleduplicate_warning);
            }
            String possibleDuplicateHelpText = getString(R.string.wp_medicationbody_possibleduplicate_explanation);

            View possibleDuplicateWarning = createWarningView(inflater, possibleDuplicateWarningText, possibleDuplicateHelpText);
            warningsHolder.addView(possibleDuplicateWarning);
        }
    }

    /**
     * With a date, shows the long-format date with the prescriber name. Without one, shows only
     * the prescriber name. Both cases then load the prescriber image.
     */
    private void bindApprovedText(Date dateToDisplay)
    {
        if (dateToDisplay != null)
        {
            prescribedDateView.setText(getString(R.string.wp_medicationbody_approved_on_date, DateUtil.formatDate(this, dateToDisplay, DateUtil.DateFormatType.LONG), medication.getPrescriberName()));
        }
        else
        {
            prescribedDateView.setText(getString(R.string.wp_medicationbody_approved_by, medication.getPrescriberName()));
        }
        loadPrescriberImage(prescriberImage);
    }

    public static Intent createIntent(Context context, String name, int index)
    {
        return null;
    }

    @Override
    protected Object getActivityData()
    {
        return null;
    }

    @Override
    protected void onRestoreState(Bundle data)
    {
    }

    @Override
    protected boolean handleRestoredData(Object data)
    {
        return false;
    }

    @Override
    public void onSetupActivity(Bundle savedInstance)
    {
        super.onSetupActivity(savedInstance);
        // The launching intent must carry extras, because getExtras() is used without a check.
        medication = getIntent().getExtras().getParcelable("Medication");
        // Refill access is checked once here and not re-checked while the screen stays open.
        refillAllowed = Session.isActive() && Session.hasAccessForCurrent("MEDSREFILL");
        admittedForRefill = getIntent().getExtras().getBoolean(".medications.MedicationBodyActivity#isAdmittedForMedRefill");
        h2gEnabled = Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
        // A missing organization is replaced by one marked not external, so later
        // getOrganization().getExternal() calls need no null check.
        if (medication.getOrganization() == null) {
            OrganizationInfo organizationInfo = new OrganizationInfo();
            organizationInfo.setExternalFromText("false");
            medication.setOrganization(organizationInfo);
        }
        // This runs after the null-organization replacement, so getOrganization() is non-null
        // here. External medications cannot be refilled when H2G is on.
        if (h2gEnabled && medication.getOrganization().getExternal()) {
            refillAllowed = false;
        }
        // Writes one audit entry each time the details screen is set up.
        SessionUtil.logAudit(new AuditLogItem(AuditLogItem.LogType.Medication, AuditLogItem.CommandActionType.Get, "medication details"));
        // getDimension returns a float pixel size, and the cast truncates it to an int.
        iconSize = (int) getResources().getDimension(R.dimen.wp_textview_icon_size);
    }

    @Override
    protected void saveState(Bundle outState)
    {

    }


    /**
     * Shows the image only when ProviderImageView.canDisplay accepts the medication, and hides the
     * view otherwise.
     */
    private void loadPrescriberImage(ProviderImageView prescriberImage)
    {
        if (ProviderImageView.canDisplay(medication))
        {
            prescriberImage.setVisibility(View.VISIBLE);
            prescriberImage.setProviderImage(medication, medication.getPrescriberName());
        }
        else
        {
            prescriberImage.setVisibility(View.GONE);
        }
    }

    private void openRefillList()
    {
        Intent intent = new Intent(this, MedRefillListActivity.class);
        // The refill list receives the whole medication under the "SelectMedication" key.
        intent.putExtra("SelectMedication", medication);
        startActivity(intent);
    }
}
