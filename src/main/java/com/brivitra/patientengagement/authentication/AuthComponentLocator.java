/*
 * Looks up the component API registered under ComponentAPIKey.MyChartRef and hands it back as the
 * authentication hosting application when it also implements
 * IAuthenticationComponentHostingApplication.
 */
package com.brivitra.patientengagement.authentication;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;

public final class AuthComponentLocator {

    public static IAuthenticationComponentHostingApplication getHostingApplication() {
        IMyChartRefComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // A null lookup result also fails instanceof, so callers get null then too and must check
        // for it.
        if (componentAPI instanceof IAuthenticationComponentHostingApplication) {
            return (IAuthenticationComponentHostingApplication) componentAPI;
        } else {
            return null;
        }
    }
}
