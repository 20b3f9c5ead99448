package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.HashMap;

/**
 * Holds the default server url for each {@link UrlType}. The host application sets them once the
 * organization is known; web requests use them when the caller's context gives no url of its own.
 */
public class UrlProvider {
    private static final UrlProvider instance = new UrlProvider();

    private final HashMap<UrlType, String> urls = new HashMap<>();

    private UrlProvider() {
    }

    public static UrlProvider getInstance() {
        return instance;
    }

    /**
     * @return the url set for the given type, or null if none was set.
     */
    public synchronized String getUrl(UrlType urlType) {
        return urls.get(urlType);
    }

    /**
     * Sets (or, with a null url, clears) the url for the given type.
     */
    public synchronized void setUrl(UrlType urlType, String url) {
        if (url == null) {
            urls.remove(urlType);
        } else {
            urls.put(urlType, url);
        }
    }

    public String getWebServiceUrl(UrlType urlType) {
        return getUrl(urlType);
    }

    public String getDefaultUrl(UrlType urlType) {
        return getUrl(urlType);
    }

    public String getBaseUrl(UrlType urlType) {
        return getUrl(urlType);
    }
}
