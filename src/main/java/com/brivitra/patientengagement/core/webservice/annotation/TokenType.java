package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kind of token placed in a web request's Authorization header.
 */
public enum TokenType {
    MyChart
}
