/*
 * Carries a failure type, an optional detail text, an optional wrapped cause and an optional HTTP
 * connection for a failed web service call. Every other constructor passes its arguments to the
 * four-argument one, leaving the parts it lacks null.
 */
package com.brivitra.patientengagement.core.webservice;

import java.net.HttpURLConnection;

/**
 * Extends Throwable directly, so a catch of Exception does not catch it.
 */
public class WebServiceFailedException extends Throwable {

    private final WebServiceExceptionType errorType;
    private final String detail;
    private final Throwable cause;

    public WebServiceFailedException(WebServiceExceptionType errorType) {
        this(errorType, null, null, null);
    }

    public WebServiceFailedException(WebServiceExceptionType errorType, String detail) {
        this(errorType, null, detail, null);
    }

    public WebServiceFailedException(WebServiceExceptionType errorType, Throwable cause) {
        this(errorType, cause, null, null);
    }

    public WebServiceFailedException(WebServiceExceptionType errorType, HttpURLConnection connection) {
        this(errorType, null, null, connection);
    }

    public WebServiceFailedException(WebServiceExceptionType errorType, String detail, HttpURLConnection connection) {
        this(errorType, null, detail, connection);
    }

    public WebServiceFailedException(WebServiceExceptionType errorType, Throwable cause, HttpURLConnection connection) {
        this(errorType, cause, null, connection);
    }

    private final HttpURLConnection connection;

    /**
     * Takes the cause before the detail; the other constructors pass null for whatever they lack.
     */
    public WebServiceFailedException(WebServiceExceptionType errorType, Throwable cause, String detail, HttpURLConnection connection) {
        this.errorType = errorType;
        this.cause = cause;
        this.detail = detail;
        this.connection = connection;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    /**
     * Returns the cause given to the constructor; it is kept in this class's own field rather than
     * passed to Throwable.
     */
    public Throwable getWrappedThrowable() {
        return this.cause;
    }

    public WebServiceExceptionType getErrorType() {
        return errorType;
    }

    @Override
    public String getMessage() {
        // Gives the type's name, plus ": " and the detail when present, e.g. "WebServerError:
        // timeout", or just "WebServerError".
        String returnString = errorType.name();
        if (detail != null) {
            returnString += ": " + detail;
        }
        return returnString;
    }
}
