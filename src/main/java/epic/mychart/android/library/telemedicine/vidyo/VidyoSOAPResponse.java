/*
 * Collects the Fault and JoinConferenceResponse parts of a Vidyo SOAP reply. readFromXml walks the
 * child elements of the given node and hands the parser to the matching part when one of those two
 * tags starts. Both parts travel through a Parcel in a fixed order, fault first.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.soapobjects.SoapFault;
import epic.mychart.android.library.soapobjects.SoapResponse;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Object to hold data provided from a Vidyo SOAP response.
 */
public class VidyoSOAPResponse implements IParcelable {
    private final SoapFault fault;
    private final SoapResponse joinConferenceResponse;

    /**
     * Blank SoapResponse object
     */
    public VidyoSOAPResponse(){
        // Both parts are created up front, so neither field is null after this constructor even
        // when the XML has neither element.
        fault = new SoapFault();
        joinConferenceResponse = new SoapResponse();
    }

    /**
     * Reads the fault and the join conference response from the XML element nodeName.
     */
    @Override
    public void readFromXml(XmlPullParser parser, String nodeName) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isWithinElement(parser, eventType, nodeName)){
            if (eventType == XmlPullParser.START_TAG){
                String elementName = XmlUtils.getElementName(parser);
                // The parser is handed on while it sits on the Fault start tag; the next() below
                // resumes from wherever the fault object leaves it.
                if(elementName.equalsIgnoreCase("Fault")){
                    fault.readFromXml(parser, "Fault");
                }
                else if(elementName.equalsIgnoreCase("JoinConferenceResponse")){
                    // Same hand-off as for Fault, so a reply may carry either part, both, or
                    // neither.
                    joinConferenceResponse.readFromXml(parser, "JoinConferenceResponse");
                }

            }
            eventType = parser.next();
        }
    }

    /**
     * Parcelable pattern
     */
    public static final Parcelable.Creator<VidyoSOAPResponse> CREATOR = new Parcelable.Creator<VidyoSOAPResponse>() {
        public VidyoSOAPResponse createFromParcel(Parcel p) { return new VidyoSOAPResponse(p); }
        public VidyoSOAPResponse[] newArray(int size) { return new VidyoSOAPResponse[size]; }
    };
    @Override
    public int describeContents() { return 0; }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fault must come before the join response here, matching the read order in the Parcel
        // constructor.
        dest.writeParcelable(fault, flags);
        dest.writeParcelable(joinConferenceResponse, flags);
    }
    public VidyoSOAPResponse(Parcel in) {
        // Passing each class's own loader lets the Parcel build the right type for each part.
        fault = in.readParcelable(SoapFault.class.getClassLoader());
        joinConferenceResponse = in.readParcelable(SoapResponse.class.getClassLoader());
    }
}
