/*
 * Reads a campaign list response from XML and turns the items of its Campaigns element, matched in
 * any letter case, into CampaignCard objects through XmlUtils.parseList.
 */
package epic.mychart.android.library.campaigns;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CampaignListResponse implements XmlReadable
{
    private List<CampaignCard> campaigns = new ArrayList<>();

    public List<CampaignCard> getCampaigns()
    {
        return campaigns;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String whitespace) throws XmlPullParserException, IOException
    {
        int event;
        while (XmlUtils.shouldContinueReading(parser, event = parser.next(), whitespace))
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (XmlUtils.getElementName(parser).equalsIgnoreCase("Campaigns"))
                {
                    // Clearing before adding makes a later Campaigns element replace the earlier
                    // cards instead of appending to them; with no Campaigns element, the list
                    // stays empty.
                    campaigns.clear();
                    ServerListResult campaignList = XmlUtils.parseList(parser, "CampaignCard", "Campaigns", CampaignCard.class);
                    campaigns.addAll(campaignList.getItems());
                }
            }
        }
    }
}
