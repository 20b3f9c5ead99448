package com.brivitra.patientengagement.todo.progress;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 *
 * The ProgressViewHolder is the abstract base class for ViewHolders used by the {@link ToDoProgressAdapter ToDoProgressAdapter}
 *    to display various types of progress information.
 */

@SuppressWarnings("PMD.LocalVariableCouldBeFinal")
public abstract class ProgressViewHolder<T> extends RecyclerView.ViewHolder {
    /**
     * Subclasses bind a single progress value through bindProgress.
     */
    public ProgressViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    public abstract void bindProgress(T progress);

}
