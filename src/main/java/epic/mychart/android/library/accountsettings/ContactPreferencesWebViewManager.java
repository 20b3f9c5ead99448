/*
 * Each time a hosted web-view fragment stops, sends a local broadcast that contact preferences
 * were updated, then runs the base stop handling.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

public class ContactPreferencesWebViewManager extends MyChartWebViewFragmentManager {
    @Override
    public void onFragmentStop(MyChartWebViewFragment fragment) {
        Context context = fragment.getContext();
        // A fragment with no context skips the broadcast instead of failing, and the base stop
        // handling still runs either way.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("epic.mychart.android.library.accountsettings.AccountSettingsActivity#contactPreferencesUpdated"));
        }
        super.onFragmentStop(fragment);
    }
}
