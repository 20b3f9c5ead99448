package com.brivitra.patientengagement.authentication.login.models.config;

import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A set of translations for one element, whose tag name is passed in because the same shape
 * appears under Name, ShortText and LongText.
 */
public class LocalizedStringList {
    private final List<LocalizedString> strings;
    private final String elementName;

    public LocalizedStringList(String elementName) {
        this.elementName = elementName;
        strings = new ArrayList<>();
    }

    /**
     * Returns the text for a language if present.
     * If a language is not present then it returns the defaults.
     * If there are no defaults then it returns null.
     *
     * @param language The language code that you want to load the text for.
     * @return The loaded text.
     */
    public String getText(String language) {
        String defaultString = null;

        // The list is created in the constructor and never reassigned, so this check is always
        // true.
        if (strings != null) {
            for (LocalizedString string : strings) {
                // The first language match wins, even if it comes after a default entry. For
                // example, with [en default, es] and "es", the result is the es value.
                if (StringUtils.equalsIgnoreCaseNullSafe(string.getLanguage(), language)) {
                    return string.getValue();
                }

                // If several entries are marked default, the last one before the loop ends is
                // used.
                if (string.isDefault()) {
                    defaultString = string.getValue();
                }
            }
        }

        return defaultString;
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, elementName);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // Entries are kept in document order. That order decides which match and which default
            // getText picks.
            if (name.equalsIgnoreCase("String")) {
                LocalizedString localizedString = new LocalizedString();
                localizedString.parse(parser);
                strings.add(localizedString);
            } else {
                LoginConfigurationFile.skip(parser);
            }
        }
    }

}
