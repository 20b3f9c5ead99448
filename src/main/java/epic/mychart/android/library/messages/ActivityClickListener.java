/*
 * Forwards a view click to a SingleChoiceDialog by calling its show method with the activity and
 * dialog given at construction, plus the clicked view.
 */
package epic.mychart.android.library.messages;

import android.app.Activity;
import android.view.View;

import epic.mychart.android.library.customviews.SingleChoiceDialog;

public class ActivityClickListener implements View.OnClickListener {
    private SingleChoiceDialog listener;
    private Activity activity;

    public ActivityClickListener(Activity activity, SingleChoiceDialog listener) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        listener.show(activity, view);
    }
}
