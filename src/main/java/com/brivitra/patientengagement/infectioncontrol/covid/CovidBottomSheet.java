/*
 * Shows a patient's COVID status in a bottom-sheet dialog that opens fully expanded. newInstance
 * packs the status, patient context and pre-login flag into the fragment arguments, and onCreate
 * reads them back into fields. onCreateDialog inflates the layout, binds a CovidStatusDetails view
 * with those fields and the organization theme, and applies branded colors when a theme exists.
 * The sheet is expanded from the dialog's show listener, after the content view has been attached.
 */
package com.brivitra.patientengagement.infectioncontrol.covid;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.views.CovidStatusDetails;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CovidBottomSheet extends BottomSheetDialogFragment {

    private PatientCovidStatus covidStatus;
    private PatientContext patientContext;
    private boolean isPreLogin;
    /**
     * Stays null unless the patient's organization supplies a theme; later steps check it and skip
     * branding when it is null.
     */
    private IPETheme theme;

    public static CovidBottomSheet newInstance(@Nullable PatientCovidStatus covidStatus, @Nullable PatientContext patientContext, boolean isPreLogin) {
        CovidBottomSheet covidBottomSheet = new CovidBottomSheet();

        Bundle bundle = new Bundle();
        // These keys must match the ones read in onCreate. Null status or context values are
        // stored as-is.
        bundle.putSerializable("COVID_STATUS", covidStatus);
        bundle.putParcelable("PATIENT_CONTEXT", patientContext);
        bundle.putBoolean("IS_PRELOGIN", isPreLogin);

        covidBottomSheet.setArguments(bundle);

        return covidBottomSheet;
    }

    /**
     * Opens the sheet fully and sets the behavior to skip the collapsed state, so a downward drag
     * goes straight past the half-height stop.
     */
    private void expandBottomSheet(BottomSheetDialog dialog) {
        // design_bottom_sheet is the Material library's id for the container that
        // BottomSheetDialog wraps around the content view.
        FrameLayout bottomSheet = dialog.findViewById(
                R.id.design_bottom_sheet);
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setSkipCollapsed(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // newInstance always puts the PATIENT_CONTEXT key, even when its value is null, so a
        // fragment built by the factory always enters this branch. Without arguments the fields
        // keep their defaults of null and false.
        if (getArguments() != null && getArguments().containsKey("PATIENT_CONTEXT")) {
            patientContext = getArguments().getParcelable("PATIENT_CONTEXT");
            covidStatus = (PatientCovidStatus) getArguments().getSerializable("COVID_STATUS");
            isPreLogin = getArguments().getBoolean("IS_PRELOGIN");
        }


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(getContext());

        // Inflated without a parent because the dialog supplies the container when setContentView
        // is called below.
        View bottomSheet = LayoutInflater.from(getContext()).inflate(R.layout.covid_status_bottom_sheet_fragment, null);

        ViewGroup detailsArea = bottomSheet.findViewById(R.id.wp_covid_status_bottom_sheet_details);

        TextView hideButton = bottomSheet.findViewById(R.id.wp_covid_status_bottom_sheet_hide_button);

        hideButton.setOnClickListener(v -> dialog.dismiss());

        CovidStatusDetails covidStatusDetails = new CovidStatusDetails(getContext());
        OrganizationContext orgContext = patientContext;
        // The theme is taken only when the context, its organization and the theme are all
        // non-null.
        if (orgContext != null && orgContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            theme = patientContext.getOrganization().getTheme();
        }

        // The status, context and theme may each be null here.
        covidStatusDetails.bind(covidStatus, patientContext, theme, isPreLogin, null, false, null);

        detailsArea.addView(covidStatusDetails);

        dialog.setContentView(bottomSheet);

        // Without a theme, the layout's own background and text colors remain.
        if (theme != null) {
            bottomSheet.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            hideButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        // Expansion is deferred to the show event so it runs after the content view has been set.
        dialog.setOnShowListener(dialogInterface -> expandBottomSheet((BottomSheetDialog) dialogInterface));

        return dialog;
    }
}
