package org.melledex.myeisenhower;

import android.app.Application;
import android.util.Log;

import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;

/**
 * The branded app: initializes the MyChart library as a host app does.
 */
public class MyEisenhowerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            WPAPIMyChartLibrary.initializeMyChartLibrary(this);
        } catch (Exception e) {
            Log.e("MyEisenhowerApplication", "The MyChart library could not be initialized", e);
        }
    }
}
