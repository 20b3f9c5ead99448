/*
 * Maps a metadata type code and value code to a localized label. It returns null when either code
 * is null or the pair is not listed. For example, type "2" with value "1" gives the before-meal
 * string, and type "3" with value "2" gives the bolus string.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;

import epic.mychart.android.library.R;

public class MetadataLocalizer {

    public static String getMetadataText(Context context, String typeCode, String valueCode) {
        if (typeCode == null || valueCode == null) {
            return null;
        }

        // A known type with an unknown value, such as type "5" with value "4", breaks out of the
        // switch and reaches the final return null.
        switch (typeCode) {
            case "2":
                if (valueCode.equals("1")) {
                    return context.getString(R.string.wp_trackmyhealth_before_meal);
                } else if (valueCode.equals("2")) {
                    return context.getString(R.string.wp_trackmyhealth_after_meal);
                }
                break;
            case "3":
                if (valueCode.equals("1")) {
                    return context.getString(R.string.wp_trackmyhealth_basal);
                } else if (valueCode.equals("2")) {
                    return context.getString(R.string.wp_trackmyhealth_bolus);
                }
                break;
            case "5":
                if (valueCode.equals("1")) {
                    return context.getString(R.string.wp_trackmyhealth_max_exercise_test);
                } else if (valueCode.equals("2")) {
                    return context.getString(R.string.wp_trackmyhealth_submax_exercise_prediction);
                } else if (valueCode.equals("3")) {
                    return context.getString(R.string.wp_trackmyhealth_non_exercise_prediction);
                }
                break;
        }

        return null;
    }
}
