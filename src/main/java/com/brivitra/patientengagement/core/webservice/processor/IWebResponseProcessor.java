/*
 * Turns a response stream and its headers into a typed result, failing with
 * WebServiceFailedException, and names the content type it expects.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface IWebResponseProcessor<T> {
    T parseResponse(InputStream response, Map<String, List<String>> responseHeaders) throws WebServiceFailedException;

    String getContentType();
}
