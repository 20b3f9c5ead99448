/*
 * Carries who may see a message: the viewer list, a viewer setting and a confidentiality setting,
 * plus the ids of the signed-in user and of the patient in focus. Those ids start from the current
 * session when an instance is made, and XML or Parcel data then replace them. getSortedViewers
 * uses the ids to put the user's own entry first and the patient's entry next.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetMessageViewersResponse implements IParcelable {

    public enum MessageViewerDisplayMode {
        //Distribution list is hidden
        HIDE,

        //Only main user and explicit WPRs are shown, no generic labels
        SPECIFIC_NAMES,

        //Only the main user and generic groups are allowed to be shown, e.g. Specialists, PCP
        GENERIC
    }

    public enum MessageViewerSetting {
        UNSPECIFIED(-1),
        NO_VIEWERS(0),
        ALL_VIEWERS(1);

        private final int type;

        MessageViewerSetting(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * A value not in the table, such as 7, falls back to NO_VIEWERS rather than UNSPECIFIED;
         * only -1 gives UNSPECIFIED.
         */
        public static MessageViewerSetting toMessageViewerSetting(int messageViewerSetting) {
            for (MessageViewerSetting type : MessageViewerSetting.values()) {
                if (type.getType() == messageViewerSetting) {
                    return type;
                }
            }

            return NO_VIEWERS;
        }
    }

    public enum ConfidentialitySetting {
        UNSPECIFIED(-1),
        NO(0),
        YES(1);

        private final int type;

        ConfidentialitySetting(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Unmatched values fall back to NO, while -1 still maps to UNSPECIFIED.
         */
        public static ConfidentialitySetting toConfidentialitySetting(int confidentialitySetting) {
            for (ConfidentialitySetting type : ConfidentialitySetting.values()) {
                if (type.getType() == confidentialitySetting) {
                    return type;
                }
            }

            return NO;
        }
    }

    //region Members

    private MessageViewerSetting viewerSetting;
    private ConfidentialitySetting confidentialitySetting;
    private ArrayList<MessageViewer> viewers = new ArrayList<>(0);
    /**
     * Both ids are read from the session when the object is built. The Parcel constructor always
     * overwrites them, and readFromXml overwrites each one only when its tag is present.
     */
    private String userWpr = SessionUtil.getAccountId();
    private String patientWpr = SessionUtil.getCurrentPatientAccess() == null ? null : SessionUtil.getCurrentPatientAccess().getAccountId();

    //endregion

    //region Parcelable Members

    public static final Parcelable.Creator<GetMessageViewersResponse> CREATOR = new Parcelable.Creator<GetMessageViewersResponse>() {
        @Override
        public GetMessageViewersResponse createFromParcel(Parcel in) {
            return new GetMessageViewersResponse(in);
        }

        @Override
        public GetMessageViewersResponse[] newArray(int size) {
            return new GetMessageViewersResponse[size];
        }
    };

    //endregion

    //region Methods

    public GetMessageViewersResponse(Parcel in) {
        // Field initializers have already run, so viewers is an empty list ready to fill and the
        // session ids get replaced below; the read order matches writeToParcel.
        in.readTypedList(viewers, MessageViewer.CREATOR);
        viewerSetting = MessageViewerSetting.toMessageViewerSetting(in.readInt());
        confidentialitySetting = ConfidentialitySetting.toConfidentialitySetting(in.readInt());
        userWpr = in.readString();
        patientWpr = in.readString();
    }

    /**
     * Scores 2 for the user's own entry, 1 for the patient's and 0 otherwise; when both ids are
     * equal, the user score wins.
     */
    private static int getMatchScore(MessageViewer viewer, String userWpr, String patientWpr) {
        if (StringUtil.areEqual(viewer.getObjectId(), userWpr)) {
            return 2;
        } else if (StringUtil.areEqual(viewer.getObjectId(), patientWpr)) {
            return 1;
        } else {
            return 0;
        }
    }

    public static ArrayList<MessageViewer> sortViewers(ArrayList<MessageViewer> unsortedViewers, final String userWpr, final String patientWpr) {
        // Sorts a copy, so the caller's list keeps its order. Collections.sort is stable, so
        // viewers with equal scores keep their relative order: [A, patient, B, user] becomes
        // [user, patient, A, B].
        ArrayList<MessageViewer> viewers = new ArrayList<>(unsortedViewers);
        Collections.sort(viewers, new Comparator<MessageViewer>() {
            @Override
            public int compare(MessageViewer messageViewer1, MessageViewer messageViewer2) {
                int messageViewer1Score = GetMessageViewersResponse.getMatchScore(messageViewer1, userWpr, patientWpr);
                int messageViewer2Score = GetMessageViewersResponse.getMatchScore(messageViewer2, userWpr, patientWpr);
                // Subtracting in reverse gives descending order by score; scores lie in 0 to 2, so
                // the difference cannot overflow.
                return messageViewer2Score - messageViewer1Score;
            }
        });

        return viewers;
    }

    //endregion

    //region Accessors

    public ConfidentialitySetting getConfidentialitySetting() {
        return confidentialitySetting;
    }

    public String getPatientWpr() {
        return patientWpr;
    }

    public MessageViewerSetting getViewerSetting() {
        return viewerSetting;
    }

    public String getUserWpr() {
        return this.userWpr;
    }

    public ArrayList<MessageViewer> getSortedViewers() {
        return sortViewers(viewers, userWpr, patientWpr);
    }

    //endregion

    //region XmlReadable

    @Override
    public void readFromXml(XmlPullParser xpp, String startTag) throws XmlPullParserException, IOException {
        int nextTag = xpp.next();

        while (XmlUtil.continueReading(xpp, nextTag, startTag)) {
            if (nextTag == XmlPullParser.START_TAG) {
                String xmlTag = XmlUtil.getTagName(xpp);
                if (xmlTag.equalsIgnoreCase("viewers")) {
                    // Clearing first makes a later Viewers tag replace the list instead of adding
                    // to it.
                    viewers.clear();

                    viewers.addAll(XmlUtil.readList(xpp, "MessageViewer", "Viewers", MessageViewer.class).getItems());
                } else if (xmlTag.equalsIgnoreCase("ViewerSetting")) {
                    // Integer.valueOf throws NumberFormatException on non-numeric text, and
                    // nothing here catches it.
                    viewerSetting = MessageViewerSetting.toMessageViewerSetting(Integer.valueOf(xpp.nextText()));
                } else if (xmlTag.equalsIgnoreCase("ConfidentialitySetting")) {
                    confidentialitySetting = ConfidentialitySetting.toConfidentialitySetting(Integer.valueOf(xpp.nextText()));
                } else if (xmlTag.equalsIgnoreCase("UserWPR")) {
                    userWpr = xpp.nextText();
                } else if (xmlTag.equalsIgnoreCase("PatientWPR")) {
                    patientWpr = xpp.nextText();
                }
            }

            nextTag = xpp.next();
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
        dest.writeTypedList(viewers);
        dest.writeInt(viewerSetting.getType());
        dest.writeInt(confidentialitySetting.getType());
        dest.writeString(userWpr);
        dest.writeString(patientWpr);
    }

    public GetMessageViewersResponse() {
    }

    //endregion
}
