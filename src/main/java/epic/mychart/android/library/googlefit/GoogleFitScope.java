package epic.mychart.android.library.googlefit;

import java.util.ArrayList;
import java.util.List;

/**
 * The Google Fit read scopes the app asks for at sign-in, one for each kind of data the synced
 * flowsheet rows read (body measurements, activity, heart rate, blood pressure, blood glucose,
 * distance).
 */
public enum GoogleFitScope {
    BODY_READ("https://www.googleapis.com/auth/fitness.body.read", true),
    ACTIVITY_READ("https://www.googleapis.com/auth/fitness.activity.read", true),
    HEART_RATE_READ("https://www.googleapis.com/auth/fitness.heart_rate.read", true),
    BLOOD_PRESSURE_READ("https://www.googleapis.com/auth/fitness.blood_pressure.read", true),
    BLOOD_GLUCOSE_READ("https://www.googleapis.com/auth/fitness.blood_glucose.read", true),
    /**
     * Every scope is enabled. Setting a flag to false drops that scope from getEnabledScopes while
     * keeping the constant.
     */
    LOCATION_READ("https://www.googleapis.com/auth/fitness.location.read", true);

    private final String scope;
    private final boolean enabled;

    GoogleFitScope(String scope, boolean enabled) {
        this.scope = scope;
        this.enabled = enabled;
    }

    /**
     * Gets the scope URL given to Google sign-in.
     */
    public String getScope() {
        return scope;
    }

    /**
     * Gets the scopes asked for at sign-in, in declaration order.
     */
    public static List<GoogleFitScope> getEnabledScopes() {
        // Returns a new list on each call, so callers may change it.
        List<GoogleFitScope> scopes = new ArrayList<>();
        for (GoogleFitScope scope : values()) {
            if (scope.enabled) {
                scopes.add(scope);
            }
        }
        return scopes;
    }
}
