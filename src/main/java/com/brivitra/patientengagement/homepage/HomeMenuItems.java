/*
 * Builds fixed menu entries as anonymous MenuFeature objects, each pairing a constant id and a
 * custom-scheme launch URI with a drawable icon and display text. Every entry returns an empty
 * synonym array. Factories that take a Context capture it so the label is resolved from string
 * resources on each getDisplayText call, while getIcon loads its drawable through the Context
 * passed to that call instead. Nothing is cached: each factory call returns a new object.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

public class HomeMenuItems {
    /**
     * Takes no Context because its label is an empty string; the icon still uses the Context given
     * to getIcon.
     */
    public static MenuFeature createCovidStatusItem() {
        return new MenuFeature() {
            @Override
            public String getId() {
                return "covid_status";
            }

            @Override
            public IImageDataSource getIcon(Context context) {
                return new LocalImageDataSource(context, R.drawable.menu_covidstatus);
            }

            @Override
            public CharSequence getDisplayText() {
                return "";
            }

            @Override
            public String[] getSynonyms() {
                // Returns a new empty array on every call, never null.
                return new String[0];
            }

            @Override
            public String getLaunchUri() {
                // Each launch URI uses the same custom scheme with a host naming the action, here
                // covidstatus.
                return "epichttp://covidstatus";
            }
        };
    }
    public static MenuFeature createLogoutItem(final Context context) {
        return new MenuFeature() {
            @Override
            public String getId() {
                return "logout";
            }

            @Override
            public CharSequence getDisplayText() {
                // Looked up through the Context captured by createLogoutItem on every call, not
                // once when the object is built.
                return context.getResources().getString(R.string.wp_home_header_logout);
            }

            @Override
            public String[] getSynonyms() {
                return new String[0];
            }

            // The parameter shadows the captured Context, so the icon is loaded through whichever
            // Context the caller passes here.
            @Override
            public IImageDataSource getIcon(Context context) {
                return new LocalImageDataSource(context, R.drawable.action_signout);
            }

            @Override
            public String getLaunchUri() {
                return "epichttp://logout";
            }
        };
    }

    public static MenuFeature createMoreMenuItem(final Context context) {
        return new MenuFeature() {
            @Override
            public String getId() {
                return "more_menu_id";
            }

            @Override
            public CharSequence getDisplayText() {
                return context.getResources().getString(R.string.wp_home_menu);
            }

            @Override
            public String[] getSynonyms() {
                return new String[0];
            }

            @Override
            public IImageDataSource getIcon(Context context) {
                return new LocalImageDataSource(context, R.drawable.action_menu);
            }

            @Override
            public String getLaunchUri() {
                return "epichttp://menu";
            }
        };
    }

    public static MenuFeature createSwitchOrganizationsItem(final Context context) {
        return new MenuFeature() {
            @Override
            public String getId() {
                return "switchorg";
            }

            @Override
            public CharSequence getDisplayText() {
                return context.getResources().getString(R.string.wp_switch_organizations_feature);
            }

            @Override
            public String[] getSynonyms() {
                return new String[0];
            }

            @Override
            public IImageDataSource getIcon(Context context) {
                return new LocalImageDataSource(context, R.drawable.menu_switchorganizations);
            }

            @Override
            public String getLaunchUri() {
                return "epichttp://switchorg";
            }
        };
    }

    /**
     * Test entry with a hard-coded English label and no Context, since nothing it returns reads
     * resources.
     */
    public static MenuFeature createAppointmentMonitoringItem() {
        return new MenuFeature() {
            @Override
            public String getId() {
                return "internal_appointment_monitoring";
            }

            @Override
            public CharSequence getDisplayText() {
                return "Test Appointment Monitoring";
            }

            @Override
            public String[] getSynonyms() {
                return new String[0];
            }

            @Override
            public IImageDataSource getIcon(Context context) {
                // Has no icon: returns null where every other entry returns a
                // LocalImageDataSource.
                return null;
            }

            @Override
            public String getLaunchUri() {
                return "epichttp://internal_appointment_monitoring";
            }
        };
    }
}
