/*
 * Lists load states, each paired with an integer code, and maps a code back to its state. For
 * example, valueOf(2) gives COMPLETED, and an unlisted code such as 5 gives UNKNOWN rather than
 * throwing.
 */
package com.brivitra.patientengagement.todo.enums;

public enum DataLoadStatusEnum {

    UNKNOWN(-99),

    ERROR(-1),

    NOT_STARTED(0),

    IN_PROGRESS(1),

    COMPLETED(2);

    private DataLoadStatusEnum(int value)
    {
        this.value = value;
    }
    private int value;

    public int getValue()
    {
        return this.value;
    }

    /**
     * @return The status with the given value, or UNKNOWN if none matches
     */
    public static DataLoadStatusEnum valueOf(int value)
    {
        for (DataLoadStatusEnum status : values()) {
            if (status.getValue() == value) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
