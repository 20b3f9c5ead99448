/*
 * Clears CareTeamCache data in response to broadcasts: the campaign refresh action clears one
 * patient's campaigns, and the care-team widget reload and community connection update actions
 * clear the providers.
 */
package epic.mychart.android.library.springboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SpringboardBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action maps to an empty string, because a switch on a null String throws; unknown
        // actions fall through to default.
        switch (intent.getAction() == null ? "" : intent.getAction()) {

            case "WPCampaigns.PatientCampaignsRefresh":
                // Campaigns are cleared only when the intent carries a patient index, so the 0
                // fallback is never used.
                if (intent.hasExtra("patient_intent_index_key")) {
                    CareTeamCache.clearCampaigns(intent.getIntExtra("patient_intent_index_key", 0));
                }
                break;
            case "epic.mychart.android.library.utilities.CARE_TEAM_WIDGET_NEED_RELOADED":
            case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
                CareTeamCache.clearProviders();
                break;
            default:
                break;
        }
    }

}
