/*
 * Stacks one CaseView per surgical case vertically and rebuilds that stack whenever the bound case
 * list of a SurgicalCasesViewModel changes. Constructors only size and orient the layout.
 * setViewModel, called through AppointmentInfoBinding, does the binding and ignores models of any
 * other type.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;
import epic.mychart.android.library.appointments.ViewModels.SurgicalCasesViewModel;
import epic.mychart.android.library.appointments.ViewModels.SurgicalCaseViewModel;

import java.util.List;

/**
 * View for a section of surgical case rows.
 */

public class CaseSectionView extends LinearLayout implements AppointmentInfoBinding {

    @Keep
    public CaseSectionView(Context context) {
        super(context);
        initView();
    }

    public CaseSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public CaseSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Forces full width and content height whether or not layout params already exist. New
        // params are created only when none are set yet, as for a view built in code.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        setOrientation(VERTICAL);
    }

    @Override
    public void setViewModel(AppointmentActionHandler viewModel) {
        if (!(viewModel instanceof SurgicalCasesViewModel)) {
            return;
        }

        SurgicalCasesViewModel surgicalCaseSectionViewModel = (SurgicalCasesViewModel)viewModel;

        PEBindingManager.unregisterObserver(this);
        surgicalCaseSectionViewModel.cases.bind(this, new IPEChangeEventListener<CaseSectionView, List<SurgicalCaseViewModel>>() {
            @Override
            public void onChange(CaseSectionView caseSectionView, List<SurgicalCaseViewModel> oldCases, List<SurgicalCaseViewModel> newCases) {
                // Every change clears all rows first, so a null or empty list leaves the section
                // empty. A list of three cases yields exactly three fresh CaseView children, with
                // none left over from the previous list.
                caseSectionView.removeAllViews();
                if (newCases == null || newCases.size() == 0) {
                    return;
                }

                for (SurgicalCaseViewModel surgicalCaseViewModel : newCases) {
                    // Rows are built from the callback's view argument and its context; each
                    // CaseView renders its case once, when its setViewModel is called.
                    CaseView caseView = new CaseView(caseSectionView.getContext());
                    caseView.setViewModel(surgicalCaseViewModel);
                    caseSectionView.addView(caseView);
                }
            }
        });
    }
}
