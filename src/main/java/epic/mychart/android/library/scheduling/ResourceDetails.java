/*
 * Reads one resource's scheduling window and schedule flag from an XML element into an object that
 * callers query through its getters. readFromXml walks the events inside the given parent tag,
 * matches each start tag by name and hands the element's text to a setter. The allowed dates and
 * the schedule flag are kept in fields. Callers create the object, call readFromXml with the
 * parser on the parent start tag, then read the getters, which give null dates and false until the
 * matching elements are read.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceDetails implements XmlReadable
{
    /**
     * Null until AllowedEndDate is read; afterwards it holds whatever DateUtil.parseDate returns
     * for the text in SERVER_DATE format.
     */
    private Date allowedEndDate;
    private Date allowedStartDate;
    /**
     * Defaults to false, so a response with no CanSchedule element reads as not schedulable.
     */
    private boolean canSchedule;

    public boolean isCanSchedule()
    {
        return canSchedule;
    }

    public Date getAllowedEndDate()
    {
        return allowedEndDate;
    }

    public Date getAllowedStartDate()
    {
        return allowedStartDate;
    }

    public void setExternalId(String value)
    {

    }
    public void setId(String value)
    {

    }
    public void setName(String value)
    {

    }
    public void setIsAdvanced(String value)
    {
        Boolean.parseBoolean(value);
    }
    public void setAllowedEndDate(String value)
    {
        allowedEndDate = DateUtil.parseDate(value, DateUtil.DateFormatType.SERVER_DATE);
    }
    public void setAllowedStartDate(String value)
    {
        allowedStartDate = DateUtil.parseDate(value, DateUtil.DateFormatType.SERVER_DATE);
    }
    public void setCanSchedule(String value)
    {
        // Boolean.parseBoolean gives true only for the text "true" in any letter case; null, empty
        // or any other text gives false.
        canSchedule = Boolean.parseBoolean(value);
    }
    public void setMyChartInstructions(String value)
    {

    }
    public void setPreVisitForm(String value)
    {

    }
    public void setPreVisitLqf(String value)
    {

    }

    @Override
    public void readFromXml(XmlPullParser xpp, String parentTag) throws XmlPullParserException, IOException
    {
        // The first next() moves past the parent's start tag, so the loop sees only events inside
        // it.
        int eventType = xpp.next();
        // Ends once isInsideTag reports the parser has left parentTag; each pass handles one event
        // and advances at the bottom.
        while (XmlUtils.isInsideTag(xpp, eventType, parentTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String currentTag = XmlUtils.getTagName(xpp);

                if (currentTag.equals("ID"))
                {
                    // nextText returns the element's text and leaves the parser on its end tag, so
                    // the next() at the bottom moves on to the following sibling.
                    setId(xpp.nextText());
                }
                else if (currentTag.equals("Name"))
                {
                    setName(xpp.nextText());
                }
                else if (currentTag.equals("AllowedEndDate"))
                {
                    setAllowedEndDate(xpp.nextText());
                }
                else if (currentTag.equals("AllowedStartDate"))
                {
                    setAllowedStartDate(xpp.nextText());
                }
                else if (currentTag.equals("CanSchedule"))
                {
                    setCanSchedule(xpp.nextText());
                }
                else if (currentTag.equals("ExternalID"))
                {
                    setExternalId(xpp.nextText());
                }
                else if (currentTag.equals("IsAdvanced"))
                {
                    setIsAdvanced(xpp.nextText());
                }
                else if (currentTag.equals("MyChartInstructions"))
                {
                    setMyChartInstructions(xpp.nextText());
                }
                else if (currentTag.equals("PreVisitForm"))
                {
                    setPreVisitForm(xpp.nextText());
                }
                else if (currentTag.equals("PreVisitLQF"))
                {
                    setPreVisitLqf(xpp.nextText());
                }
            }

            // Unmatched start tags are not skipped as a block; the loop steps through their
            // children one event at a time.
            eventType = xpp.next();
        }
    }
}
