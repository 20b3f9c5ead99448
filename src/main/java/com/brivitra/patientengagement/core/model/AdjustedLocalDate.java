package com.brivitra.patientengagement.core.model;

import java.util.Date;

/**
 * A date the server sent with its own time zone offset, already moved so that it reads the same
 * wall-clock time on this device as at the organization (see GsonUtil).
 */
public class AdjustedLocalDate extends Date {

    public AdjustedLocalDate(long time) {
        super(time);
    }

    /**
     * Only the millisecond time is copied; a null date throws NullPointerException.
     */
    public AdjustedLocalDate(Date date) {
        this(date.getTime());
    }
}
