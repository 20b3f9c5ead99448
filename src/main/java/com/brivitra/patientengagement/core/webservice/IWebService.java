package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

/**
 * An interface for making web service calls to a server.
 */
public interface IWebService<T> {

    /**
     * Sets the error listener to be notified of any exceptions that might occur during processing.
     *
     * @param errorListener The error listener that will be notified of any errors.
     * @return The updated web service object.
     */
    IWebService<T> setErrorListener(OnWebServiceErrorListener errorListener);

    /**
     * Sets the request url of the webservice
     */
    IWebService<T> setUrl(String url);

    /**
     * Sets the request processor
     */
    IWebService<T> setRequestProcessor(IWebRequestProcessor requestProcessor);

    /**
     * Adds a header to the web request.
     * @param name the name of the header
     * @param value the value of the header
     */
    IWebService<T> addHeader(String name, String value);

    /**
     * Sets the user agent header.
     */
    IWebService<T> setUserAgent(String userAgent);

    /**
     * Puts a parameter that is passed to the request processor.
     */
    IWebService<T> putParameter(String key, Object value);
    /**
     * Set the authorization header value with the given token
     */
    IWebService<T> setAuthorization(String token) ;
    /**
     * Sets the listener which will respond to a completed webservice call.
     */
    IWebService<T> setCompleteListener(OnWebServiceCompleteListener<T> completeListener);
    /**
     * Sets the response processor
     */
    IWebService<T> setResponseProcessor(IWebResponseProcessor<T> responseProcessor);
    /**
     * Initiates the web service call.
     */
    void run();

    /**
     * Other names under which callers set the listeners; each delegates to the setter above.
     */
    default IWebService<T> onComplete(OnWebServiceCompleteListener<T> completeListener) {
        return setCompleteListener(completeListener);
    }

    default IWebService<T> setOnCompleteListener(OnWebServiceCompleteListener<T> completeListener) {
        return setCompleteListener(completeListener);
    }

    default IWebService<T> addOnCompleteListener(OnWebServiceCompleteListener<T> completeListener) {
        return setCompleteListener(completeListener);
    }

    default IWebService<T> onError(OnWebServiceErrorListener errorListener) {
        return setErrorListener(errorListener);
    }

    default IWebService<T> setOnErrorListener(OnWebServiceErrorListener errorListener) {
        return setErrorListener(errorListener);
    }

    default IWebService<T> addOnErrorListener(OnWebServiceErrorListener errorListener) {
        return setErrorListener(errorListener);
    }
}
