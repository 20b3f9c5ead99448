/*
 * Parses the coverage-list reply. While reading up to the given end tag, it looks for a Coverages
 * element and hands it to XmlUtils.parseList, which builds a CoverageEntry from each Coverage
 * child up to the closing Coverages tag. getCoverages then returns those parsed items.
 */
package epic.mychart.android.library.insurance;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents the server response for all insurance coverages.
 */
public class CoveragesResponse implements XmlReadable {

    /**
     * Set only when a Coverages element is read; a second Coverages element would replace the
     * first list.
     */
    private ServerListResult<CoverageEntry> coverages;

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType;
        do {
            eventType = xpp.next();
            if (eventType == XmlPullParser.START_TAG) {
                String currentTagName = XmlUtils.getTagName(xpp);
                if (currentTagName.equals("Coverages")) {
                    coverages = XmlUtils.parseList(xpp, "Coverage", "Coverages", CoverageEntry.class);
                }
            }

        } while (XmlUtils.shouldContinueParsing(xpp, eventType, endTag));
    }

    /**
     * @return The list of insurance coverages for the user.
     */
    public ArrayList<CoverageEntry> getCoverages() {
        return coverages.getItems();
    }
}
