/*
 * A callback that receives a list of label strings.
 */
package epic.mychart.android.library.graphics;

import java.util.ArrayList;

public interface LabelCallback {
    void onLabels(final ArrayList<String> labels);
}
