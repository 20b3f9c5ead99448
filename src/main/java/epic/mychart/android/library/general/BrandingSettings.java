/*
 * Turns branding CSS text into a map of color property names to values. parse builds a
 * BrandingColors, whose constructor reads the CSS line by line, groups custom properties under
 * section headers and keeps only the section named Colors.
 */
package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.utilities.StringUtilities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BrandingSettings implements Serializable {

    private BrandingColors brandingColors;

    public static BrandingSettings parse(String CSS) {
        BrandingSettings settings = new BrandingSettings();
        settings.brandingColors = new BrandingColors(CSS);
        return settings;
    }

    public BrandingColors getBrandingColors() {
        return brandingColors;
    }

    /**
     * Parses and holds the color definitions found in the branding settings CSS.
     */
    public static class BrandingColors implements Serializable {

        private BrandingColors (String CSS) {
            Map<String, Map<String, String>> dictionary;
            // Blank or null CSS gives an empty map, so getColors returns non-null here.
            if (StringUtils.isBlank(CSS)) {
                colors = new HashMap<>();
                return;
            }

            dictionary = new HashMap<>();
            // Properties seen before the first header go into this section, which is never stored
            // because its name stays null.
            String sectionName = null;
            Map<String, String> section = new HashMap<>();

            String[] cssLines = CSS.split("\n");
            for (String line : cssLines) {
                line = StringUtilities.trimOrEmpty(line);
                // A header closes the previous section, so each section is stored only when the
                // next header or the end of the input is reached.
                if (line.contains("#_BrandingSettings")) {
                    if (!StringUtils.isBlank(sectionName)) {
                        dictionary.put(sectionName, section);
                    }

                    // Element 1 after splitting on a hyphen is read, so the header must contain
                    // one; for example, "#_BrandingSettings-Colors {" gives "Colors " and then
                    // "Colors" after trimming.
                    String cleanedName = line.split("-")[1].replace("{", "");
                    sectionName = StringUtilities.trimOrEmpty(cleanedName);
                    section = new HashMap<>();
                }
                else if (line.contains("--WP")) {
                    // For example, "--WPPrimary: red;" gives the key "WPPrimary" and the value
                    // "red"; a value containing its own colon is cut at that colon.
                    String[] keyValuePair = line.split(":");
                    String key = keyValuePair[0].replace("--", "");
                    String value = keyValuePair[1].split(";")[0];
                    section.put(StringUtilities.trimOrEmpty(key), StringUtilities.trimOrEmpty(value));
                }
            }

            // Stores the last section, which no later header will close.
            if (!StringUtils.isBlank(sectionName)) {
                dictionary.put(sectionName, section);
            }

            Set<String> sectionKeys = dictionary.keySet();
            for (String key : sectionKeys) {
                // Without a Colors section, colors stays null for non-blank CSS.
                if (key.equals("Colors")) {
                    colors = dictionary.get(key);
                }
            }
        }

        private Map<String, String> colors;

        /**
         * The color definitions in the Colors section of the branding settings CSS.
         * @return Color definitions
         */
        public Map<String, String> getColors() { return colors; }
    }
}
