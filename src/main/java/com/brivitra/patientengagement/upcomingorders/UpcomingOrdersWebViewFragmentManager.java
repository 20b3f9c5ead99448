/*
 * Customizes the upcoming orders web view. After a refresh it asks the home page component to
 * refresh too. It turns ticket links into a deep link launched through the MyChartRef component.
 * The patient context needed for that launch is stored in the manager's saved state by the
 * one-argument constructor.
 */
package com.brivitra.patientengagement.upcomingorders;

import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class UpcomingOrdersWebViewFragmentManager extends MyChartWebViewFragmentManager {

    /**
     * Leaves the saved state without a patient context.
     */
    public UpcomingOrdersWebViewFragmentManager() {

    }

    public UpcomingOrdersWebViewFragmentManager(PatientContext patientContext) {
        super();

        // Stored in saved state so onUriIntercepted can read the same context back later.
        getSavedState().putParcelable("UpcomingOrdersWebViewFragmentManager.ARGS_KEY_PATIENT_CONTEXT", patientContext);
    }

    @Override
    public void onFragmentRefresh(MyChartWebViewFragment myChartWebViewFragment) {
        super.onFragmentRefresh(myChartWebViewFragment);

        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);

        Context context = myChartWebViewFragment.getContext();
        // Skipped when the fragment has no context or no home page component is registered.
        if (context != null && homePageComponentAPI != null) {
            homePageComponentAPI.refreshHomePage(context);
        }
    }

    @Override
    public boolean onUriIntercepted(MyChartWebViewFragment fragment, Uri uri, boolean uriIntercepted) {
        // The base class gets the first chance to handle the URI; if it handled it, nothing below
        // runs.
        if (super.onUriIntercepted(fragment, uri, uriIntercepted)) {
            return true;
        }

        String mode = uri.getQueryParameter("mode");
        // Only mode=tickets, in any letter case, is handled here; every other URI returns false.
        if (StringUtils.isBlank(mode) || !mode.equalsIgnoreCase("tickets")) {
            return false;
        }

        String ticketId = uri.getQueryParameter("tktId");
        // A missing tktId becomes an empty string, so the deep link never gets a null id.
        if (ticketId == null) {
            ticketId = "";
        }

        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef,
                IMyChartRefComponentAPI.class
        );

        // For example, "?mode=Tickets&tktId=12" starts the deep link with "12". If no MyChartRef
        // component is registered, nothing is launched, yet the method still returns true.
        if (myChartRefComponentAPI != null) {
            PatientContext patientContext = getSavedState().getParcelable(
                    "UpcomingOrdersWebViewFragmentManager.ARGS_KEY_PATIENT_CONTEXT"
            );

            fragment.startActivity(myChartRefComponentAPI.createMyChartRefDeepLinkIntent(
                    patientContext,
                    fragment.getContext(),
                    ticketId
            ));
        }

        return true;
    }
}
