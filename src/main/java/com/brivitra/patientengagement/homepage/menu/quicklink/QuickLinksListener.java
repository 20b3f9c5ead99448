package com.brivitra.patientengagement.homepage.menu.quicklink;

import com.brivitra.patientengagement.homepage.HomePageMenuListener;

/**
 * Listener for quick link button selections and changes of the quick links' height.
 */

public interface QuickLinksListener extends HomePageMenuListener {

    /**
     * Receives the bottom of the lowest button in its start position.
     */
    void onHeightChanged(float height);

}
