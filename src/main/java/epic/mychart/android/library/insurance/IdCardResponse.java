package epic.mychart.android.library.insurance;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The ID Card for an insurance coverage
 */
public class IdCardResponse implements XmlReadable {
    // The HTML content for the ID Card
    private String htmlContent;

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType;
        do {
            eventType = xpp.next();
            if (eventType == XmlPullParser.START_TAG) {
                String currentTagName = XmlUtils.getTagName(xpp);
                // Every child is consumed as text; only HTMLString is kept.
                String text = xpp.nextText();
                if (currentTagName.equals("HTMLString")) {
                    // Stays null when the tag is absent, which the fragment shows as "no card".
                    htmlContent = text;
                }
            }

        } while (XmlUtils.shouldContinueParsing(xpp, eventType, endTag));
    }

    /**
     * @return The HTML content for the ID Card
     */
    public String getHtmlContent() {
        return htmlContent;
    }
}
