/*
 * Maps a request or response format to a new processor that writes the request body or parses the
 * response. Each call returns a fresh processor, so every web service gets its own. Formats
 * without a case get null.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.processor.BedsideJsonResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

/**
 * Generates request and response processors to handle the wire serialization and deserialization.
 *
 */
public final class WebProcessorProvider {

    public static IWebRequestProcessor createRequestProcessor(RequestFormat format) {

        // JSON and Get are the handled request formats; any other value returns null, and a null
        // format throws NullPointerException when the switch reads it.
        switch (format) {
            case JSON:
                return new JsonRequestProcessor();
            case Get:
                return new GetRequestProcessor();
            default:
                return null;
        }

    }

    /**
     * Same as the three-argument form, with no user context.
     */
    public static <T> IWebResponseProcessor<T> createResponseProcessor(ResponseFormat format, Class<T> clazz) {
        return WebProcessorProvider.createResponseProcessor(format, clazz, null);
    }

    public static <T> IWebResponseProcessor<T> createResponseProcessor(ResponseFormat format, Class<T> clazz, UserContext userContext) {

        switch (format) {
            case JSON:
                // Only the JSON case uses the user context; the bedside-wrapped case takes just
                // the target class.
                return new MyChartJsonResponseProcessor<>(clazz, userContext);
            case JSONWrappedBedside:
                return new BedsideJsonResponseProcessor<>(clazz);
            default:
                return null;
        }
    }

    /**
     * Alias of createRequestProcessor, also building a new processor on each call.
     */
    public static IWebRequestProcessor getRequestProcessor(RequestFormat format) {
        return createRequestProcessor(format);
    }

    /**
     * Alias of the three-argument createResponseProcessor.
     */
    public static <T> IWebResponseProcessor<T> getResponseProcessor(ResponseFormat format, Class<T> clazz, UserContext userContext) {
        return createResponseProcessor(format, clazz, userContext);
    }
}
