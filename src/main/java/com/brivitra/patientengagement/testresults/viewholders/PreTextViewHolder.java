/*
 * Binds the header row by setting its text and the show-more label. When a theme is available, it
 * tints the button with the theme's branded link color. The fields are package-private so that the
 * layout and click listeners in this package can reach the views.
 */
package com.brivitra.patientengagement.testresults.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.listeners.TestResultListener;

public class PreTextViewHolder extends RecyclerView.ViewHolder {

    public PreTextViewHolder(View itemView) {
        super(itemView);
        preText = itemView.findViewById(R.id.wp_testresults_pretext);
        showMoreButton = itemView.findViewById(R.id.wp_testresults_pretext_showmorebutton);
    }

    public void bind(String text, TestResultListener listener) {
        preText.setText(text);
        showMoreButton.setText(R.string.wp_generic_show_more);
        IPETheme iPETheme = ContextProvider.getTheme();
        if (iPETheme != null) {
            int linkColor = iPETheme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.LINK_COLOR);
            showMoreButton.setTextColor(linkColor);
        }
        // Ellipsis can only be detected after the text is laid out, so the decision to show the
        // button is deferred to the global layout callback.
        preText.getViewTreeObserver().addOnGlobalLayoutListener(new PreTextLayoutListener(this, listener, text));
    }

    final TextView preText;
    final Button showMoreButton;
}
