/*
 * Shows a list dialog of the allowed attachment sources and hands the picked type on to FileUtil.
 * Allowed types travel in the fragment arguments as integer codes written by newInstance and read
 * back, sorted and filtered, by getAllowedTypes. Results go to a target fragment that implements
 * FileUtil.FileChooserTypeSelectionListener if one is set, otherwise to the hosting activity if it
 * implements it. Cancelling, by button or by back press, is reported through onPermissionsDenied.
 */
package com.brivitra.patientengagement.core.utilities.file;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class FileChooserTypeSelectionDialogFragment extends DialogFragment {
    /**
     * Bundle key for the list of type codes; newInstance writes it and getAllowedTypes reads it.
     */
    private static final String ALLOWED_TYPES_KEY = "FileChooserChooserDialogFragment.ALLOWED_TYPES_KEY";

    /**
     * Missing arguments or a missing list give an empty list. Sorting makes the menu order follow
     * the codes (10 first) whatever order the Set produced, and unknown codes are skipped.
     */
    private List<FileChooserType> getAllowedTypes() {
        List<FileChooserType> allowedTypes = new ArrayList<>();
        Bundle args = getArguments();
        if (args == null) {
            return allowedTypes;
        }
        ArrayList<Integer> intAllowedTypes = args.getIntegerArrayList(ALLOWED_TYPES_KEY);
        if (intAllowedTypes == null) {
            return allowedTypes;
        } else {
            Collections.sort(intAllowedTypes);
        }

        for(Integer intAllowedType : intAllowedTypes) {
            FileChooserType fileChooserType = FileChooserType.fromValue(intAllowedType);
            if (fileChooserType != null) {
                allowedTypes.add(fileChooserType);
            }
        }
        return allowedTypes;
    }

    /**
     * Returns the target on top of which this dialog was created, if we've set one.
     * @param <T> Class of the target fragment we want to get as the listener.
     * @return The target fragment as the listener, if we find that it's set and it implements our listener class.
     */
    @Nullable
    private <T extends Fragment & FileUtil.FileChooserTypeSelectionListener> T getTargetListenerFragment() {
        // The unchecked cast is to the caller's T; a target that does not implement the listener
        // gives null.
        Fragment target = getTargetFragment();
        return target instanceof FileUtil.FileChooserTypeSelectionListener  ? (T)target : null;
    }

    @Nullable
    private <T extends FragmentActivity & FileUtil.FileChooserTypeSelectionListener> T getActivityListener() {
        FragmentActivity activity = getActivity();
        return activity instanceof FileUtil.FileChooserTypeSelectionListener ? (T)activity : null;
    }

    /**
     * The enum is stored as its integer codes so the arguments hold a plain integer list; an empty
     * Set yields a dialog with no items.
     */
    public static FileChooserTypeSelectionDialogFragment newInstance(Set<FileChooserType> allowedTypes) {
        Bundle args = new Bundle();
        ArrayList<Integer> intAllowedTypes = new ArrayList<>();
        for(FileChooserType type : allowedTypes){
            intAllowedTypes.add(type.getValue());
        }
        args.putIntegerArrayList(ALLOWED_TYPES_KEY, intAllowedTypes);
        FileChooserTypeSelectionDialogFragment fragment = new FileChooserTypeSelectionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Sets a target fragment that receives the selection or cancellation.
    // Use this when you launch this dialog inside a fragment instead of an activity.
    public static <T extends Fragment & FileUtil.FileChooserTypeSelectionListener> FileChooserTypeSelectionDialogFragment newInstanceWithTarget(
            Set<FileChooserType> allowedTypes, T target) {
        FileChooserTypeSelectionDialogFragment fragment = FileChooserTypeSelectionDialogFragment.newInstance(allowedTypes);
        // Once a target is set, both notify methods prefer it over the activity.
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is cancelled, for example by back press; outside touches are
        // disabled in onCreateDialog.
        super.onCancel(dialog);
        notifyCancelled();
    }

    /**
     * The target fragment wins over the activity; with neither acting as a listener, the choice is
     * dropped. A null type is passed through unchanged.
     */
    private void notifyTypeSelected(@Nullable FileChooserType type) {
        if (getTargetListenerFragment() != null) {
            FileUtil.checkPermissionsAndSelectFragment(getTargetListenerFragment(), type);
        } else if (getActivityListener() != null){
            FileUtil.checkPermissionsAndSelect(getActivityListener(), type);
        }
    }

    /**
     * Cancellation reaches the same listener notifyTypeSelected would use, as onPermissionsDenied.
     */
    private void notifyCancelled() {
        if (getTargetListenerFragment() != null) {
            getTargetListenerFragment().onPermissionsDenied();
        } else if (getActivityListener() != null){
            getActivityListener().onPermissionsDenied();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Labels are built in the same order as allowedTypes, so a click index maps straight back
        // to its type.
        final List<FileChooserType> allowedTypes = getAllowedTypes();
        List<String> stringAllowedTypes = new ArrayList<>();
        for(FileChooserType type : allowedTypes) {
            stringAllowedTypes.add(getString(type.getButtonText()));
        }
        final CharSequence[] chooserButtonsText = stringAllowedTypes.toArray(new CharSequence[] {});
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.wp_core_filechooser_attachmenttitle);
        builder.setItems(chooserButtonsText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indexes outside the list are ignored rather than throwing.
                if(which < 0 || which >= allowedTypes.size()) {
                    return;
                }
                FileChooserType fileChooserType = allowedTypes.get(which);
                notifyTypeSelected(fileChooserType);
            }
        });
        builder.setNegativeButton(R.string.wp_generic_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cancel button reports through the same path as onCancel.
                notifyCancelled();
            }
        });
        AlertDialog dialog = builder.create();
        // Taps outside the dialog do not close it, so a tap outside neither selects nor cancels.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
