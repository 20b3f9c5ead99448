package com.brivitra.patientengagement.core.webservice;

/**
 * The different types of exceptions that can occur during web service operations.
 *
 */

public enum WebServiceExceptionType {

    /**
     * Categories reported through WebServiceFailedException.getErrorType and prefixed to its
     * message.
     */
    RequestParsingError,
    ResponseParsingError,
    WebSecurityError,
    WebClientError,
    WebClientBadRequestError,
    WebClientUnauthorizedError,
    WebClientConnectionError,
    WebServerError,
    WebUnknownError,
    NoNetworkConnectionError
}
