package com.brivitra.patientengagement.careteam.viewholders;

import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;

/**
 * Question and answer view holder for the Provider Bio screen.
 */
public class ProviderBioQuestionViewHolder extends RecyclerView.ViewHolder {
    private final TextView questionView;
    private final TextView answerView;

    public ProviderBioQuestionViewHolder(View itemView) {
        super(itemView);
        this.questionView = itemView.findViewById(R.id.wp_careteam_providerbio_question_question);
        this.answerView = itemView.findViewById(R.id.wp_careteam_providerbio_question_answer);
    }

    /**
     * Binds the specified question and answer to the view holder.
     */
    public void bind(Pair<String, String> bioQuestionAnswer) {
        // first is the question text and second is the answer, in the order the adapter's pairs
        // supply them.
        this.questionView.setText(bioQuestionAnswer.first);
        this.answerView.setText(bioQuestionAnswer.second);
    }
}
