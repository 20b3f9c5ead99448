package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

/**
 * Manages the contact verification web page. Verifying an email address or phone number changes
 * the contact information that account settings shows, so each time the page stops a local
 * broadcast tells account settings to reload it, the same one the contact preferences page sends.
 */
public class ContactVerificationWebViewManager extends MyChartWebViewFragmentManager {

    @Override
    public void onFragmentStop(MyChartWebViewFragment fragment) {
        Context context = fragment.getContext();
        // Context is null once the fragment is detached, and the reload broadcast is then skipped.
        if (context != null) {
            // The action must match the one account settings listens for, or its contact
            // information stays stale.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("epic.mychart.android.library.accountsettings.AccountSettingsActivity#contactPreferencesUpdated"));
        }
        super.onFragmentStop(fragment);
    }
}
