/*
 * Serves as the view holder for one questionnaire row. It caches the title TextView and forwards
 * row clicks to the adapter's listener as the holder's current adapter position.
 */
package com.brivitra.patientengagement.todo.questionnaires;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;

public class QuestionnaireViewHolder extends RecyclerView.ViewHolder {

    private TextView titleText;

    public QuestionnaireViewHolder(@NonNull View itemView, final QuestionnaireListAdapter.ItemClickListener listener) {
        super(itemView);
        this.titleText = itemView.findViewById(R.id.wp_todo_questionnaires_list_task_title_text);

        itemView.setOnClickListener(v -> {
            int absolutePosition = getAdapterPosition();
            // The position is NO_POSITION while the row is being removed or laid out. Skipping
            // that case keeps -1 from reaching the listener, which would index tasks with it.
            if(absolutePosition != RecyclerView.NO_POSITION) {
                listener.onItemClick(absolutePosition);
            }
        });
    }

    public void bindTitle(String title){
        titleText.setText(title);
    }
}
