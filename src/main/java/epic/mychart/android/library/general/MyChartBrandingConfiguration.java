package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorConverter;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;
import com.brivitra.patientengagement.core.utilities.color.HuslColor;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

import java.io.Serializable;

public class MyChartBrandingConfiguration implements Serializable {

    private String baseUrl;
    private String appPath;
    private BrandingUrls brandingUrls;
    private BrandingSettings brandingSettings;

    //Colors derived from a base color in applyBaseColor(). They are used when neither the app resources
    //nor the web CSS define the color.
    private Integer tabBarSelectedItemColor;
    private Integer headerTextColor;
    private Integer backgroundColor;
    private Integer barTintColor;

    public MyChartBrandingConfiguration() {
        // Allow branding to "fail", but still work without configuration.
    }

    public MyChartBrandingConfiguration(String baseUrl, String appPath, BrandingUrls brandingUrls, String brandingSettingsJson) {
        // A blank settings string leaves every field null, so isConfigured() stays false and all
        // lookups fall back to resources and defaults.
        if(StringUtils.isBlank(brandingSettingsJson)) {
            // Allow branding to "fail", but still work without configuration.
            return;
        }

        try {
            this.baseUrl = baseUrl;
            this.appPath = appPath;
            this.brandingUrls = brandingUrls;

            // This never fails after the isBlank check above; it is kept as a second guard before
            // parsing.
            if(!StringUtilities.isEmpty(brandingSettingsJson)) {
                this.brandingSettings = BrandingSettings.parse(brandingSettingsJson);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Maps each branded color to its app color resource, its web CSS color key and its default color
    private enum BrandedColorsMap {
        UNKNOWN(BrandedColor.UNKNOWN, null, null, (context, brandingConfig) -> context.getResources().getColor(R.color.wp_Black)),

        // Person colors
        PERSON_COLOR_1(BrandedColor.PERSON_COLOR_1, null, "WPColor-ProxyIndicator1", (context, brandingConfig) -> context.getResources().getColor(R.color.wp_default_person_color_1)),
        PERSON_COLOR_2(BrandedColor.PERSON_COLOR_2, null, "WPColor-ProxyIndicator2", (context, brandingConfig) -> context.getResources().getColor(R.color.wp_default_person_color_2)),
        PERSON_COLOR_3(BrandedColor.PERSON_COLOR_3, null, "WPColor-ProxyIndicator3", (context, brandingConfig) -> context.getResources().getColor(R.color.wp_default_person_color_3)),
        PERSON_COLOR_4(BrandedColor.PERSON_COLOR_4, null, "WPColor-ProxyIndicator4", (context, brandingConfig) -> context.getResources().getColor(R.color.wp_default_person_color_4)),
        PERSON_COLOR_5(BrandedColor.PERSON_COLOR_5, null, "WPColor-ProxyIndicator5", (context, brandingConfig) -> context.getResources().getColor(R.color.wp_default_person_color_5)),
        PERSON_COLOR_6(BrandedColor.PERSON_COLOR_6, null, "WPColor-ProxyIndicator6", (context, brandingConfig) -> context.getResources().getColor(R.color.wp_default_person_color_6)),
        PERSON_COLOR_7(BrandedColor.PERSON_COLOR_7, null, "WPColor-ProxyIndicator7", (context, brandingConfig) -> context.getResources().getColor(R.color.wp_default_person_color_7)),

        // Person text colors default to a darker version of the matching person color
        PERSON_TEXT_COLOR_1(BrandedColor.PERSON_TEXT_COLOR_1, null, "WPColor-ProxyTextIndicator1", (context, brandingConfig) -> brandingConfig.getTextColorFor(BrandedColor.PERSON_COLOR_1, context)),
        PERSON_TEXT_COLOR_2(BrandedColor.PERSON_TEXT_COLOR_2, null, "WPColor-ProxyTextIndicator2", (context, brandingConfig) -> brandingConfig.getTextColorFor(BrandedColor.PERSON_COLOR_2, context)),
        PERSON_TEXT_COLOR_3(BrandedColor.PERSON_TEXT_COLOR_3, null, "WPColor-ProxyTextIndicator3", (context, brandingConfig) -> brandingConfig.getTextColorFor(BrandedColor.PERSON_COLOR_3, context)),
        PERSON_TEXT_COLOR_4(BrandedColor.PERSON_TEXT_COLOR_4, null, "WPColor-ProxyTextIndicator4", (context, brandingConfig) -> brandingConfig.getTextColorFor(BrandedColor.PERSON_COLOR_4, context)),
        PERSON_TEXT_COLOR_5(BrandedColor.PERSON_TEXT_COLOR_5, null, "WPColor-ProxyTextIndicator5", (context, brandingConfig) -> brandingConfig.getTextColorFor(BrandedColor.PERSON_COLOR_5, context)),
        PERSON_TEXT_COLOR_6(BrandedColor.PERSON_TEXT_COLOR_6, null, "WPColor-ProxyTextIndicator6", (context, brandingConfig) -> brandingConfig.getTextColorFor(BrandedColor.PERSON_COLOR_6, context)),
        PERSON_TEXT_COLOR_7(BrandedColor.PERSON_TEXT_COLOR_7, null, "WPColor-ProxyTextIndicator7", (context, brandingConfig) -> brandingConfig.getTextColorFor(BrandedColor.PERSON_COLOR_7, context)),

        // Other colors
        BACKGROUND_COLOR(BrandedColor.BACKGROUND_COLOR, R.color.Branding_BackgroundColor, "WPColor-ThemedFadedContainerBack", (context, brandingConfig) -> Color.parseColor("#edf3f9")),
        BAR_BUTTON_COLOR(BrandedColor.BAR_BUTTON_COLOR, R.color.Branding_BarButtonColor, null, (context, brandingConfig) -> context.getResources().getColor(R.color.wp_White)),
        BAR_TEXT_COLOR(BrandedColor.BAR_TEXT_COLOR, R.color.Branding_BarTextColor, null, (context, brandingConfig) -> context.getResources().getColor(R.color.wp_White)),
        BAR_TINT_COLOR(BrandedColor.BAR_TINT_COLOR, R.color.Branding_BarTintColor, "WPColor-BrandPrimary", (context, brandingConfig) -> Color.parseColor("#246fb5")),
        HEADER_BACKGROUND_COLOR(BrandedColor.HEADER_BACKGROUND_COLOR, R.color.Branding_HeaderBackgroundColor, "WPColor-BrandBackground", (context, brandingConfig) -> Color.parseColor("#246fb5")),
        HEADER_TEXT_COLOR(BrandedColor.HEADER_TEXT_COLOR, R.color.Branding_HeaderTextColor, "WPColor-ThemedHeader", (context, brandingConfig) -> Color.parseColor("#246fb5")),
        INCONCLUSIVE_BUTTON_COLOR(BrandedColor.INCONCLUSIVE_BUTTON_COLOR, R.color.Branding_InconclusiveButtonColor, "WPColor-ActionButtonInconclusiveBack", (context, brandingConfig) -> Color.parseColor("#a67cde")),
        INFORMATIONAL_BACKGROUND_COLOR(BrandedColor.INFORMATIONAL_BACKGROUND_COLOR, null, "WPColor-InformationalWarningBack", (context, brandingConfig) -> Color.parseColor("#e0f1ff")),
        LINK_COLOR(BrandedColor.LINK_COLOR, R.color.Branding_LinkColor, "WPColor-BrandTertiary", (context, brandingConfig) -> Color.parseColor("#00a1db")),
        LOGIN_BUTTON_COLOR(BrandedColor.LOGIN_BUTTON_COLOR, R.color.Branding_LoginButtonColor, null, (context, brandingConfig) -> Color.parseColor("#0eaa71")),
        LOGIN_BUTTON_TEXT_COLOR(BrandedColor.LOGIN_BUTTON_TEXT_COLOR, R.color.Branding_LoginButtonTextColor, null, (context, brandingConfig) -> context.getResources().getColor(R.color.wp_White)),
        NEGATIVE_BACKGROUND_COLOR(BrandedColor.NEGATIVE_BACKGROUND_COLOR, null, "WPColor-NegativeFaint", (context, brandingConfig) -> Color.parseColor("#ffe8e8")),
        NEGATIVE_BUTTON_COLOR(BrandedColor.NEGATIVE_BUTTON_COLOR, R.color.Branding_NegativeButtonColor, "WPColor-ActionButtonNegativeBack", (context, brandingConfig) -> Color.parseColor("#d75e56")),
        NEGATIVE_BUTTON_TEXT_COLOR(BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR, R.color.Branding_NegativeButtonTextColor, null, (context, brandingConfig) -> context.getResources().getColor(R.color.wp_White)),
        NEGATIVE_TEXT_COLOR(BrandedColor.NEGATIVE_TEXT_COLOR, null, "WPColor-NegativeBright", (context, brandingConfig) -> Color.parseColor("#d80000")),
        NEUTRAL_BUTTON_COLOR(BrandedColor.NEUTRAL_BUTTON_COLOR, R.color.Branding_NeutralButtonColor, "WPColor-ActionButtonDefaultBack", (context, brandingConfig) -> Color.parseColor("#0091ea")),
        NEUTRAL_BUTTON_TEXT_COLOR(BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR, R.color.Branding_NeutralButtonTextColor, null, (context, brandingConfig) -> context.getResources().getColor(R.color.wp_White)),
        POSITIVE_BACKGROUND_COLOR(BrandedColor.POSITIVE_BACKGROUND_COLOR, null, "WPColor-PositiveFaint", (context, brandingConfig) -> Color.parseColor("#ccffd8")),
        POSITIVE_BUTTON_COLOR(BrandedColor.POSITIVE_BUTTON_COLOR, R.color.Branding_PositiveButtonColor, "WPColor-ActionButtonPositiveBack", (context, brandingConfig) -> Color.parseColor("#0eaa71")),
        POSITIVE_BUTTON_TEXT_COLOR(BrandedColor.POSITIVE_BUTTON_TEXT_COLOR, R.color.Branding_PositiveButtonTextColor, null, (context, brandingConfig) -> context.getResources().getColor(R.color.wp_White)),
        POSITIVE_TEXT_COLOR(BrandedColor.POSITIVE_TEXT_COLOR, null, "WPColor-PositiveDim", (context, brandingConfig) -> Color.parseColor("#0f784a")),
        SIGNUP_BUTTON_COLOR(BrandedColor.SIGNUP_BUTTON_COLOR, R.color.Branding_SignUpButtonColor, null, (context, brandingConfig) -> Color.parseColor("#eeeeee")),
        SIGNUP_BUTTON_TEXT_COLOR(BrandedColor.SIGNUP_BUTTON_TEXT_COLOR, R.color.Branding_SignUpButtonTextColor, null, (context, brandingConfig) -> context.getResources().getColor(R.color.wp_Black)),
        /**
         * The default status bar color is derived from the resolved bar tint, which may itself
         * come from resources, CSS or the base color, so the status bar follows whichever bar tint
         * wins. Lightness is lowered by 15 and capped at 61.
         */
        STATUS_BAR_TINT_COLOR(BrandedColor.STATUS_BAR_TINT_COLOR, R.color.Branding_StatusBarTintColor, null, (context, brandingConfig) -> statusBarTintColorFor(ColorConverter.colorToHusl(brandingConfig.resolveBrandedColor(context, BrandedColor.BAR_TINT_COLOR)))),
        TAB_BAR_SELECTED_ITEM_COLOR(BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR, R.color.Branding_TabBarSelectedItemColor, "WPColor-BrandPrimary", (context, brandingConfig) -> Color.parseColor("#246fb5")),
        TINT_COLOR(BrandedColor.TINT_COLOR, R.color.Branding_TintColor, "WPColor-BrandPrimary", (context, brandingConfig) -> Color.parseColor("#246fb5")),
        UNREAD_INDICATOR_COLOR(BrandedColor.UNREAD_INDICATOR_COLOR, R.color.Branding_UnreadIndicatorColor, "WPColor-BrandPrimary", (context, brandingConfig) -> Color.parseColor("#246fb5")),
        UNREAD_INDICATOR_DOT_COLOR(BrandedColor.UNREAD_INDICATOR_DOT_COLOR, null, "WPColor-UnviewedIndicatorBack", (context, brandingConfig) -> Color.parseColor("#41a0ff")),
        WARNING_BACKGROUND_COLOR(BrandedColor.WARNING_BACKGROUND_COLOR, null, "WPColor-VerySoftWarningBack", (context, brandingConfig) -> Color.parseColor("#ffffd0"));


        private final BrandedColor _brandedColor;
        private final Integer _brandedAppColorRes;
        private final String _webCSSColorKey;
        private final ColorProvider _defaultColorProvider;

        BrandedColorsMap(BrandedColor brandedColor, Integer brandedAppColorRes, String webCSSColorKey, ColorProvider defaultColorProvider) {
            _brandedColor = brandedColor;
            _brandedAppColorRes = brandedAppColorRes;
            _webCSSColorKey = webCSSColorKey;
            _defaultColorProvider = defaultColorProvider;
        }

        public static BrandedColorsMap getMapping(BrandedColor brandedColor) {
            // Linear scan over all entries. It returns the first match and null for a BrandedColor
            // with no entry, which resolveBrandedColor turns into black.
            for (BrandedColorsMap map : values()) {
                if (map._brandedColor.equals(brandedColor)) {
                    return map;
                }
            }
            return null;
        }

        public Integer getBrandedAppColorRes() {
            return _brandedAppColorRes;
        }

        public Integer getDefaultColor(Context context, MyChartBrandingConfiguration brandingConfig) {
            // Without a context no resource default can be read, so null is returned and the
            // caller falls back further.
            if (_defaultColorProvider != null && context != null) {
                return _defaultColorProvider.getColor(context, brandingConfig);
            } else {
                return null;
            }
        }

        public String getWebCSSColorKey() {
            return _webCSSColorKey;
        }

        private interface ColorProvider {
            @ColorInt
            int getColor(Context context, MyChartBrandingConfiguration brandingConfig);
        }
    }


    private static int backgroundColorFor(HuslColor mainColor) {
        // Keeps the hue and raises saturation to at least 75, with a fixed lightness of 96, giving
        // a very pale tint of the base color.
        return ColorConverter.huslToBackgroundColor(
                new HuslColor(mainColor.getHue(),
                        Math.max(mainColor.getSaturation(), 75),
                        96)
        );
    }

    private static int barTintColorFor(HuslColor mainColor) {
        // Only the lightness changes, capped at 76; a darker base color is used as is.
        return ColorConverter.huslToColor(
                new HuslColor(mainColor.getHue(),
                        mainColor.getSaturation(),
                        Math.min(mainColor.getLightness(), 76))
        );
    }

    private static int headerTextColorFor(HuslColor mainColor) {
        // Header text keeps the hue, caps saturation at 60 and clamps lightness minus 10 into 20
        // to 45. For example a lightness of 70 gives 45 and a lightness of 25 gives 20.
        return ColorConverter.huslToColor(
                new HuslColor(mainColor.getHue(),
                        Math.min(mainColor.getSaturation(), 60),
                        Math.min(Math.max(mainColor.getLightness() - 10, 20), 45))
        );
    }

    private static int statusBarTintColorFor(HuslColor mainColor) {
        // Unlike the other derivations this has no lower bound, so a lightness below 15 becomes
        // negative before conversion.
        return ColorConverter.huslToColor(
                new HuslColor(mainColor.getHue(),
                        mainColor.getSaturation(),
                        Math.min(mainColor.getLightness() - 15, 61))
        );
    }

    private static int tabBarSelectedItemColorFor(HuslColor mainColor) {
        // Lightness minus 10 is clamped into 30 to 60 and saturation is raised to at least 75. For
        // example a base at saturation 40 and lightness 80 gives saturation 75 and lightness 60.
        return ColorConverter.huslToColor(
                new HuslColor(mainColor.getHue(),
                        Math.max(mainColor.getSaturation(), 75),
                        Math.min(Math.max(mainColor.getLightness() - 10, 30), 60))
        );
    }

    public static @ColorInt int toDarkTextColor(@ColorInt int color) {
        // Take a given color & return a "darker" version by adjusting lightness
        HuslColor huslColor = ColorConverter.colorToHusl(color);
        // Lightness is capped at 35, so colors that are already dark stay unchanged; a color at
        // lightness 80 becomes the same hue at 35.
        return ColorConverter.huslToColor(
                new HuslColor(huslColor.getHue(),
                        huslColor.getSaturation(),
                        Math.min(huslColor.getLightness(), 35))
        );
    }

    /**
     * Get a branded color from the web branding settings.
     *
     * @param colorFileName The CSS color key we are trying to access.
     * @return The color converted from hex to the Android int version.
     */
    @Nullable
    private Integer getWebCssColor(String colorFileName) {
        // isConfigured() ensures brandingSettings is non-null before it is dereferenced below.
        if (!isConfigured()) {
            return null;
        }
        if (brandingSettings.getBrandingColors() != null && brandingSettings.getBrandingColors().getColors() != null
                && brandingSettings.getBrandingColors().getColors().containsKey(colorFileName)) {
            String hexColor = brandingSettings.getBrandingColors().getColors().get(colorFileName);
            // A key that is present with a malformed value is passed straight to
            // ColorUtil.parseColor; what happens then depends on that helper.
            return ColorUtil.parseColor(hexColor);
        }

        return null;
    }

    /**
     * @return the base url used to load branding images from the server, or null if branding is not configured
     */
    public String getImageBaseUrl() {
        if (!isConfigured()) {
            return null;
        }

        // Both branches simply concatenate strings, so baseUrl and the directory must supply their
        // own separators. The fallback adds "/images/" after appPath.
        if (!StringUtils.isBlank(brandingUrls.getBaseImageDirectory())) {
            // Populating url with defined image directory
            return baseUrl + brandingUrls.getBaseImageDirectory();
        }
        // Falling back to the app's images directory if not specified
        return baseUrl + appPath + "/images/";

    }

    public int resolveBrandedColor(Context context, BrandedColor brandedColor) {
        BrandedColorsMap map = BrandedColorsMap.getMapping(brandedColor);
        Integer color = null;

        if (map != null) {
            Integer colorRes = map.getBrandedAppColorRes();
            if (colorRes != null) {
                try {
                    // Resources.getColor throws when the id does not resolve; the exception is
                    // swallowed so that a missing resource simply moves on to the CSS lookup.
                    color = context.getResources().getColor(colorRes);
                } catch (Exception e) {
                    // No color in app bundle, look in web CSS color.
                }
            }

            String cssKey = map.getWebCSSColorKey();
            if (color == null && cssKey != null) {
                color = getWebCssColor(cssKey);
            }

            // Use the colors derived from the base color, if any
            if (color == null) {
                // Lookup order is app resource, then web CSS, then the base-color derivation, then
                // the per-color default, so a resource or CSS value always overrides a color set
                // through applyBaseColor. TINT_COLOR shares the derived tab bar color because both
                // are derived from the same base. Colors not listed here have no derived fallback.
                switch (brandedColor) {
                    case TAB_BAR_SELECTED_ITEM_COLOR:
                    case TINT_COLOR:
                        color = tabBarSelectedItemColor;
                        break;
                    case BACKGROUND_COLOR:
                        color = backgroundColor;
                        break;
                    case BAR_TINT_COLOR:
                        color = barTintColor;
                        break;
                    case HEADER_TEXT_COLOR:
                        color = headerTextColor;
                        break;
                }
            }

            if (color == null) {
                // if no matching application or branding style in the app's resources, fall back on the default.
                color = map.getDefaultColor(context, this);
            }
        }

        // Fall back on black if no color was resolved.
        return color != null ? color : context.getResources().getColor(R.color.wp_Black);
    }


    /**
     * Gets the color to use for text that sits on top of the branded color passed in, which is a darker
     * version of that branded color.
     *
     * @param brandedColor The branded color that we are trying to get a text color for
     * @param context      the context to resolve the colors from
     * @return The color to use for text on top of the passed in branded color.
     */
    public int getTextColorFor(BrandedColor brandedColor, Context context) {
        return toDarkTextColor(resolveBrandedColor(context, brandedColor));
    }

    public int getPersonColor(Context context, int personColorIndex) {
        //These colors start with PersonColorIndex 1 and go to 7, here we validate it is in the correct range, convert it to
        //array index and returns the color.
        if(personColorIndex < 1 || personColorIndex > 7){
            return 0;
        }

        // Valid indexes 1 to 7 map to array slots 0 to 6; anything else returns 0, which is a
        // fully transparent color int rather than an error. All seven colors are resolved for each
        // call.
        return getPersonColors(context)[personColorIndex-1] ;
    }

    public int findPersonColorIndex(Context context, @ColorInt int color){
        for (int i = 1; i <= 7 ; i++) {
            // Compares against the resolved colors, so the result depends on the current branding;
            // if two slots resolve to the same color the lowest index wins.
            if(getPersonColor(context,i) == color){
                return i;
            }
        }

        //no index is found return 0
        return  0;
    }

    /**
     * Get all person colors.
     * @return An array of person colors.
     */
    public int[] getPersonColors(Context context){
        return new int[]{resolveBrandedColor(context, BrandedColor.PERSON_COLOR_1),
                resolveBrandedColor(context, BrandedColor.PERSON_COLOR_2),
                resolveBrandedColor(context, BrandedColor.PERSON_COLOR_3),
                resolveBrandedColor(context, BrandedColor.PERSON_COLOR_4),
                resolveBrandedColor(context, BrandedColor.PERSON_COLOR_5),
                resolveBrandedColor(context, BrandedColor.PERSON_COLOR_6),
                resolveBrandedColor(context, BrandedColor.PERSON_COLOR_7)};
    }

    public int getPersonColorFor(Context context, IPEPerson person) {
        int personIndex = ContextProvider.getInstance()
                .getUserContext(Session.getServer(), Session.getUser())
                .getPersons()
                .indexOf(person);
        if (personIndex < 0) {
            return 0;
        }
        int[] personColors = getPersonColors(context);
        // indexOf returns -1 for a person not in the list, which gives 0 as for an invalid color
        // index; for listed persons the modulo reuses the seven colors, so the
        // eighth person gets color 1.
        return personColors[personIndex % personColors.length];
    }

    public int getPersonTextColorFor(Context context, IPEPerson person) {
        int personIndex = ContextProvider.getInstance()
                .getUserContext(Session.getServer(), Session.getUser())
                .getPersons()
                .indexOf(person);
        if (personIndex < 0) {
            return 0;
        }
        int[] personTextColors = getPersonTextColors(context);
        // Same index rule as getPersonColorFor: the position in the user's person list picks the
        // text color, wrapping after seven.
        return personTextColors[personIndex % personTextColors.length];
    }

    public String getBackgroundImageUrl() {
        if (!isConfigured()) {
            return null;
        }

        // Concatenated onto baseUrl, even though the BrandingUrls constructor defaults already
        // start with a base URL.
        return baseUrl + brandingUrls.getBackgroundImageUrl();
    }

    public int getPersonTextColor(Context context, int personColorIndex) {
        //These colors start with PersonColorIndex 1 and go to 7, here we validate it is in the correct range, convert it to
        //array index and returns the color.
        if(personColorIndex < 1 || personColorIndex > 7){
            return 0;
        }

        return getPersonTextColors(context)[personColorIndex-1] ;
    }

    /**
     * Get all person text colors.
     * @return An array of person text colors.
     */
    public int[] getPersonTextColors(Context context){
        return new int[]{resolveBrandedColor(context, BrandedColor.PERSON_TEXT_COLOR_1),
                resolveBrandedColor(context, BrandedColor.PERSON_TEXT_COLOR_2),
                resolveBrandedColor(context, BrandedColor.PERSON_TEXT_COLOR_3),
                resolveBrandedColor(context, BrandedColor.PERSON_TEXT_COLOR_4),
                resolveBrandedColor(context, BrandedColor.PERSON_TEXT_COLOR_5),
                resolveBrandedColor(context, BrandedColor.PERSON_TEXT_COLOR_6),
                resolveBrandedColor(context, BrandedColor.PERSON_TEXT_COLOR_7)};
    }
    
    /**
     * @return true if an Acordex license is present; false if branding is not configured.
     */
    public boolean hasAcordexLicense() {
        if(!isConfigured()){
            return false;
        }
        
        return brandingUrls.hasAcordexLicense();
    }
    
    public boolean isConfigured(){
        // All four fields must be set. A blank baseUrl counts as unconfigured, while an empty
        // appPath is accepted.
        return !StringUtils.isBlank(baseUrl) &&
                appPath != null &&
                brandingUrls != null &&
                brandingSettings != null;
    }

    public static class BrandingUrls implements Serializable{
        @SerializedName(value = "brandingSettings", alternate = {"BrandingSettings"})
        private String stylesUrl;

        @SerializedName(value = "backgroundImage", alternate = {"BackgroundImage"})
        private String backgroundImageUrl;

        @SerializedName(value = "baseImageDirectory", alternate = {"BaseImageDirectory"})
        private String baseImageDirectory;

        @SerializedName(value = "hasAcordexLicense", alternate = {"HasAcordexLicense"})
        private boolean acordexLicense;

        /**
         * The constructor sets default paths in case they are not returned
         * from the server.
         *
         * @param baseUrl base path that the default paths are built on
         */
        public BrandingUrls(String baseUrl) {
            // These defaults apply only when the object is built through this constructor; values
            // from deserialization replace them. Each field accepts either a camelCase or a
            // PascalCase JSON key.
            stylesUrl = baseUrl + "/styles/brandingsettings.css";
            backgroundImageUrl = baseUrl + "/images/background_mobile.png";
            baseImageDirectory = baseUrl + "/images/";
        }

        public static String buildAssetsUrl(String baseUrl, String lang) {
            // No separator is added, so baseUrl must end with "/". The lang value is appended as
            // given, without encoding.
            return baseUrl + "api/MobileAssets/LoadMobileAssets?lang=" + lang;
        }

        /**
         * @return base image path endpoint
         */
        public String getBaseImageDirectory() {
            return baseImageDirectory;
        }

        public String getStylesUrl() {
            return stylesUrl;
        }

        public String getBackgroundImageUrl() {
            return backgroundImageUrl;
        }

        /**
         * @return true if the Acordex report is available.
         */
        public boolean hasAcordexLicense() {
            return acordexLicense;
        }
    }

    /**
     * Derives the fallback branded colors from a base color.
     * @param themeBarTintColor the base color, or -1 to keep the current colors
     */
    public void applyBaseColor(int themeBarTintColor){
        // -1 is the marker for "no base color". As an ARGB int it is also opaque white, so white
        // cannot be given as a base color. When it is passed, colors derived earlier are kept.
        if (themeBarTintColor != -1) {
            HuslColor mainColor = ColorConverter.colorToHusl(themeBarTintColor);

            backgroundColor = backgroundColorFor(mainColor);
            barTintColor = barTintColorFor(mainColor);
            headerTextColor =  headerTextColorFor(mainColor);
            tabBarSelectedItemColor = tabBarSelectedItemColorFor(mainColor);
        }

    }

    // region the same values under the names other callers use

    /** Derives the branded colours from the organization's theme colour. */
    public void setThemeColor(int themeColor) {
        applyBaseColor(themeColor);
    }

    public int getBrandedColor(Context context, BrandedColor brandedColor) {
        return resolveBrandedColor(context, brandedColor);
    }

    public int getColorForIndex(Context context, int personColorIndex) {
        return getPersonColor(context, personColorIndex);
    }

    public int getColorForIndex(Context context, Integer personColorIndex) {
        return personColorIndex == null ? 0 : getPersonColor(context, personColorIndex);
    }

    public int indexOfColor(Context context, @ColorInt int color) {
        return findPersonColorIndex(context, color);
    }

    // endregion
}
