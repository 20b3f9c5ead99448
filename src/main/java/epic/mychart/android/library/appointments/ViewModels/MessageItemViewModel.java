/*
 * A list row that holds a display text and resolves it to a string against a Context each time
 * getText is called.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import epic.mychart.android.library.customobjects.DisplayText;

/**
 * A ViewModel for a message item
 */
public class MessageItemViewModel implements DetailItemViewModel
{

    private DisplayText text;

    public MessageItemViewModel(DisplayText text) {
        this.text = text;
    }
    public String getText(Context context) { return text.getString(context); }

}
