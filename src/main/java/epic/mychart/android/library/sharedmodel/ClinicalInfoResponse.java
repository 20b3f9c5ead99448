package epic.mychart.android.library.sharedmodel;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.XmlUtils;

/**
 * The answer of a clinical-info web service (results, medications, messages, ... of all the
 * linked organizations): the XML of the answer, the organizations whose data could not be
 * loaded and whether the community (linked organizations) has a DXR link.
 */
public class ClinicalInfoResponse {

    private String content;
    private List<OrganizationInfo> failedOrganizations = new ArrayList<>();
    private boolean communityHasDxrLink;

    public void setContent(String content) {
        this.content = content;
    }

    /** The XML of the answer. */
    public String getXml() {
        return content;
    }

    /**
     * All these getters return the same XML; it is null until setContent is called.
     */
    public String getXmlContent() {
        return getXml();
    }

    public String getXmlResponse() {
        return getXml();
    }

    public String getBody() {
        return getXml();
    }

    public String getProvidersXml() {
        return getXml();
    }

    public void setFailedOrganizations(List<OrganizationInfo> organizations) {
        // null becomes a new empty list, so getOrganizations never returns null.
        failedOrganizations = organizations == null ? new ArrayList<OrganizationInfo>() : organizations;
    }

    /** The organizations whose data could not be loaded. */
    @NonNull
    public List<OrganizationInfo> getOrganizations() {
        // The list itself is returned, so changes made by callers show here.
        return failedOrganizations;
    }

    @NonNull
    public List<OrganizationInfo> getOrganizationList() {
        return getOrganizations();
    }

    public void setCommunityHasDxrLink(boolean hasDxrLink) {
        communityHasDxrLink = hasDxrLink;
    }

    /**
     * Returns the DXR-link flag set by setCommunityHasDxrLink.
     */
    public boolean isCommunityEnabled() {
        return communityHasDxrLink;
    }

    /** Whether the server has more (older) items than it sent (its IsMoreAvailable element). */
    public boolean isMoreAvailable() {
        // A missing element or any text other than "true" (in any case) gives false.
        return Boolean.parseBoolean(XmlUtils.getElementValue(content, "IsMoreAvailable"));
    }
}
