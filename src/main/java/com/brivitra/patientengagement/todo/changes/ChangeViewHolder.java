package com.brivitra.patientengagement.todo.changes;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A view holder for an item in the change list view
 */
public abstract class ChangeViewHolder<T> extends RecyclerView.ViewHolder {

    /**
     * The row view is passed straight to RecyclerView.ViewHolder. Because holders are recycled,
     * bind can run many times on one holder.
     */
    public ChangeViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Binds the given item to this view holder.
     */
    public abstract void bind(T changeInfo);

    /**
     * Override this method if the view holder is clickable
     */
    public void setClickListener(View.OnClickListener changeClickListener) {
        // Do nothing by default
    }
}
