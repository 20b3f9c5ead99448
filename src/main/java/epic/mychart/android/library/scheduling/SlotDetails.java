/*
 * Holds what the server returns about one appointment slot, filled by a single readFromXml pass
 * and read back through getters. The pass reads plain values through private setters, hands nested
 * Category elements to their own readers, and builds lists through XmlUtils.parseList. After the
 * pass the list fields are never null, while scalar fields stay at their defaults when their
 * element is absent.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Details of a slot, read from XML.
 */
public class SlotDetails implements XmlReadable
{
    private Date date;
    private String errorCode;
    /**
     * Created with the object and filled in place, so the getter returns the same Category whether
     * or not the element was present.
     */
    private final Category reasonForVisit = new Category();
    /**
     * Null until readFromXml runs; afterwards it is the parsed list or an empty one.
     */
    private ArrayList<DepartmentProviderParser> resources;
    private String schedulingInstructions;
    private Date time;
    private final Category visitType = new Category();
    private final ArrayList<String> warnings = new ArrayList<>();
    private boolean commentsRequired;
    private ArrayList<InstructionsParser> departmentInstructions;

    private void setCommentsRequired(String value)
    {
        // Stays false unless the element's text is "true" in any letter case.
        commentsRequired = Boolean.parseBoolean(value);
    }
    private void setCopayAmount(String value)
    {

    }
    private void setDate(String value)
    {
        // Date and Time arrive in separate elements with separate server formats and are kept as
        // two Date values, not combined here.
        date = DateUtil.parseDate(value, DateUtil.DateFormatType.SERVER_DATE);
    }
    private void setErrorCode(String value)
    {
        errorCode = value;
    }
    private void setLength(String value)
    {
        try
        {
            Integer.parseInt(value);
        }
        catch (Exception ex) {}
    }
    private void setIsRemote(String value)
    {
        Boolean.parseBoolean(value);
    }

    private void setSchedulingInstructions(String value)
    {
        schedulingInstructions = value;
    }
    private void setTime(String value)
    {
        time = DateUtil.parseDate(value, DateUtil.DateFormatType.SERVER_TIME);
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String parentTag) throws XmlPullParserException, IOException
    {
        int eventType = xpp.next();

        while (XmlUtils.isInsideTag(xpp, eventType, parentTag))
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                String currentTag = XmlUtils.getTagName(xpp);

                if(currentTag.equals("CommentsRequired"))
                {
                    setCommentsRequired(xpp.nextText());
                }
                else if(currentTag.equals("CopayAmount"))
                {
                    setCopayAmount(xpp.nextText());
                }
                else if(currentTag.equals("Date"))
                {
                    setDate(xpp.nextText());
                }
                else if(currentTag.equals("DepartmentInstructions"))
                {
                    // parseList takes the item tag and the container tag names; getItems keeps
                    // just the list from the returned result.
                    departmentInstructions = XmlUtils.parseList(xpp, "DepartmentInstruction", "DepartmentInstructions", InstructionsParser.class).getItems();
                }
                else if(currentTag.equals("ErrorCode"))
                {
                    setErrorCode(xpp.nextText());
                }
                else if(currentTag.equals("IsRemote"))
                {
                    setIsRemote(xpp.nextText());
                }
                else if(currentTag.equals("Length"))
                {
                    setLength(xpp.nextText());
                }
                else if(currentTag.equals("ReasonForVisit"))
                {
                    reasonForVisit.readFromXml(xpp, "ReasonForVisit");
                }
                else if(currentTag.equals("Resources"))
                {
                    // Each AppointmentResourceWithDepartmentDetails item becomes a
                    // DepartmentProviderParser; a second Resources element would replace the first
                    // list.
                    resources = XmlUtils.parseList(xpp, "AppointmentResourceWithDepartmentDetails", "Resources", DepartmentProviderParser.class).getItems();
                }
                else if(currentTag.equals("SchedulingInstructions"))
                {
                    setSchedulingInstructions(xpp.nextText());
                }
                else if(currentTag.equals("Time"))
                {
                    setTime(xpp.nextText());
                }
                else if(currentTag.equals("VisitType"))
                {
                    visitType.readFromXml(xpp, "VisitType");
                }
                else if(currentTag.equals("Warnings"))
                {
                    // Warnings go into the existing final list rather than a new one, so
                    // getWarnings returns the same instance before and after reading.
                    XmlUtils.parseStringList(xpp, eventType, warnings, "Warnings");
                }
            }

            eventType = xpp.next();
        }

        // Lists whose element was absent are set to empty, so callers can iterate without null
        // checks; a slot with no Resources element gives getResources a size of 0.
        if (departmentInstructions == null)
        {
            departmentInstructions = new ArrayList<>();
        }

        if (resources == null)
        {
            resources = new ArrayList<>();
        }
    }

    public Date getDate()
    {
        return date;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public Category getReasonForVisit()
    {
        return reasonForVisit;
    }

    public ArrayList<DepartmentProviderParser> getResources()
    {
        return resources;
    }

    public String getSchedulingInstructions()
    {
        return schedulingInstructions;
    }

    public Date getTime()
    {
        return time;
    }

    public ArrayList<String> getWarnings()
    {
        return warnings;
    }

    public boolean isCommentsRequired()
    {
        return commentsRequired;
    }
}
