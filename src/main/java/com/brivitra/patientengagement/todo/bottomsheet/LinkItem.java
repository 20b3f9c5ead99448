/*
 * A bottom sheet row that acts as a tappable link. Its view type is always LINK, so the adapter
 * builds a LinkViewHolder for it, and it carries the click listener that holder puts on the row.
 */
package com.brivitra.patientengagement.todo.bottomsheet;

import android.graphics.drawable.Drawable;
import android.view.View;

public class LinkItem extends ToDoBottomSheetItem
{
    private View.OnClickListener clickListener;

    public LinkItem(Identifier identifier, Drawable icon, String header, String helper, View.OnClickListener clickListener)
    {
        super(identifier, icon, header, helper, ToDoBottomSheetAdapter.ToDoBottomSheetViewType.LINK);
        this.clickListener = clickListener;
    }

    public View.OnClickListener getClickListener()
    {
        return clickListener;
    }
}
