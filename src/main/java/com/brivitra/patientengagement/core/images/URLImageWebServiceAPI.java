/*
 * Builds plain GET requests that download an image from a URL and decode it through
 * ImageResponseProcessor; a single lazily created instance is shared.
 */
package com.brivitra.patientengagement.core.images;

import android.util.Size;

import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;

class URLImageWebServiceAPI {
    private static URLImageWebServiceAPI instance;

    static URLImageWebServiceAPI getInstance() {
        if (instance == null) {
            instance = new URLImageWebServiceAPI();
        }
        return instance;
    }

    /**
     * Returns the request without running it and without listeners, so the caller attaches them; a
     * null scaleSize means the processor decodes with a 0 by 0 target.
     */
    WebService<BitmapUtil.DecodedBitmap> buildRequest(String url, Size scaleSize) {
        final WebService<BitmapUtil.DecodedBitmap> webService = new WebService<>(true);
        webService.setUrl(url);
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        webService.setRequestProcessor(new GetRequestProcessor());
        webService.setResponseProcessor(new ImageResponseProcessor(scaleSize));
        return webService;
    }
}
