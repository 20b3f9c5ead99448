/*
 * Parses an InfoBanner element into short and long localized texts, an optional linked Feature and
 * a warning flag. Each nested element goes to LocalizedStringList or Feature2, and anything else
 * is skipped through LoginConfigurationFile.skip.
 */
package com.brivitra.patientengagement.authentication.login.models.config;

import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InfoBanner {
    private Feature2 feature;
    private LocalizedStringList longText;
    private LocalizedStringList shortText;
    private boolean warningBanner;

    public Feature2 getFeature() {
        return feature;
    }

    public LocalizedStringList getLongText() {
        return longText;
    }

    public LocalizedStringList getShortText() {
        return shortText;
    }

    public boolean isWarningBanner() {
        return warningBanner;
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "InfoBanner");

        // Each branch must leave the parser on the child's closing tag. Otherwise the next END_TAG
        // seen here would be the child's, and the loop would stop before the banner ends.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equalsIgnoreCase("ShortText")) {
                shortText = new LocalizedStringList("ShortText");
                shortText.parse(parser);
            } else if (name.equalsIgnoreCase("LongText")) {
                longText = new LocalizedStringList("LongText");
                longText.parse(parser);
            } else if (name.equalsIgnoreCase("Feature")) {
                feature = new Feature2();
                feature.parse(parser);
            } else if (name.equalsIgnoreCase("IsWarningBanner")) {
                // Boolean.parseBoolean gives true only for the text true in any letter case, so an
                // empty or misspelled value leaves this a non-warning banner, as does a missing
                // element.
                warningBanner = Boolean.parseBoolean(LoginConfigurationFile.getNextText(parser, "IsWarningBanner"));
            } else {
                LoginConfigurationFile.skip(parser);
            }
        }
    }
}
