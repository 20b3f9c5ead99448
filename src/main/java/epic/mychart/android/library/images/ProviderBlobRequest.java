/*
 * Holds a provider's SerId and optional organization and turns them into the XML body that is
 * posted to fetch that provider's photo blob. The fields are set once in the constructor and read
 * only by buildRequestXml.
 */
package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

/**
 * A request to get a blob of a provider.  Doesn't do the parsing of the resulting photo.
 */
public class ProviderBlobRequest {
    private String serId;
    private OrganizationInfo organization;

    public ProviderBlobRequest(String serId, OrganizationInfo organization) {
        this.serId = serId;
        this.organization = organization;
    }

    /**
     * Returns the xml required for the request
     */
    public String buildRequestXml() throws IOException {
        // Uses the same 2016 service namespace that ImageLoader2 sets on the task posting this
        // body.
        XmlWriter xmlWriter = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);
        xmlWriter.startDocument();
        xmlWriter.startDefaultTag("GetProviderPhotoBlobRequest");

        xmlWriter.writeElement("SerID", this.serId);
        // With no organization, only SerID is written, and OrganizationID and IsExternal are left
        // out.
        if (this.organization != null) {
            xmlWriter.writeElement("OrganizationID", this.organization.getOrganizationId());
            xmlWriter.writeElement("IsExternal", String.valueOf(this.organization.getExternal()));
        }

        // Closes in reverse order of opening: the request tag first, then the document.
        xmlWriter.endDefaultTag("GetProviderPhotoBlobRequest");
        xmlWriter.endDocument();

        return xmlWriter.toString();
    }
}
