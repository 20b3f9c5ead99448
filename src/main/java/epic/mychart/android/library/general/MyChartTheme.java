/*
 * Supplies the app theme as one shared instance, passing branded color lookups to a
 * MyChartBrandingConfiguration and reporting no theme name and no dark mode.
 */
package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPETheme;

public class MyChartTheme implements IPETheme {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static MyChartTheme instance = new MyChartTheme();
    private MyChartBrandingConfiguration brandingConfiguration = new MyChartBrandingConfiguration();

    /**
     * Returns the one and only {@link MyChartTheme} object
     * @return {@link MyChartTheme}
     */
    public static MyChartTheme getInstance() {
        return instance;
    }

    @Override
    public String getThemeName() {
        return null;
    }

    @Override
    public int getBrandedColor(Context context, IPETheme.BrandedColor brandedColor) {
        return brandingConfiguration.resolveBrandedColor(context, brandedColor);
    }

    @Override
    public boolean isDarkMode(Context context) {
        return false;
    }
}
