package epic.mychart.android.library.appointments.Models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ParcelableList;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LinkedAppointments implements IParcelable {
    private ParcelableList<Appointment> appointments;
    private ParcelableList<CancelReason> cancelReasons;
    private boolean allowComments;
    private boolean cancelReasonRequired;

    /**
     * Initialize default constructor for LinkedAppointments.
     */
    public LinkedAppointments() {}

    /**
     * Builds the request to fetch data for this response.
     *
     * @param sessionId The value sent as "Dat".
     * @param organization The organization to fetch data for.
     * @return The built up request, in XML format
     * @throws IOException If the request cannot be generated.
     */
    public static String buildLinkedAppointmentsRequest(String sessionId, OrganizationInfo organization) throws IOException {
        // The request is written in the MyChart_2018_Service namespace.
        XmlWriter xmlWriter = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2018_Service);
        xmlWriter.startDocument();
        xmlWriter.startElement("GetLinkedAppointmentsRequest");
        xmlWriter.writeElement("Dat", sessionId);
        // Without an organization, the request carries only the session value, with no IsExternal
        // or OrganizationId elements.
        if (organization != null) {
            xmlWriter.writeElement("IsExternal", String.valueOf(organization.getExternal()));
            xmlWriter.writeElement("OrganizationId", organization.getOrganizationId());
        }
        xmlWriter.endElement("GetLinkedAppointmentsRequest");
        xmlWriter.endDocument();

        return xmlWriter.toString();
    }

    /**
     * Returns whether the user is allowed to add comments to a request.
     *
     * @return whether the user is allowed to comment.
     */
    public boolean isAllowComments() {
        return allowComments;
    }

    /**
     * Returns a list of cancel reasons which will be displayed to the user.
     *
     * @return the list of cancel reasons.
     */
    public ServerListResult<CancelReason> getCancelReasons() {
        return cancelReasons;
    }

    /**
     * Returns the list of linked appointments.
     *
     * @return the list of linked appointments.
     */
    public ServerListResult<Appointment> getAppointments() {
        return appointments;
    }

    /**
     * Returns whether cancel reason is required for cancellation.
     *
     * @return whether the cancel reason is required for cancellation.
     */
    public boolean isCancelReasonRequired() {
        return cancelReasonRequired;
    }

    //region Setters
    public void setAllowComments(boolean allowComments) {
        this.allowComments = allowComments;
    }

    public void setCancelReasonRequired(boolean cancelReasonRequired) {
        this.cancelReasonRequired = cancelReasonRequired;
    }

    public void setCancelReasons(ParcelableList<CancelReason> cancelReasons) {
        this.cancelReasons = cancelReasons;
    }
    //endregion

    //region IParcelable implementation
    /**
     * A parcelable creator used to regenerate the LinkedAppointments object
     */
    public static final Parcelable.Creator<LinkedAppointments> CREATOR = new Parcelable.Creator<LinkedAppointments>() {
        public LinkedAppointments createFromParcel(Parcel in) {
            return new LinkedAppointments(in);
        }

        public LinkedAppointments[] newArray(int size) {
            return new LinkedAppointments[size];
        }
    };

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        for(int eventType = parser.next(); XmlUtils.shouldContinueParsing(parser, eventType, endTag); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getElementName(parser);
                if (tag.equalsIgnoreCase("AllowComments")) {
                    this.setAllowComments(Boolean.parseBoolean(parser.nextText()));
                } else if (tag.equalsIgnoreCase("Appointments")) {
                    this.appointments = XmlUtils.parseParcelableList(parser, "Appointment", "Appointments", Appointment.class);
                } else if (tag.equalsIgnoreCase("CancelReasonRequired")) {
                    this.setCancelReasonRequired(Boolean.parseBoolean(parser.nextText()));
                } else if (tag.equalsIgnoreCase("CancelReasons")) {
                    // Each cancel reason is wrapped in a "WPObject" element inside
                    // "CancelReasons".
                    this.cancelReasons = XmlUtils.parseParcelableList(parser, "WPObject", "CancelReasons", CancelReason.class);
                }
            }
        }
    }

    public void setAppointments(ParcelableList<Appointment> appointments) {
        this.appointments = appointments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both flags go first as one array, and the constructor reads them back with a length of
        // 2.
        dest.writeBooleanArray(new boolean[] { allowComments, cancelReasonRequired });
        // A list that was never parsed or set is written as a null bundle, and read back as null.
        dest.writeBundle(this.appointments == null ? null : this.appointments.toBundle());
        dest.writeBundle(this.cancelReasons == null ? null : this.cancelReasons.toBundle());
    }

    /**
     * Creates a new instance of LinkedAppointments from a Parcel
     *
     * @param in the parcel to read from.
     */
    public LinkedAppointments(Parcel in) {
        boolean[] boolArray = new boolean[2];
        in.readBooleanArray(boolArray);
        this.setAllowComments(boolArray[0]);
        this.setCancelReasonRequired(boolArray[1]);
        // The bundles are read in the same order they were written: appointments, then cancel
        // reasons.
        Bundle appointmentsBundle = in.readBundle();
        this.setAppointments(appointmentsBundle == null ? null : new ParcelableList<Appointment>(appointmentsBundle));
        Bundle cancelReasonsBundle = in.readBundle();
        this.setCancelReasons(cancelReasonsBundle == null ? null : new ParcelableList<CancelReason>(cancelReasonsBundle));
    }
    //endregion
}
