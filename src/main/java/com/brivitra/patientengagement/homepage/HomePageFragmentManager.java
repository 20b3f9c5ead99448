/*
 * Web fragment manager whose stop hook asks the home page component, looked up from
 * ComponentAPIProvider, to reload its menu and then invalidate its feed.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

public class HomePageFragmentManager extends MyChartWebViewFragmentManager {

    @Override
    public void onFragmentStop(MyChartWebViewFragment fragment) {
        super.onFragmentStop(fragment);

        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        Context context = fragment.getContext();
        // Skips both broadcasts if the fragment no longer has a Context or no home page component
        // is registered.
        if(context != null && homePageComponentAPI != null) {
            homePageComponentAPI.showHomePage(context);
            homePageComponentAPI.refreshHomePage(context);
        }
    }
}
