package epic.mychart.android.library.insurance;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds information about a user's coverage through their insurance plan
 */
public class CoverageEntry implements XmlReadable {
    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType;
        // Reads child tags until the end tag; unknown tags are read and ignored.
        do {
            eventType = xpp.next();
            if (eventType == XmlPullParser.START_TAG) {
                String currentTagName = XmlUtils.getTagName(xpp);
                // Every child is read as text, so this element expects only plain-text children.
                String text = xpp.nextText();
                // Fields left unmatched stay null, so each getter may return null.
                if (currentTagName.equals("CoverageID")) {
                    coverageId = text;
                }
                else if (currentTagName.equals("DisplayName")) {
                    displayName = text;
                }
                else if (currentTagName.equals("MemberID")) {
                    memberId = text;
                }
            }

        } while (XmlUtils.shouldContinueParsing(xpp, eventType, endTag));

    }

    // The id of the coverage. This is used for retrieving detailed information about
    // the coverage.
    private String coverageId;
    // The display name of the coverage
    private String displayName;
    // The user's member ID for this coverage
    private String memberId;

    /**
     * @return The id of the coverage. This is used for retrieving detailed information about
     * the coverage. 
     */
    public String getCoverageId() {
        return coverageId;
    }
    /**
     * @return The display name of the coverage
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return The user's Member ID for this coverage.
     */
    public String getMemberId() {
        return memberId;
    }
}
