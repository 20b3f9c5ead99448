/*
 * Feeds a provider bio screen as one RecyclerView list. Position 0 is a header row built from the
 * bio details, and each later position is one question-and-answer pair taken from those details.
 * setBioDetails stores the details, derives the pairs and the featured flag, then asks the list to
 * rebind. getItemCount, getItemViewType and onBindViewHolder all read that shared state, and the
 * header is told whether any pairs exist so it can show its no-bio text.
 */
package com.brivitra.patientengagement.careteam.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.viewholders.ProviderBioHeaderViewHolder;
import com.brivitra.patientengagement.careteam.viewholders.ProviderBioQuestionViewHolder;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

/**
 * Adapter to show details of Provider Bio
 */
public class ProviderBioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final PatientContext patientContext;
    private EncounterSpecificProviderBioDetails details;
    private boolean featured;
    /**
     * Question-and-answer pairs derived from details in setBioDetails; null until then, which
     * keeps the item count at zero.
     */
    private ArrayList<Pair<String,String>> questions;

    public ProviderBioAdapter(PatientContext patientContext) {
        this.patientContext = patientContext;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 0) {
            View headerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wp_careteam_providerbio_header, parent, false);
            viewHolder = new ProviderBioHeaderViewHolder(headerView);
        } else {
            View questionView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wp_careteam_providerbio_question, parent, false);
            viewHolder = new ProviderBioQuestionViewHolder(questionView);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 (header) occurs only at position 0; onCreateViewHolder inflates the header layout
        // for it and the question layout for every other type.
        return position == 0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        boolean hasQuestions = (questions!=null && questions.size() > 0);;
        // Question rows are offset by one for the header: with three pairs the count is 4, and
        // positions 1, 2 and 3 bind pairs 0, 1 and 2; the position<=size check keeps position-1
        // inside the list.
        if (holder instanceof ProviderBioHeaderViewHolder && details != null) {
            ((ProviderBioHeaderViewHolder) holder).bind(details, featured, hasQuestions, patientContext);
        } else if (holder instanceof ProviderBioQuestionViewHolder && questions!=null && position<=questions.size()) {
            ((ProviderBioQuestionViewHolder) holder).bind(questions.get(position-1));
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (details != null) {
            count++;
        }
        if (questions != null) {
            count += questions.size();
        }
        return count;
    }

    /**
     * method which accept the result to show in the view
     *
     * @param encounterSpecificProviderBioDetails Bio details of the provider to show.
     */
    public void setBioDetails(Context context, EncounterSpecificProviderBioDetails encounterSpecificProviderBioDetails, boolean isFeatured) {
        this.details = encounterSpecificProviderBioDetails;
        // The pairs are read from the details just stored, so details must be assigned first;
        // patientContext is the one given to the constructor.
        questions = this.details.getBioDetails(context, patientContext);
        this.featured = isFeatured;
        // Rebinds every row, including the header, because its featured flag and no-bio text
        // depend on the new data.
        notifyDataSetChanged();
    }
}
