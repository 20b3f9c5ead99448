/*
 * Questionnaire web-view manager for the answer page. It blocks in-page navigation and, each time
 * its fragment stops, sends a local refresh broadcast before running the inherited stop handling.
 */
package com.brivitra.patientengagement.questionnaires;

import android.content.Intent;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class QuestionnairesAnswerWebViewFragmentManager extends QuestionnairesWebViewFragmentManager {

    @Override
    public boolean allowsNavigation() {
        return false;
    }

    /**
     * Sends a local refresh broadcast so that listeners can reload their data.
     */
    private void sendRefreshBroadcast(MyChartWebViewFragment fragment){
        // LocalBroadcastManager needs a context, so a fragment that has already lost its context
        // skips the broadcast without any error.
        if(fragment.getContext() != null) {
            Intent dataRequestIntent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
            LocalBroadcastManager.getInstance(fragment.getContext()).sendBroadcast(dataRequestIntent);
        }
    }

    @Override
    public void onFragmentStop(MyChartWebViewFragment fragment) {
        // Refresh data when the answer page stops.
        sendRefreshBroadcast(fragment);

        // The broadcast is sent before the parent's stop handling runs.
        super.onFragmentStop(fragment);
    }
}
