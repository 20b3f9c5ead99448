/*
 * Lists what a background task needs from one web service call: request method, URL, headers, body
 * and its length, response parsing, and the completion and error callbacks. WebService implements
 * it and passes itself to the task in run().
 */
package com.brivitra.patientengagement.core.webservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to describe how an AsyncTask will execute a web service request.
 *
 */
    interface IWebServiceTaskDescriptor<T> {
    boolean isCompressed();
    String getRequestMethod();
    long getContentLength();
    String getUrl();
    void writeRequestBody(OutputStream stream) throws WebServiceFailedException;
    HashMap<String, String> getHeaders();
    void notifyError(WebServiceFailedException exception);
    T parseResponse(InputStream stream, Map<String,List<String>> headers) throws WebServiceFailedException;
    void notifyComplete(T responseAsObject);
}
