package com.brivitra.patientengagement.preventivecare;

import android.content.Context;

import com.brivitra.patientengagement.core.component.IPreventiveCareComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Supplies the preventive care web view; the title comes from the organization when it defines
 * one, otherwise from the local string resource.
 */
public class PreventiveCareComponentAPI implements IPreventiveCareComponentAPI {
    /**
     *
     * Grabs a default title for the preventive care activity. First attempts to use the organization's
     * "Preventive Care" custom string, and uses a local string resource value
     * if that result is empty
     */
    private String getPreventiveCareTitle(Context context) {
        String activityTitle = "";
        if (ContextProvider.getInstance().getOrganizationContext() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            activityTitle = ContextProvider.getInstance().getOrganizationContext()
                    .getOrganization().getCustomString(context, IPEOrganization.OrganizationCustomString.PREVENTIVE_CARE);
        }
        // An organization that is present but has no custom string also falls back to the local
        // resource, not only a missing organization.
        if (StringUtils.isNullOrEmpty(activityTitle)) {
            activityTitle = context.getResources().getString(R.string.wp_preventivecare_activity_title);
        }
        return activityTitle;
    }

    /**
     * @return Returns a web view fragment that shows preventive care
     */
    @Override
    public MyChartWebViewFragment createPreventiveCareWebFragment(PatientContext patientContext, Context context) {
        // The same patient context is passed as both context arguments, and the manager gets it
        // too so that scheduling links can rebuild the request later.
        return MyChartWebViewFragment.newInstance(new MyChartWebArgs(patientContext, patientContext, "preventivecare", null), new PreventiveCareWebViewFragmentManager(patientContext), getPreventiveCareTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE);
    }
}
