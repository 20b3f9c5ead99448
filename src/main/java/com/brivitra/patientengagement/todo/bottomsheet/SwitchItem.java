/*
 * A bottom sheet row with an on/off switch. Its view type is always SWITCH, so the adapter pairs
 * it with a SwitchViewHolder. It stores the state to show when bound and a ToggleListener that
 * receives each new checked value.
 */
package com.brivitra.patientengagement.todo.bottomsheet;

import android.graphics.drawable.Drawable;

public class SwitchItem extends ToDoBottomSheetItem
{
    private boolean checked;
    private ToggleListener listener;

    public interface ToggleListener
    {
        void onCheckedChanged(boolean checked);
    }

    public SwitchItem(Identifier identifier, Drawable icon, String header, String helper, boolean stateChecked, ToggleListener listener)
    {
        super(identifier, icon, header, helper, ToDoBottomSheetAdapter.ToDoBottomSheetViewType.SWITCH);
        checked = stateChecked;
        this.listener = listener;
    }

    public ToggleListener getListener()
    {
        return listener;
    }

    public boolean isChecked()
    {
        return checked;
    }
}
