package com.brivitra.patientengagement.core.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;

import java.util.Locale;

/**
 * Utility class for retrieving locale
 */
public class LocaleUtil {
    /**
     * Gets the current MyChart locale.
     *
     * @return The locale supplied by MyChartRef. If MyChartRef is not enabled or not yet available, the device's default locale is returned.
     */
    public static Locale getMyChartLocale() {
        Locale myChartLocale = null;
        IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefAPI != null) {
            myChartLocale = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).getMyChartRefLocale();
        }

        // The component may be present yet return no locale; either way the device default is
        // used, so this method never returns null.
        if (myChartLocale == null) {
            myChartLocale = Locale.getDefault();
        }

        return myChartLocale;
    }

    /**
     * Gets the preferred MyChart locale or the device's current locale.
     *
     * @return The preferred locale supplied by MyChartRef. If MyChartRef is not enabled or not yet available, the device's default locale is returned.
     */
    public static Locale getMyChartLocaleOrDefault() {
        Locale locale = null;
        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (api != null) {
            // This asks for the preferred locale, which may differ from the current one returned
            // by getMyChartLocale.
            locale = api.getMyChartRefPreferredLocale();
        }

        // Falls back to the device default when the component is absent or has no preference, so
        // the result is never null.
        if (locale == null) {
            locale = Locale.getDefault();
        }

        return locale;
    }

    /**
     * Returns whether MyChartRef is enabled in the current implementation
     * @return True if MyChartRef is enabled, false if it is unavailable
     */
    public static boolean isMyChartRefEnabled() {
        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (api != null) {
            // Enabled here means signed in, so a component that is present but signed out counts
            // as disabled.
            return api.isMyChartRefSignedIn();
        }
        return false;
    }

    /**
     * Returns whether we should use the device's default layout direction and locale
     * @return True if MyChartRef is unavailable, otherwise whether MyChartRef is not yet ready
     */
    public static boolean shouldUseDefaultLocale() {
        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (api != null) {
            // A component that is present but not yet ready still falls back to the device locale
            // and layout direction.
            return !api.isMyChartRefReady();
        }
        return true;
    }

    /***
     * Checks if the text flows from right to left. This is determined from the "wp_is_right_to_left" bool resource
     * @param context The current context
     * @return True if the text is set to flow from right to left, false otherwise
     */
    public static boolean isRightToLeft(Context context) {
        boolean isRightToLeft = false;
        // With no context or resources this reports left-to-right rather than failing.
        if (context != null && context.getResources() != null) {
            isRightToLeft = context.getResources().getBoolean(R.bool.wp_is_right_to_left);
        }
        return isRightToLeft;
    }
}
