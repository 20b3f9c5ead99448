/*
 * Lays out one surgical case as an optional section header, a list of procedure rows and optional
 * patient instructions, all taken from a SurgicalCaseViewModel. Constructors inflate the layout
 * and find the three regions. setViewModel then fills them in that order, hiding the header or the
 * instructions when the model supplies none.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentInstructionsViewModel;
import epic.mychart.android.library.appointments.ViewModels.SurgicalCaseViewModel;
import epic.mychart.android.library.appointments.ViewModels.SurgicalProcedureViewModel;
import epic.mychart.android.library.itemlist.models.OrganizationListViewModel;
import epic.mychart.android.library.shared.Views.SectionHeaderView;

import java.util.List;

/**
 * A view for a single case at the surgical level.
 */

public class CaseView extends LinearLayout {

    private SectionHeaderView headerView;
    /**
     * Holds the CaseProcedureView rows and the separators between them; it is cleared and refilled
     * on every setViewModel call.
     */
    private LinearLayout proceduresContainer;
    private PatientInstructionView instructionsView;

    @Keep
    public CaseView(Context context) {
        super(context);
        initView();
    }


    public CaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public CaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LinearLayout.inflate(getContext(), R.layout.wp_apt_future_appointment_surgical_case, this);
        headerView = findViewById(R.id.wp_header_view);
        proceduresContainer = findViewById(R.id.wp_procedures_container);
        instructionsView = findViewById(R.id.wp_instructions_view);
    }

    public void setViewModel(SurgicalCaseViewModel viewModel) {

        // Title
        OrganizationListViewModel title = viewModel.getTitle();
        if (title == null) {
            headerView.setVisibility(GONE);
        } else {
            headerView.setVisibility(VISIBLE);
            headerView.setViewModel(title);
        }

        // Procedures
        proceduresContainer.removeAllViews();
        // The container was just emptied, so rebinding the same view never stacks rows, and a null
        // procedure list leaves it empty.
        List<SurgicalProcedureViewModel> procedures = viewModel.getProcedures();
        if (procedures != null) {
            // The first flag puts a separator before every procedure except the first, so three
            // procedures give procedure, separator, procedure, separator, procedure.
            boolean first = true;
            for (SurgicalProcedureViewModel procedure : procedures) {
                if (!first) {
                    View separator = LinearLayout.inflate(getContext(), R.layout.wp_thin_separator, null);
                    // Separator height comes from the wp_separator_height dimension in pixels,
                    // rounded to an int; for instance, 1.5 becomes 2.
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(getContext().getResources().getDimension(R.dimen.wp_separator_height)));
                    proceduresContainer.addView(separator, params);
                }
                first = false;

                CaseProcedureView caseProcedureView = new CaseProcedureView(getContext());
                caseProcedureView.setViewModel(procedure);
                proceduresContainer.addView(caseProcedureView);
            }
        }

        // Instructions
        AppointmentInstructionsViewModel instructionsViewModel = viewModel.getDetails();
        // Null details hide the instructions view, so content from an earlier model is not left
        // showing.
        if (instructionsViewModel == null) {
            instructionsView.setVisibility(GONE);
        } else {
            instructionsView.setVisibility(VISIBLE);
            instructionsView.setViewModel(instructionsViewModel);
        }
    }

}
