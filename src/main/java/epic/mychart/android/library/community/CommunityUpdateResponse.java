package epic.mychart.android.library.community;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.XmlUtils;

/**
 * The server's answer on the update of the linked organizations' data: one status per
 * organization.
 */
public class CommunityUpdateResponse implements XmlReadable, Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<CommunityUpdateStatus> communityUpdateStatuses = new ArrayList<>();

    public List<CommunityUpdateStatus> getCommunityUpdateStatuses() {
        return communityUpdateStatuses;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        for (int event = parser.getEventType(); XmlUtils.isWithinTag(parser, event, endTag); event = parser.next()) {
            if (event == XmlPullParser.START_TAG && XmlUtils.getTagName(parser).equalsIgnoreCase("CommunityUpdateStatus")) {
                CommunityUpdateStatus status = new CommunityUpdateStatus();
                status.readFromXml(parser, "CommunityUpdateStatus");
                communityUpdateStatuses.add(status);
            }
        }
    }
}
