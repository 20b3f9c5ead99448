package epic.mychart.android.library.api.alerts;

import android.content.Context;

/**
 * An alert of a patient (new messages, results, bills, ...), as the public API hands it out.
 */
public interface IWPAlert {

    /** The text of the alert, for display. */
    String getDisplayString(Context context);
}
