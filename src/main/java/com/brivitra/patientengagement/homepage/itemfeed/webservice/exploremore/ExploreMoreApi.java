/*
 * Declares four audit calls for the explore-more feed section, split by whether a view or an
 * action is recorded and whether the caller holds a plain user context or a patient context. Each
 * returns an IWebService typed to its parsed response. View audits send an EncryptedCctIdsRequest
 * and parse into EmptyFeedResponse. Action audits send an EncryptedAuditRequest and parse into
 * ExploreMoreActionResponse.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.EmptyFeedResponse;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.EncryptedAuditRequest;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.EncryptedCctIdsRequest;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ExploreMoreActionResponse;

public interface ExploreMoreApi {

    /**
     * The view audit returns no content, so it parses into EmptyFeedResponse.
     */
    @WebRequest
    IWebService<EmptyFeedResponse> getAuditExploreMoreViewForUser(@Context UserContext userContext,
                                                                         EncryptedCctIdsRequest request);

    /**
     * Records an action for a patient context; unlike the view audit, the reply is parsed into
     * ExploreMoreActionResponse.
     */
    @WebRequest
    IWebService<ExploreMoreActionResponse> getAuditExploreMoreActionForPatient(@Context PatientContext patientContext,
                                                                               EncryptedAuditRequest request);

    /**
     * Patient-context form of the user view audit above, with the same request and response types.
     */
    @WebRequest
    IWebService<EmptyFeedResponse> getAuditExploreMoreViewForPatient(@Context PatientContext patientContext,
                                                                           EncryptedCctIdsRequest request);

    /**
     * User-context form of the patient action audit; the context is passed as a UserContext, so
     * the patient index may be unavailable.
     */
    @WebRequest
    IWebService<ExploreMoreActionResponse> getAuditExploreMoreActionForUser(@Context UserContext userContext,
                                                                            EncryptedAuditRequest request);
}
