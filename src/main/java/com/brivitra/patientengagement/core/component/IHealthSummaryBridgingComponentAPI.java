package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Bridging version of the Health Summary component, to allow apps to designate what web page is shown when the Health Summary item is tapped in their item feed.
 */
public interface IHealthSummaryBridgingComponentAPI extends IComponentAPI {

    /**
     * Constructs the health summary fragment
     * @param context               - the context from which the fragment is being created
     * @return                      - the health summary fragment
     */
    Fragment getHealthSummaryFragment(Context context);

}
