package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AvsPdf;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Models.Vitals;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.UnitConverter;

import java.util.List;

/**
 * Fragment which can display details for a past appointment
 */
public class PastAppointmentDetailFragment extends MyChartFragment {

    /**
     * Hidden in populateDetails when there is no appointment or the fragment has no context, so an
     * empty page shows nothing rather than blank labels.
     */
    private NestedScrollView scrollView;
    private TextView visitTypeView;
    private TextView dateView;
    private TextView providerNameView;
    private TextView departmentNameView;
    private LinearLayout visitSummaryLayout;
    /**
     * Read from the arguments in onCreateView; stays null when the arguments lack the appointment
     * key.
     */
    private PastAppointment appointment;
    private ImageView extIconView;
    /**
     * The icon and this label are shown together or hidden together, depending on whether the
     * visit belongs to an external organization.
     */
    private TextView extOrgView;

    /**
     * Set in onAttach and cleared in onDetach, so it is only non-null while the fragment is
     * attached to its host.
     */
    private OnStatementClickListener listener; //Detect when the statement is clicked

    public interface OnStatementClickListener {
        /**
         * Receives the index of the statement within the appointment's AVS PDF list, not a
         * position in the layout.
         */
        void onStatementClick(int position);
    }

    /**
     * Instantiates a new fragment with a bundle that contains the appointment to use
     * @param appointment The appointment to display details for
     * @return The newly created fragment
     */
    public static PastAppointmentDetailFragment newInstance(Appointment appointment) {
        Bundle arguments = new Bundle();
        // This key must match the one read back in onCreateView, or the fragment shows an empty
        // page.
        arguments.putParcelable("epic.mychart.android.library.appointments$appointment", appointment);

        PastAppointmentDetailFragment fragment = new PastAppointmentDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * When the view is created we read the appointment object from the arguments and brand the
     * UI components
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)  {
        //Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.wp_apt_avs_notes_fragment, container, false);

        scrollView = view.findViewById(R.id.wp_PastAppointment_Parent);
        visitTypeView = view.findViewById(R.id.wp_PastAppointment_VisitType);
        dateView = view.findViewById(R.id.wp_PastAppointment_Date);
        providerNameView = view.findViewById(R.id.wp_PastAppointment_ProviderName);
        departmentNameView = view.findViewById(R.id.wp_PastAppointment_DepartmentName);
        visitSummaryLayout = (LinearLayout) view.findViewById(R.id.wp_PastAppointment_VisitSummary);
        extIconView = view.findViewById(R.id.wp_PastAppointment_ExtIcon);
        extOrgView = view.findViewById(R.id.wp_PastAppointment_ExtOrg);

        // The appointment is read here rather than in onCreate, so it is reloaded each time the
        // view is rebuilt.
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("epic.mychart.android.library.appointments$appointment")) {
            appointment = arguments.getParcelable("epic.mychart.android.library.appointments$appointment");
        }

        // Brand view
        IPETheme theme = ContextProvider.getTheme();
        // Without a theme the layout keeps its default background colors.
        if (theme != null) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            scrollView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView has bound all view fields, which populateDetails relies on.
        populateDetails();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach, so the statement click handler can cast the host without checking.
        if (!(context instanceof OnStatementClickListener)) {
            throw new ClassCastException(context.toString() +
                    " must implement " + OnStatementClickListener.class.getName());
        }

        listener = (OnStatementClickListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    // Populates all the details the user will be allowed to see for the given appointment
    private void populateDetails() {
        Context context = getContext();
        // Both the appointment and the context are required; without either the whole detail area
        // stays hidden.
        if (this.appointment == null || context == null) {
            this.scrollView.setVisibility(View.GONE);
            return;
        }

        this.scrollView.setVisibility(View.VISIBLE);

        // Populate the visit type (header)
        String titleStr;
        // Admissions use the hospital visit title; all other visits use the display title.
        if (this.appointment.isPastAdmission())
            titleStr = this.appointment.getHospitalVisitTitle().getString(context);
        else
            titleStr = this.appointment.getDisplayTitle().getString(context);
        SessionUtil.setTextValue(visitTypeView, titleStr);

        // Populate the Provider name and Department name
        Provider primaryProvider = this.appointment.getPrimaryProvider();
        // A missing provider leaves the name empty rather than passing null to the view.
        String providerName = primaryProvider != null ? primaryProvider.getName() : "";
        SessionUtil.setTextValue(providerNameView, providerName);

        String locationName = "";
        // Admissions take the location name; other visits take the provider's department, and stay
        // empty when there is no provider.
        if (appointment.isPastAdmission()) {
            locationName = appointment.getLocationName();
        } else if (primaryProvider != null) {
            locationName = primaryProvider.getDepartmentName();
        }
        SessionUtil.setTextValue(departmentNameView, locationName);

        // Populate the date
        String dateText = "";

        // Need to wrap date descriptions for hospital admissions
        if (this.appointment.isPastAdmission()) {
            if (this.appointment.getAdmissionDate() != null) {
                String admittedText = DateUtil.formatDateOfType(context, this.appointment.getAdmissionDate(), DateUtil.DateFormatType.LONG);
                dateText = context.getString(R.string.wp_appointment_admission_date_string, admittedText);
            }
            if (this.appointment.getEndDate() != null) {
                String dischargedText = DateUtil.formatDateOfType(context, this.appointment.getEndDate(), DateUtil.DateFormatType.LONG);
                if (!StringUtils.isBlank(dateText)) {
                    dateText += "\n";
                }
                dateText += context.getString(R.string.wp_appointment_discharged_date_string, dischargedText);
            }
        }
        else {
            // When the appointment has no time, only the long date is shown, so a missing time is
            // never printed.
            DateUtil.DateFormatType type = this.appointment.isTimeNull() ? DateUtil.DateFormatType.LONG : DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME;
            dateText = DateUtil.formatDateOfType(context, this.appointment.getAdjustedStartDateTime(), type);
        }
        SessionUtil.setTextValue(dateView, dateText);

        // Populate the external icon and text label for the organization a visit occurred at
        boolean shouldShowOrgView = Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && this.appointment.isExternal();
        if (shouldShowOrgView) {
            List<OrganizationInfo> orgInfoList = this.appointment.getOrgInfoList();
            // With a null organization list, the icon and label keep whatever visibility they had
            // in the layout.
            if (orgInfoList != null) {
                extIconView.setVisibility(View.VISIBLE);
                extOrgView.setVisibility(View.VISIBLE);

                // Format organization name list
                StringBuilder orgTextBuilder = new StringBuilder();
                // Organization names are joined one per line, with no trailing newline. For
                // example, names A and B become "A\nB".
                for (int i = 0; i < orgInfoList.size(); i++) {
                    orgTextBuilder.append(orgInfoList.get(i).getOrganizationName());

                    if (i != orgInfoList.size() - 1) {
                        orgTextBuilder.append("\n");
                    }
                }
                extOrgView.setText(orgTextBuilder.toString());
                CommunityUtil.loadOrganizationImage(getContext(), this.appointment.getPrimaryOrgInfo(), extIconView);
            }
        } else {
            extIconView.setVisibility(View.GONE);
            extOrgView.setVisibility(View.GONE);
        }

        // Brand the visit type and provider name.
        IPETheme theme = ContextProvider.getTheme();
        // Without a theme, the header and provider name keep their layout text colors.
        if (theme != null) {
            visitTypeView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            providerNameView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        // Populate the visit detail section
        // There are three types of visits:
        // 1. Has no details to show - Just link to the avs display website
        // 2. Has AVS notes - Show a link for each AVS note
        // 3. Has details to show - Just show the details
        if (hasNoVisitDetails(this.appointment)) {
            // When AVS PDFs are present, they are listed instead of the typed detail sections.
            if (this.appointment.getAvsPdfs() != null && this.appointment.getAvsPdfs().size() > 0 ) {
                addAvsStatements();
            } else {
                addSectionsByType();
            }
        } else {
            addSeeWebsiteItem(this.visitSummaryLayout);
        }
    }

    /**
     * Add the list of statements for this appointment
     */
    private void addAvsStatements() {
        Activity activity = getActivity();
        if (activity == null) return;
        // The same drawable instance is shared by every statement row.
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.wp_icon_statements);
        UiUtil.tintDrawableWithTheme(getContext(), icon);

        LayoutInflater inflater = activity.getLayoutInflater();
        List<AvsPdf> avsPdfs = this.appointment.getAvsPdfs();

        for (int i = 0; i < avsPdfs.size(); i++) {
            AvsPdf pdf = avsPdfs.get(i);
            final int index = i;
            // A null title hides the section header, so each row shows only the PDF's text and the
            // icon.
            addClickableSection(inflater, this.visitSummaryLayout, null, pdf.toString(), icon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the list index captured for this row, so the host can find the
                    // matching PDF.
                    listener.onStatementClick(index);
                }
            });
        }
    }

    // Adds the detail sections of the appointment in the order given by the appointment
    private void addSectionsByType() {
        Activity activity = getActivity();
        if (activity == null) return;
        LayoutInflater inflater = activity.getLayoutInflater();

        // Sections are added in the order given by getSectionTypes. An unrecognized type adds
        // nothing.
        for (PastAppointment.SectionType sectionType : this.appointment.getSectionTypes()) {
            switch (sectionType) {
                case ReasonForVisit: {
                    int count = this.appointment.getReasons().size();
                    // The count selects the plural form of the header. An empty list still adds
                    // the section, with a no-data row.
                    String sectionTitle = getResources().getQuantityString(R.plurals.wp_pastappointment_reasons, count);
                    addListSection(inflater, this.visitSummaryLayout, sectionTitle, this.appointment.getReasons());
                    break;
                }
                case Diagnosis: {
                    int count = this.appointment.getDiagnoses().size();
                    String sectionTitle = getResources().getQuantityString(R.plurals.wp_pastappointment_diagnosis, count);
                    addListSection(inflater, this.visitSummaryLayout, sectionTitle, this.appointment.getDiagnoses());
                    break;
                }
                case PatientInstructions: {
                    String sectionTitle = getString(R.string.wp_pastappointment_patientinstructions);
                    addSimpleSection(inflater, this.visitSummaryLayout, sectionTitle, this.appointment.getVisitDescription());
                    break;
                }
                case FollowUp: {
                    String sectionTitle = getString(R.string.wp_pastappointment_followupinstructions);
                    addSimpleSection(inflater, this.visitSummaryLayout, sectionTitle, this.appointment.getFollowUpInstructions());
                    break;
                }
                case Medications: {
                    int count = this.appointment.getMedications().size();
                    String sectionTitle = getResources().getQuantityString(R.plurals.wp_pastappointment_medications, count);
                    addMedicationsSection(inflater, this.visitSummaryLayout, sectionTitle, this.appointment.getMedications());
                    break;
                }
                case Vitals:
                    addVitalsSection(inflater, this.visitSummaryLayout);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks whether the details of a given appointment can be shown on this page.
     * @param appointment The appointment to check details for
     * @return true if the appointment has AVS statements or is not an ED visit, surgery or admission, false otherwise
     */
    private boolean hasNoVisitDetails(PastAppointment appointment) {
        // Returns true when any AVS PDF exists, or when the visit is not an ED visit, surgery or
        // admission. Otherwise, populateDetails adds only the website item.
        return (appointment.getAvsPdfs() != null && appointment.getAvsPdfs().size() > 0) ||
                !(appointment.isEdVisit() ||
                appointment.isSurgeryVisit() ||
                appointment.isPastAdmission());
    }

    /**
     * Adds an item pointing the user to the website to the visitSummary of the page
     * @param visitSummaryLayout Layout section to add the link to
     */
    private void addSeeWebsiteItem(ViewGroup visitSummaryLayout) {
        Activity activity = getActivity();
        if (activity == null) return;
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with attachToRoot false and then added manually, so the returned view is the
        // item itself.
        TextView seeWebsiteItem = (TextView) inflater.inflate(R.layout.wp_apt_past_detail_item, visitSummaryLayout, false);
        seeWebsiteItem.setText(R.string.wp_pastappointment_seewebsite);
        visitSummaryLayout.addView(seeWebsiteItem);
    }

    /**
     * Given an inflater, layout and title, creates and adds a new section with that title
     * @param inflater Fragment's layout inflater
     * @param mainLayout Layout to add this section to
     * @param sectionTitle Title for the new section
     * @return LinearLayout that should now contain the details for this section
     */
    private LinearLayout addSectionContainer(LayoutInflater inflater, ViewGroup mainLayout, String sectionTitle, @Nullable Drawable icon) {
        // The section is added to mainLayout only after its header and icon are set up.
        View sectionView = inflater.inflate(R.layout.wp_apt_past_appointment_section, mainLayout, false);

        TextView header = sectionView.findViewById(R.id.PastAppointment_SectionHeader);
        // A null title hides the header entirely instead of showing an empty line.
        if (sectionTitle != null) {
            header.setText(sectionTitle);
        } else {
            header.setVisibility(View.GONE);
        }
        ImageView iconView = sectionView.findViewById(R.id.wp_item_image);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }

        IPETheme theme = ContextProvider.getTheme();

        // Brand the header text
        if (theme != null) {
            header.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        mainLayout.addView(sectionView);
        // Callers put their rows in this inner container, not in the section view itself.
        return (LinearLayout) sectionView.findViewById(R.id.wp_appointment_detail_item_container);
    }

    /**
     * Adds a detail item in the given container
     * @param inflater Fragment's layout inflater
     * @param container Container which will contain this item
     * @param item Item text to add
     */
    // Handles an item that belongs in a section's rows. This could be a visit reason, diagnosis, etc
    private void addDetailItem(LayoutInflater inflater, LinearLayout container, String item) {
        TextView detailItem = (TextView) inflater.inflate(R.layout.wp_apt_past_detail_item, container, false);
        // An empty string shows the no-data text in the label color. The item must be non-null,
        // because length() is called on it.
        if (item.length() > 0) {
            detailItem.setText(item);
        } else {
            detailItem.setText(R.string.wp_pastappointment_nodata);
            detailItem.setTextColor(AndroidCompat.getColorFromResources(getResources(),R.color.wp_PastAppointments_VitalLabelsTextColor));
        }
        container.addView(detailItem);
    }

    /**
     * Adds a section with a single item to the given layout
     * @param inflater Fragment's layout inflater
     * @param mainLayout Main LinearLayout for the fragment. This will contain the section being added
     * @param sectionTitle Title for the new section
     * @param item Item text to add
     */
    // Handles producing the entire section for a single item. This could be, for example, the patient instructions section
    private void addSimpleSection(LayoutInflater inflater, ViewGroup mainLayout, String sectionTitle, String item) {
        addClickableSection(inflater, mainLayout, sectionTitle, item, null, null);
    }

    private void addClickableSection(LayoutInflater inflater, ViewGroup mainLayout, String sectionTitle, String item, @Nullable Drawable image, @Nullable View.OnClickListener onClickListener) {
        LinearLayout container = addSectionContainer(inflater, mainLayout, sectionTitle, image);
        // A null listener leaves the container without a click handler, as in simple sections.
        container.setOnClickListener(onClickListener);
        addDetailItem(inflater,container,item);
    }

    /**
     * Adds a section containing the provided items to the given parent ViewGroup, mainLayout
     * @param inflater Fragment's layout inflater
     * @param mainLayout Main LinearLayout for the fragment. This will contain the section being added
     * @param sectionTitle Title for the new section
     * @param items List of items to add
     */
    // Handles producing an entire section with the given items (if available)
    private void addListSection(LayoutInflater inflater, ViewGroup mainLayout, String sectionTitle, List<?> items) {
        LinearLayout containerLayout = addSectionContainer(inflater, mainLayout, sectionTitle, null);
        int count = items.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // A separator is added before every entry except the first, even when that entry
                // is blank and skipped. This can leave adjacent or trailing separators.
                if (i != 0) {
                    View separator = inflater.inflate(R.layout.wp_thin_separator, mainLayout, false);
                    containerLayout.addView(separator);
                }
                String entry = items.get(i).toString();
                // Blank entries add no row, but an empty list still gets a single no-data row.
                if (StringUtils.isBlank(entry)) continue;
                addDetailItem(inflater, containerLayout, entry);
            }
        } else {
            // Show a no-data item when the list is empty
            addDetailItem(inflater, containerLayout, "");
        }
    }

    /**
     * Adds the vitals to the mainLayout
     * @param inflater LayoutInflater for the fragment
     * @param mainLayout Layout to add these vitals into
     */
    private void addVitalsSection(LayoutInflater inflater, ViewGroup mainLayout) {
        Vitals vitals = this.appointment.getVitals();
        // Passing the root makes inflate attach the layout to mainLayout and return mainLayout, so
        // the lookups below search the whole main layout.
        View vitalsContainer = inflater.inflate(R.layout.wp_apt_pastappointment_vitals,mainLayout);
        TextView headerVitalsTextView = vitalsContainer.findViewById(R.id.wp_appointment_past_vitals_header);
        // The count only selects the plural form of the header.
        int vitalsCount = vitals.countValues();
        headerVitalsTextView.setText(getResources().getQuantityString(R.plurals.wp_pastappointment_vitals, vitalsCount));

        TextView noDataTextView = vitalsContainer.findViewById(R.id.PastAppointment_VitalsNoData);
        View vitalsLayout = vitalsContainer.findViewById(R.id.PastAppointment_Vitals);
        TextView bpTextView = vitalsContainer.findViewById(R.id.PastAppointment_BPText);
        TextView pulseTextView = vitalsContainer.findViewById(R.id.PastAppointment_PulseText);
        TextView tempTextView = vitalsContainer.findViewById(R.id.PastAppointment_TempText);
        TextView respTextView = vitalsContainer.findViewById(R.id.PastAppointment_RespirationText);
        TextView heightTextView = vitalsContainer.findViewById(R.id.PastAppointment_HeightText);
        TextView weightTextView = vitalsContainer.findViewById(R.id.PastAppointment_WeightText);

        // If no vital has a value, only the no-data text is shown. Otherwise every vital is shown,
        // and each missing one reads as no reading.
        if (vitals.hasAnyValue()) {
            // Show all the vitals
            noDataTextView.setVisibility(View.GONE);
            vitalsLayout.setVisibility(View.VISIBLE);

            bpTextView.setText(valueOrNoReading(vitals.getBloodPressure()));
            pulseTextView.setText(valueOrNoReading(vitals.getPulse()));
            tempTextView.setText(valueOrNoReading(UnitConverter.formatTemperature(vitals.getTemperature())));
            respTextView.setText(valueOrNoReading(vitals.getResp()));
            heightTextView.setText(valueOrNoReading(vitals.getHeight()));
            weightTextView.setText(valueOrNoReading(vitals.getWeight()));
        } else {
            // Show NO VITALS
            vitalsLayout.setVisibility(View.GONE);
            noDataTextView.setTextColor(AndroidCompat.getColorFromResources(getResources(), R.color.wp_PastAppointments_VitalLabelsTextColor));
        }

        // Brand the view background and Vitals section header.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            vitalsLayout.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            headerVitalsTextView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    // Handles the medications in the appointment using the generic list section
    private void addMedicationsSection(LayoutInflater inflater, ViewGroup mainLayout, String sectionTitle, List<Medication> medications) {
        // Without MEDSREVIEW access for the local user, the medications section is left out
        // entirely, header included.
        if (!Session.hasAccessAt("MEDSREVIEW", Session.getLocalUserIndex())) return;
        // Without any possible duplicate, the generic list section is used. It skips blank names,
        // which the warning layout below does not.
        if (!hasDuplicateMedication(medications)) {
            addListSection(inflater, mainLayout, sectionTitle, medications);
            return;
        }
        View medSectionContainer = inflater.inflate(R.layout.wp_apt_past_medications, mainLayout,false);

        TextView header = medSectionContainer.findViewById(R.id.PastAppointment_MedicationsHeader);
        header.setText(sectionTitle);
        mainLayout.addView(medSectionContainer);

        TextView warnings = medSectionContainer.findViewById(R.id.wp_pastappointment_warningsholder);
        warnings.setText(R.string.wp_pastappointment_duplicatemedswarning);

        LinearLayout layoutContainer = medSectionContainer.findViewById(R.id.wp_appointment_meds_item_container);
        for (int i= 0; i < medications.size(); i++) {
            if (i != 0) {
                View separator = inflater.inflate(R.layout.wp_thin_separator, mainLayout, false);
                layoutContainer.addView(separator);
            }

            Medication currentMedication = medications.get(i);
            String medicationName = currentMedication.toString();
            // Only non-empty duplicate names get the warning row. An empty name goes to
            // addDetailItem and shows no data.
            if (currentMedication.isPossibleDuplicate() && medicationName.length() > 0){
                View medLayout = inflater.inflate(R.layout.wp_apt_past_detail_item_warning,layoutContainer,false);
                TextView medText = medLayout.findViewById(R.id.wp_PastAppointment_Section_Item_Warning_Text);
                medText.setText(medicationName);
                layoutContainer.addView(medLayout);
            } else {
                addDetailItem(inflater,layoutContainer,medicationName);
            }
        }
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null)
            header.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
    }

    /**
     * Returns the value if it is not blank, otherwise the no-reading text
     * @param value String to check
     * @return The value, or the no-reading text if the value is blank
     */
    private String valueOrNoReading(String value) {
        // Uses getContext() without a null check. It is only reached from populateDetails, which
        // has already returned when the context was null.
        return StringUtils.isBlank(value) ?
                getContext().getString(R.string.wp_pastappointment_vital_noreading) :
                value;
    }

    /**
     * Checks a list of medications to see if any are a possible duplicate.
     * @param medications A list of medication objects
     * @return true if any of the medications are a possible duplicate, false otherwise
     */
    private boolean hasDuplicateMedication(List<Medication> medications) {
        // Returns on the first possible duplicate. An empty list yields false.
        for(Medication med : medications) {
            if (med.isPossibleDuplicate()) {
                return true;
            }
        }
        return false;
    }
}
