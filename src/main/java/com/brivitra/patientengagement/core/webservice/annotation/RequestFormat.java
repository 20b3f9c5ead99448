package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * How a web request's parameters are sent: as a JSON body or as a query string.
 */
public enum RequestFormat {
    JSON,
    Get
}
