package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kind of server url a web request is sent to.
 */
public enum UrlType {
    Interconnect
}
