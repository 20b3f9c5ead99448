package epic.mychart.android.library.healthadvisories;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A response holding the list of health advisories read from the XML.
 */
public class GetHealthAdvisoriesResponse implements IParcelable {

    private List<HealthAdvisory> advisories = new ArrayList<>();

    protected List<HealthAdvisory> getAdvisories() { return advisories; }

    public GetHealthAdvisoriesResponse() {
        // Nothing needs to be done here
    }

    @Override
    public void readFromXml(XmlPullParser parser, String rootTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        String elementName;

        // Reads until the closing rootTag; only a HealthAdvisories element is acted on, and any
        // other child is skipped.
        while (XmlUtils.isInsideElement(parser, eventType, rootTag)) {
            if (eventType == XmlPullParser.START_TAG ) {
                elementName = XmlUtils.getElementName(parser);

                if (elementName.equalsIgnoreCase("HealthAdvisories")) {
                    // A repeated HealthAdvisories element replaces the earlier list rather than
                    // appending to it.
                    advisories.clear();
                    advisories.addAll(XmlUtils.parseList(parser, "HealthAdvisory", "HealthAdvisories", HealthAdvisory.class).getItems());
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * The Android framework requires that each class that implements Parcelable also adds a public
     * member named CREATOR that implements Parcelable.Creator<T>. This is an instance of that
     * object.
     */
    public static final Parcelable.Creator<GetHealthAdvisoriesResponse> CREATOR = new Parcelable.Creator<GetHealthAdvisoriesResponse>() {
        @Override
        public GetHealthAdvisoriesResponse createFromParcel(Parcel parcel) {
            return new GetHealthAdvisoriesResponse(parcel);
        }

        @Override
        public GetHealthAdvisoriesResponse[] newArray(int arraySize) {
            return new GetHealthAdvisoriesResponse[arraySize];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Constructor used to hydrate the object during the Parcelable.Creator<T> deserialization
     * process.
     */
    public GetHealthAdvisoriesResponse(Parcel in) {
        // Fills the list that was created empty at declaration; entries must be read with
        // HealthAdvisory.CREATOR, matching writeTypedList below.
        in.readTypedList(advisories, HealthAdvisory.CREATOR);
    }

    /**
     * Converts this property into a Parcelable object to be passed along Android's IPC pipeline.
     *
     * @param out  The destination where this Parcelable object will be stored
     * @param flags Flags to indicate any special handling instructions for the serializer
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order written here must stay in step with readTypedList in the Parcel constructor.
        out.writeTypedList(advisories);
    }
}
