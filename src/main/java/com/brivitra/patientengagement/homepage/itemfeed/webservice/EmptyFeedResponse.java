/*
 * Fieldless response type for feed action web service calls.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

public class EmptyFeedResponse {
    public EmptyFeedResponse() { }
}
