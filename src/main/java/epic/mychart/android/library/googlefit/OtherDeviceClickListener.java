/*
 * Forwards the unlink tap for another device, with that device's list cell, to the links fragment.
 * It holds the fragment weakly, so a listener left on a view does not keep a closed screen alive.
 */
package epic.mychart.android.library.googlefit;

import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Unlinks another device when its unlink button is tapped, and takes its cell off the list.
 */
class OtherDeviceClickListener implements View.OnClickListener {

    private final WeakReference<GoogleFitLinksFragment> fragment;
    private final LinkedDevice device;
    private final LinearLayout deviceCell;

    OtherDeviceClickListener(GoogleFitLinksFragment fragment, LinkedDevice device, LinearLayout deviceCell) {
        this.fragment = new WeakReference<>(fragment);
        this.device = device;
        this.deviceCell = deviceCell;
    }

    @Override
    public void onClick(View v) {
        GoogleFitLinksFragment linksFragment = fragment.get();
        // The tap is ignored if the fragment is gone or no longer attached to its activity.
        if (linksFragment != null && linksFragment.isAdded()) {
            linksFragment.unlinkOtherDevice(device, deviceCell);
        }
    }
}
