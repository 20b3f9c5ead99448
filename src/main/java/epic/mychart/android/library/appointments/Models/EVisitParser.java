package epic.mychart.android.library.appointments.Models;

import com.brivitra.patientengagement.todo.models.EVisit;

import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses XML into EVisit objects.
 */
public class EVisitParser {
    /**
     * Parses an EVisit object from the specified XmlPullParser and end tag. The parser should be positioned in an opening tag.
     * It will read from that opening tag to the specified end tag.
     * @param xmlParser The XmlPullParser used to parse XML to populate this object.
     * @param endRecordTag The name of the end tag that marks the end of the EVisit in the XML.
     * @return The parsed EVisit.
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static EVisit parse(XmlPullParser xmlParser, String endRecordTag) throws XmlPullParserException, IOException {
        // Fields with no matching tag keep whatever default the new EVisit has.
        EVisit eVisit = new EVisit();
        int eventType = xmlParser.next();

        while (XmlUtils.isWithinElement(xmlParser, eventType, endRecordTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getElementName(xmlParser);
                // Locale.US lowercasing keeps tag matching independent of the device locale.
                tagName = tagName.toLowerCase(Locale.US);

                if (tagName.equals("reasonforvisit")) {
                    eVisit.setReasonForVisit(xmlParser.nextText());
                } else if (tagName.equals("reasonforvisitid")) {
                    eVisit.setReasonForVisitId(xmlParser.nextText());
                } else if (tagName.equals("hasresponsibleprovider")) {
                    // Boolean.valueOf returns true only for "true", ignoring case; any other text,
                    // including empty, gives false.
                    eVisit.setHasResponsibleProvider(Boolean.valueOf(xmlParser.nextText()));
                } else if (tagName.equals("hasunreadresponse")) {
                    eVisit.setHasUnreadResponse(Boolean.valueOf(xmlParser.nextText()));
                } else if (tagName.equals("hasanyresponse")) {
                    eVisit.setHasAnyResponse(Boolean.valueOf(xmlParser.nextText()));
                } else if (tagName.equals("hasdeletedresponse")) {
                    eVisit.setHasDeletedResponse(Boolean.valueOf(xmlParser.nextText()));
                } else if (tagName.equals("isproviderinitiated")) {
                    eVisit.setIsProviderInitiated(Boolean.valueOf(xmlParser.nextText()));
                }
            }
            eventType = xmlParser.next();
        }
        return eVisit;
    }



}
