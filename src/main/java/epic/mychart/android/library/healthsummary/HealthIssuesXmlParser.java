/*
 * Reads current health issues from an XML pull-parser stream. Events are pulled until
 * XmlUtils.shouldContinueParsing stops the loop. Each "currenthealthissues" start tag, matched in
 * any case, has its list parsed by XmlUtils.parseList, and those items replace what
 * getHealthIssues returns.
 */
package epic.mychart.android.library.healthsummary;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class used for reading HealthIssues from an Xml file.
 */

public class HealthIssuesXmlParser implements XmlReadable
{
    /**
     * Never null: stays empty when no matching section appears in the XML.
     */
    private ArrayList<HealthIssue> mHealthIssues = new ArrayList<>();

    /***
     * @return A list of HealthIssues
     */
    public ArrayList<HealthIssue> getHealthIssues()
    {
        return mHealthIssues;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException
    {

        // next() is called before the first check, so the event current on entry is skipped.
        for(int eventType = parser.next();
            XmlUtils.shouldContinueParsing(parser, eventType, namespace);
            eventType = parser.next())
        {
            //Extract the Health Issues
            if (eventType == XmlPullParser.START_TAG &&
                    XmlUtils.getTagName(parser).equalsIgnoreCase("currenthealthissues"))
            {
                // Clearing first makes a second CurrentHealthIssues section replace the first
                // rather than merge with it.
                mHealthIssues.clear();
                mHealthIssues.addAll(XmlUtils.parseList(parser, "CurrentHealthIssue",
                        "CurrentHealthIssues", HealthIssue.class).getItems());
            }
        }
    }
}
