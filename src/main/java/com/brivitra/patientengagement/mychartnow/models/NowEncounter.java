/*
 * Holds one encounter as parsed from JSON and answers for it through the IPEEncounter interface,
 * turning the raw context id, date strings and lists into typed values and display text. Dates
 * stay as server strings and are parsed on each read against a fixed list of patterns, then
 * formatted in the device locale. The greeting and welcome message combine this encounter's
 * context with the patient's nickname from the PatientContext. The same fields travel between
 * Android components as a Parcel, written and read in one fixed order.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The patient's current "Now" encounter (a hospital stay or an emergency visit) as the server
 * sends it in GetCurrentContext: its ids, the kind of context, its dates, its reasons and the
 * features offered for it.
 */
public class NowEncounter implements IPEEncounter, Parcelable {
    /**
     * Patterns are tried in this order, longest first: DateFormat.parse(String) may stop before
     * the end of the text, so a value with a time would otherwise match the date-only pattern and
     * lose its time.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd", "M/d/yyyy h:mm:ss a", "M/d/yyyy"};

    @SerializedName("CSN")
    private String csn;
    @SerializedName("UCI")
    private String uci;
    @SerializedName("ContextID")
    private String contextId;
    @SerializedName("StartDate")
    private String startDate;
    @SerializedName("EndDate")
    private String endDate;
    /**
     * Reasons and features stay null when the JSON lacks them; the getters below substitute lists.
     */
    @SerializedName("Reasons")
    private ArrayList<EncounterReason> reasons;
    @SerializedName("Features")
    private ArrayList<Feature> features;

    @Override
    public String getIdentifier() {
        // The CSN doubles as the primary identifier, so getIdentifier and getCsn always agree.
        return csn;
    }

    @Override
    public String getSecondaryIdentifier() {
        return uci;
    }

    @Override
    public String getCsn() {
        return csn;
    }

    @Override
    public String getUci() {
        return uci;
    }

    /**
     * The server's name for the kind of context (see NowContextID).
     */
    @Override
    public String getContextId() {
        return contextId;
    }

    /**
     * The encounter carries no web service URL of its own; callers fall back to the patient's.
     */
    @Override
    public String getWebServiceUrl(UrlType urlType) {
        return null;
    }

    public NowContextID getEncounterType() {
        // Null when the id is missing or unknown, so every caller below checks for null.
        return NowContextID.getValueFromString(contextId);
    }

    /**
     * The features offered for this encounter that can be acted on; never null.
     */
    public ArrayList<Feature> getFeatures() {
        // A new list on each call, so a caller changing it leaves the stored features as they are;
        // entries without an activity or failing isValid are left out.
        ArrayList<Feature> valid = new ArrayList<>();
        if (features != null) {
            for (Feature feature : features) {
                if (feature != null && feature.getActivity() != null && feature.isValid()) {
                    valid.add(feature);
                }
            }
        }
        return valid;
    }

    public ArrayList<EncounterReason> getReasons() {
        // When present, the stored list itself is returned, so changes to it change this
        // encounter; only the missing case gets a fresh empty list.
        return reasons != null ? reasons : new ArrayList<EncounterReason>();
    }

    public ArrayList<EncounterReason> getEncounterReasons() {
        return getReasons();
    }

    public int getIconResId() {
        NowContextID id = getEncounterType();
        // 0 stands for "no icon" when the context id maps to no type.
        return id != null ? id.getIcon() : 0;
    }

    public CharSequence getShortDescription(Context context, PatientContext patientContext) {
        NowContextID id = getEncounterType();
        return id != null ? id.getShortDescription(context, patientContext) : "";
    }

    public Date getStartDate() {
        return parseDate(startDate);
    }

    public Date getEndDate() {
        return parseDate(endDate);
    }

    public CharSequence getStartDateDisplayString(Context context) {
        // Null when the date string is blank or matches no pattern.
        return formatDate(getStartDate());
    }

    public CharSequence getEndDateDisplayString(Context context) {
        return formatDate(getEndDate());
    }

    public CharSequence getStartDateText(Context context) {
        return getStartDateDisplayString(context);
    }

    public CharSequence getEndDateText(Context context) {
        return getEndDateDisplayString(context);
    }

    /**
     * "Good morning, Name" by the time of day; the name is the patient's nickname.
     */
    public CharSequence getGreeting(Context context, PatientContext patientContext) {
        if (context == null) {
            return null;
        }
        IPEPatient patient = patientContext != null ? patientContext.getPatient() : null;
        String name = patient != null ? patient.getNickname() : null;
        // Uses the device's default time zone: hours 0 to 11 give morning, 12 to 16 afternoon, and
        // 17 onward evening, so 16:59 is still afternoon.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int greeting;
        if (hour < 12) {
            greeting = R.string.wp_now_welcome_greeting_morning;
        } else if (hour < 17) {
            greeting = R.string.wp_now_welcome_greeting_afternoon;
        } else {
            greeting = R.string.wp_now_welcome_greeting_evening;
        }
        // A null or blank nickname uses the wording without a name rather than showing an empty
        // name.
        if (StringUtils.isBlank(name)) {
            return context.getString(R.string.wp_now_welcome_greeting_no_name, context.getString(greeting));
        }
        return context.getString(R.string.wp_now_welcome_greeting_name, context.getString(greeting), name);
    }

    /**
     * "Welcome to your hospital stay" for this encounter's context; null when the context is not
     * known.
     */
    public CharSequence getWelcomeMessage(Context context, PatientContext patientContext) {
        NowContextID id = getEncounterType();
        // None is treated like an unknown context, since it has no description to put in the
        // message.
        if (context == null || id == null || id == NowContextID.None) {
            return null;
        }
        return context.getString(R.string.wp_now_welcome_message, id.getShortDescription(context, patientContext));
    }

    private static Date parseDate(String value) {
        // Blank or null strings give null without trying any pattern.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            parser.setLenient(false);
            try {
                // The first pattern that parses the trimmed text wins; a ParseException just moves
                // on to the next pattern.
                return parser.parse(value.trim());
            } catch (ParseException ignored) {
            }
        }
        // No pattern matched, so the date is treated as unknown.
        return null;
    }

    private static CharSequence formatDate(Date date) {
        if (date == null) {
            return null;
        }
        // Medium date with short time in the device's default locale; a new formatter each call.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes must match the reads in the Parcel constructor exactly, or every
        // later field is read from the wrong place.
        dest.writeString(csn);
        dest.writeString(uci);
        dest.writeString(contextId);
        dest.writeString(startDate);
        dest.writeString(endDate);
        // A null list is written as such and comes back null from createTypedArrayList, which the
        // getters already handle.
        dest.writeTypedList(reasons);
        dest.writeTypedList(features);
    }

    public static final Parcelable.Creator<NowEncounter> CREATOR = new Parcelable.Creator<NowEncounter>() {
        @Override
        public NowEncounter createFromParcel(Parcel in) {
            return new NowEncounter(in);
        }

        @Override
        public NowEncounter[] newArray(int size) {
            return new NowEncounter[size];
        }
    };

    NowEncounter() {
    }

    private NowEncounter(Parcel in) {
        csn = in.readString();
        uci = in.readString();
        contextId = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        reasons = in.createTypedArrayList(EncounterReason.CREATOR);
        features = in.createTypedArrayList(Feature.CREATOR);
    }
}
