/*
 * A questionnaire attached to a message: its id and name, the context it belongs to, and whether
 * it has been filled in and can be reviewed. readFromXml fills it from the server XML, and
 * writeToParcel and the Parcel constructor move it between components.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A history questionnaire linked to a message
 */

public class HistoryQuestionnaire implements IParcelable {
    //region Members

    private boolean beenFilled;
    private String questionName;
    private String questionId;
    private String context;
    private String contextId;
    private boolean canBeReviewed;

    //endregion

    //region Static

    public static final Parcelable.Creator<HistoryQuestionnaire> CREATOR = new Parcelable.Creator<HistoryQuestionnaire>() {
        @Override
        public HistoryQuestionnaire createFromParcel(Parcel in) {
            return new HistoryQuestionnaire(in);
        }

        @Override
        public HistoryQuestionnaire[] newArray(int size) {
            return new HistoryQuestionnaire[size];
        }
    };

    //endregion

    //region Methods

    public boolean isBeenFilled() {
       return beenFilled;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String stopAtTag) throws XmlPullParserException, IOException {
        int nextEventType = xpp.next();

        // Read questionnaire information
        while (XmlUtil.continueReading(xpp, nextEventType, stopAtTag)) {
            // Read questionnaire information
            if (nextEventType == XmlPullParser.START_TAG) {
                String currentTagName = XmlUtil.getTagName(xpp);

                // Tag names must match exactly, case included, unlike the lower-cased matching in
                // the other message classes, so a tag written "id" would be skipped.
                if (currentTagName.equals("ID")) {
                    questionId = xpp.nextText();
                } else if (currentTagName.equals("Name")) {
                    questionName = xpp.nextText();
                } else if (currentTagName.equals("BeenFilled")) {
                    // Boolean.valueOf gives true only for "true" in any letter case; empty or
                    // other text gives false.
                    beenFilled = Boolean.valueOf(xpp.nextText());
                } else if (currentTagName.equals("CanBeReviewed")) {
                    canBeReviewed = Boolean.valueOf(xpp.nextText());
                } else if (currentTagName.equals("Context")) {
                    context = xpp.nextText();
                } else if (currentTagName.equals("ContextID")) {
                    contextId = xpp.nextText();
                }
            }

            nextEventType = xpp.next();
        }
    }

    //endregion

    //region IParcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(context);
        dest.writeString(contextId);
        dest.writeString(questionId);
        // Both flags go in one two-element array, which the constructor reads back into an array
        // of the same size; the whole write order here must match the read order there.
        dest.writeBooleanArray(new boolean[] { beenFilled, canBeReviewed });
        dest.writeString(questionName);
    }

    public HistoryQuestionnaire(Parcel in) {
        context = in.readString();
        contextId = in.readString();
        questionId = in.readString();
        boolean[] bools = new boolean[2];
        in.readBooleanArray(bools);
        beenFilled = bools[0];
        canBeReviewed = bools[1];
        questionName = in.readString();
    }

    public HistoryQuestionnaire() {
    }

    //endregion
}
