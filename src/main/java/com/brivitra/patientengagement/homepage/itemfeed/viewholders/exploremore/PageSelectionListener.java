/*
 * Callback that receives the index of the newly selected page.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.exploremore;

public interface PageSelectionListener {
    void onPageSelected(int index);
}
