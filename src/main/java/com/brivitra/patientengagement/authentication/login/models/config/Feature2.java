/*
 * Reads one Feature XML element into a localized display name, a URI and an icon URL, which
 * callers then read through the getters. Entry copies these values, and FeatureList and InfoBanner
 * call parse on their nested Feature elements.
 */
package com.brivitra.patientengagement.authentication.login.models.config;

import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Feature2 {

    private LocalizedStringList name;
    private String uri;
    private String iconUrl;

    public String getIconUrl() {
        return iconUrl;
    }

    public LocalizedStringList getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Must be called with the parser on a Feature start tag. Child element names are matched
     * ignoring case, unknown children are skipped, and a field whose element is absent stays null.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Feature");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equalsIgnoreCase("Name")) {
                this.name = new LocalizedStringList("Name");
                this.name.parse(parser);
            } else if (name.equalsIgnoreCase("Uri")) {
                uri = LoginConfigurationFile.getNextText(parser, "Uri");
            } else if (name.equalsIgnoreCase("IconURL")) {
                iconUrl = LoginConfigurationFile.getNextText(parser, "IconURL");
            } else {
                LoginConfigurationFile.skip(parser);
            }
        }
    }

}
