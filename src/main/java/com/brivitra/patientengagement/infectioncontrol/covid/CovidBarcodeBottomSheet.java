/*
 * Shows a patient's COVID status inside a bottom sheet dialog that opens fully expanded.
 * newInstance stores the status and the patient context in the fragment arguments, and onCreate
 * reads them back. onCreateView builds the sheet's frame and close button and colors them from the
 * organization's theme. onViewCreated then hosts a CovidBarcodeDisplayFragment in the content
 * container. Because the state lives in the arguments, the framework can recreate the sheet with
 * the same data.
 */
package com.brivitra.patientengagement.infectioncontrol.covid;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet dialog with a COVID details fragment
 */
public class CovidBarcodeBottomSheet extends BottomSheetDialogFragment {

    /**
     * These are argument keys. The status travels as a Serializable and the context as a
     * Parcelable, so PatientCovidStatus must be Serializable and PatientContext must be
     * Parcelable.
     */
    private static final String COVID_STATUS = "COVID_STATUS";
    private PatientCovidStatus covidStatus;
    private static final String PATIENT_CONTEXT = "PATIENT_CONTEXT";
    private PatientContext patientContext;
    /**
     * This is set from the organization in onCreateView. It stays null when the context, the
     * organization or its theme is missing, and in that case the layout's default colors are kept.
     */
    private IPETheme theme;

    /**
     * Returns a new instance of the CovidBarcodeBottomSheet, initialized with the specified COVID status and patient context
     */
    public static CovidBarcodeBottomSheet newInstance(PatientCovidStatus status, PatientContext context) {
        CovidBarcodeBottomSheet fragment = new CovidBarcodeBottomSheet();
        Bundle args = new Bundle();
        args.putSerializable(COVID_STATUS, status);
        args.putParcelable(PATIENT_CONTEXT, context);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Expands the specified bottomSheetDialog to take up the full height available
     */
    private void expandBottomSheet(BottomSheetDialog bottomSheetDialog) {
        // design_bottom_sheet is the container that the Material BottomSheetDialog wraps its
        // content in. Setting STATE_EXPANDED opens the sheet at full height instead of the default
        // peek height.
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are read only when the context key is present. Without arguments, both
        // fields stay null and are passed on as null to the child fragment.
        if (getArguments() != null && getArguments().containsKey(PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(PATIENT_CONTEXT);
            covidStatus = (PatientCovidStatus)getArguments().getSerializable(COVID_STATUS);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, so layout attributes on the root view are not
        // resolved against any container.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.covid_barcode_bottom_sheet_fragment, null);

        // Set up the hide button
        TextView closeButton = view.findViewById(R.id.wp_covid_barcode_bottom_sheet_hide_button);
        closeButton.setOnClickListener(v -> dismiss());

        if (patientContext != null && patientContext.getOrganization() != null
                && patientContext.getOrganization().getTheme() != null) {
            theme = patientContext.getOrganization().getTheme();
        }

        if (theme != null) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            closeButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        // Expansion is deferred to the show listener because the dialog's sheet container is
        // looked up from the shown dialog.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                expandBottomSheet((BottomSheetDialog) dialog);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child manager ties the display fragment's lifecycle to this sheet, so the display
        // fragment goes away when the sheet is dismissed.
        FragmentManager fm = getChildFragmentManager();
        // A new child is added only when none is present; after recreation the restored child
        // is kept.
        if (fm.findFragmentById(R.id.wp_covid_barcode_bottom_sheet_content) == null) {
            // The context is passed first and the status second, which is the reverse of this
            // sheet's own newInstance argument order.
            CovidBarcodeDisplayFragment frag = CovidBarcodeDisplayFragment.newInstance(patientContext, covidStatus);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.wp_covid_barcode_bottom_sheet_content, frag);
            transaction.commit();
        }
    }
}
