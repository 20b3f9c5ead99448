/*
 * Describes one e-check-in step with an id, a name, a filtered flag, status text and an integer
 * action, read from XML or from a Parcel. Only the step id has a getter. The parcel form is the
 * id, the name, a one-element boolean array for the filtered flag, the status and the action. The
 * Parcel constructor reads them in that same order.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class representing a single check-in step in the e-check-in process.
 */
public class ECheckInStep implements IParcelable {

    private String stepId;
    private String stepName;
    private boolean isFiltered;
    private String status;
    private int action;

    /**
     * Initialize default constructor for ECheckInStep.
     */
    public ECheckInStep() {}

    /**
     * Returns the ID of this step.
     *
     * @return the step id.
     */
    public String getStepId() {
        return stepId;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        for (int eventType = parser.next(); XmlUtils.shouldContinueParsing(parser, eventType, endTag); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagText = XmlUtils.getElementName(parser);
                // Unlike the other models here, tag names are matched case-sensitively, so
                // "stepid" would be ignored.
                if (tagText.equals("StepId")) {
                    stepId = parser.nextText();
                } else if (tagText.equals("StepName")) {
                    stepName = parser.nextText();
                } else if (tagText.equals("IsFiltered")) {
                    // Boolean.valueOf gives true only for "true" in any letter case.
                    isFiltered = Boolean.valueOf(parser.nextText());
                } else if (tagText.equals("Status")) {
                    status = parser.nextText();
                } else if (tagText.equals("Action")) {
                    // Integer.parseInt throws NumberFormatException for empty or non-numeric text.
                    // It is not caught here, so it propagates out of readFromXml. Action stays 0
                    // if the tag is absent.
                    action = Integer.parseInt(parser.nextText());
                }
            }
        }
    }

    //region IParcelable implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(stepId);
        parcel.writeString(stepName);
        // The single flag is sent as a one-element array, and the reader's array must also have
        // length one.
        parcel.writeBooleanArray(new boolean[] { isFiltered });
        parcel.writeString(status);
        parcel.writeInt(action);
    }

    public static final Parcelable.Creator<ECheckInStep> CREATOR = new Parcelable.Creator<ECheckInStep>() {
        public ECheckInStep createFromParcel(Parcel in) {
            return new ECheckInStep(in);
        }

        public ECheckInStep[] newArray(int size) {
            return new ECheckInStep[size];
        }
    };

    public ECheckInStep(Parcel in) {
        stepId = in.readString();
        stepName = in.readString();

        // Length one matches the array written by writeToParcel, since readBooleanArray reads into
        // an array of the same length.
        boolean[] booleanValues = {false};
        in.readBooleanArray(booleanValues);
        isFiltered = booleanValues[0];

        status = in.readString();
        action = in.readInt();
    }
    //endregion
}
