/*
 * Extends FutureDetailItemView so that an action click, after the base handling, also notifies a
 * stored questionnaire model. setViewModel passes every model to the base class and also keeps it
 * when it is a QuestionnairesItemViewModel; onActionClick uses that stored reference.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.QuestionnairesItemViewModel;

public class QuestionnaireDetailView extends FutureDetailItemView {

    @Keep
    public QuestionnaireDetailView(Context context) {
        super(context);
    }

    public QuestionnaireDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionnaireDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null until a questionnaire model is bound, and onActionClick skips the callback while it is
     * null.
     */
    private QuestionnairesItemViewModel questionnaireViewModel;

    @Override
    protected void onActionClick() {
        // The base click handling runs first, then the questionnaire callback.
        super.onActionClick();
        if (questionnaireViewModel != null) {
            questionnaireViewModel.onQuestionnaireClicked();
        }
    }

    @Override
    public void setViewModel(FutureDetailItemViewModel viewModel) {
        // The base class receives the model whatever its type, before the questionnaire check
        // below.
        super.setViewModel(viewModel);

        // A non-questionnaire model leaves questionnaireViewModel as it was, so an earlier questionnaire model
        // can still receive clicks.
        if (viewModel instanceof QuestionnairesItemViewModel){
            this.questionnaireViewModel = (QuestionnairesItemViewModel) viewModel;
        }
    }
}
