/*
 * Shows event instructions either as plain text in a TextView or as HTML in a WebView-backed view
 * placed in a container, keeping one of the two visible at a time.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.R;

public class InstructionsViewHolder extends RecyclerView.ViewHolder
{
    private View rootView;
    private TextView plainTextView;
    private FrameLayout htmlContainer;

    public InstructionsViewHolder(View v)
    {
        super(v);

        this.rootView = v;

        this.findViews();
    }

    /**
     * Both views must exist in the row layout, since each show method touches both without a null
     * check.
     */
    private void findViews()
    {
        this.plainTextView = this.rootView.findViewById(R.id.wp_event_details_plain_text_instructions);
        this.htmlContainer = this.rootView.findViewById(R.id.wp_event_details_html_instructions_container);
    }

    /**
     * Each call replaces any views already in the container with a new HTML view.
     */
    public void showHtmlInstructions(String htmlContents, EncounterContext encounterContext)
    {
        // The HTML starts loading before the new view is attached to the container.
        AppointmentInstructionsHTMLView instructionsHTMLView = new AppointmentInstructionsHTMLView(this.rootView.getContext());
        instructionsHTMLView.loadInstructions(htmlContents, encounterContext);
        this.plainTextView.setVisibility(View.GONE);
        this.htmlContainer.setVisibility(View.VISIBLE);
        this.htmlContainer.removeAllViews();
        this.htmlContainer.addView(instructionsHTMLView);
    }

    /**
     * Hides the HTML container but leaves its old child in place; the next showHtmlInstructions
     * call removes it.
     */
    public void showPlainInstructions(String plainTextInstructions)
    {
        this.htmlContainer.setVisibility(View.GONE);
        this.plainTextView.setVisibility(View.VISIBLE);
        this.plainTextView.setText(plainTextInstructions);
    }
}
