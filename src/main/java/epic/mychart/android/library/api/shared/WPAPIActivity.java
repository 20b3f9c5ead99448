package epic.mychart.android.library.api.shared;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * The screens of the library (activities, by their descriptor, e.g. WB_MESSAGES) a host app can
 * check and open, and the deep links of single items.
 */
public final class WPAPIActivity {

    private WPAPIActivity() {
    }

    /**
     * Matches the descriptor ignoring case, and the first match in enum order wins. A null or
     * unknown name gives null.
     */
    @Nullable
    private static BaseFeatureType findFeature(String activity) {
        if (activity == null) {
            return null;
        }
        for (BaseFeatureType feature : BaseFeatureType.values()) {
            if (activity.equalsIgnoreCase(feature.getActivityDescriptor())) {
                return feature;
            }
        }
        return null;
    }

    /** Whether the person may open the activity now, and if not, why. */
    public static WPAccessResult accessResultForActivity(String activity, IWPPerson person) {
        // The first failing check is the one reported. For example, a logged-out call returns
        // NOT_AUTHENTICATED even for an unknown activity.
        if (!SessionUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        BaseFeatureType feature = findFeature(activity);
        // No feature has this descriptor in this client.
        if (feature == null) {
            return WPAccessResult.MISSING_CLIENT_COMPONENT;
        }
        if (!feature.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!feature.isSecurityEnabled(person)) {
            return WPAccessResult.MISSING_SECURITY;
        }
        if (!feature.isFeatureEnabled(person)) {
            return WPAccessResult.FEATURE_SETTING_DISABLED;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /** The intent opening the activity for the current patient, or null if it may not be opened. */
    @Nullable
    public static Intent makeIntentForActivity(String activity, Context context) {
        // Access is judged for the current patient. A null context returns null before any intent
        // is built.
        IWPPatient patient = Session.getCurrentPatientAccess();
        if (context == null || accessResultForActivity(activity, patient) != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // This is not null here, because ACCESS_ALLOWED requires findFeature to have found the
        // feature.
        BaseFeatureType feature = findFeature(activity);
        Intent intent;
        if (feature.isComponentFeature()) {
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient);
            // A component feature needs a patient context; without one, no intent is returned.
            intent = patientContext == null ? null : feature.getComponentIntent(context, patientContext);
        } else {
            intent = new Intent(context, feature.getActivityClass());
        }
        if (intent != null) {
            // The feature adjusts only an intent that was actually built.
            feature.modifyIntent(intent, context);
        }
        return intent;
    }

    /**
     * Builds a deep link with one parameter; mode names the target screen.
     */
    private static Uri link(String mode, String key, String value) {
        java.util.HashMap<String, String> params = new java.util.HashMap<>();
        params.put(key, value);
        return Uri.parse(DeepLinkManager.buildEpicHttpUrl(mode, params));
    }

    /** The deep link of a message. */
    public static Uri MessageDetails(String messageId) {
        return link("messagedetail", "messageid", messageId);
    }

    /** The deep link of a test result. */
    public static Uri TestResultDetails(String testResultId) {
        // The test result ID is sent under the name "orderid".
        return link("testresultdetails", "orderid", testResultId);
    }

    /** The deep link of a past visit's after visit summary. */
    public static Uri AppointmentAVS(String csn) {
        return link("visitsummary", "csn", csn);
    }

    /** The deep link of a future appointment's details. */
    public static Uri FutureAppointmentDetails(String csn) {
        return link("appointmentdetails", "csn", csn);
    }

    /** The deep link of an appointment's eCheck-In (in the mobile layout if mobileExperience). */
    public static Uri ECheckIn(String csn, boolean mobileExperience) {
        java.util.HashMap<String, String> params = new java.util.HashMap<>();
        params.put("csn", csn);
        // String.valueOf sends "mobile" as "true" or "false".
        params.put("mobile", String.valueOf(mobileExperience));
        return Uri.parse(DeepLinkManager.buildEpicHttpUrl("echeckin", params));
    }
}
