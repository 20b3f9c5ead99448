/*
 * Keeps the app's language and number/date formatting settings in static state shared by every
 * caller. The default language, the comma-separated allowed languages, the formatter tag and the
 * localeSet flag come from branding strings, stored preferences or the server's options, and
 * savePreferences writes them back. getLocale derives the display locale from the system language
 * and the formatter tag's country, and getFormatterLocale builds the formatting locale from that
 * result. Lazy caches hold these results; clearCache drops them whenever settings change, and
 * initLocale and applyServerSettings both end by pushing getLocale into the resources'
 * configuration. A "zy" language, from the settings or a manager override, forces fixed Arabic and
 * en-GB values throughout.
 */
package epic.mychart.android.library.utilities;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * A class for handling locale and settings in the current application.
 *
 */

public final class LocaleUtil {

    /**
     * Whether a language setting was explicitly chosen; the tag getters return "" while it is
     * false. Server options set it, preferences restore it, and the zy override forces it false.
     */
    private static Boolean localeSet = false;
    /**
     * allowedLanguages is a comma-separated list that getLocale searches by substring;
     * formatterLocaleTag is read as "language-COUNTRY", with the country taken after the first
     * '-'.
     */
    private static String defaultLanguage, allowedLanguages, formatterLocaleTag;
    /**
     * formatterLocale and cachedLocale hold the results of getFormatterLocale and getLocale,
     * systemLocale is the device default at the last capture, and overrideLocale is what
     * resetConfigLocale writes back into the configuration.
     */
    private static Locale formatterLocale, systemLocale, cachedLocale, overrideLocale;
    /**
     * Lazy caches built from the formatter locale; clearCache nulls both so they are rebuilt after
     * any locale change.
     */
    private static NumberFormat numberFormat;
    private static Character decimalSeparator;

    public static void savePreferences() {
        AppPreferences.putString("Preference_Allowed_Langs", allowedLanguages);
        // A zy default language is stored as "en", so the preferences never hold zy.
        AppPreferences.putString("Preference_Default_Lang",
                isZyLanguage() ? "en" : defaultLanguage);
        AppPreferences.putString("Preference_Format_Locale", formatterLocaleTag);

        AppPreferences.putBoolean("Preference_Locale_Set", localeSet);
    }

    public static void init(Context context) {
        initLocale(context, false);
    }

    public static void initLocale(Context context, boolean forceFormatLocaleNull) {
        Resources resources = context.getResources();

        // Languages are only loaded when either one is missing; resetConfigLocale nulls
        // defaultLanguage to force a reload here.
        if (defaultLanguage == null || allowedLanguages == null) {
            if ((MyChartManager.isEpicSubmittedApp())) {
                loadBrandingLanguages(context);
            } else {
                defaultLanguage = AppPreferences.getString("Preference_Default_Lang", "en");
                allowedLanguages = AppPreferences.getString("Preference_Allowed_Langs",
                        "ar,da,de,en,es,fr,fr,nl,fi,sv,nb");
            }
        }
        // Under zy, applyZyOverride has already fixed the allowed languages, formatter tag and
        // flag, so stored values are not read over them.
        if (!applyZyOverride()) {
            if (formatterLocaleTag == null) {
                if (MyChartManager.isEpicSubmittedApp()) {
                    loadFormatterLocale(context, forceFormatLocaleNull);
                } else {
                    // With forceFormatLocaleNull the preference default is null instead of
                    // "en-US", so the tag stays unset when nothing is stored.
                    formatterLocaleTag = AppPreferences.getString("Preference_Format_Locale", forceFormatLocaleNull ? null :
                            "en-US");
                }
            }

            if (!localeSet) {
                localeSet = AppPreferences.getBoolean("Preference_Locale_Set");
            }
        }

        // Caches are dropped first so that getLocale, called by applyResourcesLocale, recomputes
        // from the values just loaded.
        clearCache();
        applyResourcesLocale(resources);
    }

    public static void applyServerSettings(WebServer server, Resources resources) {
        // Each server call starts from not-set; any of the three options being present turns the
        // flag on.
        localeSet = false;

        HashMap<String, String> epicOptions = server.getOptions();
        if (epicOptions.containsKey("DEFAULTLANGUAGE")) {
            localeSet = true;
            defaultLanguage = epicOptions.get("DEFAULTLANGUAGE");
        } else {
            defaultLanguage = "en";
        }

        if (!applyZyOverride()) {
            if (epicOptions.containsKey("ALLOWEDLANGUAGES")) {
                localeSet = true;
                allowedLanguages = epicOptions.get("ALLOWEDLANGUAGES");
            } else {
                // Without an allowed list, only the default language is allowed, e.g.
                // DEFAULTLANGUAGE "es" gives allowed "es".
                allowedLanguages = defaultLanguage;
            }
            if (epicOptions.containsKey("FORMATTERLOCALE")) {
                localeSet = true;
                formatterLocaleTag = epicOptions.get("FORMATTERLOCALE");
            } else {
                formatterLocaleTag = "en-US";
            }
        }

        clearCache();
        applyResourcesLocale(resources);
        // Persisted so the preference reads in initLocale return these server values later.
        savePreferences();
    }

    private static void setOverrideLocale(Locale l) {
        LocaleUtil.overrideLocale = l;
    }

    private static void loadFormatterLocale(Context context, boolean forceFormatLocaleNull) {
        // A non-blank branding string wins; otherwise the stored preference is used, or null when
        // forceFormatLocaleNull is true.
        formatterLocaleTag = context.getString(R.string.Branding_FormatterLocale).trim();
        if (StringUtils.isBlank(formatterLocaleTag)) {
            formatterLocaleTag = forceFormatLocaleNull ? null : AppPreferences.getString("Preference_Format_Locale",
                    "en-US");
        }
    }

    private static void loadBrandingLanguages(Context context) {
        // Branding strings win when non-blank; otherwise the default falls back to the stored
        // value or "en", and the allowed list to the stored list or the default language alone.
        defaultLanguage = context.getString(R.string.Branding_DefaultLanguage).trim();
        if (StringUtils.isBlank(defaultLanguage)) {
            defaultLanguage = AppPreferences.getString("Preference_Default_Lang", "en");
        }

        allowedLanguages = context.getString(R.string.Branding_AllowedLanguages).trim();
        if (StringUtils.isBlank(allowedLanguages)) {
            allowedLanguages = AppPreferences.getString("Preference_Allowed_Langs", defaultLanguage);
        }
    }

    public static void captureSystemLocale() {
        Locale sl;

        // overrideLocale is only filled on the first capture; later captures update systemLocale
        // only, unless refreshLocale has replaced the override.
        sl = systemLocale = Locale.getDefault();

        if (overrideLocale == null) {
            setOverrideLocale(sl);
        }
    }

    /**
     * Returns true after forcing allowed "ar", formatter "ar-AE" and localeSet false when zy is
     * active; callers then skip loading those values.
     */
    private static Boolean applyZyOverride() {
        if (isZyLanguage()) {
            //These are the other languages that ZY supports
            allowedLanguages = "ar";
            formatterLocaleTag = "ar-AE";
            localeSet = false;

            return true;
        }

        return false;
    }

    /**
     * Writes getLocale into both the configuration's locale and its layout direction, so an Arabic
     * locale also mirrors layouts.
     */
    public static void applyResourcesLocale(Resources res) {
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        conf.locale = getLocale();
        conf.setLayoutDirection(getLocale());
        res.updateConfiguration(conf, dm);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Context createLocaleContext(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(getLocale());
        return context.createConfigurationContext(configuration);
    }

    /**
     * Returns the same context it was given; only its resources are updated in place.
     */
    public static Context applyLocaleToContext(Context context) {
        Resources res = context.getResources();
        applyResourcesLocale(res);
        return context;
    }

    public static String getLanguageTag() {
        // localeSet is passed as the flag, so this gives "" when no language was chosen and the
        // full language-country tag of getLocale otherwise.
        return getLanguageTag(localeSet);
    }

    public static String getLanguageTag(boolean withCountryCode) {
        // zy always reports "zy-Epic" whatever the flag; otherwise the flag picks between
        // getLocale's tag and "".
        return isZyLanguage() ? "zy-Epic" : getLocaleTagIfSet(withCountryCode);
    }

    /**
     * Maps a two-letter country code, in any case, to a flag drawable; null or any unlisted code,
     * e.g. "fr", gets the no-flag icon.
     */
    public static int getFlagIcon(String code) {
        //note on android, flags are often referred as a lowercase 2 letter version of the country's ISO code
        if (code == null) {
            return R.drawable.wp_flag_icon_none;
        }

        switch (StringUtilities.toLowerCaseSafe(code.toLowerCase(Locale.getDefault()))) {
            case "ae":
                return R.drawable.wp_flag_icon_ae;
            case "au":
                return R.drawable.wp_flag_icon_au;
            case "be":
                return R.drawable.wp_flag_icon_be;
            case "ca":
                return R.drawable.wp_flag_icon_ca;
            case "ch":
                return R.drawable.wp_flag_icon_ch;
            case "dk":
                return R.drawable.wp_flag_icon_dk;
            case "fi":
                return R.drawable.wp_flag_icon_fi;
            case "gb":
                return R.drawable.wp_flag_icon_gb;
            case "lb":
                return R.drawable.wp_flag_icon_lb;
            case "nl":
                return R.drawable.wp_flag_icon_nl;
            case "no":
                return R.drawable.wp_flag_icon_no;
            case "sa":
                return R.drawable.wp_flag_icon_sa;
            case "sg":
                return R.drawable.wp_flag_icon_sg;
            case "us":
                return R.drawable.wp_flag_icon_us;
            case "za":
                return R.drawable.wp_flag_icon_za;
            default:
                return R.drawable.wp_flag_icon_none;
        }
    }

    public static String getCountryDisplayName(String country) {
        if (country == null) {
            return null;
        }

        // Uses the device default language for the display text and the given code as country,
        // e.g. "dk" under an English default gives "Denmark".
        Locale l = new Locale(Locale.getDefault().getLanguage(), country);
        return l.getDisplayCountry();
    }

    public static char getDecimalSeparator() {
        // Cached until clearCache runs; e.g. a de-DE formatter locale gives ',' and en-US gives
        // '.'.
        if (decimalSeparator == null) {
            decimalSeparator = DecimalFormatSymbols.getInstance(getFormatterLocale()).getDecimalSeparator();
        }
        return decimalSeparator;
    }

    /**
     * Combines getLocale's language with the formatter tag's country: cachedLocale fr_CA and tag
     * "en-US" give fr_US, and if the JVM lists no fr_US, the tag's own language is used instead,
     * giving en_US. Right-to-left results are returned as en_GB while formatterLocale keeps the
     * computed value, a manager override replaces both, and zy always yields en_GB.
     */
    public static Locale getFormatterLocale() {
        if (isZyLanguage()) {
            // Get the formatting right for zy
            // en_GB applies some translations for time & date (like 24-hr clock)
            formatterLocale = new Locale("en", "GB");
            return formatterLocale;
        }

        Locale locale;
        // Called for its side effect: fills formatterLocaleTag from preferences or "en-US" if it
        // is still null.
        getFormatterLocaleTag();

        // cachedLocale is only set by getLocale, so right after clearCache this returns the device
        // default until getLocale has run.
        if (cachedLocale == null || formatterLocaleTag == null) {
            return Locale.getDefault();
        }

        String lang = cachedLocale.getLanguage();
        String country = formatterLocaleTag.substring(formatterLocaleTag.indexOf('-') + 1);

        formatterLocale = new Locale(lang, country);

        if (!isFormatterLocaleAvailable()) {
            lang = formatterLocaleTag.substring(0, formatterLocaleTag.indexOf('-'));
            formatterLocale = new Locale(lang, country);
        }

        locale = formatterLocale;


        // isRightToLeftLocale reads the formatterLocale assigned just above, so the check sees the
        // combined locale rather than only the tag.
        if (isRightToLeftLocale()) {
            // Right-to-left formatter locales fall back to en-GB formatting
            locale = new Locale("en", "GB");
        }

        // Optionally, apps can override the formatter locale
        Locale fmtLocaleOverride = getFormatterLocaleOverride();
        if (fmtLocaleOverride != null) {
            locale = fmtLocaleOverride;
            formatterLocale = locale;
        }

        return locale;
    }

    /**
     * Gets the formatter locale override set on the MyChart manager, if any.
     */
    private static Locale getFormatterLocaleOverride() {
        // Any exception while reaching the manager or its override counts as having no override.
        try {
            return MyChartManager.getMyChartManager().getFormatterLocaleOverrideInternal();
        } catch (Exception e) {
            return null;
        }
    }

    // region the same values under the names other callers use

    public static void applyLocale(Context context) {
        refreshLocale(context);
    }

    public static void applyLocale(Context context, boolean useSystemSettings) {
        refreshLocale(context, useSystemSettings);
    }

    public static void applyLocale(WebServer server, Resources resources) {
        applyServerSettings(server, resources);
    }

    public static void applyServerLocale(WebServer server, Resources resources) {
        applyServerSettings(server, resources);
    }

    public static void applySupportedLanguages(WebServer server, Resources resources) {
        applyServerSettings(server, resources);
    }

    /** The application's resources; applyLocale (right after, at start) sets their locale. */
    public static void setResources(Resources resources) {
        appResources = resources;
    }

    private static Resources appResources;

    public static void updateResourcesLocale(Resources resources) {
        applyResourcesLocale(resources);
    }

    public static void updateContextLocale(Context context) {
        refreshLocale(context);
    }

    public static Locale getAppLocale() {
        return getLocale();
    }

    public static Locale getLanguageLocale() {
        return getLocale();
    }

    public static Locale getDatePickerLocale() {
        return getFormatterLocale();
    }

    /** The device's own locale (before the app's language setting). */
    public static Locale getDeviceLocale() {
        // systemLocale is nulled by clearCache, so between a clear and the next getLocale this
        // falls back to Locale.getDefault().
        return systemLocale != null ? systemLocale : Locale.getDefault();
    }

    public static java.util.TimeZone getDeviceTimeZone() {
        return java.util.TimeZone.getDefault();
    }

    public static String getCurrentLanguage() {
        return getLanguageTag();
    }

    public static String getLanguagePreference() {
        return getLanguageTag(true);
    }

    public static String getLocaleString(boolean includeLocaleSet) {
        return getLocaleTagIfSet(includeLocaleSet);
    }

    public static boolean isLocaleSupported() {
        return isLocaleSet();
    }

    public static boolean isLocalized() {
        return isLocaleSet();
    }

    public static boolean isDefaultLocale() {
        return !isLocaleSet();
    }

    public static boolean isDayFirstLocale() {
        return !usesMonthFirstDates();
    }

    public static boolean isUnitedStatesLocale() {
        return isUsLocale();
    }

    public static boolean usesFahrenheit() {
        return isUsLocale();
    }

    /** Whether times are shown on a 24-hour clock in the formatter locale. */
    public static boolean uses24HourTime() {
        // Any 'H' (hour 0-23) in the short time pattern counts as 24-hour, so "HH:mm" gives true
        // and "h:mm a" gives false; a format that is not a SimpleDateFormat gives false.
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, getFormatterLocale());
        return format instanceof SimpleDateFormat && ((SimpleDateFormat) format).toPattern().contains("H");
    }

    public static int getCountryFlagResource(String countryCode) {
        return getFlagIcon(countryCode);
    }

    /** A number typed in the formatter locale. */
    public static double parseDouble(String value) throws ParseException {
        return parseNumber(value);
    }

    // endregion

    public static Locale getCurrentLocale() {
        return getLocale();
    }

    public static String getLocaleCode() {
        return getLocaleTag();
    }

    /**
     * Builds the display locale from the system language and the formatter tag's country,
     * replacing a language missing from allowedLanguages with the default language or "en".
     * Example: system de_AT, tag "en-US", allowed "en,es", default "en" gives en_US; with allowed
     * "de,en" it gives de_US. allowedLanguages must first be set by initLocale or
     * applyServerSettings.
     */
    public static Locale getLocale() {
        if (isZyLanguage()) {
            // zy returns ar_AE at once, skipping the cache check and any language override.
            return cachedLocale = new Locale("ar", "AE");
        }

        // A change in the device default since the last capture invalidates the cached locale, so
        // a new system language is picked up on the next call.
        if (systemLocale == null || !systemLocale.equals(Locale.getDefault())) {
            captureSystemLocale();
            cachedLocale = null;
        }

        if (cachedLocale == null) {
            String lang = systemLocale.getLanguage();
            String country;

            if (!StringUtilities.isEmpty(formatterLocaleTag)) {
                country = formatterLocaleTag.substring(formatterLocaleTag.indexOf('-') + 1);
            } else {
                country = systemLocale.getCountry();
            }


            // This is a substring test on the list text, so any code that appears anywhere in the
            // list counts as allowed.
            if (!allowedLanguages.contains(lang)) {
                lang = StringUtils.isBlank(defaultLanguage) ? "en" : defaultLanguage;
                cachedLocale = new Locale(lang, country);
            } else {
                cachedLocale = new Locale(lang, country);
            }
        }

        // Optionally, apps can override the locale
        Locale langLocaleOverride = getLanguageLocaleOverride();
        // The override is applied on every call after the cache step, so it also replaces the
        // cached value.
        if (langLocaleOverride != null) {
            cachedLocale = langLocaleOverride;
        }

        return cachedLocale;
    }

    /**
     * Gets the language locale override set on the MyChart manager, if any.
     */
    private static Locale getLanguageLocaleOverride() {
        try {
            return MyChartManager.getMyChartManager().getLanguageLocaleOverrideInternal();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the language and country tag of the current locale, or an empty string if no locale was set.
     */
    public static String getLocaleTag() {
        return getLocaleTagIfSet(localeSet);
    }

    /**
     * Joins language and country with '-', e.g. en_US gives "en-US"; a locale without a country
     * gives "en-".
     */
    public static String toLocaleTag(Locale l) {

        return l.getLanguage() + "-" + l.getCountry();
    }

    /**
     * The flag only chooses between getLocale's tag and ""; it never drops just the country.
     */
    public static String getLocaleTagIfSet(boolean includeLocaleSet) {
        if (includeLocaleSet) {
            return toLocaleTag(getLocale());
        } else {
            return "";
        }
    }

    public static boolean isLocaleSet() {
        return localeSet;
    }

    public static NumberFormat getNumberFormat() {
        if (numberFormat == null) {
            numberFormat = NumberFormat.getNumberInstance(getFormatterLocale());
            // Allows up to 10 fraction digits, so a value such as 1.23456 keeps all its digits
            // instead of being cut to NumberFormat's default of 3.
            numberFormat.setMaximumFractionDigits(10);
        }

        return numberFormat;
    }

    public static String getFormatterLocaleTag() {
        if (formatterLocaleTag == null) {
            // Before AppPreferences is initialized, the tag falls back to "en-US" without reading
            // preferences.
            formatterLocaleTag = AppPreferences.isInitialized() ?
                    AppPreferences.getString("Preference_Format_Locale", "en-US")
                    : "en-US";
        }

        return formatterLocaleTag;
    }

    public static void refreshLocale(Context context) {
        refreshLocale(context, false);
    }

    /**
     * Order matters: the current configuration locale is kept as overrideLocale, resetConfigLocale
     * writes it back and nulls defaultLanguage, then initLocale reloads the languages and
     * reapplies getLocale. useSystemSettings is passed on as forceFormatLocaleNull, which only has
     * an effect when no formatter tag is held.
     */
    public static void refreshLocale(Context context, boolean useSystemSettings) {
        Resources res = context.getResources();

        // Remember the current configuration locale
        setOverrideLocale(res.getConfiguration().locale);
        LocaleUtil.resetConfigLocale(res);
        LocaleUtil.initLocale(context, useSystemSettings);
    }

    private static void clearCache() {
        // systemLocale is cleared as well, so the next getLocale recaptures the device default.
        cachedLocale = formatterLocale = systemLocale = null;
        numberFormat = null;
        decimalSeparator = null;
    }

    public static boolean isRightToLeftLocale() {
        // Prefers the computed formatterLocale's tag, then the raw formatter tag, then "", which
        // matches no case.
        String tag = (formatterLocale != null && !StringUtils.isBlank(formatterLocale.toLanguageTag()) ?
                formatterLocale.toLanguageTag() : (StringUtils.isBlank(formatterLocaleTag) ? "" : formatterLocaleTag));

        switch (tag) {
            case "ar-SA": //arabic speaking to saudi arabians
            case "ar-AE": //arabic speaking to UAE arabians
            case "ar-LB": //arabic speaking to lebanese
            case "en-SA": //english speaking to saudi arabians
            case "en-AE": //english speaking to UAE arabians
            case "en-LB": //english speaking to lebanese
            case "zy_Epic":
                return true;
            default:
                return false;
        }
    }

    /**
     * Unlike isRightToLeftLocale, a non-null formatterLocale is always used here, so a blank tag
     * on it gives false without checking formatterLocaleTag.
     */
    public static boolean isArabicFormatter() {
        if (formatterLocale != null) {
            return !StringUtils.isBlank(formatterLocale.toLanguageTag()) &&
                    (formatterLocale.toLanguageTag().equals("ar-SA") ||
                    formatterLocale.toLanguageTag().equals("ar-AE") ||
                    formatterLocale.toLanguageTag().equals("ar-LB"));
        } else {
            return !StringUtils.isBlank(formatterLocaleTag) &&
                    (formatterLocaleTag.equals("ar-SA") ||
                    formatterLocaleTag.equals("ar-AE") ||
                    formatterLocaleTag.equals("ar-LB"));
        }
    }

    /**
     * zy is active when the default language is "zy" in any case, or when either manager override
     * has language zy; both overrides are looked up on every call.
     */
    private static Boolean isZyLanguage() {
        Locale languageOverride = getLanguageLocaleOverride();
        Locale formatterOverride = getFormatterLocaleOverride();

        Boolean isZy = false;
        if(defaultLanguage != null && defaultLanguage.compareToIgnoreCase("zy") == 0) {
            isZy = true;
        }

        //if there is a formatter override AND that is set to zy, we need to know about it
        if ((languageOverride != null && languageOverride.getLanguage().compareToIgnoreCase("zy") == 0) ||
                (formatterOverride != null && formatterOverride.getLanguage().compareToIgnoreCase("zy") == 0)){
            isZy = true;
        }

        return isZy;
    }

    /**
     * Determines whether the month comes before the day in short dates.
     *
     * @return true if MM/DD/YYYY should be preferred, false if DD/MM/YYYY should be preferred
     */
    public static boolean usesMonthFirstDates() {

        //arabic formatters put the day first
        if (isArabicFormatter()) {
            // Arabic formatter locales count as day-first without looking at the date pattern.
            return false;
        }

        DateFormat dateFormat = DateUtil.getDateFormat(DateUtil.DateFormatStringType.MONTH_DATE_SHORT);

        if (dateFormat instanceof SimpleDateFormat) {
            String formatString = ((SimpleDateFormat) dateFormat).toPattern();
            if (!StringUtils.isBlank(formatString)) {
                // Only the pattern's first letter decides: "MM/dd" gives true and "dd/MM" gives
                // false; any other first letter, e.g. "y", falls through to the month-first
                // default.
                switch (formatString.substring(0, 1).toLowerCase()) {
                    case "m":
                        return true; //Month before date
                    case "d":
                        return false; //date before month
                }
            }
        }

        //default to month before date
        return true;
    }

    public static boolean isUsLocale() {
        // Compares the three-letter ISO country of the formatter locale, so en_US and es_US both
        // count as US.
        return getFormatterLocale().getISO3Country().equalsIgnoreCase("USA");
    }

    private static boolean isFormatterLocaleAvailable() {
        if (formatterLocale == null) {
            return false;
        }

        // Scans the JVM's locale list on each call; equality needs both language and country to
        // match.
        Locale[] availableLocales = Locale.getAvailableLocales();
        for (Locale locale : availableLocales) {
            if (locale.equals(formatterLocale)) {
                return true;
            }
        }
        return false;
    }

    public static double parseNumber(String value) throws ParseException {
        NumberFormat nf = getNumberFormat();
        // Parses with the formatter locale's separators, e.g. "1,5" gives 1.5 under de-DE;
        // ParseException is thrown when the text does not start with a number.
        return nf.parse(value).doubleValue();
    }

    public static void resetConfigLocale(Resources res) {
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Falls back to the device default when no override locale has been captured.
        conf.locale = overrideLocale == null ? Locale.getDefault() : overrideLocale;
        res.updateConfiguration(conf, dm);
        // Nulling defaultLanguage makes the next initLocale reload both language settings.
        defaultLanguage = null; // Clear locale settings
        clearCache();
    }

    /**
     * Re-runs refreshLocale with the receiving context on each broadcast it receives, which
     * reloads the settings and reapplies the locale.
     */
    public static class LocaleSwitchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            LocaleUtil.refreshLocale(c);
        }
    }
}
