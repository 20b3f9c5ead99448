package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * How a web response body is parsed: plain JSON, or JSON wrapped in a bedside envelope.
 */
public enum ResponseFormat {
    JSON,
    JSONWrappedBedside
}
