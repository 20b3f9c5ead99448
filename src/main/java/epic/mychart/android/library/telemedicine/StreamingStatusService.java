/*
 * Sends one streaming-status report for a video visit to the server, with every input taken from
 * extras on the starting intent. onStartCommand reads five extras, has TelemedicineUtil build the
 * request body, and posts it to Telemedicine/SetStreamingStatus with no loading indicator. Success
 * and error both stop the service for that start ID. START_REDELIVER_INTENT asks the system to
 * restart the service with the same intent if the process dies before stopSelf runs.
 */
package epic.mychart.android.library.telemedicine;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.Session;

public class StreamingStatusService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Read the request parameters from the intent
        final Bundle bundle = intent.getExtras();
        // The status goes into the request as decimal text, so a value of 2 is sent as "2".
        int value = bundle.getInt("streamingstatusvalue");
        String dat = bundle.getString("streamingstatusdat");
        String videoVisitKey = bundle.getString("streamingstatusvideokey");
        boolean isExternal = bundle.getBoolean("streamingstatusisexternal");
        String orgId = bundle.getString("streamingstatusorgid");

        // Set up callback
        Callback<String> findCallback = new Callback<String>() {
            @Override
            public void onSuccess(String response) {
                // stopSelf(startId) stops the service only if no newer start has arrived, so an
                // earlier request finishing cannot end a later one.
                stopSelf(startId);
            }

            @Override
            public void onError(ServerResponse error) throws Throwable {
                stopSelf(startId);
            }
        };

        // Set streaming status
        CustomAsyncTask<String> requestTask = new CustomAsyncTask<>(findCallback);
        requestTask.setShowLoading(false);
        requestTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);

        // Make the request
        String data = TelemedicineUtil.createDetachedStreamingStatusRequest(dat, videoVisitKey, Integer.toString(value), isExternal, orgId);
        // Below Honeycomb the post runs synchronously; from Honeycomb on, the timed post is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestTask.postSync("Telemedicine/SetStreamingStatus", data, Session.getLocalUserIndex());
        }
        else {
            requestTask.postWithTimeout("Telemedicine/SetStreamingStatus", data, Session.getLocalUserIndex());
        }

        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
