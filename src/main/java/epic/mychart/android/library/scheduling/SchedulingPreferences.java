/*
 * Parses a scheduling-preferences element, filling an error category and the visit type's resource
 * details from nested elements. readFromXml walks the events inside the parent tag and, for Error
 * and VisitType, hands the parser to that object's own readFromXml with the element name, so the
 * nested reader consumes the element up to its end tag. getResource returns the one
 * ResourceDetails instance created with this object.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SchedulingPreferences implements XmlReadable
{
    private final Category error = new Category();
    /**
     * Created up front and never replaced, so getResource never returns null; without a VisitType
     * element it keeps null dates and false.
     */
    private final ResourceDetails resource = new ResourceDetails();

    public ResourceDetails getResource()
    {
        return resource;
    }

    public void setSchedulingPreferenceLogic(String value)
    {
        try
        {
            Long.parseLong(value);
        }
        catch(Exception ex){}
    }
    public void setVerifyDemographics(String value)
    {
        Boolean.parseBoolean(value);
    }
    public void setVerifyInsurance(String value)
    {
        Boolean.parseBoolean(value);
    }
    public void setVerifyRel(String value)
    {
        Boolean.parseBoolean(value);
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

                if(currentTag.equals("Error"))
                {
                    // Passing "Error" as the parent tag makes the nested reader stop at this
                    // element's end, and the outer loop resumes after it.
                    error.readFromXml(xpp, "Error");
                }
                else if(currentTag.equals("SchedulingPreferenceLogic"))
                {
                    setSchedulingPreferenceLogic(xpp.nextText());
                }
                else if(currentTag.equals("VerifyDemographics"))
                {
                    setVerifyDemographics(xpp.nextText());
                }
                else if(currentTag.equals("VerifyInsurance"))
                {
                    setVerifyInsurance(xpp.nextText());
                }
                else if(currentTag.equals("VerifyREL"))
                {
                    setVerifyRel(xpp.nextText());
                }
                else if(currentTag.equals("VisitType"))
                {
                    resource.readFromXml(xpp, "VisitType");
                }
            }

            eventType = xpp.next();
        }
    }
}
