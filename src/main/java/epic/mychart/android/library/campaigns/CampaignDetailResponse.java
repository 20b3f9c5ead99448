/*
 * Reads a campaign detail response from XML and keeps the text of the campaigndetail element,
 * matched in any letter case, as the HTML the detail screen shows.
 */
package epic.mychart.android.library.campaigns;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CampaignDetailResponse implements XmlReadable
{
    /**
     * Stays empty if no campaigndetail element appears; if several appear, the last one wins.
     */
    private String campaignDetail = "";

    public String getCampaignDetail()
    {
        return campaignDetail;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String whitespace) throws XmlPullParserException, IOException
    {
        int event;
        while (XmlUtils.shouldContinueReading(parser, event = parser.next(), whitespace))
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (XmlUtils.getElementName(parser).equalsIgnoreCase("campaigndetail"))
                {
                    campaignDetail = parser.nextText();
                }
            }
        }
    }
}
