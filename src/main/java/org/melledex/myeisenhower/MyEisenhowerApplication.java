package org.melledex.myeisenhower;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.api.general.WPAPIDeepLinkManager;
import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;
import epic.mychart.android.library.api.springboard.WPAPIHomepage;

/**
 * The branded app: initializes the MyChart library as a host app does, and opens the library's
 * home (which follows a pending deep link, e.g. a tapped push notification's) when the library
 * asks its host to.
 */
public class MyEisenhowerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // A failed initialization is logged, not rethrown, so the app still starts and the
        // deep-link receiver below is still registered.
        try {
            WPAPIMyChartLibrary.initializeMyChartLibrary(this);
        } catch (Exception e) {
            Log.e("MyEisenhowerApplication", "The MyChart library could not be initialized", e);
        }
        // Registered on the application's LocalBroadcastManager and never unregistered, so it
        // listens for the whole life of the process.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The context here is not an activity, and starting an activity from such a
                // context without FLAG_ACTIVITY_NEW_TASK throws.
                context.startActivity(WPAPIHomepage.makeHomepageIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }, new IntentFilter(WPAPIDeepLinkManager.LAUNCH_EPIC_MYCHART_DEEP_LINK_ACTIVITY));
    }
}
