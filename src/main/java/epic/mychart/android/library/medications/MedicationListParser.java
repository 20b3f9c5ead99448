/*
 * Reads a medication list from XML into one of two results, chosen by the H2G_ENABLED session
 * feature checked at the start of each read. readFromXml steps through parser events until the end
 * tag, lowercases each start tag's name, and hands it to one of two tag handlers. Without the
 * feature it keeps a server list of medications plus the possiblyfiltered flag; with it, a list of
 * community medications in which each nested medication is given its parent's organization.
 * Callers read the results through the getters after readFromXml returns.
 */
package epic.mychart.android.library.medications;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MedicationListParser implements XmlReadable {
    /**
     * Stays false unless the tag is read; Boolean.parseBoolean gives true only for "true" in any
     * letter case.
     */
    private boolean possiblyFiltered;
    /**
     * Remains null when the medications tag is absent or when the H2G path is used.
     */
    private ServerListResult<Medication> medications;
    /**
     * Final and never null; setCommunityMedications replaces its contents rather than the list.
     */
    private final List<CommunityMedication> communityMedications = new ArrayList<>();

    private void parseMedicationsTag(XmlPullParser parser, String tag)
            throws XmlPullParserException, IOException {
        // Tag names arrive lowercased, so the cases are lowercase. Other tags fall through, and
        // the outer loop keeps stepping into their children.
        switch (tag) {
            case "possiblyfiltered":
                setPossiblyFiltered(Boolean.parseBoolean(parser.nextText()));
                break;

            case "medications":
                // Reading the list entries is delegated to XmlUtils.readList, which is given both
                // the item and container tag names.
                ServerListResult<Medication> medicationList = XmlUtils.readList(parser, "Medication", "Medications", Medication.class);
                setMedications(medicationList);
                break;
        }
    }

    /**
     * The organization injection below runs after every start tag passed in, matched or not,
     * setting the same organization again on each nested medication; while the list is empty it
     * does nothing.
     */
    private void parseCommunityMedications(XmlPullParser parser, String tag) {
        switch (tag) {
            case "communitymedications":
                List<CommunityMedication> list =
                        XmlUtils.readList(parser, "CommunityMedication", "CommunityMedications", CommunityMedication.class)
                                .getList();
                setCommunityMedications(list);
                break;
        }

        // Inject org info
        List<CommunityMedication> communityMeds = getCommunityMedications();
        if (communityMeds != null) {
            for (CommunityMedication parentMed : communityMeds) {
                OrganizationInfo orgInfo = parentMed.getOrganizationInfo();
                if (parentMed.getMedications() != null) {
                    for (Medication med : parentMed.getMedications()) {
                        // Each nested medication gets the organization of the community entry that
                        // contains it, so later reads of a medication's organization see its
                        // parent's.
                        med.setOrganization(orgInfo);
                    }
                }
            }
        }
    }

    public List<CommunityMedication> getCommunityMedications() {
        return communityMedications;
    }

    public ServerListResult<Medication> getMedications() {
        return medications;
    }

    public boolean isPossiblyFiltered() {
        return possiblyFiltered;
    }

    /**
     * Copies into the final list after clearing it; a null argument makes addAll throw a
     * NullPointerException after the old contents are already gone.
     */
    public void setCommunityMedications(List<CommunityMedication> communityMedications) {
        this.communityMedications.clear();
        this.communityMedications.addAll(communityMedications);
    }

    public void setPossiblyFiltered(boolean possiblyFiltered) {
        this.possiblyFiltered = possiblyFiltered;
    }

    public void setMedications(ServerListResult<Medication> medications) {
        this.medications = medications;
    }

    /**
     * Read the medication list from XML.
     * Read the communitymedications if H2G_ENABLED
     * Read the possiblyfiltered and medications when H2G is not enabled
     *
     * @param parser A reference to android's xml pull parser.
     * @param endTag The tag that ends the section being read.
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws java.io.IOException
     */
    @Override
    public void readFromXml(XmlPullParser parser, String endTag)
            throws XmlPullParserException, IOException {
        // Advances past the current event before looping, so reading starts with what follows the
        // parser's position on entry.
        int eventType = parser.next();
        // Checked once per read, so every tag in one read goes to the same handler.
        boolean h2gEnabled = Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);

        while (XmlUtils.isWithinTag(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercased so the handlers' lowercase cases match regardless of the XML's letter
                // case.
                String tag = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(parser));

                // Parse each category
                if (h2gEnabled) {
                    parseCommunityMedications(parser, tag);
                } else {
                    parseMedicationsTag(parser, tag);
                }
            }
            // Advances after each event; handlers that read a list or text move the parser
            // themselves before this step.
            eventType = parser.next();
        }
    }
}
