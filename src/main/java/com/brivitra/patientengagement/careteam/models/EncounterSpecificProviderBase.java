/*
 * Holds one provider's membership on an encounter care team, filled from JSON through the Gson
 * field names and passed between Android components as a Parcelable. The getters turn the raw
 * fields into display values: a joined roles line, a color that goes grey for past members, and
 * "last in room" and "member since" sentences. Those sentences switch to proxy wording when the
 * user acts for a patient who has a nickname. Parceling writes the superclass fields first and
 * then this class's fields, and the Parcel constructor must read them back in the same order.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

/**
 * Base data for a care team provider tied to an encounter.
 */
public class EncounterSpecificProviderBase extends BaseParcelableProvider {
    /**
     * Gson maps the JSON strings "0", "1" and "2" to these constants, but parceling stores
     * ordinal(), so reordering them changes what a parcel decodes to.
     */
    private enum CareTeamMembershipStatus {
        @SerializedName("0") Past,
        @SerializedName("1") Current,
        @SerializedName("2") Future
    }
    @SerializedName("BackgroundColor")
    private final String backgroundColor;

    @SerializedName("Roles")
    private final String[] roles;

    @SerializedName("IsAdmitting")
    private final boolean isAdmitting;

    @SerializedName("IsAttending")
    private final boolean isAttending;

    @SerializedName("TimeFrame")
    private CareTeamMembershipStatus timeFrame;

    @SerializedName("LastInRoom")
    private final Date lastInRoom;

    @SerializedName("StartInstant")
    private final Date startInstant;

    /**
     * The attending label comes first, then every role joined by the organization's primary list
     * separator, or ", " when none is set; the admitting label is used only when both give
     * nothing. Example: attending with roles {"Nurse","Resident"} and no custom separator gives
     * the attending label followed by ", Nurse, Resident".
     */
    public String getRolesText(Context c) {
        String rolesText = "";
        if (isAttending){
            rolesText = c.getResources().getString(R.string.wp_care_team_roles_attending);
        }

        if (roles != null && roles.length > 0) {

            String separator = null;
            // Both the organization context and its organization are checked for null; a null or
            // empty separator falls back to the default below.
            if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
                separator = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(c, IPEOrganization.OrganizationCustomString.LIST_SEPARATOR_PRIMARY);
            }
            if (StringUtils.isNullOrEmpty(separator)) {
                separator = ", ";
            }

            // The separator goes in only after an existing attending label, so the text never
            // starts with a separator.
            if (!StringUtils.isNullOrEmpty(rolesText)) {
                rolesText += separator;
            }

            rolesText += TextUtils.join(separator, roles);
        }

        if (StringUtils.isNullOrEmpty(rolesText) && isAdmitting){
            rolesText = c.getResources().getString(R.string.wp_care_team_roles_admitting);
        }

        return rolesText;
    }

    /**
     * Current members, and others with a recorded room visit, get the server color or black when
     * none is sent; everyone else is grey. The stored text gets a '#' prefix, so it must be bare
     * hex digits such as "1A2B3C", or Color.parseColor throws IllegalArgumentException.
     */
    public int getBackgroundColor(Context c) {
        if (isCurrent() || getLastInRoom() != null) {
            if (!StringUtils.isNullOrEmpty(backgroundColor)) {
                return Color.parseColor("#" + backgroundColor);
            }
            return c.getResources().getColor(R.color.wp_Black);
        }
        return c.getResources().getColor(R.color.wp_Grey);
    }

    public Date getLastInRoom() {
        return lastInRoom;
    }

    /**
     * Returns null without a visit time. Today and yesterday show only the time; older visits add
     * a date from formatDate. Each case has a proxy variant that takes the nickname as its first
     * argument, used only when the nickname is non-empty.
     */
    public String getLastInRoomText(Context context, PatientContext patientContext) {
        if (lastInRoom == null) {
            return null;
        }

        String timeString, proxyName = null;
        boolean proxyInString = false;
        // patientContext itself must not be null; only the patient inside it is checked.
        if (patientContext.isProxy() && patientContext.getPatient() != null) {
            proxyName = patientContext.getPatient().getNickname();
            proxyInString = !StringUtils.isNullOrEmpty(proxyName);
        }

        timeString = DateUtil.format(lastInRoom, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
        if (DateUtils.isToday(lastInRoom.getTime())) {
            if (proxyInString) {
                return context.getString(R.string.wp_care_team_bio_last_in_room_today_proxy, proxyName, timeString);
            } else {
                return context.getString(R.string.wp_care_team_bio_last_in_room_today, timeString);
            }
        } else if (DateUtil.isYesterday(lastInRoom)) {
            if (proxyInString) {
                return context.getString(R.string.wp_care_team_bio_last_in_room_yesterday_proxy, proxyName, timeString);
            } else {
                return context.getString(R.string.wp_care_team_bio_last_in_room_yesterday, timeString);
            }
        } else {
            String dateString = formatDate(lastInRoom);
            if (proxyInString) {
                return context.getString(R.string.wp_care_team_bio_last_in_room_date_proxy, proxyName, dateString, timeString);
            } else {
                return context.getString(R.string.wp_care_team_bio_last_in_room_date, dateString, timeString);
            }
        }
    }

    /**
     * Any status other than Current, Future included, gets the past-member text without looking at
     * startInstant. A current member with no start time yields null, one who started today gets
     * the "today" text, and others get a "since" text.
     */
    public String getMembershipText(Context context, PatientContext patientContext) {
        boolean proxyInString = false;
        String strProxy = null;
        if (patientContext.isProxy() && patientContext.getPatient() != null) {
            strProxy = patientContext.getPatient().getNickname();
            proxyInString = !StringUtils.isNullOrEmpty(strProxy);
        }

        if (!isCurrent()) {
            if (proxyInString) {
                return context.getResources().getString(R.string.wp_care_team_bio_member_past_proxy, strProxy);
            }
            return context.getResources().getString(R.string.wp_care_team_bio_member_past);
        } else if (startInstant == null) {
            return null;
        } else if (DateUtils.isToday(startInstant.getTime())) {
            if (proxyInString) {
                return context.getResources().getString(R.string.wp_care_team_bio_member_today_proxy, strProxy);
            }
            return context.getResources().getString(R.string.wp_care_team_bio_member_today);
        } else {
            String dateString = formatDate(startInstant);
            if (proxyInString) {
                // The date is passed before the nickname here, the reverse of the proxy arguments
                // in getLastInRoomText.
                return context.getResources().getString(R.string.wp_care_team_bio_member_since_proxy, dateString, strProxy);
            }
            return context.getResources().getString(R.string.wp_care_team_bio_member_since, dateString);
        }
    }

    Date getStartInstant() {
        return startInstant;
    }

    /**
     * A missing TimeFrame counts as current.
     */
    public boolean isCurrent() {
        return timeFrame == null || timeFrame == CareTeamMembershipStatus.Current;
    }

    /**
     * roles is shared by reference with source, not cloned.
     */
    EncounterSpecificProviderBase(EncounterSpecificProviderBase source) {
        super(source);
        backgroundColor = source.backgroundColor;
        roles = source.roles;
        isAdmitting = source.isAdmitting;
        isAttending = source.isAttending;
        timeFrame = source.timeFrame;
        startInstant = source.startInstant;
        lastInRoom = source.lastInRoom;
    }

    @Override
    public boolean isProviderIdEncrypted() {
        return false;
    }

    /**
     * Example: a date in the current calendar year uses LONG_MONTH_DATE, and one from last year
     * uses LONG_MONTH_DATE_YEAR.
     */
    private String formatDate(Date date) {
        return isInCurrentYear(date) ? DateUtil.format(date, DateUtil.DateFormatStyle.LONG_MONTH_DATE) : DateUtil.format(date, DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR);
    }

    /**
     * Years come from Calendar.getInstance(), so the device's default time zone decides which year
     * a date near midnight on New Year's Eve falls in.
     */
    private boolean isInCurrentYear(Date date){
        Calendar currentCal = Calendar.getInstance();
        Calendar backgroundCal = Calendar.getInstance();
        backgroundCal.setTime(date);
        int cYear = backgroundCal.get(Calendar.YEAR);
        int currentYear = currentCal.get(Calendar.YEAR);
        return cYear == currentYear;
    }


    /**
     * writeInt and writeLong cannot carry null, so -1 marks a missing timeFrame and Long.MIN_VALUE
     * a missing date; each boolean takes one byte, 1 for true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(backgroundColor);

        dest.writeStringArray(roles);

        dest.writeByte((byte) (isAdmitting ? 1 : 0));
        dest.writeByte((byte) (isAttending ? 1 : 0));

        dest.writeInt(timeFrame == null ? -1 : timeFrame.ordinal());
        dest.writeLong(startInstant == null ? Long.MIN_VALUE : startInstant.getTime());
        dest.writeLong(lastInRoom == null ? Long.MIN_VALUE : lastInRoom.getTime());
    }

    EncounterSpecificProviderBase(Parcel source) {
        super(source);
        backgroundColor = source.readString();

        roles = source.createStringArray();

        isAdmitting = (source.readByte() != 0);
        isAttending = (source.readByte() != 0);

        // The ordinal indexes values(), so -1 is mapped back to null before any lookup.
        int s = source.readInt();
        timeFrame = s == -1 ? null : CareTeamMembershipStatus.values()[s];

        long startInstantValue = source.readLong();
        startInstant = startInstantValue == Long.MIN_VALUE ? null : new Date(startInstantValue);
        long lastInRoomValue = source.readLong();
        lastInRoom = lastInRoomValue == Long.MIN_VALUE ? null : new Date(lastInRoomValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Rebuilds instances of exactly this class, not of a subclass.
     */
    public static final Parcelable.Creator<EncounterSpecificProviderBase> CREATOR = new Parcelable.Creator<EncounterSpecificProviderBase>() {
        @Override
        public EncounterSpecificProviderBase createFromParcel(Parcel source) {
            return new EncounterSpecificProviderBase(source);
        }
        @Override
        public EncounterSpecificProviderBase[] newArray(int size) {
            return new EncounterSpecificProviderBase[size];
        }
    };
}
