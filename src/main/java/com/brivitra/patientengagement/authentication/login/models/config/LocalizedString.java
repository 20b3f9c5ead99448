/*
 * Holds one translation of a text, parsed from a String element whose Language, Value and Default
 * children fill the fields. LocalizedStringList collects these and picks among them by language or
 * by the Default flag.
 */
package com.brivitra.patientengagement.authentication.login.models.config;

import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LocalizedString {

    private String language;
    private boolean isDefault;
    private String value;

    public String getLanguage() {
        return language;
    }

    public String getValue() {
        return value;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Children may appear in any order and are matched ignoring case. A repeated child overwrites
     * the earlier value, and a missing Default leaves isDefault false.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "String");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equalsIgnoreCase("Language")) {
                language = LoginConfigurationFile.getNextText(parser, "Language");
            } else if (name.equalsIgnoreCase("Value")) {
                value = LoginConfigurationFile.getNextText(parser, "Value");
            } else if (name.equalsIgnoreCase("Default")) {
                // Only the text true, in any letter case, marks this entry as a default.
                isDefault = Boolean.parseBoolean(LoginConfigurationFile.getNextText(parser, "Default"));
            } else {
                LoginConfigurationFile.skip(parser);
            }
        }
    }

}
