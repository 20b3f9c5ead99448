package epic.mychart.android.library.appointments;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Lays the appointment list out vertically. The list's sections refresh it as a whole (the
 * adapter only calls notifyDataSetChanged), so no predictive item animations are run.
 */
public class AppointmentListLayoutManager extends LinearLayoutManager {

    /**
     * Always vertical and never reversed, so the first appointment sits at the top.
     */
    public AppointmentListLayoutManager(Context context) {
        super(context, LinearLayoutManager.VERTICAL, false);
    }

    /**
     * Refreshes go through notifyDataSetChanged only, so there are no item changes for predictive
     * animations to follow.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
