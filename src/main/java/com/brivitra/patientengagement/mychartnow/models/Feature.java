package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

public class Feature implements Parcelable, ICacheableImageDataSource, IImageDataSource {

    /**
     * The various types of features.
     */
    public enum FeatureType {
        /**
         * Represents a built-in feature.
         */
        @SerializedName("2")
        EPIC_RELEASED,

        /**
         * Represents a custom feature.
         */
        @SerializedName("3")
        CUSTOM
    }

    @SerializedName("Name")
    private String name;
    @SerializedName("Type")
    private FeatureType type;
    @SerializedName("Activity")
    private MyChartNowFeatureType activity;
    @SerializedName("ImageURL")
    private String imageUrl;
    @SerializedName("LaunchURI")
    private String launchUri;
    @SerializedName("BadgeCount")
    private Integer badgeCount;

    /**
     * Transient, so Gson never fills it, and it is not written to the parcel, so an unparceled
     * copy falls back to resource icons.
     */
    private transient BitmapDrawable cachedImage;

    /**
     * Gets the activity type for this feature.
     *
     * @return The activity type for this feature.
     */
    public MyChartNowFeatureType getActivity() {
        return activity;
    }

    /**
     * Gets the badge count for this feature if one is set.
     * <p>
     * If no badgeCount was set, this will count the encounter's alerts that match the types defined
     * by getEncounterSpecificAlertTypes() of the activity returned by getActivity().</p>
     *
     * @return The explicit badge count, the counted alerts, or 0 if no count can be determined.
     */
    public int getBadgeCount(EncounterContext encounterContext) {
        // An explicit count wins even when it is 0; only an unset count falls through to counting
        // alerts.
        if (badgeCount != null)
            return badgeCount;

        // Without an activity there are no alert types to match, and without an encounter there
        // are no alerts, so the badge is 0.
        if (activity == null || encounterContext == null || encounterContext.getEncounter() == null)
            return 0;
        String encounterCsn = encounterContext.getEncounterCsn();
        return IPEAlert.PEAlertType.getEncounterBadgeCountForAlertTypes(encounterContext.getEncounter().getAlerts(encounterContext.getPatient()), activity.getEncounterSpecificAlertTypes());
    }

    public Drawable getClassicDrawable(Context context) {
        if (cachedImage != null) {
            return cachedImage;
        }

        if (context != null) {
            return context.getDrawable(getClassicIconResId());
        }
        return null;
    }

    private int getClassicIconResId() {
        if (activity != null) {
            return activity.getClassicIcon();
        }
        return R.drawable.wp_now_icon_missing;
    }

    public int getIconResId() {
        if (activity != null) {
            return activity.getIcon();
        }
        return R.drawable.wp_now_icon_missing;
    }

    /**
     * Get a drawable for this feature. This returns the cached image if one is set, otherwise the icon of the current
     * activity, or the missing icon if there is no activity.
     *
     * @param context The context that will be used to get the drawable resource
     * @return the cached image or an icon drawable, or null if there is no cached image and the context is null
     */
    public Drawable getIconDrawable(Context context) {
        if (cachedImage != null) {
            return cachedImage;
        }

        if (context != null) {
            return context.getDrawable(getIconResId());
        }
        return null;
    }

    public String getLaunchUri() {
        return launchUri;
    }

    @Override
    public String getImageURL() {
        return imageUrl;
    }

    /**
     * Gets the name for this feature.
     * <p>
     * If no name is set and a context is provided, the default name of the activity will be used.
     * </p>
     *
     * @param context The context from which a localized name will be retrieved.
     * @return The name for this feature.
     */
    public String getDisplayName(Context context, PatientContext patientContext) {
        // With a null context the stored name is returned even when blank. Otherwise a blank name
        // needs a non-null activity, or the next line throws.
        if (context == null || !StringUtils.isBlank(name))
            return name;
        return activity.getDefaultName(context, patientContext);
    }

    /**
     * Gets whether there was an explicit badge count that was set for this feature item.
     * <p>
     * When this returns false, the number of alerts is calculated when getBadgeCount is called.
     * If this is true, then the stored amount is used and no calculation takes place. Note: a badge count of 0 is valid
     * as an explicit badge count.</p>
     *
     * @return True if there is a defined badge count, false if there is not.
     */
    public boolean hasBadgeCount() {
        return badgeCount != null;
    }

    /**
     * Gets whether this feature is valid and can be acted upon.
     * <p>
     * A custom feature with a custom activity is valid only when its launch URI has a non-blank web id or android id.
     * All other features are valid.</p>
     *
     * @return True to indicate that the feature is valid, otherwise false.
     */
    public boolean isValid() {
        // Only a custom feature using the Custom activity depends on its launch URI, so only that
        // pair is checked.
        if (type == FeatureType.CUSTOM && activity == MyChartNowFeatureType.Custom)
            return this.hasWebOrAndroidId();

        return true;
    }

    /*
     * Gets whether this activity contains a web id or android id for possible navigation.
    */
    private boolean hasWebOrAndroidId() {
        // Valid when either the webid or the androidid query parameter is non-blank; a blank or
        // missing launch URI is invalid.
        if (!StringUtils.isBlank(launchUri)) {
            Uri uri = Uri.parse(launchUri);
            if (!StringUtils.isBlank(uri.getQueryParameter("webid")) || !StringUtils.isBlank(uri.getQueryParameter("androidid")))
                return true;
        }
        return false;
    }

    /**
     * Sets the badge count that this feature activity will have.
     *
     * @param badgeCount The custom badge count for this item.
     */
    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // Ordinals rather than names are written, so the enum order is part of the parcel format;
        // -1 stands for null.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeInt(activity != null ? activity.ordinal() : -1);
        dest.writeString(imageUrl);
        dest.writeString(launchUri);
        // Written as Serializable so a null count survives the round trip and hasBadgeCount stays
        // false after unparceling.
        dest.writeSerializable(badgeCount);
    }

    public static final Parcelable.Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel in) {
            return new Feature(in);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    Feature() {
    }

    private Feature(Parcel in) {
        // The read order must match writeToParcel exactly: name, type, activity, image URL, launch
        // URI, badge count.
        name = in.readString();
        int typeId = in.readInt();
        // An ordinal of -1 marks a null type; any other value indexes values(), so reordering or
        // removing enum constants breaks parcels written before the change.
        type = (typeId == -1 ? null : FeatureType.values()[typeId]);
        int activityId = in.readInt();
        activity = activityId != -1 ? MyChartNowFeatureType.values()[activityId] : null;
        imageUrl = in.readString();
        launchUri = in.readString();
        badgeCount = (Integer) in.readSerializable();
    }
}
