package com.brivitra.patientengagement.todo.tasks;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.models.CellConfig;

/**
 * Abstract class for a view holder for a cell type
 */
public abstract class ToDoCellViewHolder<T> extends RecyclerView.ViewHolder {
    /**
     * @param itemView view for the row in this instances
     */
    public ToDoCellViewHolder(View itemView) {
        // Subclasses pass the inflated row view straight to RecyclerView.ViewHolder.
        super(itemView);
    }

    /**
     * Binds the cell data to the holder
     *
     * @param cellItemList data in the cell
     * @param cellConfig   Configuration of the cell
     */
    public abstract void bind(T cellItemList, CellConfig cellConfig);
}
