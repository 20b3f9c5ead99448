/*
 * Collects every Feature child of one container element into an ordered list of Feature2 objects,
 * each parsed by Feature2.parse in document order.
 */
package com.brivitra.patientengagement.authentication.login.models.config;

import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeatureList {

    private final List<Feature2> features = new ArrayList<>();
    private final String elementName;

    /**
     * The caller supplies the element name, so the same class can parse containers with different
     * tag names; parse requires the parser to start on that tag.
     */
    public FeatureList(String elementName) {
        this.elementName = elementName;
    }

    public List<Feature2> getFeatures() {
        return features;
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, elementName);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // Only Feature children are kept, so a container with none yields an empty list, never
            // null.
            if (name.equalsIgnoreCase("Feature")) {
                Feature2 feature = new Feature2();
                feature.parse(parser);
                features.add(feature);
            } else {
                LoginConfigurationFile.skip(parser);
            }
        }
    }
}
