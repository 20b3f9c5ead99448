/*
 * Shows the top-level settings screen from the preferences XML and connects three entries to
 * MyChartManager: the screenshot switch, the locale override text field and the testing category.
 * The testing category is hidden for self-submitted apps. The About and tool tip entries get their
 * own dialog fragments instead of the default preference dialog. All other entries fall through to
 * the base class.
 */
package epic.mychart.android.library.preferences;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.tooltips.ToolTipDialogFragment;

import java.util.Locale;

/**
 * Top level preferences fragment.
 *
 */
public class PreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Returns null if fetching the manager throws. Callers in this class dereference the result
     * directly.
     */
    private MyChartManager getChartManager() {
        try {
            return MyChartManager.getMyChartManager();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.wp_preferences);

        // Screenshot
        SwitchPreference enableScreenshotPref = (SwitchPreference) findPreference(getString(R.string.wp_key_preferences_screenshots));
        // The switch is seeded from the manager rather than from the stored preference value.
        enableScreenshotPref.setChecked(getChartManager().isScreenshotEnabledInternal());
        enableScreenshotPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new state is the inverse of the manager's current flag, not newValue. The
                // switch and the manager stay in step only because both start from the same value.
                boolean isScreenshotEnabled = !getChartManager().isScreenshotEnabledInternal();
                getChartManager().setScreenshotEnabledInternal(getActivity(), isScreenshotEnabled);
                return true;
            }
        });

        // Override locale
        EditTextPreference overrideLocalePref = (EditTextPreference) findPreference(
                getString(R.string.wp_key_preferences_custom_locale));
        if (overrideLocalePref != null) {
            overrideLocalePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Exactly one special value is replaced by mn-MN before parsing. Every other
                    // string is parsed as it stands.
                    String language = (newValue != null) ? newValue.toString() : null;
                    if (!StringUtils.isBlank(language) && language.equalsIgnoreCase("zz-epic")) {
                        language = "mn-MN";
                    }

                    Locale languageLocale = null;
                    if (!StringUtils.isBlank(language)) {
                        // Worked examples: "en-US" splits into two parts and gives
                        // Locale("en","US"). "fr" gives Locale("fr"). "a-b-c" has three parts and
                        // leaves null. Blank input also leaves null, which clears the override.
                        String[] split = language.split("-");
                        if (split.length == 2) {
                            languageLocale = new Locale(split[0], split[1]);
                        } else if (split.length == 1) {
                            languageLocale = new Locale(split[0]);
                        }
                    }

                    try {
                        // The language and formatter overrides always receive the same locale,
                        // including null.
                        MyChartManager.getMyChartManager().setLanguageLocaleOverrideInternal(preference.getContext(),
                                languageLocale);
                        MyChartManager.getMyChartManager().setFormatterLocaleOverrideInternal(preference.getContext(),
                                languageLocale);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Returning true even after a failure lets the preference store the entered
                    // text.
                    return true;
                }
            });
        }

        // If self submitted, hide the testing options
        if (MyChartManager.isSelfSubmittedApp()) {
            // The category is looked up by key and is hidden only if it exists in the inflated
            // XML.
            PreferenceCategory testingCategory = (PreferenceCategory) findPreference(
                    getString(R.string.wp_key_preferences_testing_header));
            if (testingCategory != null) {
                testingCategory.setVisible(false);
            }
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // These two keys open custom fragments, so the base class never builds a dialog for them.
        if (preference.getKey().equals(getString(R.string.wp_key_preferences_about))) {
            AboutDialogFragment.newInstance(this).show(getFragmentManager(), ".preferences.WPPreferenceFragment.AboutFragment");
        } else if (preference.getKey().equals(getString(R.string.wp_key_preferences_tool_tip))) {
            ToolTipDialogFragment.newInstance().show(getFragmentManager(), "tool tips");
        }else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
