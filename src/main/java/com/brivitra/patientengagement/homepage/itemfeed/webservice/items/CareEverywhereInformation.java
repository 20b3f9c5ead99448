/*
 * Reports an organization to an IOrganizationInfo consumer from three values Gson reads from JSON:
 * the id, the logo URL and the name. The other interface methods return fixed answers.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CareEverywhereInformation implements IOrganizationInfo {
    @SerializedName("OrganizationId")
    public String _organizationId;
    @SerializedName("OrganizationLogo")
    public String _organizationLogoUrl;
    @SerializedName("OrganizationName")
    public String _organizationName;

    /**
     * Always external; the link type and link status are always 0 and the last refresh date is
     * always null, because this class holds no data for them.
     */
    @Override
    public boolean isExternal() {
        return true;
    }

    @Override
    public String getOrganizationName() {
        return _organizationName;
    }

    @Override
    public int getOrganizationLinkType() {
        return 0;
    }

    @Override
    public int getLinkStatus() {
        return 0;
    }

    @Override
    public Date getLastRefreshDate() {
        return null;
    }

    @Override
    public String getLogoUrl() {
        return _organizationLogoUrl;
    }

    @Override
    public String getOrganizationID() {
        return _organizationId;
    }

}
