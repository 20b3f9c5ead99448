/*
 * Defines the request side: parameters are set first, then implementations report whether a body
 * exists, its type and length, a string form, and write the body to a stream.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.OutputStream;
import java.util.HashMap;

public interface IWebRequestProcessor {
    boolean hasBody();

    String getBody ();

    long getContentLength ();

    @Nullable
    String getContentType();

    void writeBody(OutputStream requestStream) throws WebServiceFailedException;

    void setParameters (HashMap<String, Object> parameters);
}
