package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the base enum class from which the Wedgie feature types are created.
 *
 */
public enum BaseFeatureType {
    ;

    /**
     * This is built once when the class loads and is only handed out through copies.
     */
    private static final EnumSet<BaseFeatureType> ALL_FEATURES = EnumSet.allOf(BaseFeatureType.class);
    /**
     * An EnumMap keyed by feature holds at most one server icon per feature. It is static, so
     * icons are shared by every caller until resetAllFeatures clears them.
     */
    private static final Map<BaseFeatureType, Bitmap> WEB_ICON_MAP = new EnumMap<>(BaseFeatureType.class);

    /**
     * Returns the enum constants in this type in their wedgie display order
     *
     * @return The list of enum constants in this type in their wedgie display order
     */
    public static List<BaseFeatureType> getAllTypesInOrder() {
        // This order sets the wedgie display order and is independent of declaration order, so
        // getAllTypesInOrder and values() can differ. The returned list has a fixed size.
        return Arrays.asList(
                TEST_RESULTS_LIST,
                MESSAGES_LIST,
                APPOINTMENTS_LIST,
                COVID_STATUS,
                SCHEDULE_APPOINTMENT,
                WEB_SCHEDULE_APPOINTMENT,
                MEDICATIONS_LIST,
                TODO,
                ONMYWAY,
                DOCUMENT_CENTER,
                HEALTH_REMINDERS_LIST,
                HEALTH_SUMMARY,
                BILLING_ACCOUNTS_LIST,
                PREMIUM_BILLING,
                PATIENT_ESTIMATES,
                LETTERS,
                QUESTIONNAIRES,
                TRACK_MY_HEALTH,
                SHARE_EVERYWHERE,
                INSURANCE_LEGACY,
                QUICKSCHEDULE,
                EVISIT,
                SYMPTOMCHECKER,
                EDUCATION
        );
    }

    /**
     * Return a mapping of the customize strings of all features to their features. Features that
     * have no customize string are not included in the mapping.
     */
    public static Map<String, BaseFeatureType> getAllCustomFeatureMap() {
        Map<String, BaseFeatureType> features = new HashMap<>();
        // If two features return the same customize string, the later one in values() order
        // replaces the earlier one in the map.
        for (BaseFeatureType featureType : BaseFeatureType.values()) {
            String customName = featureType.customizeFeatureString();
            // Null and empty strings are both left out, so lookups by "" never match a feature.
            if (!StringUtilities.isEmpty(customName)) {
                features.put(customName, featureType);
            }
        }
        return features;
    }

    /**
     * Return whether this feature is supported by the server.
     *
     * @return The availability of the feature
     */
    public abstract boolean isServerSupported();

    /**
     * Returns the activity descriptor of this feature.
     *
     * @return null
     */
    public String getActivityDescriptor() {
        // A null descriptor means isFeatureFiltered never hides this feature.
        return null;
    }

    /**
     * Returns whether or not this feature is a component feature.
     *
     * @return false by default.
     */
    public boolean isComponentFeature() {
        return false;
    }

    /**
     * Returns the security points used by the feature, as a set of strings.
     *
     * @return The security points used by the feature
     */
    public abstract Set<String> getSecurityPointStrings();

    /**
     * Returns this feature's security enablement.
     *
     * @return This feature's security enablement
     */
    public boolean isSecurityEnabled() {
        return isSecurityEnabled(Session.getCurrentPerson());
    }

    /**
     * Returns the feature's security enablement.
     *
     * @param person The person to check the enablement for
     * @return The feature's security enablement
     */
    public boolean isSecurityEnabled(IWPPerson person) {
        Set<String> pointStrings = getSecurityPointStrings();
        for (String securityPoint : pointStrings) {
            if (Session.hasPersonTag(securityPoint, person)) {
                return true;
            }
        }

        // The feature has no security points, default to enabled
        return pointStrings.isEmpty();
    }

    /**
     * Returns whether the feature is enabled from the server and security point point of view.
     *
     * @param person The person to check the enablement for
     * @return Indicates if the feature is enabled from the server and security point point of view
     */
    public boolean isFeatureEnabled(IWPPerson person) {
        // Server support is checked first. A feature the server does not support is off whatever
        // security points the person has.
        return isServerSupported() && isSecurityEnabled(person);
    }

    /**
     * Returns whether the feature is enabled from the server and security point point of view.
     *
     * @return Indicates if the feature is enabled from the server and security point point of view
     */
    public boolean isFeatureEnabled() {
        return isFeatureEnabled(Session.getCurrentPerson());
    }

    /**
     * Returns whether or not this feature should be hidden based on the array of activity descriptors.
     *
     * @param type       The {@link BaseFeatureType} that should be evaluated
     * @param descriptor List of activity descriptors that could be hidden
     * @return True if the {@link BaseFeatureType} should be hidden.
     */
    static boolean isFeatureFiltered(BaseFeatureType type, List<String> descriptor) {
        // A feature is hidden only when both the list and its descriptor are non-null and the
        // descriptor is listed. The base descriptor is null, so such a feature is never filtered
        // however the list is set.
        return descriptor != null && type.getActivityDescriptor() != null && descriptor.contains(type.getActivityDescriptor());
    }

    /**
     * Returns the subset of input features that are server supported.
     *
     * @param input The set to filter from
     * @return The subset of input features that are server supported
     */
    public static Set<BaseFeatureType> filterAvailableFeatures(Set<BaseFeatureType> input) {
        // The result is a new set, so the input is never changed. An empty input gives an empty
        // set.
        Set<BaseFeatureType> serverSupported = new HashSet<>(input.size());
        for (BaseFeatureType type : input) {
            if (type.isServerSupported()) {
                serverSupported.add(type);
            }
        }
        return serverSupported;
    }

    /**
     * Returns the subset of input features that are enabled for the given patient.
     *
     * @param patient The patient to check the enablement for
     * @param input   The set to filter from
     * @return The subset of input features that are enabled for the patient
     */
    public static Set<BaseFeatureType> filterEnabledFeatures(IWPPatient patient, Set<BaseFeatureType> input) {
        // Enablement is checked against the given patient, not the current session person.
        Set<BaseFeatureType> enabled = new HashSet<>(input.size());
        for (BaseFeatureType type : input) {
            if (type.isFeatureEnabled(patient)) {
                enabled.add(type);
            }
        }
        return enabled;
    }

    /**
     * Returns the complete set of every feature in this enum.
     *
     * @return A new set holding every feature in this enum.
     */
    public static Set<BaseFeatureType> getFeatureSet() {
        // The copy is a fresh set, so callers may change it without altering ALL_FEATURES.
        return EnumSet.copyOf(ALL_FEATURES);
    }

    /**
     * Clears all web icons and resets the name of every feature.
     */
    public static void resetAllFeatures() {
        // This drops every server-supplied icon, so getIcon falls back to the default icon until
        // putWebIcon is called again.
        WEB_ICON_MAP.clear();
        for (BaseFeatureType feature : EnumSet.allOf(BaseFeatureType.class)) {
            // Passing null clears each name. What getName returns afterwards depends on each
            // feature's own implementation.
            feature.setName(null);
        }
    }

    /**
     * Returns whether or not the webview should create the nativeheader based on the server-configured
     * URL.
     *
     * @param serverConfiguredUrl The URL to read the showUserInfoInTitleBar parameter from
     * @return True if the parameter is "1"
     */
    private static boolean shouldShowUserInfoInTitleBar(String serverConfiguredUrl) {
        if (serverConfiguredUrl == null) {
            return false;
        }
        Uri parsedUrl = Uri.parse(serverConfiguredUrl);
        String showUserInfoInTitle = parsedUrl.getQueryParameter("showUserInfoInTitleBar");
        if (StringUtilities.isEmpty(showUserInfoInTitle)) {
            return false;
        }
        // Only the exact value "1" turns the header on. "true", "yes", a missing parameter or a
        // null URL all give false.
        return "1".equals(showUserInfoInTitle);
    }

    /**
     * Return the thing that should be shown in the wedgie.
     *
     * @param c The context to use. Cannot be null.
     * @return the drawable that should be used in the wedgie
     */
    public Drawable getIcon(Context c) {
        // If the feature has a special icon from the server, use it, otherwise default to what we have
        Bitmap specialIcon = getBitmap();
        if (specialIcon != null) {
            // A server icon takes priority over the built-in default and is wrapped with the
            // context's resources so it scales for the screen density.
            return new BitmapDrawable(c.getResources(), specialIcon);
        }
        return getDefaultIcon(c);
    }

    /**
     * Adds this feature to the wedgie (if appropriate based on the feature+user)
     *
     * @param environment The environment string
     * @param wedgieList  The list to which the item should be added
     * @param badgeCounts The counts of all unseen items for each alert category
     * @param securePrereleaseFeatures Prerelease features to be included in the springboard.
     */
    public abstract void addToSpringboard(
            String environment,
            List<SpringboardItem> wedgieList,
            Map<String, Integer> badgeCounts,
            Set<BaseFeatureType> securePrereleaseFeatures);

    /**
     * Returns the activity class for this feature.
     *
     * @return The activity class for this feature
     */
    public abstract Class<? extends AppCompatActivity> getActivityClass();

    /**
     * @return The alert types associated with this element in the wedgie
     */
    public abstract AlertType[] getAlertTypes();

    /**
     * @param context The context to use
     * @return The name associated with this element in the wedgie
     */
    public abstract String getName(Context context);

    /**
     * @param newName The new name
     */
    public abstract void setName(String newName);

    /**
     * @param context The {@link Context} object to use to get the resource
     * @return The default springboard icon for this feature
     */
    public abstract Drawable getDefaultIcon(Context context);

    /**
     * @return The springboard icon that was parsed from the custom list. NULL if there isn't one
     */
    public Bitmap getBitmap() {
        // This is null until putWebIcon is called for this feature, and again after
        // resetAllFeatures.
        return WEB_ICON_MAP.get(this);
    }

    /**
     * @param newBitmap The springboard icon from the custom list
     */
    public void putWebIcon(Bitmap newBitmap) {
        // This replaces any earlier icon for this feature. The icon stays set until
        // resetAllFeatures runs.
        WEB_ICON_MAP.put(this, newBitmap);
    }

    /**
     * Returns the string under which this feature can be customized.
     *
     * @return The customize string, or null or empty if the feature cannot be customized.
     */
    public abstract String customizeFeatureString();

    /**
     * Returns the component intent which represents this feature.
     *
     * @param context        The context to use.
     * @param patientContext The patient context to use.
     * @return The component intent, null by default.
     */
    public Intent getComponentIntent(Context context, PatientContext patientContext) {
        // Returning null means the feature offers no component intent unless a constant overrides
        // this.
        return null;
    }

    /**
     * Returns the component intent which represents this feature.
     *
     * @param context        The context to use.
     * @param patientContext The patient context to use.
     * @param educationIdStr The identifier used to build the intent
     * @return The component intent, null by default.
     */
    public Intent getComponentIntent(Context context, PatientContext patientContext, String educationIdStr) {
        return null;
    }

    /**
     * @param intent  The intent to modify
     * @param context The context to use
     */
    public void modifyIntent(Intent intent, Context context) {
        // Do nothing
    }

    private static EncounterContext getEncounterContext(PatientContext patientContext, String csn) {
        // The encounter is built from the patient context's organization, user and patient, with
        // the given CSN added.
        return ContextProvider.getInstance().buildBedsideContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient2(), csn);
    }

    /**
     * Sums the badge counts of all alert types of this feature.
     */
    public int makeBadgeNum(Map<String, Integer> badgeCounts) {
        int badgeNum = 0;
        if (this.getAlertTypes() != null) {
            for (AlertType alertType : this.getAlertTypes()) {
                // NONE and null entries are skipped, and only counts keyed by the type string are
                // added. If a feature has two alert types with counts 3 and 2, its badge is 5.
                if (alertType != null && !alertType.equals(AlertType.NONE) && badgeCounts.containsKey(alertType.getTypeString())) {
                    Integer count = badgeCounts.get(alertType.getTypeString());
                    // A key present with a null value counts as zero, so the sum never unboxes
                    // null.
                    badgeNum += count != null ? count : 0;
                }
            }
        }
        return badgeNum;
    }

    /**
     * Returns and extracts a nowencountercsn value from a passed in URL. If the URL doesn't have
     * the parameter, returns null.
     *
     * @param url The url to pull the CSN from
     * @return The nowencountercsn in the URL
     */
    private static String getNowEncounterCSN(String url) {
        // Lowercasing makes the parameter name match in any case, and the returned value is
        // lowercased as well.
        url = url.toLowerCase();
        int attributeIndex = url.indexOf("nowencountercsn");
        if (attributeIndex < 0) {
            // The nowencountercsn parameter isn't there
            return null;
        }
        String afterParameterName = url.substring(attributeIndex);
        // The split runs on everything after the name, so element 1 is the text between the first
        // '=' and the next '&'. For "a?nowencountercsn=123&b=2" the result is "123".
        String[] parsedParts = afterParameterName.split("=");

        return parsedParts[1].split("&")[0];
    }

    /**
     * Creates a HashSet from a series of security points provided
     */
    private static Set<String> getSecurityPoints(String... securityPoints) {
        HashSet<String> points = new HashSet<>();
        // Duplicate points collapse, and calling this with no arguments gives an empty set, which
        // isSecurityEnabled treats as enabled.
        Collections.addAll(points, securityPoints);

        return points;
    }
}
