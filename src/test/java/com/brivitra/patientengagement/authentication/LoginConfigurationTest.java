/*
 * Feeds a hand-written login configuration document through a pull parser into
 * LoginConfigurationFile.parseXML, then checks the parsed features and info banner. The helper
 * places the parser on the root element before handing it over, so parseXML starts at the
 * LoginConfiguration start tag.
 */
package com.brivitra.patientengagement.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;
import com.brivitra.patientengagement.authentication.login.models.config.Feature2;
import com.brivitra.patientengagement.authentication.login.models.config.InfoBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * The login configuration file the organization serves: elements the app does not know are
 * stepped over, and the fields after them are still read.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginConfigurationTest {

    private static LoginConfigurationFile parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing stays off, so element names are matched exactly as written.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        // nextTag moves to the first start tag. Without it, the parser would still be at
        // START_DOCUMENT when parseXML takes over.
        parser.nextTag();
        LoginConfigurationFile file = new LoginConfigurationFile();
        file.parseXML(parser);
        return file;
    }

    @Test
    public void unknownChildrenAreSkippedAndLaterFieldsRead() throws Exception {
        // Badge and Style stand ahead of fields the assertions read (Uri, IconURL, ShortText,
        // IsWarningBanner). If the parser lost its place at either one, a value checked below
        // would come out missing or wrong.
        LoginConfigurationFile file = parse("<LoginConfiguration>"
                + "<Features>"
                + "<Feature><Badge>new</Badge><Uri>https://example.org/faq</Uri><IconURL>faq.png</IconURL></Feature>"
                + "<Feature><Uri>tel:5551234</Uri></Feature>"
                + "</Features>"
                + "<InfoBanner><Style>plain</Style>"
                + "<ShortText><String><Language>en</Language><Value>Closed today</Value></String></ShortText>"
                + "<IsWarningBanner>true</IsWarningBanner></InfoBanner>"
                + "</LoginConfiguration>");

        Feature2 faq = file.getFeatures().getFeatures().get(0);
        assertEquals("https://example.org/faq", faq.getUri());
        assertEquals("faq.png", faq.getIconUrl());
        // The second Feature has only a Uri. A count of two shows that this sparse entry still
        // becomes its own item.
        assertEquals(2, file.getFeatures().getFeatures().size());
        InfoBanner banner = file.getInfoBanner();
        assertEquals("Closed today", banner.getShortText().getText("en"));
        assertTrue(banner.isWarningBanner());
    }
}
