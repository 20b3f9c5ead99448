/*
 * Holds a user's pharmacy settings read from an XML response: three option flags, pickup date
 * display, the preferred pharmacy list and a mailing address. readFromXml walks parser events
 * until XmlUtils reports the terminating tag. It matches element names without regard to case and
 * stores each known value, while unknown elements are skipped. The getters return the parsed
 * values, and isIncludeOwningPharmacy also checks a session feature.
 */
package epic.mychart.android.library.medications;

import android.text.TextUtils;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MedicationsPharmacySettings implements XmlReadable {
    //<editor-fold desc="Private Variables">
    private ArrayList<Pharmacy> preferredPharmacies;
    private String mailingAddress;
    /**
     * These three flags default to true when their element is absent, while integratedOnly
     * defaults to false.
     */
    private boolean allowFreeText = true;
    private boolean includeOwningPharmacy = true;
    private boolean showPickupDateTime = true;
    private boolean integratedOnly;
    //</editor-fold>

    //<editor-fold desc="XmlReadable Interface Methods">
    @Override

    public void readFromXml(XmlPullParser parser, String terminatingTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.continueReading(parser, eventType, terminatingTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String val = XmlUtils.getElementName(parser);
                // Lowercasing with Locale.US makes "AllowFreeTextPharmacy" match the same way on
                // every device locale.
                switch (val.toLowerCase(Locale.US)) {
                    case "allowfreetextpharmacy": {
                        // Boolean.parseBoolean gives true only for "true" in any case, so empty or
                        // other text sets the flag to false.
                        allowFreeText = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "includeowningpharmacy": {
                        includeOwningPharmacy = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "preferredpharmacies": {
                        preferredPharmacies = XmlUtils.readList(parser, "Pharmacy", "PreferredPharmacies", Pharmacy.class).getList();
                        break;
                    }
                    case "mailingaddress": {
                        // Each address line is collected and then joined with newlines, so ["1
                        // Main St", "Town"] becomes "1 Main St\nTown". If the element never
                        // appears, the address stays null.
                        ArrayList<String> lines = new ArrayList<>();
                        XmlUtils.readStringList(parser, eventType, lines, "MailingAddress");
                        this.mailingAddress = TextUtils.join("\n", lines);
                        break;
                    }
                    case "showpickupdatetime": {
                        showPickupDateTime = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "integratedonly": {
                        integratedOnly = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                }
            }

            eventType = parser.next();
        }

        // After parsing, the pharmacy list is never null, even when the response had no
        // PreferredPharmacies element.
        if (preferredPharmacies == null) {
            preferredPharmacies = new ArrayList<>(0);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Getters">
    public String getMailingAddress() {
        return mailingAddress;
    }

    public ArrayList<Pharmacy> getPreferredPharmacies() {
        return preferredPharmacies;
    }

    public boolean isShowPickupDateTime() {
        return showPickupDateTime;
    }

    public boolean isIntegratedOnly() {
        return integratedOnly;
    }

    public boolean isAllowFreeText() {
        return allowFreeText;
    }

    public boolean isIncludeOwningPharmacy() {
        // When the session has the 2018 pharmacy filtering feature, this returns false whatever
        // the XML said. With the parsed value true and the feature on, the result is false.
        boolean has2018Filtering = Session.hasFeature2018(AuthenticateResponse.Available2018Features.PHARMACY_FILTERING);
        return includeOwningPharmacy && !has2018Filtering;
    }
    //</editor-fold>
}
