/*
 * Fills one medication cell: the title shows the name, and the details line is built from dose,
 * units, route and frequency through a string template. A confidential banner appears when the
 * caller allows it and the medication is flagged. bindInlineEducation is an optional second step
 * after bind: it attaches the education view, makes the name row load education on tap, and shows
 * it. Both steps finish by rebuilding one content description from the parts currently visible, so
 * a screen reader announces the title, details, and any confidential or education text together.
 * Tapping the banner in the "some hidden" case opens a dialog that lists the hidden names.
 */
package com.brivitra.patientengagement.medications.d;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.Medication2;

import java.util.List;

/**
 * This viewholder works with a variety of layout. The layout should include the ID's as follow:
 * <pre>
 *  wp_standard_cell_title
 *  wp_standard_cell_details
 * </pre>
 */
public class MedicationCellViewHolder extends BaseViewHolder<MedicationCellViewHolder.MedicationCellData> {

    private final TextView title;
    private final TextView details;
    private final InlineEducationView inlineEducation;
    private final ConstraintLayout nameContainer;
    private final View confidentialContainer;
    private final TextView confidentialInfoText;
    private final ImageView confidentialInfoIcon;
    /**
     * May be null, in which case formatDetails returns an empty string and the details line is
     * blank.
     */
    private final Context context;

    /**
     * @param itemView is the parent view that contains the text view(s).
     */
    public MedicationCellViewHolder(View itemView, Context appContext) {
        super(itemView);
        title = itemView.findViewById(R.id.wp_standard_cell_title);
        details = itemView.findViewById(R.id.wp_standard_cell_details);
        inlineEducation = itemView.findViewById(R.id.wp_medication_cell_inlineeducation);
        nameContainer = itemView.findViewById(R.id.wp_medication_cell_name_container);
        confidentialContainer = itemView.findViewById(R.id.wp_medication_confidential_med_container);
        confidentialInfoText = itemView.findViewById(R.id.wp_medication_confidential_med_info_text);
        confidentialInfoIcon = itemView.findViewById(R.id.wp_medication_confidential_med_info_icon);
        context = appContext;
    }

    /**
     * The four values are placed into the resource template, then the result is trimmed and runs
     * of two or more spaces are collapsed. This keeps empty parts from leaving gaps; for example,
     * a filled result "10 mg  daily " becomes "10 mg daily".
     */
    private String formatDetails(Context context, String dose, String doseUnits, String route, String frequency) {
        if (context == null) {
            return "";
        }
        String formatted = context.getString(R.string.wp_medications_encounterspecific_medication_detail_label,
                dose, doseUnits, route, frequency);
        return formatted.trim().replaceAll(" {2,}", " ");
    }

    /**
     * Parts are joined with ", ". Confidential text is included only in the "all" case, when the
     * banner is visible and its icon is gone. Education text is included only while the education
     * view is visible.
     */
    private void updateContentDescription() {
        String accessibilityText = title.getText().toString() + ", " + details.getText().toString();
        if (confidentialContainer.getVisibility() == View.VISIBLE && confidentialInfoIcon.getVisibility() == View.GONE) {
            accessibilityText += ", " + confidentialInfoText.getText().toString();
        }
        if (inlineEducation.getVisibility() == View.VISIBLE) {
            accessibilityText += ", " + inlineEducation.getAccessibilityText();
        }
        nameContainer.setContentDescription(accessibilityText);
    }

    public void bind(MedicationCellData data) {
        Medication2 medication = data.getMedication();
        boolean displayConfidentialInfo = data.isConfidentialAllowed();
        List<String> hiddenOrders = data.getHiddenNames();
        // Returns before any view is touched, so a null medication leaves the previous binding's
        // text and banner in place.
        if (medication == null) {
            return;
        }
        title.setText(medication.getName());
        String formattedDetails = formatDetails(context, medication.getDose(), medication.getDoseUnits(), medication.getRoute(), medication.getFrequency());
        details.setText(formattedDetails);
        // The click handler is reset before every bind, so a rebound cell cannot keep an earlier
        // dialog listener. Setting a non-null listener below makes the view clickable again.
        confidentialContainer.setOnClickListener(null);
        confidentialContainer.setClickable(false);
        // With hiddenOrders non-empty, the banner shows the "some" text with an icon and opens the
        // list dialog on tap. With hiddenOrders null or empty, it shows the "all" text with no
        // icon and no click action.
        if (displayConfidentialInfo && medication.isHiddenFromProxies()) {
            confidentialContainer.setVisibility(View.VISIBLE);
            if (hiddenOrders != null && hiddenOrders.size() > 0) {
                confidentialInfoIcon.setVisibility(View.VISIBLE);
                confidentialInfoText.setText(R.string.wp_medications_encounterspecific_confidential_meds_some);
                confidentialContainer.setOnClickListener(new ConfidentialMedsClickListener(hiddenOrders));
            } else {
                confidentialInfoIcon.setVisibility(View.GONE);
                confidentialInfoText.setText(R.string.wp_medications_encounterspecific_confidential_meds_all);
            }
        } else {
            confidentialContainer.setVisibility(View.GONE);
        }
        // Called last so the description reflects the final visibility of the banner and its icon.
        updateContentDescription();
    }

    /**
     * Replaces any click handler on the name container and forces the education view visible. It
     * then recomputes the content description, so education text is added to what bind produced.
     */
    public void bindInlineEducation(
            IInlineEducationSource medication, IComponentHost componentHost, EncounterContext encounterContext, Fragment fragment) {
        inlineEducation.bindToFragment(medication, componentHost, encounterContext, encounterContext, fragment);
        nameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Education content is loaded only when the name row is tapped, not at bind time.
                inlineEducation.loadEducation();
            }
        });
        inlineEducation.setVisibility(View.VISIBLE);
        updateContentDescription();
    }

    /**
     * Keeps the list reference it was given rather than a copy, so the dialog shows the list's
     * contents at the moment of the click.
     */
    private static class ConfidentialMedsClickListener implements View.OnClickListener {
        private final List<String> hiddenNames;

        ConfidentialMedsClickListener(List<String> hiddenNames) {
            this.hiddenNames = hiddenNames;
        }

        @Override
        public void onClick(View v) {
            // Does nothing if the view, its context or the list is null. bind attaches this
            // listener only for a non-empty list.
            if (v != null && v.getContext() != null && hiddenNames != null) {
                Context context = v.getContext();
                Drawable icon = context.getDrawable(R.drawable.wp_med_encounterspecific_hidden_medications_icon);
                // When the drawable is missing, tinting is skipped and the dialog is built with a
                // null icon.
                if (icon != null) {
                    int themeColor = context.getResources().getColor(R.color.wp_Blue);
                    DrawableCompat.setTint(icon, themeColor);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.wp_medications_encounterspecific_confidential_meds_dialog_header);
                // Shows one name per line; for example, ["A", "B"] becomes "A\nB".
                builder.setMessage(TextUtils.join("\n", hiddenNames));
                builder.setIcon(icon);
                builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * An immutable bundle passed to bind; a null medication makes bind return without changing any
     * view.
     */
    public static class MedicationCellData {
        private final Medication2 medication;
        private final boolean confidentialAllowed;
        private final List<String> hiddenNames;

        public MedicationCellData(Medication2 medication, boolean isConfidentialAllowed, List<String> hiddenNames) {
            this.medication = medication;
            this.confidentialAllowed = isConfidentialAllowed;
            this.hiddenNames = hiddenNames;
        }

        Medication2 getMedication() {
            return medication;
        }

        List<String> getHiddenNames() {
            return this.hiddenNames;
        }

        boolean isConfidentialAllowed() {
            return this.confidentialAllowed;
        }
    }
}
