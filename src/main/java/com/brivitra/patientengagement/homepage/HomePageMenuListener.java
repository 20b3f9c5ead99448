/*
 * Listener for home page menu taps and opened links, each tied to a person, plus the feed action
 * callback it inherits.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

public interface HomePageMenuListener extends FeedActionListener {
    void onMenuItemClick(Context context, IPEPerson patient, MenuFeature menuItem);

    void onMenuLinkOpen(Context context, IPEPerson person, String linkUri, String description);
}
