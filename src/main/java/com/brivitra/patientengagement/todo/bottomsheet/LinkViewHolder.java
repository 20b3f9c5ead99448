/*
 * Holder for LINK rows. Each bind sets the item's click listener on the whole row, replacing any
 * listener a recycled view still held.
 */
package com.brivitra.patientengagement.todo.bottomsheet;

import android.view.View;

public class LinkViewHolder extends ItemViewHolder
{
    private View itemView;

    public LinkViewHolder(View view)
    {
        super(view);
        itemView = view;
    }

    @Override
    public void bind(ToDoBottomSheetItem item)
    {
        super.bind(item);
        LinkItem linkItem = (LinkItem)item;
        itemView.setOnClickListener(linkItem.getClickListener());
    }
}
