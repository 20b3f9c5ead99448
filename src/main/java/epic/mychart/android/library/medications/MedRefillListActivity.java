/*
 * Lets the patient pick which refillable medications to request, then hands the picks to
 * MedRefillActivity. onSetupActivity builds the refill list from the session's medications and
 * puts a preselected medication first. When only one medication can be refilled and comments are
 * off, it can open the refill screen straight away. prepareContent then shows either the list or
 * an empty message. Selection is stored on each MedicationForRefill, so item clicks, the Next
 * button state, the saved-state array and startRefillActivity all read the same flags by list
 * index.
 */
package epic.mychart.android.library.medications;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity for the MyMedications section of MyChart that is responsible for selecting
 * prescriptions that can be refilled.
 */
public class MedRefillListActivity extends TitledMyChartActivity implements AdapterView.OnItemClickListener {

    /**
     * One entry per refillable medication in display order; positions here match ListView
     * positions and the indexes of the saved selection array, so reordering must happen only while
     * the list is built.
     */
    private ArrayList<MedicationForRefill> medicationsForRefill;
    /**
     * Taken from the "SelectMedication" extra; the entry equal to it is preselected and moved to
     * the top of the list.
     */
    private Medication preselectedMedication;

    //Views
    private CustomButton nextButton;
    /**
     * Kept so onOffsetChanged can adjust its bottom margin; it stays null until prepareContent
     * runs, which onOffsetChanged checks before using it.
     */
    private RelativeLayout refillContainer;

    /**
     * Callers pass hasSelectedRefill() or true, so the button follows whether any row is checked.
     */
    private void setNextButtonEnabled(boolean isEnabled) {
        nextButton.setPseudoEnabled(isEnabled);
    }

    /**
     * Returns true if at least 1 {@link MedicationForRefill} is selected, false otherwise.
     */
    private boolean hasSelectedRefill() {
        // Returns at the first selected entry; an empty list gives false.
        for (MedicationForRefill medication: medicationsForRefill) {
            if (medication.isSelected()) {
                return true;
            }
        }
        return false;
    }

    private void startRefillActivity(){
        int size = medicationsForRefill.size();
        ArrayList<Pharmacy> pharmacies = new ArrayList<>(size);
        ArrayList<String> prescriptionIds = new ArrayList<>(size);
        ArrayList<String> refillComments = new ArrayList<>(size);
        // Stays true only while every selected medication has a pharmacy with a non-blank id and
        // all those pharmacies are equal. Example: A and B both at P1 give pharmacies [P1] and
        // CommonPharmacyID P1; adding C at P2 makes the list [P1, P2] and drops the common id, and
        // so does any selected medication without a pharmacy.
        boolean doesAllMedsOnePharmacy = true;
        String commonPharmacyID = null;
        for(MedicationForRefill medication : medicationsForRefill){
            if(medication.isSelected()){
                prescriptionIds.add(medication.getMedicationId());
                refillComments.add(medication.getDetail());
                Pharmacy pharmacy = medication.getPharmacy();
                if (pharmacy != null && !StringUtils.isBlank(pharmacy.getId())) {
                    if(pharmacies.isEmpty()) {
                        pharmacies.add(pharmacy);
                        commonPharmacyID = pharmacy.getId();

                    } else if (!pharmacies.contains(pharmacy)) {
                        pharmacies.add(pharmacy);
                        doesAllMedsOnePharmacy = false;
                    }
                } else {
                    doesAllMedsOnePharmacy = false;
                }
            }
        }

        // The id and comment lists are filled in step, so the comment at index i belongs to the
        // prescription at index i.
        if(prescriptionIds.size() >0){
            Intent refillIntent = new Intent(MedRefillListActivity.this, MedRefillActivity.class);
            refillIntent.putExtra("MedicationIDsList", prescriptionIds );
            refillIntent.putExtra("RefillCommentsList", refillComments);
            refillIntent.putExtra("FillPharmacies", pharmacies);
            if(doesAllMedsOnePharmacy) {
                refillIntent.putExtra("CommonPharmacyID", commonPharmacyID );
            }

            startActivity(refillIntent);

        } else {
            // Reached when nothing is selected, for example if Next is pressed after every row was
            // unchecked.
            showMessage(R.string.wp_medicationrefill_noMedsSelected);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_med_refill_list;
    }

    @Override
    protected void saveState(Bundle outState) {
        // Saves one flag per entry by index; nothing is saved for a missing or empty list.
        if (medicationsForRefill != null && medicationsForRefill.size() > 0) {
            boolean[] selectedMedications = new boolean[medicationsForRefill.size()];
            for (int i = 0; i < medicationsForRefill.size(); i++) {
                selectedMedications[i] = medicationsForRefill.get(i).isSelected();
            }
            outState.putBooleanArray(PARCEL_SELECTED_LIST, selectedMedications);
        }
    }

    @Override
    protected void prepareContent() {
        //Set title in action bar
        setTitle(CustomStrings.lookupString(this, CustomStrings.StringType.RX_REFILL_LIST_HEADER));

        refillContainer = findViewById(R.id.medicationrefilllist_container);

        // Create the button and set it click handler
        nextButton = findViewById(R.id.medicationrefilllist_nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextButtonClick(v);
            }
        });

        MedRefillListActivity instance = MedRefillListActivity.this;
        // With no refillable medications, the list and the Next button are hidden and only the
        // configured empty message is shown.
        if (medicationsForRefill.size() == 0) {
            //Set the text in the empty view
            TextView emptyView = findViewById(R.id.medicationrefilllist_empty);
            emptyView.setText(CustomStrings.lookupString(instance, CustomStrings.StringType.RX_REFILL_LIST_EMPTY_MESSAGE));
            emptyView.setVisibility(View.VISIBLE);

            //Hide the other views
            findViewById(R.id.medicationrefilllist_list).setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        } else {
            MedicationRefillAdapter adapter = new MedicationRefillAdapter(instance, R.layout.wp_med_refill_row, medicationsForRefill);
            ListView listView = findViewById(R.id.medicationrefilllist_list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(instance);
            // Nested scrolling on a ListView needs API 21 or later, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listView.setNestedScrollingEnabled(true);
                listView.startNestedScroll(0);
            }
            // Reflects any selection already made in onSetupActivity or restored from saved state.
            setNextButtonEnabled(hasSelectedRefill());
        }

        // Without a theme, the layout's own background is kept.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            int backgroundColor = theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR);
            refillContainer.setBackgroundColor(backgroundColor);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The whole row takes the click, so the checkbox is toggled first and its new state is
        // then copied to the entry at the same position.
        CheckBox checkBox = view.findViewById(R.id.medicationrefillrow_selectCheckBox);
        checkBox.toggle();
        TextView addCommentButton = view.findViewById(R.id.medicationrefillrow_addCommentButton);
        TextView commentText = view.findViewById(R.id.medicationrefillrow_enteredCommentText);
        MedicationForRefill med = medicationsForRefill.get(position);
        if (med != null) {
            if (checkBox.isChecked()) {
                med.setSelected(true);
                setNextButtonEnabled(true);
                // A checked row shows the add-comment button only when med-level comments are
                // available, and shows the entered comment text only if a comment already exists.
                if (showRefillComments) {
                    addCommentButton.setVisibility(View.VISIBLE);
                    if (!StringUtilities.isEmpty(med.getDetail())) {
                        commentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    addCommentButton.setVisibility(View.GONE);
                    commentText.setVisibility(View.GONE);
                }
            } else {
                med.setSelected(false);
                // Unchecking one row scans all entries, because another row may still be selected.
                setNextButtonEnabled(hasSelectedRefill());
                addCommentButton.setVisibility(View.GONE);
                commentText.setVisibility(View.GONE);
            }
        }
    }

    //---------------------------------------------------------------
    //  Handlers
    //---------------------------------------------------------------

    /**
     * The onClick handler for the next button
     */
    public void onNextButtonClick(View view) {
        startRefillActivity();
    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object activityData) {
        return false;
    }

    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    @Override
    protected void loadContent() {
    }

    @Override
    protected void refreshContent() {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // Restores only when the list already has entries and the saved array has the same length,
        // so a changed medication list keeps the selection it was built with.
        if (medicationsForRefill != null && medicationsForRefill.size() > 0) {
            boolean[] selectedMedications = savedInstanceState.getBooleanArray(PARCEL_SELECTED_LIST);
            if (selectedMedications != null && selectedMedications.length == medicationsForRefill.size()) {
                for (int i = 0; i < selectedMedications.length; i++) {
                    medicationsForRefill.get(i).setSelected(selectedMedications[i]);
                }
            }
        }

    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);

        // Both views must exist before the margin can be computed.
        if (refillContainer == null || appBarLayout == null) {
            return;
        }

        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) refillContainer.getLayoutParams();

        int appBarLayoutHeight = appBarLayout.getMeasuredHeight();
        // verticalOffset runs from 0 when the app bar is fully expanded to minus its height when
        // collapsed. With a 200 px bar the margin is 200 when expanded and 0 when collapsed, so
        // the container's bottom edge moves with the bar.
        final int bottomMargin = appBarLayoutHeight + verticalOffset;
        marginLayoutParams.setMargins(
                0,
                0,
                0,
                bottomMargin
        );
        refillContainer.requestLayout();
    }

    //---------------------------------------------------------------
    //  Private fields
    //---------------------------------------------------------------
    private static final String PARCEL_SELECTED_LIST = "ParcelSelectedList";
    /**
     * Set from the session's MED_LEVEL_COMMENTS feature; it also decides whether a single
     * refillable medication skips this screen.
     */
    private boolean showRefillComments;

    //---------------------------------------------------------------
    //  TitledMyChartActivity overrides
    //---------------------------------------------------------------

    @Override
    protected void onSetupActivity(Bundle savedInstanceState){
        super.onSetupActivity(savedInstanceState);


        // Extras may be absent, in which case nothing is preselected.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            preselectedMedication = extras.getParcelable("SelectMedication");
        }
        List<Medication> medications = Session.getMedications();

        medicationsForRefill = new ArrayList<>(medications.size()) ;
        showRefillComments = Session.hasFeature2017(AuthenticateResponse.Available2017Features.MED_LEVEL_COMMENTS);

        //Create a medicationforrefill obj from each of the medications
        for(Medication medication: medications){
            // Only medications marked refillable are listed.
            if(medication.isCanRefill()){
                MedicationForRefill medicationForRefill = new MedicationForRefill(medication, MedRefillListActivity.this);
                // Inserting at index 0 keeps the preselected medication first, while the others
                // keep session order.
                if(preselectedMedication != null && preselectedMedication.equals(medication)) {
                    medicationForRefill.setSelected(true);
                    medicationsForRefill.add(0, medicationForRefill);
                } else {
                    medicationsForRefill.add(medicationForRefill);
                }

            }
        }

        // A lone refillable medication is always selected. Without comments there is nothing left
        // to choose, so the refill screen opens at once; with comments, this list still shows so a
        // comment can be added.
        if(medicationsForRefill.size() == 1){
            medicationsForRefill.get(0).setSelected(true);
            if (!showRefillComments) {
                // Start the refill activity right away
                startRefillActivity();
            }
        }
    }

}
