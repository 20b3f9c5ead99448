package com.brivitra.patientengagement.core.utilities;

import android.content.Intent;
import android.net.Uri;

/**
 * Helper class to hold intent generation logic
 */

public final class IntentUtil {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private IntentUtil() { // Not instantiatable
    }

    /**
     * Creates an intent to view the given link
     * @param link The link to view, as a string
     * @return The generated intent, or null if the link is blank
     */
    public static Intent createViewIntent(String link) {
        // Returns null for blank links, so callers must check before starting an activity.
        if(StringUtils.isBlank(link)) {
            return null;
        }

        // Uri.parse does not validate, so a malformed string still yields an intent.
        Uri location = Uri.parse(link);
        return createViewIntentFromUri(location);
    }


    private static Intent createViewIntentFromUri(Uri uri){
        return new Intent(Intent.ACTION_VIEW, uri);
    }

}
