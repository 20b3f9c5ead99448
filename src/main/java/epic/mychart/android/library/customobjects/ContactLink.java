/*
 * Pairs a primary text with a secondary text and, when at least one of them is non-blank, shows
 * both in a message dialog through DialogHelper.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.dialogs.DialogHelper;

public class ContactLink {
    public String primary;
    public String secondary;

    public ContactLink(String primary, String secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public boolean hasContent() {
        return !StringUtils.isBlank(primary) || !StringUtils.isBlank(secondary);
    }

    /**
     * Does nothing when both texts are blank, so no empty dialog is ever shown.
     */
    public void open(Context context) {
        if (hasContent()) {
            DialogHelper.showMessageDialogText(context, primary, secondary);
        }
    }
}
