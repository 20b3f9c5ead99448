package epic.mychart.android.library.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.BillingBalanceDueAlert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.utilities.XmlUtils;

/** Alert texts: the server's alert XML read and built into its alert as the alert load builds it. */
@RunWith(RobolectricTestRunner.class)
public class AlertTextRulesTest {

    /** The alert the server's Alert element (type code, count 1, the options' key/value pairs) builds. */
    private static BaseAlert alert(int type, String... options) {
        StringBuilder xml = new StringBuilder("<Alert><Type>" + type + "</Type><Count>1</Count><Options>");
        // Options come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // options[i + 1].
        for (int i = 0; i < options.length; i += 2) {
            xml.append("<KeyValueOfintstring><Key>").append(options[i]).append("</Key><Value>")
                    .append(options[i + 1]).append("</Value></KeyValueOfintstring>");
        }
        DummyAlert dummy = XmlUtils.parse(xml.append("</Options></Alert>").toString(), "Alert", DummyAlert.class);
        // get(0) needs at least one alert back. An empty result throws IndexOutOfBoundsException
        // instead of failing an assert.
        return AlertUtils.createAlerts(RuntimeEnvironment.getApplication(), Collections.singletonList(dummy)).get(0);
    }

    @Test
    public void upcomingAppointmentAllowingArrivalWithoutADateShowsTheGenericText() {
        // type 20 (upcoming appointments), key 500 (user-initiated arrival allowed), no date
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("You have an upcoming appointment.", alert(20, "500", "1").getDisplayString(context));
    }

    @Test
    public void balanceDueWithOverdueFalseIsNotOverdue() {
        // type 121 (balance due), keys 104 (amount due), 101 (account), 200 (is overdue)
        BaseAlert balance = alert(121, "104", "$25.00", "101", "A100", "200", "false");
        // The cast holds only when type 121 builds a BillingBalanceDueAlert. Any other class fails
        // here with a ClassCastException.
        assertFalse(((BillingBalanceDueAlert) balance).getIsOverdue());
        assertEquals("You have a balance of $25.00 due for account A100.", balance.getDisplayString(RuntimeEnvironment.getApplication()));
    }
}
