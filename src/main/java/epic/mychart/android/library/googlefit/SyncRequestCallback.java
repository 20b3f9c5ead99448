package epic.mychart.android.library.googlefit;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * Ends a sync started from the Google Fit links screen: sends the readings read to the server,
 * keeps the page tokens for the next sync once they got there, and takes the screen out of its
 * syncing state.
 */
class SyncRequestCallback implements FlowsheetGoogleFitTask.SyncCallback {

    /**
     * Extra set to true in the result intent when a sync sent readings to the server.
     */
    static final String KEY_RELOAD_READINGS = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_RELOAD_READINGS";

    private final WeakReference<GoogleFitLinksFragment> fragment;
    /**
     * True when the sync was the scheduled job's run rather than the patient's "sync now" (kept
     * for the caller; the end of both is the same).
     */
    private final boolean isJobRun;
    /**
     * The screen's view when the sync started; the screen is only updated while it still shows it.
     */
    private final WeakReference<View> rootView;

    SyncRequestCallback(GoogleFitLinksFragment fragment, boolean isJobRun, View rootView) {
        this.fragment = new WeakReference<>(fragment);
        this.isJobRun = isJobRun;
        this.rootView = new WeakReference<>(rootView);
    }

    @Override
    public void onReadingsLoaded(List<FlowsheetReading> flowsheetReadings, final Map<Integer, String> tokensMap) {
        final GoogleFitLinksFragment linksFragment = fragment.get();
        // With no screen or no context, nothing is sent, no page tokens are saved and the screen's
        // state is left as it is.
        if (linksFragment == null || linksFragment.getContext() == null) {
            return;
        }
        // Read once, so the tokens are saved under the same id the readings were sent for.
        final String linkedId = linksFragment.linkedUserId;
        GoogleFitRequests.sendReadings(linksFragment.getContext(), linkedId, flowsheetReadings,
                new GoogleFitRequests.GoogleFitLinkCallback() {
                    @Override
                    public void onSucceeded(String id) {
                        // Tokens are saved only after the server has the readings. On error, the
                        // stored tokens stay as they were.
                        PageTokenStore.savePageTokens(linkedId, tokensMap);
                        finishSync(true);
                    }

                    @Override
                    public void onError(ServerResponse serverResponse) {
                        finishSync(false);
                    }
                });
    }

    @Override
    public void onEmpty() {
        // No readings to send, so the sync ends without asking the flowsheet screen to reload.
        finishSync(false);
    }

    /**
     * Clears the syncing flag whenever the screen still exists, even if its view is gone. Sets the
     * result only when readings were sent. Updates the views only if the screen still shows the
     * view it had when the sync started.
     */
    private void finishSync(boolean readingsAdded) {
        GoogleFitLinksFragment linksFragment = fragment.get();
        if (linksFragment == null) {
            return;
        }
        linksFragment.syncing = false;
        FragmentActivity activity = linksFragment.getActivity();
        if (readingsAdded && activity != null) {
            // The flowsheet screen reloads its readings when this screen closes.
            linksFragment.resultIntent.putExtra(KEY_RELOAD_READINGS, true);
            activity.setResult(Activity.RESULT_OK, linksFragment.resultIntent);
        }
        View view = rootView.get();
        // A null view or a different view leaves the views alone. The flag and the result above
        // are already set.
        if (view == null || view != linksFragment.getView()) {
            return;
        }
        linksFragment.syncingView.setVisibility(View.GONE);
        linksFragment.linkErrorView.setVisibility(View.VISIBLE);
        linksFragment.refreshSyncStatus();
    }
}
