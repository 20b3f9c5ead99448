/*
 * Shows a header followed by a vertical list of patient instruction blocks, both driven by an
 * AppointmentInstructionsListViewModel. Constructors inflate the layout and find the header label
 * and the list container. setViewModel, reached through FutureDetailBinding, ignores any other
 * model type and binds two properties: the header text and the instruction list. Each change to
 * the list rebuilds the container's children.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentInstructionsListViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentInstructionsViewModel;
import epic.mychart.android.library.appointments.ViewModels.BaseAppointmentViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

import java.util.List;

/**
 * Holds no state beyond its two child views; all content comes through the bindings set in
 * setViewModel.
 */
public class CompositePatientInstructionsView extends LinearLayout implements FutureDetailBinding {

    private TextView headerLabel;
    private LinearLayout instructionsLayout;

    @Keep
    public CompositePatientInstructionsView(Context context) {
        super(context);
        initView();
    }

    public CompositePatientInstructionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CompositePatientInstructionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LinearLayout.inflate(getContext(), R.layout.wp_composite_patient_instructions_view, this);

        headerLabel = findViewById(R.id.wp_header_label);
        instructionsLayout = findViewById(R.id.wp_instructions_linear_layout);
    }

    @Override
    public void setViewModel(BaseAppointmentViewModel baseAppointmentViewModel) {
        if (!(baseAppointmentViewModel instanceof AppointmentInstructionsListViewModel)) {
            return;
        }

        AppointmentInstructionsListViewModel viewModel = (AppointmentInstructionsListViewModel)baseAppointmentViewModel;

        PEBindingManager.unregisterObserver(this);
        viewModel.header.bind(this, new IPEChangeEventListener<CompositePatientInstructionsView, DisplayText>() {
            @Override
            public void onChange(CompositePatientInstructionsView instructionsView, DisplayText oldValue, DisplayText newValue) {
                // A null header clears the label text, and the label itself stays visible.
                instructionsView.headerLabel.setText(newValue == null ? null : newValue.getString(instructionsView.getContext()));
            }
        });

        viewModel.instructionsList.bind(this, new IPEChangeEventListener<CompositePatientInstructionsView, List<AppointmentInstructionsViewModel>>() {
            @Override
            public void onChange(CompositePatientInstructionsView instructionsView, List<AppointmentInstructionsViewModel> oldValue, List<AppointmentInstructionsViewModel> newValue) {
                // Children are removed before the null check, so a null list empties the section.
                // Each non-null list is rebuilt from scratch, one PatientInstructionView per
                // entry.
                instructionsView.instructionsLayout.removeAllViews();
                if (newValue == null) {
                    return;
                }

                for (AppointmentInstructionsViewModel instructionsViewModel : newValue) {
                    PatientInstructionView patientInstructionView = new PatientInstructionView(instructionsView.getContext());
                    patientInstructionView.setViewModel(instructionsViewModel);
                    // Each block fills the width, wraps its height and sits below the previous one
                    // by the general margin dimension rounded to pixels. So two instructions get
                    // two equal top gaps, the first one included.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = Math.round(instructionsView.getContext().getResources().getDimension(R.dimen.wp_general_margin));
                    // Eliminate padding
                    patientInstructionView.removePadding();

                    // Added with these params so the top margin takes effect.
                    instructionsView.instructionsLayout.addView(patientInstructionView, layoutParams);
                }
            }
        });
    }
}
