/*
 * Binds the row that tells a viewer some medications are hidden. When nothing is hidden, the row
 * is gone. When names are supplied, it shows an info button and opens a dialog listing them on
 * tap. Otherwise it shows another label with no tap action.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;

import java.util.List;

public class HiddenMedicationsViewHolder extends RecyclerView.ViewHolder
{
    private final TextView labelView;
    private final ImageView infoButton;

    public HiddenMedicationsViewHolder(View view) {
        super(view);

        this.labelView = view.findViewById(R.id.event_details_hidden_medications_label);
        this.infoButton = view.findViewById(R.id.event_details_hidden_medications_info_button);
    }

    /**
     * Each visible state sets the label, the info button and the click listener, so a recycled row
     * never keeps the previous binding's tap action.
     */
    public void bindHiddenMedications(boolean hasHiddenMedications, List<String> names, IPETheme theme) {
        if (!hasHiddenMedications) {
            this.itemView.setVisibility(View.GONE);
            return;
        }

        this.itemView.setVisibility(View.VISIBLE);

        if (theme != null) {
            this.itemView.setBackgroundColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // A null or empty list gets the other label, no info button and a cleared listener, since
        // there would be nothing to list in the dialog.
        if (names == null || names.size() <= 0) {
            this.labelView.setText(R.string.wp_happening_soon_medications_hidden_all);
            this.infoButton.setVisibility(View.GONE);
            this.itemView.setOnClickListener(null);
        }
        else {
            this.labelView.setText(R.string.wp_happening_soon_medications_hidden_multi);
            this.infoButton.setVisibility(View.VISIBLE);
            this.itemView.setOnClickListener(new HiddenMedicationsClickListener(names));
        }
    }

    /**
     * Static, so it holds only the names list and no reference to the holder.
     */
    private static class HiddenMedicationsClickListener implements View.OnClickListener {
        private final List<String> medicationNames;

        HiddenMedicationsClickListener(List<String> medicationNames) {
            this.medicationNames = medicationNames;
        }

        @Override
        public void onClick(View v) {
            // Returns quietly without a view, a context or names, since the dialog needs a context
            // and a message.
            if (v == null || v.getContext() == null || this.medicationNames == null) {
                return;
            }

            Drawable medsIcon = v.getContext().getDrawable(R.drawable.wp_schedule_hide_medications_icon);
            AlertDialog.Builder abdBuilder = new AlertDialog.Builder(v.getContext());
            abdBuilder.setTitle(R.string.wp_happening_soon_medications_hidden_header);
            // Puts one name per line: for names A and B, the message is A, a newline, then B.
            abdBuilder.setMessage(TextUtils.join("\n", this.medicationNames));
            abdBuilder.setIcon(medsIcon);
            abdBuilder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog medsDialog = abdBuilder.create();
            medsDialog.show();
        }
    }
}
