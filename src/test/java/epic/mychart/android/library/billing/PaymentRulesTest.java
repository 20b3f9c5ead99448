package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import epic.mychart.android.library.utilities.LuhnValidator;
import epic.mychart.android.library.utilities.XmlUtils;

/** The payment rules of the billing code: the card number check, and a bill's balance and amount to pay as read from the server. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    @Test
    public void cardNumberCheck() {
        assertTrue(LuhnValidator.isValidLuhn("4111111111111111"));
        // Dashes and spaces inside the number are accepted, and the 15-digit number is checked
        // too.
        assertTrue(LuhnValidator.isValidLuhn("5555-5555-5555-4444"));
        assertTrue(LuhnValidator.isValidLuhn("3782 822463 10005"));
        // Changing only the last digit breaks the checksum.
        assertFalse(LuhnValidator.isValidLuhn("4111111111111112"));
        assertFalse(LuhnValidator.isValidLuhn("5555-5555-5555-4445"));
    }

    private static BillSummary bill(String elements) {
        return XmlUtils.parseFromXml("<BillSummary>" + elements + "</BillSummary>", "BillSummary", BillSummary.class);
    }

    @Test
    public void balanceAndAmountToPay() {
        // the balance alone is what is paid
        BillSummary plain = bill("<OutstandingBalance>125.40</OutstandingBalance>");
        assertEquals(new BigDecimal("125.40"), plain.getPayableAmount());
        assertTrue(plain.hasPositiveBalance() && plain.isPayableMatchingBalance());
        // an amount due named by the server comes before the balance and a payment plan's amount
        BillSummary due = bill("<OutstandingBalance>125.40</OutstandingBalance><PaymentPlan><AmountDue>25.00</AmountDue></PaymentPlan><AmountDue>40.00</AmountDue>");
        // The top-level 40.00 wins over the plan's 25.00 and the balance of 125.40.
        assertEquals(new BigDecimal("40.00"), due.getPayableAmount());
        assertFalse(due.isPayableMatchingBalance());
        // else the payment plan's amount due
        assertEquals(new BigDecimal("25.00"), bill("<OutstandingBalance>300.00</OutstandingBalance><PaymentPlan><AmountDue>25.00</AmountDue></PaymentPlan>").getPayableAmount());
        // nothing owed, or a balance that is no number
        assertFalse(bill("<OutstandingBalance>0.00</OutstandingBalance>").hasPositiveBalance());
        BillSummary unreadable = bill("<OutstandingBalance>n/a</OutstandingBalance>");
        // A balance that cannot be read as a number gives null rather than an exception.
        assertNull(unreadable.getStatementBalance());
        assertFalse(unreadable.hasPositiveBalance());
    }
}
