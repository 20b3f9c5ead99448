package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object that parses the result of a request for message attachment settings.
 */
public class AttachmentSettingsResponse implements XmlReadable
{
    /**
     * Both fields start non-null, so callers get an empty object and an empty header when the
     * response lacks these elements.
     */
    private AttachmentSettings attachmentSettings = new AttachmentSettings();
    private String medicalAdviceHeader = "";

    /**
     * Returns the attachment settings object.
     * @return The attachment settings object.
     */
    public AttachmentSettings getAttachmentSettings() {
        return attachmentSettings;
    }

    /**
     * Returns the medical advice header parsed with the attachment settings.
     * @return The medical advice header parsed with the attachment settings.
     */
    public String getMedicalAdviceHeader() {
        return medicalAdviceHeader;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endingTag) throws XmlPullParserException, IOException
    {
        int event = parser.next();
        String value;

        while (XmlUtils.shouldContinueParsing(parser, event, endingTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                value = StringUtilities.toLowerCase(XmlUtils.getTagName(parser));

                switch (value)
                {
                    case "attachmentsettings":
                        // The nested reader is told to stop at the end of the AttachmentSettings
                        // element this branch is entered on.
                        attachmentSettings.readFromXml(parser, XmlUtils.getTagName(parser));
                        break;
                    case "medicaladviceheader":
                        // nextText() leaves the parser on the end tag of the header, and the
                        // loop's next() steps past it.
                        medicalAdviceHeader = parser.nextText();
                        break;
                }
            }

            event = parser.next();
        }
    }
}
