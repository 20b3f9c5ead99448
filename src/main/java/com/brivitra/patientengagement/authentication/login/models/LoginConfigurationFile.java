package com.brivitra.patientengagement.authentication.login.models;

import com.brivitra.patientengagement.authentication.login.models.config.FeatureList;
import com.brivitra.patientengagement.authentication.login.models.config.InfoBanner;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An organization's login configuration XML: the features offered before login, the other login
 * methods, the support links and the information banner. Each part stays null when its element
 * is missing.
 */
public class LoginConfigurationFile {

    private FeatureList features;
    private FeatureList loginMethods;
    private FeatureList supportFeatures;
    private InfoBanner infoBanner;

    public FeatureList getFeatures() {
        return features;
    }

    public FeatureList getLoginMethods() {
        return loginMethods;
    }

    public FeatureList getSupportFeatures() {
        return supportFeatures;
    }

    public InfoBanner getInfoBanner() {
        return infoBanner;
    }

    /**
     * The parser must be on the root start tag. Tag names are matched case-insensitively and
     * unknown elements are skipped.
     */
    public void parseXML(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, null);
        // The loop ends at the first end tag met at this level, which is the root's own. Each
        // child parser must therefore return positioned on its element's end tag. Text and other
        // events between children are passed over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // A repeated element replaces the one read before it.
            if (name.equalsIgnoreCase("Features")) {
                features = new FeatureList(name);
                features.parse(parser);
            } else if (name.equalsIgnoreCase("LoginMethods")) {
                loginMethods = new FeatureList(name);
                loginMethods.parse(parser);
            } else if (name.equalsIgnoreCase("SupportFeatures")) {
                supportFeatures = new FeatureList(name);
                supportFeatures.parse(parser);
            } else if (name.equalsIgnoreCase("InfoBanner")) {
                infoBanner = new InfoBanner();
                infoBanner.parse(parser);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Reads the text of the element the parser is on and leaves the parser on its end tag.
     * An empty element gives "".
     */
    public static String getNextText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        String result = "";
        // An empty element goes straight to its end tag. Otherwise nextTag steps past the text and
        // must land on the end tag, so a child element inside throws XmlPullParserException.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, tagName);
        return result;
    }

    /**
     * Steps over the element the parser is on, with all its children.
     */
    public static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Counts nesting from the current start tag, so it must be called on a START_TAG. For
        // <a><b/></a> depth goes 2, 1, 0, and the parser stops on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
