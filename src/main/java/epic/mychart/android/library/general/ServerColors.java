package epic.mychart.android.library.general;

import android.content.Context;
import android.content.res.Resources;

import com.brivitra.patientengagement.core.utilities.color.ColorConverter;
import com.brivitra.patientengagement.core.utilities.color.HuslColor;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AndroidCompat;

/**
 * Holds the bar tint, status bar tint and login background colors for a server.
 */
public class ServerColors
{
    public enum Theme
    {
        LIGHT
                {
                    @Override
                    public int getThemeResource() { return R.style.MyChartTheme_Light; }
                };

        public abstract int getThemeResource();
    }

    private int barTintColor;
    private int statusBarTintColor;
    private int loginBackgroundColor;
    private final Theme theme = Theme.LIGHT;

    public ServerColors(Context context, WebServer prefilledServer)
    {
        int backgroundColor = prefilledServer.getLoginBackgroundColor();
        // -1 marks a server with no login background color; then branded resources are used, with
        // defaults when a resource is missing.
        if (backgroundColor != -1)
        {
            HuslColor backgroundHuslColor = ColorConverter.rgbToHusl(backgroundColor);
            setBarTintFromHusl(backgroundHuslColor);
            setStatusBarTintFromHusl(backgroundHuslColor);
            setLoginBackgroundColor(backgroundColor);
        } else {
            setBarTintColor(resolveColor(context, R.color.Branding_BarTintColor, R.color.wp_DefaultLoginBarTint));
            setStatusBarTintColor(resolveColor(context, R.color.Branding_StatusBarTintColor, R.color.wp_DefaultLoginBarTint));
            setLoginBackgroundColor(resolveColor(context, R.color.Branding_LoginBackground, R.color.wp_White));
        }
    }

    private static int resolveColor(Context context, int resourceId, int fallbackResourceId)
    {
        int color;
        try {
            color = AndroidCompat.getColorCompat(context, resourceId);
        } catch (Resources.NotFoundException e) {
            color = AndroidCompat.getColorCompat(context, fallbackResourceId);
        }

        return color;
    }

    //
    //Getters
    /////////
    public int getBarTintColor()
    {
        return barTintColor;
    }

    private void setBarTintColor(int barTintColor)
    {
        this.barTintColor = barTintColor;
    }

    /**
     * Sets the Bar Tint Color from a HuslColor
     * saturation and hue are maintained, lightness is capped at 76
     * @param backgroundHuslColor the husl color to parse
     */
    private void setBarTintFromHusl(HuslColor backgroundHuslColor)
    {
        double h = backgroundHuslColor.getHue();
        double s = backgroundHuslColor.getSaturation();
        // Lightness is capped at 76 on HUSL's 0 to 100 scale; a background at lightness 90 gives a
        // bar tint at 76, one at 50 keeps 50.
        double l = Math.min(backgroundHuslColor.getLightness(), 76);

        HuslColor barTintHusl = new HuslColor(h, s, l);
        barTintColor = ColorConverter.huslToRgb(barTintHusl);
    }

    public int getLoginBackgroundColor()
    {
        return loginBackgroundColor;
    }

    private void setLoginBackgroundColor(int loginBackgroundColor)
    {
        this.loginBackgroundColor = loginBackgroundColor;
    }

    public int getStatusBarTintColor()
    {
        return statusBarTintColor;
    }

    private void setStatusBarTintColor(int statusBarTintColor)
    {
        this.statusBarTintColor = statusBarTintColor;
    }

    /**
     * Sets the status bar tint color from a HuslColor
     * saturation and hue are maintained, lightness is reduced by 15 and capped at 61
     *
     * @param backgroundHuslColor the husl color to parse
     */
    private void setStatusBarTintFromHusl(HuslColor backgroundHuslColor)
    {
        double h = backgroundHuslColor.getHue();
        double s = backgroundHuslColor.getSaturation();
        // Subtract first, then cap: lightness 90 gives min(75, 61) = 61, lightness 50 gives 35.
        double l = Math.min(backgroundHuslColor.getLightness() - 15, 61);

        HuslColor statusBarTintHusl = new HuslColor(h, s, l);
        setStatusBarTintColor(ColorConverter.huslToRgb(statusBarTintHusl));
    }

    public Theme getTheme()
    {
        return theme;
    }

    /** The colour of labels on the login background (black or white, whichever reads). */
    public int getLabelColor()
    {
        return epic.mychart.android.library.utilities.ThemeUiUtil.contrastingTextColor(getLoginBackgroundColor());
    }
}
