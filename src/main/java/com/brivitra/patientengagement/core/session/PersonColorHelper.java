package com.brivitra.patientengagement.core.session;

import android.content.Context;
import android.graphics.Color;

/**
 * Person Color Helper class to help resolve common functionality.
 */
public final class PersonColorHelper {

    /**
     * Returns the color code to use for the given person.
     *
     * @param person The person to fetch the color of.
     * @param context Current context.
     */
    public static int getPersonColor(IPEPerson person, Context context) {
        // Returns black for every person and context, null included.
        return Color.BLACK;
    }

}
