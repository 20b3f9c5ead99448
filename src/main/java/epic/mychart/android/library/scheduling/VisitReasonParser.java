/*
 * Reads a visit-reason XML block: the Allowed flag and the list of reasons for visit, which
 * XmlUtils.parseList parses as Category items. readFromXml steps through the child start tags of
 * topLevelTag and dispatches on the tag name. Text from Reason and ShowTeamOptionBeforeSearch is
 * consumed and passed to their setters. After the loop, a missing reason list becomes an empty
 * result.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class for parsing visit reasons from XML.
 */
public class VisitReasonParser implements XmlReadable {
    /**
     * Stays false unless an Allowed element is read.
     */
    private boolean allowed;
    private ServerListResult<Category> reasons;

    public ServerListResult<Category> getReasons() {
        return reasons;
    }

    public boolean isAllowed() {
        return allowed;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String topLevelTag) throws XmlPullParserException, IOException {
        int next = parser.next();

        while (XmlUtils.isWithinTag(parser, next, topLevelTag)) {
            // Skip nodes that are not start tags
            if (next != XmlPullParser.START_TAG) {
                next = parser.next();
                continue;
            }

            String currentTag = XmlUtils.getTagName(parser);
            if (currentTag.equals("Allowed")) {
                setAllowed(parser.nextText());

            } else if (currentTag.equals("Reason")) {
                setReason(parser.nextText());

            } else if (currentTag.equals("ReasonsForVisit")) {
                // A second ReasonsForVisit element would replace the first list, not extend it.
                reasons = XmlUtils.parseList(parser, "ReasonForVisit", "ReasonsForVisit", Category.class);

            } else if (currentTag.equals("ShowTeamOptionBeforeSearch")) {
                setShowTeamOptionBeforeSearch(parser.nextText());
            }
            next = parser.next();
        }
        if (reasons == null) {
            reasons = new ServerListResult<>(0);
        }
    }

    public void setReason(String value) {
        // no-op
    }

    public void setShowTeamOptionBeforeSearch(String value) {
        // no-op
        Boolean.parseBoolean(value);
    }

    public void setAllowed(String value) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1", empty
        // text or null all give false.
        allowed = Boolean.parseBoolean(value);
    }
}
