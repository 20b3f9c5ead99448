package epic.mychart.android.library.community;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

/**
 * How the update of one linked organization's data is going: 1 done, 0 still updating, -1
 * failed.
 */
public class CommunityUpdateStatus implements XmlReadable, Serializable {

    private static final long serialVersionUID = 1L;

    private String dxoId = "";
    private String focusWpr = "";
    private String organizationName = "";
    private int success;

    public String getDxoId() {
        return dxoId;
    }

    public String getFocusWpr() {
        return focusWpr;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public int getSuccess() {
        return success;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        for (int event = parser.next(); XmlUtils.isWithinTag(parser, event, endTag); event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = XmlUtils.getTagName(parser).toLowerCase(java.util.Locale.US);
            switch (tag) {
                case "dxoid":
                    dxoId = parser.nextText();
                    break;
                case "focuswpr":
                    focusWpr = parser.nextText();
                    break;
                case "organizationname":
                    organizationName = parser.nextText();
                    break;
                case "success":
                    success = StringUtilities.parseIntOrDefault(parser.nextText(), 0);
                    break;
                default:
                    break;
            }
        }
    }
}
