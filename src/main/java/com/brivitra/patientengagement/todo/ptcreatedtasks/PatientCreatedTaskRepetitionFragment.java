/*
 * Repetition picker dialog. It maps two NumberPickers, a count (labels 1–30) and a unit (once,
 * days, weeks), to an interval in days plus a once flag. State comes from the saved instance or
 * the arguments in onCreate, is pushed into the pickers in onCreateDialog, and is read back from
 * the pickers after every change. The target fragment is notified through
 * PatientCreatedTaskRepetitionListener: confirmed on OK, cancelled on Cancel. The cancelled
 * callback is also sent from onDismiss with the current picker values whenever the dialog is
 * dismissed.
 */
package com.brivitra.patientengagement.todo.ptcreatedtasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.todo.R;

import java.text.NumberFormat;

/**
 * DialogFragment used as a picker for allowing users to choose the interval for a repeated task.
 */
public class PatientCreatedTaskRepetitionFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Bundle keys shared by the arguments and the saved instance state.
     */
    private static final String QUANTITY = "RepetitionDialog.Quantity";
    private static final String ONCE = "RepetitionDialog.Once";

    public interface PatientCreatedTaskRepetitionListener {
        /**
         * quantity is in days, for example 2 weeks arrive as 14. When once is true, quantity is 1.
         */
        void onRepetitionConfirmed(int quantity, boolean once);

        void onRepetitionCancelled(int quantity, boolean once);
    }

    /**
     * Static, so shared by all instances; filled in onCreate with localized labels, so that index
     * 0 shows "1" and index 29 shows "30".
     */
    private static final String[] numberLabels = new String[30];
    /**
     * The index of each unit label equals the matching RepetitionMode value. These defaults are
     * overwritten with resource strings in onCreate, the singular set used when the count is 1 and
     * the plural set otherwise.
     */
    private static final String[] singularUnitLabels = { "Once", "Day", "Week" };
    private static final String[] pluralUnitLabels = { "Once", "Days", "Weeks" };
    /**
     * Single blank label shown in the count picker while the unit is ONCE.
     */
    private static final String[] onceLabels = { " " };

    private final NumberFormat numberFormat = NumberFormat.getInstance();

    private NumberPicker quantityPicker;
    private NumberPicker unitPicker;

    /**
     * Interval in days, computed by computeQuantity from the pickers.
     */
    private int quantity;
    private boolean once;

    public static PatientCreatedTaskRepetitionFragment newInstance(int quantity, boolean once) {
        PatientCreatedTaskRepetitionFragment fragment = new PatientCreatedTaskRepetitionFragment();
        Bundle args = new Bundle();
        args.putInt(QUANTITY, quantity);
        args.putBoolean(ONCE, once);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The target fragment is set by whoever shows the dialog; if it does not implement the
     * listener, this returns null and no callback is sent.
     */
    private PatientCreatedTaskRepetitionListener getRepetitionListener() {
        Fragment target = getTargetFragment();
        return target instanceof PatientCreatedTaskRepetitionListener
            ? (PatientCreatedTaskRepetitionListener)target
            : null;
    }

    /**
     * Picker values are zero-based indices into the label arrays, so value 0 means a count of 1.
     */
    private void setUpPickers() {
        quantityPicker.setMinValue(0);
        quantityPicker.setDisplayedValues(numberLabels);
        quantityPicker.setMaxValue(numberLabels.length - 1);
        quantityPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int quantity) {
                return numberLabels[quantity];
            }
        });
        quantityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // A count change can switch the unit labels between singular and plural, and it
                // refreshes quantity.
                updateUnitLabels(newVal);
            }
        });

        unitPicker.setMinValue(0);
        // The maximum of 2 gives one unit entry per RepetitionMode, matching the three-element
        // label arrays.
        unitPicker.setMaxValue(RepetitionMode.values().length - 1);
        unitPicker.setDisplayedValues(singularUnitLabels);
        unitPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int unit) {
                // The formatter reads the current displayed array, so it follows the
                // singular/plural swaps made in updateUnitLabels.
                return unitPicker.getDisplayedValues()[unit];
            }
        });
        unitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Changing the unit reconfigures the count picker, which resets it to index 0.
                RepetitionMode newMode = RepetitionMode.getMode(newVal);
                setMode(newMode);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the dialog is built, so syncPickersToQuantity sees the right values.
        restoreState(savedInstanceState);

        // Create the counting numbers 1 - numberLabels.length, as strings.
        for (int index = 1; index <= numberLabels.length; index++) {
            // The number format is locale-aware, so digits follow the device locale.
            numberLabels[index - 1] = numberFormat.format(index);
        }

        // The count passed to getQuantityString chooses the plural form: 1 gives singular and 2
        // gives plural.
        if (this.getContext().getResources() != null) {
            singularUnitLabels[RepetitionMode.ONCE.getValue()] = this.getContext().getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
            pluralUnitLabels[RepetitionMode.ONCE.getValue()] = this.getContext().getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
            singularUnitLabels[RepetitionMode.DAY.getValue()] = this.getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_days, 1);
            pluralUnitLabels[RepetitionMode.DAY.getValue()] = this.getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_days, 2);
            singularUnitLabels[RepetitionMode.WEEK.getValue()] = this.getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_weeks, 1);
            pluralUnitLabels[RepetitionMode.WEEK.getValue()] = this.getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_weeks, 2);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getRepetitionListener() != null) {
            readPickers();
            getRepetitionListener().onRepetitionCancelled(quantity, once);
        }
    }

    /**
     * Saved state takes precedence; the arguments are used only when no saved quantity exists,
     * such as the first creation.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (!restoreFromBundle(savedInstanceState)) {
            restoreFromBundle(getArguments());
        }
    }

    /**
     * Returns false for a null bundle or one without QUANTITY. ONCE is optional; when it is
     * absent, the field keeps its current value.
     */
    private boolean restoreFromBundle(Bundle bundle) {
        boolean didRestore = false;
        if (bundle != null && bundle.containsKey(QUANTITY)) {
            quantity = bundle.getInt(QUANTITY);

            if (bundle.containsKey(ONCE)) {
                once = bundle.getBoolean(ONCE);
            }

            didRestore = true;
        }

        return didRestore;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(QUANTITY, quantity);
        outState.putBoolean(ONCE, once);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity()
                .getLayoutInflater()
                .inflate(R.layout.wp_pct_repetition, null);

        quantityPicker = dialogView.findViewById(R.id.pctDetailNumberSpinner);
        unitPicker = dialogView.findViewById(R.id.pctDetailUnitSpinner);

        setUpPickers();
        syncPickersToQuantity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(R.string.wp_generic_ok, this);
        builder.setNegativeButton(R.string.wp_todo_personalize_timepicker_cancel, this);
        builder.setOnDismissListener(this);
        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * A picker index above 0 means a count of 2 or more, so plural unit labels are shown. It then
     * re-reads both pickers so quantity and once match the display.
     */
    private void updateUnitLabels(int quantity) {
        if (quantity > 0) {
            unitPicker.setDisplayedValues(pluralUnitLabels);
        } else {
            unitPicker.setDisplayedValues(singularUnitLabels);
        }
        readPickers();
    }

    /**
     * Worked examples: count index 2 with DAY gives 3 days; count index 1 with WEEK gives (1+1)*7
     * = 14; ONCE always gives 1 with once=true.
     */
    private void computeQuantity(int value, int units) {
        switch (RepetitionMode.getMode(units)) {
            case ONCE:
                once = true;
                quantity = 1;
                break;
            case DAY:
                once = false;
                quantity = value + 1;
                break;
            case WEEK:
                once = false;
                quantity = value + 1;
                quantity *= 7;
                break;
        }
    }

    private void readPickers() {
        int value = quantityPicker.getValue();
        int units = unitPicker.getValue();

        computeQuantity(value, units);
    }

    /**
     * DAY allows counts 1–30 (indices 0–29) and WEEK allows 1–4 (indices 0–3). Every branch resets
     * the count to index 0.
     */
    private void configurePickers(RepetitionMode mode) {
        switch (mode) {
            case ONCE:
                // The maximum is lowered before the one-element label array is set, and in
                // DAY/WEEK the 30 labels are set before the maximum is raised. This keeps the
                // displayed array at least as long as the value range, which NumberPicker
                // requires.
                quantityPicker.setMaxValue(0);
                quantityPicker.setMinValue(0);
                quantityPicker.setDisplayedValues(onceLabels);
                quantityPicker.setValue(0);
                quantityPicker.setEnabled(false);
                break;
            case DAY:
            case WEEK:
                quantityPicker.setDisplayedValues(numberLabels);
                quantityPicker.setMinValue(0);
                quantityPicker.setMaxValue(mode == RepetitionMode.DAY ? numberLabels.length - 1 : 3);
                quantityPicker.setValue(0);
                quantityPicker.setEnabled(true);
                break;
        }
    }

    private void setMode(RepetitionMode mode) {
        configurePickers(mode);
        updateUnitLabels(quantityPicker.getValue());
    }

    /**
     * Stored state is shown as weeks when quantity is a multiple of 7, otherwise as days. For
     * example, 14 becomes WEEK with index 1 ("2"), 10 becomes DAY with index 9, and 7 shows as one
     * week rather than seven days. configurePickers has to run before setValue because it resets
     * the value and sets the allowed range.
     */
    private void syncPickersToQuantity() {
        if (once) {
            unitPicker.setValue(RepetitionMode.ONCE.getValue());
            configurePickers(RepetitionMode.ONCE);
        } else {
            if (quantity % 7 == 0) {
                configurePickers(RepetitionMode.WEEK);
                quantityPicker.setValue(quantity / 7 - 1);
                unitPicker.setValue(RepetitionMode.WEEK.getValue());
            } else {
                configurePickers(RepetitionMode.DAY);
                quantityPicker.setValue(quantity - 1);
                unitPicker.setValue(RepetitionMode.DAY.getValue());
            }
        }
        // Applies the singular/plural labels for the restored count and re-reads the pickers, so
        // the fields match exactly what is shown.
        updateUnitLabels(quantityPicker.getValue());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            readPickers();
            if (getRepetitionListener() != null) {
                getRepetitionListener().onRepetitionConfirmed(quantity, once);
            }
        } else if (which == AlertDialog.BUTTON_NEGATIVE) {
            readPickers();
            if (getRepetitionListener() != null) {
                getRepetitionListener().onRepetitionCancelled(quantity, once);
            }
        }
    }

    /**
     * Each value serves as both a unit picker index and an index into the unit label arrays.
     */
    private enum RepetitionMode {
        ONCE(0),
        DAY(1),
        WEEK(2);

        private int _value;

        RepetitionMode(int value) {
            _value = value;
        }

        /**
         * Any value other than 0 or 1 maps to WEEK.
         */
        public static RepetitionMode getMode(int value) {
            switch (value) {
                case 1:
                    return DAY;
                case 0:
                    return ONCE;
                default:
                    return WEEK;
            }
        }

        public int getValue() {
            return _value;
        }
    }
}
