/*
 * Builds the web-service requests WebSessionManager uses: a login-token request and a redirect-URL
 * request. Each is addressed to the patient context when one is present and to the user context
 * otherwise. Both add a view-version parameter and the user's language to the parameter list, and
 * both return null when the user context has no user.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper functions for managing and receiving information for web calls from WebSessionManager
 */
public class WebSessionWebServiceAPIHelper {
    /**
     * Plain sign-in: no organization info, so session mode "2" is used and the
     * external-organization fields keep their defaults.
     */
    static IWebService<GetLoginTokenResponse> createLoginTokenService(MyChartWebArgs args) {
        return buildLoginTokenService(args, null, false, false);
    }

    static IWebService<GetLoginTokenResponse> buildLoginTokenService(MyChartWebArgs args, PEOrganizationInfo orgInfo, boolean useLinkAccountsMode, boolean useMulDependentSwitcherMode) {
        IWebSessionWebServiceAPI api = GeneratedWebSessionWebServiceAPI.getInstance();
        // Parameters are added to the list that args returns; a null list is replaced with a new
        // one.
        List<Parameter> parameters = args.getParameters();
        if (parameters == null) {
            parameters = new ArrayList<Parameter>();
        }

        // viewVersion takes the literal because it is not blank; the "1" fallback applies only to
        // a blank value.
        String viewVersion = StringUtils.isBlank("9.9.5") ? "1" : "9.9.5";
        parameters.add(new Parameter("GenericMOViewVersion", viewVersion));

        IPEUser user=args.getUserContext().getUser();
        // A null result makes callers in WebSessionManager report failure. The version parameter
        // has already been added to the list by this point.
        if (user==null) {
            return null;
        }
        String userLanguage=user.getLanguage();
        // getLanguage must not return null here. Any language containing "mn", compared
        // case-insensitively (for example "mn-MN"), is replaced with a fixed tag.
        if(userLanguage.toLowerCase().contains("mn")) {
            userLanguage= "zz-Epic";
        }
        parameters.add(new Parameter("lang", userLanguage));

        String sessionMode = "2";


        // The mode defaults to "2". Link-accounts mode gives "4" and wins when both flags are set;
        // otherwise the dependent-switcher flag gives "7".
        if (useLinkAccountsMode) {
            sessionMode = "4";
        } else if (useMulDependentSwitcherMode) {
            sessionMode = "7";
        }

        //Get the OID address of the organization
        IPEOrganization organization = args.getUserContext().getOrganization();
        // With no organization, the organization address is sent as an empty string.
        String organizationOID ="";
        if (organization != null) {
            organizationOID = organization.getAddress();
        }

        boolean bCERForeign = false;
        String sCERIdentifier = "";

        //Gets additional CER fields to include in the direct URL login token call
        if (orgInfo != null){
            bCERForeign = orgInfo.isExternal();
            sCERIdentifier = orgInfo.getOrganizationID();
        }

        if (args.getPatientContext() == null) {
            return api.getLoginToken(args.getUserContext(), args.getUrl(), parameters, sessionMode, organizationOID, bCERForeign, sCERIdentifier);
        } else {
            return api.getLoginTokenForPatient(args.getPatientContext(), args.getUrl(), parameters, sessionMode, organizationOID, bCERForeign, sCERIdentifier);
        }

    }

    /**
     * Unlike the token request, this one always uses session mode "2" and sends no
     * external-organization fields. The organization address is read before the check for a null
     * user.
     */
    public static IWebService<GetMyChartUrlResponse> createMyChartUrlService(MyChartWebArgs args) {
        IWebSessionWebServiceAPI api = GeneratedWebSessionWebServiceAPI.getInstance();

        IPEOrganization organization = args.getUserContext().getOrganization();
        String organizationOIDAddress="";
        if (organization != null) {
            organizationOIDAddress = organization.getAddress();
        }
        List<Parameter> parameters = args.getParameters();

        if(parameters == null){
            parameters= new ArrayList<Parameter>();
        }

        String viewVersion = StringUtils.isBlank("9.9.5") ? "1" : "9.9.5";
        parameters.add(new Parameter("GenericMOViewVersion", viewVersion));

        IPEUser user=args.getUserContext().getUser();
        if (user==null) {
            return null;
        }
        String userLanguage=user.getLanguage();
        if(userLanguage.toLowerCase().contains("mn")) {
            userLanguage= "zz-Epic";
        }
        parameters.add(new Parameter("lang", userLanguage));

        if (args.getPatientContext() == null) {
            return api.getMyChartUrl(args.getUserContext(), args.getUrl(), organizationOIDAddress, "2", parameters);
        } else {
            return api.getMyChartUrlForPatient(args.getPatientContext(), args.getUrl(), organizationOIDAddress, "2", parameters);
        }
    }

}
