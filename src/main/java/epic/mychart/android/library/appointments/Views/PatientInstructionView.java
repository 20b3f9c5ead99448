/*
 * Shows an appointment's instruction block: a header label and an instruction body, drawn either
 * as HTML in an inline web view or as plain text. Every constructor inflates the layout into this
 * view and caches its children. setViewModel then clears earlier observers registered for this
 * view and binds the header and instruction properties of an AppointmentInstructionsViewModel.
 * Their change listeners write to the cached children through the view they are handed. The
 * generic setViewModel forwards only that model type.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.BaseAppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentInstructionsViewModel;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.utilities.SessionUtil;

public class PatientInstructionView extends LinearLayout implements FutureDetailBinding {

    @Keep
    @SuppressWarnings("unused")
    public PatientInstructionView(Context context) {
        super(context);
        initViews();
    }

    @SuppressWarnings("unused")
    public PatientInstructionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @SuppressWarnings("unused")
    public PatientInstructionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Set by initViews from every constructor and read by the bound listeners through their view
     * argument, so they are non-null once construction ends.
     */
    private LinearLayout instructionsLayout;
    private TextView headerLabel;
    private InlineWebViewContainer webViewContainer;
    private TextView plainTextView;

    private void initViews() {
        inflate(getContext(), R.layout.wp_apt_item_instructions, this);
        instructionsLayout = findViewById(R.id.wp_root);
        headerLabel = findViewById(R.id.wp_header_label);
        webViewContainer = findViewById(R.id.wp_html_instruction_web_view);
        plainTextView = findViewById(R.id.wp_plain_text_instructions_text_view);
    }

    /**
     * Zeroes the padding of the inflated wp_root layout, not of this LinearLayout.
     */
    public void removePadding() {
        this.instructionsLayout.setPadding(0, 0, 0, 0);
    }

    @Override
    public void setViewModel(BaseAppointmentViewModel viewModel) {
        // A model of any other type, or null, is ignored, and any earlier bindings stay in place.
        if (viewModel instanceof AppointmentInstructionsViewModel) {
            this.setViewModel((AppointmentInstructionsViewModel)viewModel);
        }
    }

    public void setViewModel(final AppointmentInstructionsViewModel viewModel) {
        // Runs before both binds, so a view reused for another model first drops the observers
        // tied to it, then registers new ones.
        PEBindingManager.unregisterObserver(this);

        viewModel.header.bind(this, new IPEChangeEventListener<PatientInstructionView, DisplayText>() {
            @Override
            public void onChange(@NonNull PatientInstructionView view, @Nullable DisplayText oldValue, @Nullable DisplayText newValue) {
                // A null DisplayText gives null text, which goes straight to setTextOrHide for the
                // header label.
                String text = newValue == null ? null : newValue.getString(view.getContext());
                SessionUtil.setTextOrHide(view.headerLabel, text);
            }
        });

        viewModel.instructions.bind(this, new IPEChangeEventListener<PatientInstructionView, AppointmentInstructionsViewModel.InstructionItem>() {
            @Override
            public void onChange(@NonNull PatientInstructionView view, @Nullable AppointmentInstructionsViewModel.InstructionItem oldValue, @Nullable AppointmentInstructionsViewModel.InstructionItem newValue) {
                // Both bodies hide when there is no item, no text, or text that resolves to blank
                // for this context, such as whitespace only.
                boolean hideBoth = newValue == null ||
                        newValue.text == null ||
                        StringUtils.isBlank(newValue.text.getString(view.getContext()));

                if (hideBoth) {
                    view.plainTextView.setVisibility(View.GONE);
                    view.webViewContainer.setVisibility(View.GONE);
                } else {
                    // Resolved again here; the check above has already shown that it is not blank.
                    String instructionText = newValue.text.getString(view.getContext());

                    //Instruction text is HTML
                    if (newValue.isPrimary) {
                        // isPrimary selects the HTML path: the plain text view is hidden and the
                        // web container loads the string as markup.
                        view.plainTextView.setVisibility(View.GONE);
                        view.webViewContainer.setVisibility(View.VISIBLE);
                        view.webViewContainer.loadHtml(instructionText);
                    } else {
                        // Otherwise the string is shown as given in the TextView and the web
                        // container is hidden, so exactly one body is visible whenever the text is
                        // not blank.
                        view.plainTextView.setVisibility(View.VISIBLE);
                        view.webViewContainer.setVisibility(View.GONE);
                        view.plainTextView.setText(instructionText);
                    }
                }
            }
        });
    }
}
