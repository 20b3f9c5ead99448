package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object that parses the given settings response. You can retrieve the medical advice header and the settings
 * info parsed from an XML response.
 */
public class SettingsResponse implements XmlReadable
{
    private MedicalAdviceRecipients settings = new MedicalAdviceRecipients();
    private String medicalAdviceHeader = "";

    /**
     * Returns the medical advice header (if any).
     * @return The medical advice header.
     */
    public String getMedicalAdviceHeader() {
        return medicalAdviceHeader;
    }

    /**
     * Returns the medical advice recipients object.
     * @return The medical advice recipients object.
     */
    public MedicalAdviceRecipients getSettings() {
        return settings;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endingTag) throws XmlPullParserException, IOException
    {
        // The first next() steps past the tag that opened this element, so its own start tag is
        // never matched by the switch below.
        int event = parser.next();
        String value;

        while (XmlUtils.shouldContinueParsing(parser, event, endingTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                // Tag names are lower-cased before matching, so the element names are matched
                // without regard to case.
                value = StringUtilities.toLowerCase(XmlUtils.getTagName(parser));

                switch (value)
                {
                    case "settings":
                        // The nested reader is given "Settings" as its end tag, so it consumes the
                        // whole settings element before control returns here.
                        settings.readFromXml(parser, "Settings");
                        break;
                    case "medicaladviceheader":
                        // nextText() leaves the parser on the end tag of the header, and the
                        // next() at the bottom of the loop moves past it.
                        medicalAdviceHeader = parser.nextText();
                        break;
                }
            }

            event = parser.next();
        }
    }
}
