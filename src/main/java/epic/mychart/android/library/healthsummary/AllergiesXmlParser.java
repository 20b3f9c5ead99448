/*
 * Collects allergy records from an XML pull-parser stream. readFromXml pulls events until
 * XmlUtils.shouldContinueParsing stops the loop. At an "allergies" start tag, in any case, it
 * passes that section to XmlUtils.parseList, and the items it returns replace the list that
 * getAllergies exposes.
 */
package epic.mychart.android.library.healthsummary;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class used for reading allergies from an Xml file.
 */

public class AllergiesXmlParser implements XmlReadable
{
    /**
     * Starts empty and is never reassigned, so getAllergies returns an empty list, not null, when
     * the XML has no allergies section.
     */
    private ArrayList<Allergy> mAllergies = new ArrayList<>();

    /***
     * @return A list of allergies.
     */
    public ArrayList<Allergy> getAllergies()
    {
        // Returns the held list itself, so later parsing or caller edits show through the same
        // reference.
        return mAllergies;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException
    {
        // next() runs before the first check, so the event that is current on entry is never
        // examined.
        for(int eventType = parser.next();
            XmlUtils.shouldContinueParsing(parser, eventType, namespace);
            eventType = parser.next())
        {
            //Extract the allergies.
            if (eventType == XmlPullParser.START_TAG &&
                    XmlUtils.getTagName(parser).equalsIgnoreCase("allergies"))
            {
                // Clearing before adding means a repeated allergies section replaces the earlier
                // one, so only the last section's items remain.
                mAllergies.clear();
                mAllergies.addAll(XmlUtils
                        .parseList(parser, "Allergy", "Allergies", Allergy.class).getItems());
            }
        }
    }
}
