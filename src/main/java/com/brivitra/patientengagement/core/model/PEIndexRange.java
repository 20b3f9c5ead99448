package com.brivitra.patientengagement.core.model;

/**
 * A range of list indices given by its start and its length; the end index is exclusive.
 */
public class PEIndexRange {
    private final int start;
    private final int length;

    public PEIndexRange(int start, int length) {
        this.start = start;
        this.length = length;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    /**
     * @return the index just past the last index of the range.
     */
    public int getEnd() {
        // Start 3 and length 2 cover indices 3 and 4, so the end is 5.
        return start + length;
    }

    public int getStartIndex() {
        return getStart();
    }

    public int getEndIndex() {
        return getEnd();
    }

    public boolean isEmpty() {
        // A zero or negative length counts as empty, whatever the start.
        return length <= 0;
    }
}
