package com.brivitra.patientengagement.todo.bottomsheet;

import android.view.View;
import android.widget.Switch;

import com.brivitra.patientengagement.todo.R;

public class SwitchViewHolder extends ItemViewHolder
{
    private Switch switchView;

    public SwitchViewHolder(View view)
    {
        super(view);
        // The switch layout must contain this id, or bind fails with a null view.
        switchView = view.findViewById(R.id.wp_todo_bottomsheet_switch);
    }

    @Override
    public void bind(ToDoBottomSheetItem item)
    {
        super.bind(item);
        SwitchItem switchItem = (SwitchItem)item;
        // The old listener is cleared before the checked state is set, so a reused view doesn't
        // fire the old row's listener.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(switchItem.isChecked());
        switchView.setOnCheckedChangeListener((compoundButton, b) -> switchItem.getListener().onCheckedChanged(b));
    }

    /**
     * Sets whether the switch is checked
     * @param checked The new checked value
     */
    public void setChecked(boolean checked)
    {
        // The listener set in bind stays attached, so this call may report the change back to it.
        switchView.setChecked(checked);
    }
}
