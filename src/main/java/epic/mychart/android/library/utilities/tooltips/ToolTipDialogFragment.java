/*
 * Shows a dialog of tool tip names from ToolTipManager as checkboxes, pre-checked from
 * ToolTipManager's shared checked-state array. Each tap is written back to that array at once
 * through setItemChecked, so changes need no confirm step and the Close button only dismisses.
 */
package epic.mychart.android.library.utilities.tooltips;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;

public class ToolTipDialogFragment extends DialogFragment {

    public static ToolTipDialogFragment newInstance() {
        return new ToolTipDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.wp_preferences_tool_tips_title)
                .setMultiChoiceItems(ToolTipManager.getItemNames(),
                                ToolTipManager.getCheckedItems(), new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // which is the tapped row's position and serves as the index into
                                // the checked array; the names and checked arrays each hold one
                                // entry, so they line up by index.
                                ToolTipManager.setItemChecked(which, isChecked);
                            }
                        })
                .setPositiveButton(R.string.wp_generic_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // no action required
                    }
                });

        return builder.create();
    }
}
