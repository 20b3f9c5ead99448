/*
 * Parses small server XML fragments with XmlUtils.parse, which takes the text, the root element
 * name and the model class, and checks the resulting models. It covers address formatting, a zoned
 * server date, and alert types given by code or by name. It also checks the access result of the
 * alerts API when there is no session.
 */
package epic.mychart.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.NoEmailOnFileAlert;
import epic.mychart.android.library.api.alerts.WPAPIAlerts;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.sharedmodel.Address;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base rules of the library: server XML into shared models, server dates, feature access, alert types. */
@RunWith(RobolectricTestRunner.class)
public class LibraryBaseRulesTest {

    @Test
    public void addressXmlFromServerIsReadIntoTheModel() {
        Address address = XmlUtils.parse("<Address><Lines><string>1 Main St</string></Lines>"
                + "<City>MADISON</City><State><Name>WI</Name></State><ZIP>53703</ZIP></Address>", "Address", Address.class);
        // The lines come first, then "City, State ZIP" on a new line. The city arrives in capitals
        // and comes out with only its first letter upper case, while state and ZIP stay as sent.
        assertEquals("1 Main St\nMadison, WI 53703", address.toString());
    }

    @Test
    public void serverDateWithZoneIsReadAsThatInstant() {
        OrganizationInfo org = XmlUtils.parse("<OrganizationInfo><OrganizationName>Clinic</OrganizationName>"
                + "<LastRefreshDate>2024-03-05T10:20:30Z</LastRefreshDate></OrganizationInfo>", "OrganizationInfo", OrganizationInfo.class);
        // The trailing Z makes the text a UTC time, so the millisecond value is fixed and does not
        // depend on the device zone.
        assertEquals(1709634030000L, org.getLastRefreshDate().getTime());
    }

    @Test
    public void featureAccessWithoutSessionIsNotAuthenticated() {
        // A null session gives NOT_AUTHENTICATED rather than an error.
        assertEquals(WPAccessResult.NOT_AUTHENTICATED, WPAPIAlerts.accessResultForAlerts(null));
    }

    @Test
    public void numericAlertTypeCodeChoosesItsAlertModel() {
        DummyAlert dummy = XmlUtils.parse("<Alert><Type>2</Type><Count>1</Count></Alert>", "Alert", DummyAlert.class);
        // The numeric code 2 maps to NO_EMAIL_ON_FILE.
        assertEquals(AlertType.NO_EMAIL_ON_FILE, dummy.getAlertType());
        // The type also builds the matching alert model from a context and the parsed alert.
        assertTrue(dummy.getAlertType().createAlert(RuntimeEnvironment.getApplication(), dummy) instanceof NoEmailOnFileAlert);
    }

    @Test
    public void alertTypeNameIsReadInThe2010ServiceNamespace() {
        // Type holds a name padded with spaces, not a number, inside a default namespace; it still
        // resolves, so the spaces are ignored and the namespace is accepted.
        DummyAlert dummy = XmlUtils.parse("<Alert xmlns=\"urn:Epic-com:MyChartMobile.2010.Services\">"
                + "<Type> PasswordExpire </Type></Alert>", "Alert", DummyAlert.class);
        assertEquals(AlertType.PASSWORD_EXPIRE, dummy.getAlertType());
    }
}
