package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents an vitals object that contains various types of vitals. That is: blood pressure, height, pulse,
 * resp, temperature, temperature source and weight of the patient.
 */
public class Vitals implements IParcelable {
    private String bloodPressure = "";
    private String height = "";
    private String pulse = "";
    private String resp = "";
    private String temperature = "";
    private String temperatureSource = "";
    private String weight = "";

    /**
     * Empty constructor.
     */
    public Vitals() {

    }

    /**
     * Gets the associated blood pressure
     */
    public String getBloodPressure() {
        return bloodPressure;
    }

    /**
     * Gets the associated height
     */
    public String getHeight() {
        return height;
    }

    /**
     * Gets the associated pulse
     */
    public String getPulse() {
        return pulse;
    }

    /**
     * Gets the associated resp
     */
    public String getResp() {
        return resp;
    }

    /**
     * Gets the associated temperature
     */
    public String getTemperature() {
        return temperature;
    }

    /**
     * Gets the associated weight
     */
    public String getWeight() {
        return weight;
    }

    /**
     * @return True if even one of the vitals is not empty.
     */
    public boolean hasAnyValue() {
        // A value counts as present only when non-empty; whitespace-only strings count as values.
        // Temperature source is not considered.
        return !bloodPressure.isEmpty() || !height.isEmpty() || !pulse.isEmpty() || !resp.isEmpty() || !temperature.isEmpty() || !weight.isEmpty();
    }

    /**
     * Counts the number of vitals that have a value.
     *
     * @return The number of vitals that have a value.
     */
    public int countValues() {
        // Counts the same six vitals as hasAnyValue, leaving out temperature source; for example,
        // only pulse and weight set gives 2.
        int result = 0;
        if (!bloodPressure.isEmpty()) result++;
        if (!height.isEmpty()) result++;
        if (!pulse.isEmpty()) result++;
        if (!resp.isEmpty()) result++;
        if (!temperature.isEmpty()) result++;
        if (!weight.isEmpty()) result++;
        return result;
    }

    /**
     * Tags are compared with equalsIgnoreCase, so case differences in the XML do not matter;
     * unknown tags are skipped.
     */
    @Override
    public void readFromXml(XmlPullParser xmlParser, String endRecordTag) throws XmlPullParserException, IOException {
        int eventType = xmlParser.next();
        while (XmlUtils.isWithinElement(xmlParser, eventType, endRecordTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getElementName(xmlParser);

                if (tag.equalsIgnoreCase("BloodPressure")) {
                    setBloodPressure(xmlParser.nextText());
                } else if (tag.equalsIgnoreCase("Height")) {
                    setHeight(xmlParser.nextText());
                } else if (tag.equalsIgnoreCase("Pulse")) {
                    setPulse(xmlParser.nextText());
                } else if (tag.equalsIgnoreCase("Resp")) {
                    setResp(xmlParser.nextText());
                } else if (tag.equalsIgnoreCase("Temperature")) {
                    setTemperature(xmlParser.nextText());
                } else if (tag.equalsIgnoreCase("TemperatureSource")) {
                    setTemperatureSource(xmlParser.nextText());
                } else if (tag.equalsIgnoreCase("Weight")) {
                    setWeight(xmlParser.nextText());
                }
            }
            eventType = xmlParser.next();
        }

    }

    /**
     * This method sets the blood pressure
     */
    public void setBloodPressure(String bloodPressure) {
        this.bloodPressure = bloodPressure;
    }

    /**
     * This method sets the height
     */
    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * This method sets the pulse
     */
    public void setPulse(String pulse) {
        this.pulse = pulse;
    }

    /**
     * This method sets the resp
     */
    public void setResp(String resp) {
        this.resp = resp;
    }

    /**
     * This method sets the temperature
     */
    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    /**
     * This method sets the temperature source
     */
    public void setTemperatureSource(String temperatureSource) {
        this.temperatureSource = temperatureSource;
    }

    /**
     * This method sets the weight
     */
    public void setWeight(String weight) {
        this.weight = weight;
    }

    /**
     * @return 0, as this object contains no special contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes this object to a Parcel. The fields are written in the order the parcel constructor reads them.
     *
     * @param parcel The Parcel object to write this object to.
     * @param flags  Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order here must match the parcel constructor field for field.
        parcel.writeString(bloodPressure);
        parcel.writeString(height);
        parcel.writeString(pulse);
        parcel.writeString(resp);
        parcel.writeString(temperature);
        parcel.writeString(temperatureSource);
        parcel.writeString(weight);
    }

    /**
     * Constructor to create a Vitals object from a Parcel. Fields must be in the order that they are written.
     *
     * @param parcel The Parcel object to read this object from.
     */
    public Vitals(Parcel parcel) {
        bloodPressure = parcel.readString();
        height = parcel.readString();
        pulse = parcel.readString();
        resp = parcel.readString();
        temperature = parcel.readString();
        temperatureSource = parcel.readString();
        weight = parcel.readString();
    }

    /**
     * The creator of this object, which allows it to be parceled.
     */
    public static final Parcelable.Creator<Vitals> CREATOR = new Parcelable.Creator<Vitals>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link Parcelable#writeToParcel(Parcel, int)}.
         *
         * @param parcel The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public Vitals createFromParcel(Parcel parcel) {
            return new Vitals(parcel);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        @Override
        public Vitals[] newArray(int size) {
            return new Vitals[size];
        }
    };
}
