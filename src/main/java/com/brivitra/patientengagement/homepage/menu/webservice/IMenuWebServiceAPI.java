package com.brivitra.patientengagement.homepage.menu.webservice;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import java.util.List;

/**
 * Web service API for the menus.
 * The default instance is provided by GeneratedMenuWebServiceAPI.getApi().
 */
public interface IMenuWebServiceAPI {

    /**
     * Builds the request that gets the menus, menu titles and shortcuts.
     * Path: "Interconnect/{InterconnectVersion}/homepage/getmenus"
     * 
     * @param context - A non-null UserContext
     * @return IWebService<GetMenusResponse> The web service
     */
    @WebRequest
    IWebService<GetMenusResponse> getMenus(@Context UserContext context, int totalShortcutButtons, List<String> supportedApplications);
}
