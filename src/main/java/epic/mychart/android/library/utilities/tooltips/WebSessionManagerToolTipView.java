package epic.mychart.android.library.utilities.tooltips;

import android.os.Handler;

/**
 * The view of the Web Session Manager tool tip.
 */
public class WebSessionManagerToolTipView extends ToolTipManager.ToolTipView {
    private Handler handler;
    private Runnable pendingRunnable;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestory() {
        // Cancels the pending callback so it does not run after the observed lifecycle is
        // destroyed.
        super.onDestory();
        // With no handler there is nothing to cancel through it, and calling removeCallbacks on a
        // null handler would throw.
        if (handler != null) {
            handler.removeCallbacks(pendingRunnable);
        }
    }


}
