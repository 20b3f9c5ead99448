package com.brivitra.patientengagement.todo.shared;

/**
 * Callback for returning an integer value.
 */
public interface IntValueListener {
    /**
     * Called with the selected value.
     *
     * @param value The integer value selection.
     */
    void onValueSelected(int value);
}
