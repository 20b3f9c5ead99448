/*
 * Shows a vertical stack of questionnaire detail rows driven by an observable list on a
 * QuestionnaireSelectionViewModel. setViewModel binds to questionnaireItems, and each time that
 * list changes every child view is removed and the section is rebuilt: one QuestionnaireDetailView
 * per item, with a thin separator only between consecutive rows. A null ViewModel or a ViewModel
 * of another type is ignored, so the current rows remain.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.BaseAppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.QuestionnaireSelectionViewModel;
import epic.mychart.android.library.appointments.ViewModels.QuestionnairesItemViewModel;

import java.util.ArrayList;

/**
 * A vertical section view that lists a detail view for each questionnaire, separated by thin
 * separators.
 */
public class QuestionnairesSectionView extends LinearLayout implements FutureDetailBinding {

    public QuestionnairesSectionView(@NonNull Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public QuestionnairesSectionView(@NonNull Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    @Keep
    public QuestionnairesSectionView(@NonNull Context context)
    {
        super(context);
        initViews();
    }

    /**
     * Every constructor calls this, so rows added later always stack top to bottom.
     */
    private void initViews()
    {
        setOrientation(VERTICAL);
    }

    /**
     * Sets up the content of the detail view from the ViewModel.
     * @param viewModel  The questionnaire's ViewModel. If it is not a QuestionnaireSelectionViewModel,
     *                 we will fail and return early.
     */
    @Override
    public void setViewModel(@Nullable BaseAppointmentViewModel viewModel) {
        // A null or non-matching ViewModel fails the instanceof check, so the method returns
        // before unregistering, and the earlier rows and bindings stay in place.
        if (!(viewModel instanceof QuestionnaireSelectionViewModel)) {
            return;
        }

        QuestionnaireSelectionViewModel qsViewModel = (QuestionnaireSelectionViewModel)viewModel;
        // Clears observers registered for this view before binding again, so a view given a second
        // ViewModel reacts only to the new list.
        PEBindingManager.unregisterObserver(this);
        qsViewModel.questionnaireItems.bind(this, new IPEChangeEventListener<QuestionnairesSectionView, ArrayList<QuestionnairesItemViewModel>>() {
            @Override
            public void onChange(
                    QuestionnairesSectionView questionnairesSectionView,
                    ArrayList<QuestionnairesItemViewModel> oldItems,
                    ArrayList<QuestionnairesItemViewModel> newItems) {
                // The section is rebuilt from scratch on every change: old rows and separators are
                // dropped first, so a null or empty list leaves it with no children.
                questionnairesSectionView.removeAllViews();
                if (newItems == null || newItems.size() == 0) {
                    return;
                }
                // Tracks whether a row has been added yet; with three items the children become
                // row, separator, row, separator, row, five views in all.
                boolean first = true;
                for (QuestionnairesItemViewModel itemViewModel : newItems) {
                    // add separator, if applicable
                    if (!first) {
                        // getDimension returns a float in pixels, so Math.round turns a value such
                        // as 1.5 into a whole 2 for the layout height.
                        View separator = View.inflate(questionnairesSectionView.getContext(), R.layout.wp_thin_separator, null);
                        questionnairesSectionView.addView(
                                separator,
                                new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        Math.round(questionnairesSectionView.getContext().getResources().getDimension(R.dimen.wp_separator_height))
                                )
                        );
                    }
                    QuestionnaireDetailView questionnaireDetailView = new QuestionnaireDetailView(getContext());
                    questionnaireDetailView.setViewModel(itemViewModel);
                    // Each detail row fills the section's width and takes only the height its own
                    // content needs.
                    questionnairesSectionView.addView(questionnaireDetailView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                    first = false;
                }
            }
        });
    }
}
