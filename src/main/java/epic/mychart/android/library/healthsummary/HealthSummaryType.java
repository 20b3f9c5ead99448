/*
 * Lists the three health-summary sections in declaration order, which is also the left-to-right
 * tab order. Each constant supplies its tab text and icon, its access check, the fragment for its
 * page and its "tab" query value. getFromQueryParameter maps a query value back to a constant, and
 * getOrderedValues gives the order for a layout direction.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Session;

public enum HealthSummaryType {
    Allergies {
        @Override
        String getText(Context context) {
            return context.getString(R.string.wp_healthsummary_allergiestitle);
        }

        @Override
        boolean isEnabled() {
            // The check goes to the current session on every call and is not cached, so the result
            // follows the active patient's access.
            return Session.hasAccessForCurrent("ALLERGIES");
        }

        @Override
        HealthSummaryListFragment makeFragment() {
            return new AllergiesFragment();
        }

        @Override
        public String getURLQueryParameter() {
            return "allergies";
        }

        @Override
        int getIcon() {
            return R.drawable.wp_allergies_icon;
        }
    },
    Immunizations {
        @Override
        String getText(Context context) {
            return context.getString(R.string.wp_healthsummary_immunizationstitle);
        }

        @Override
        boolean isEnabled() {
            return Session.hasAccessForCurrent("IMMUNIZATIONS");
        }

        @Override
        Fragment makeFragment() {
            // Immunizations get the web view in "immunizations" mode only when the server supports
            // the feature and both the user context and the patient context resolve. In every
            // other case the page falls back to the native HealthSummaryFragment.
            if (Session.getServer().isFeatureAvailable(SupportedFeature.MO_IMMUNIZATIONS)) {
                UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(),
                        Session.getPatientAccess(Session.getLocalUserIndex()));

                if (patientContext == null || userContext == null) {
                    return new HealthSummaryFragment();
                } else {
                    MyChartWebArgs args = new MyChartWebArgs(userContext, patientContext, IMMUNIZATIONS_MO_MODE, null);
                    return MyChartWebViewFragment.newInstance(args, null, null, MyChartWebViewFragment.ButtonStyle.NONE);
                }
            }

            return new HealthSummaryFragment();
        }

        private static final String IMMUNIZATIONS_MO_MODE = "immunizations";
        @Override
        public String getURLQueryParameter() {
            return "immunizations";
        }

        @Override
        int getIcon() {
            return R.drawable.wp_immunizations_icon;
        }
    },
    HealthIssues {
        @Override
        String getText(Context context) {
            return context.getString(R.string.wp_healthsummary_healthissuestitle);
        }

        @Override
        boolean isEnabled() {
            return Session.hasAccessForCurrent("HEALTHISSUES");
        }

        @Override
        HealthSummaryListFragment makeFragment() {
            return new HealthIssueListFragment();
        }

        @Override
        public String getURLQueryParameter() {
            return "healthissues";
        }

        @Override
        int getIcon() {
            return R.drawable.wp_health_issues_icon;
        }
    };

    public abstract String getURLQueryParameter();

    abstract String getText(Context context);
    abstract boolean isEnabled();
    abstract int getIcon();

    public static HealthSummaryType getFromQueryParameter(String queryParam) {
        // The comparisons are exact and case-sensitive. A null or unknown value returns null; for
        // example, "Allergies" with a capital A gives null.
        if (Allergies.getURLQueryParameter().equals(queryParam)) {
            return Allergies;
        } else if (Immunizations.getURLQueryParameter().equals(queryParam)) {
            return Immunizations;
        } else if (HealthIssues.getURLQueryParameter().equals(queryParam)) {
            return HealthIssues;
        } else {
            return null;
        }
    }

    abstract Fragment makeFragment();

    public static HealthSummaryType[] getOrderedValues(boolean rightToLeft) {
        // values() returns a new array on each call, so the in-place swap never changes the enum's
        // own order.
        HealthSummaryType[] types = HealthSummaryType.values();

        if (rightToLeft) {
            // Each entry is swapped with its mirror up to the midpoint, and an odd middle entry
            // stays put. Three sections therefore become HealthIssues, Immunizations, Allergies.
            for (int i = 0; i < types.length / 2; i++) {
                HealthSummaryType temp = types[i];
                types[i] = types[types.length - i - 1];
                types[types.length - i - 1] = temp;
            }
        }

        return types;
    }
}
