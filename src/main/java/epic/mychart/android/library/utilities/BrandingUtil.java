package epic.mychart.android.library.utilities;

import android.content.Context;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Whether the app is an organization's branded app (one organization, its own branding).
 */
public final class BrandingUtil {

    private BrandingUtil() {
    }

    /**
     * The context is not used, and the answer comes from MyChartManager alone.
     */
    public static boolean isBrandedApp(Context context) {
        return MyChartManager.isBrandedApp();
    }
}
