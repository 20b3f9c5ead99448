/*
 * Shows one RecyclerView row per questionnaire title, inflating the link item layout for each view
 * holder. Every holder gets the same ItemClickListener and reports the clicked adapter position.
 * Positions equal indexes in the titles list, so the caller can map them to its own list built in
 * the same order. The list is read on every bind and every count query, so any change to it must
 * be followed by an adapter notification.
 */
package com.brivitra.patientengagement.todo.questionnaires;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;

import java.util.List;

public class QuestionnaireListAdapter extends RecyclerView.Adapter<QuestionnaireViewHolder>{

    private List<String> titles;
    private ItemClickListener listener;

    public QuestionnaireListAdapter(List<String> titles, ItemClickListener listener) {
        this.titles = titles;
        this.listener = listener;
    }

    @NonNull
    @Override
    public QuestionnaireViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View linkContainer = layoutInflater.inflate(R.layout.wp_todo_questionnaires_list_link_item, parent, false);
        return new QuestionnaireViewHolder(linkContainer, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionnaireViewHolder holder, int position) {
        String title = titles.get(position);
        holder.bindTitle(title);
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    public interface ItemClickListener{
        void onItemClick(int position);
    }
}
