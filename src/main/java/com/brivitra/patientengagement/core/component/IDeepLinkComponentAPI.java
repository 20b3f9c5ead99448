/*
 * Exposes the deep link component: opening a link for a person, building link URLs and intents,
 * and handling a pending link.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.IPEPerson;

import java.util.HashMap;

/**
 * The public API for the Deep Link Component.
 */
public interface IDeepLinkComponentAPI extends IComponentAPI {

    void openDeepLink(Context applicationContext, IPEPerson person, String linkDestination, String headerUsername);

    String getHomeUrl();

    Intent createLinkIntent(String reauthExpire, Context applicationContext);

    /**
     * Builds a URL from a scheme and a map of request parameters.
     */
    String buildUrl(String urlScheme, HashMap<String, String> requestParams);

    String getAppScheme();

    /**
     * Handles a deep link held back for later, if there is one.
     */
    void processPendingLink();
}
