/*
 * Walks the child elements of topLevelTag with an XmlPullParser. The text of ID and
 * SchedulingInstructions elements goes to private setters, and other elements are passed over.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class for parsing scheduling instructions from XML.
 */
public class InstructionsParser implements XmlReadable {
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

            // nextText leaves the parser on this element's end tag, so the parser.next() at the
            // bottom of the loop steps past it instead of reading the same text again.
            if (currentTag.equals("ID")) {
                setId(parser.nextText());
            }
            else if (currentTag.equals("SchedulingInstructions")) {
                setSchedulingInstructions(parser.nextText());
            }

            next = parser.next();
        }
    }

    private void setId(String id) {

    }

    private void setSchedulingInstructions(String instructions) {

    }
}
