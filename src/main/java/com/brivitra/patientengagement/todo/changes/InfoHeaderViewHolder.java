/*
 * Shows the information header row at the top of the changes list by setting its text to the bound
 * string, with no theming.
 */
package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.todo.R;

public class InfoHeaderViewHolder extends ChangeViewHolder<String> {
    private TextView infoHeaderText;

    public InfoHeaderViewHolder(View view) {
        super(view);
        infoHeaderText = view.findViewById(R.id.wp_todo_changes_info_header);
    }

    @Override
    public void bind(final String model) {
        infoHeaderText.setText(model);
    }
}
