/*
 * Declares the home feed's server calls, one per endpoint. Each method returns an unstarted
 * IWebService typed to its response class, and the @Context argument supplies the session used for
 * URL, token and headers.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

public interface ItemFeedWebService {

    @WebRequest
    IWebService<EmptyFeedResponse> getItemFeed(@Context UserContext uc, String heartbeatToken);

    @WebRequest
    IWebService<RespondToOfferResponse> getRespondToOffer(@Context PatientContext pc, String query);

    @WebRequest
    IWebService<EmptyFeedResponse> getAuditFeedItem(@Context UserContext pc, TopicAuditRequest auditRequest);

    @WebRequest
    IWebService<SubjectsResponse> getMixedItemFeed(@Context UserContext uc, ClientCapabilities clientCapabilities);
}
