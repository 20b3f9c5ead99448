package com.brivitra.patientengagement.core.webservice;

/**
 * Notified with the parsed response when a web service call completes.
 */
public interface OnWebServiceCompleteListener<T> {
    void onWebServiceComplete(T response);
}
