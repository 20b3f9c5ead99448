package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import org.melledex.myeisenhower.AppDriver;
import stubs.shadows.ShadowPdfRenderer;

/** The billing jobs, signed in as jdoe against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobTest {

    /**
     * Every test starts signed in, so each screen below opens with a session already in place.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.signIn();
    }

    /** Billing as the home screen opens it for Jane. */
    static Activity openAccounts() throws Exception {
        // A null intent means billing is not offered for the signed-in account; failing here gives
        // that message instead of an error inside the launch.
        Intent intent = BillingUtils.getBillingIntent(RuntimeEnvironment.getApplication(), 0);
        assertNotNull("no billing for Jane", intent);
        return AppDriver.launch(BillingActivity.class, intent);
    }

    @Test
    public void accountsShowTheirBalances() throws Exception {
        Activity accounts = openAccounts();
        String text = AppDriver.screen(accounts);
        assertTrue(text, text.contains("$125.40") && text.contains("Example Health"));
        // the balance is drawn dark on the light row, not white on white
        int color = ((android.widget.TextView) AppDriver.find(accounts.getWindow().getDecorView(), "$125.40")).getCurrentTextColor();
        // Color.luminance runs from 0 to 1, so an alpha of 255 and a value under 0.5 mean an
        // opaque dark colour. The hex string shows the actual colour if the check fails.
        assertTrue(Integer.toHexString(color), android.graphics.Color.alpha(color) == 255 && android.graphics.Color.luminance(color) < 0.5f);
    }

    @Test
    public void anAccountOpensItsDetails() throws Exception {
        Activity accounts = openAccounts();
        assertTrue(AppDriver.tap(accounts, "$125.40"));
        // Waits up to 5000 ms for the screen the tap started.
        Activity details = AppDriver.next(5000);
        String text = AppDriver.screen(details);
        assertTrue(text, details instanceof BillingDetailsActivity && text.contains("Jane Doe") && text.contains("$125.40"));
        // the amount due is drawn in a colour one sees (not transparent)
        int color = ((android.widget.TextView) details.findViewById(epic.mychart.android.library.R.id.wp_billingaccountdetails_payamount)).getCurrentTextColor();
        // An alpha of 255 is fully opaque; any lower value would let the row show through the
        // amount.
        assertEquals(Integer.toHexString(color), 255, android.graphics.Color.alpha(color));
    }

    /** Accounts, then the first account's details. */
    static Activity openDetails() throws Exception {
        Activity accounts = openAccounts();
        assertTrue(AppDriver.tap(accounts, "$125.40"));
        return AppDriver.next(5000);
    }

    @Test
    public void recentPaymentsListThePayments() throws Exception {
        Activity details = openDetails();
        assertTrue(AppDriver.tap(details, "Recent payments"));
        Activity payments = AppDriver.next(5000);
        String text = AppDriver.screen(payments);
        assertTrue(text, payments instanceof RecentPaymentsActivity && text.contains("$60.00") && text.contains("Visa ending 1111"));
    }

    /**
     * The account's statements, and the first one opened in the PDF statement viewer, which shows
     * its page. (Robolectric has no PDF renderer: ShadowPdfRenderer reads the served PDF's pages.)
     */
    @Test
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
    public void statementsOpenInThePdfViewer() throws Exception {
        Activity details = openDetails();
        assertTrue(AppDriver.tap(details, "Recent statements"));
        Activity statements = AppDriver.next(5000);
        String text = AppDriver.waitForText(statements, "$60.00", 5000);
        assertTrue(text, text.contains("$125.40") && text.contains("$60.00"));
        ListView list = statements.findViewById(epic.mychart.android.library.R.id.RecentStatments_HeaderList);
        // getChildAt returns a row only once the list has laid out its rows, which the wait for
        // "$60.00" above allows. The click goes through the list's own item handling at position
        // 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity pdf = AppDriver.next(5000);
        // The viewer renders its page after it opens, so the page counter is read only after this
        // wait.
        AppDriver.settle(2000);
        String page = AppDriver.screen(pdf);
        assertTrue(page, pdf instanceof BillingStatementPdfActivity && page.contains("Page 1 of 1"));
    }

    /**
     * Paying the second account's bill with a new card: a card number that fails the card check and
     * an amount of nothing are refused with their messages; a Mastercard number pasted with its
     * spaces is shown in dashed blocks, $50.00 on it goes through, and
     * the account's recent payments then list it as the server recorded it.
     */
    @Test
    public void payABillWithANewCard() throws Exception {
        Activity accounts = openAccounts();
        // The second account is picked by its balance.
        assertTrue(AppDriver.tap(accounts, "$80.00"));
        Activity details = AppDriver.next(5000);
        assertTrue(AppDriver.tap(details, "Pay bill"));
        // Peek, not get: the intent stays queued for AppDriver.next, and is kept so the payment's
        // result can be handed back to the details screen later.
        Intent payIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity pay = AppDriver.next(5000);
        pay.findViewById(epic.mychart.android.library.R.id.wp_billpayment_addnewcardbutton).performClick();
        // Kept for the same reason, so the card screen's result can be passed to the pay screen.
        Intent cardIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity card = AppDriver.next(5000);
        EditText number = card.findViewById(epic.mychart.android.library.R.id.wp_newcard_txtcardnumber);
        ((EditText) card.findViewById(epic.mychart.android.library.R.id.wp_newcard_txtcardholdername)).setText("Jane Doe");
        ((EditText) card.findViewById(epic.mychart.android.library.R.id.wp_newcard_cvv)).setText("123");
        // The number field gets focus before its text is set, as it would when typing.
        shadowOf(card).setCurrentFocus(number);
        number.setText("5555555555554445");
        // This add must be refused. The number differs from the accepted one only in its last
        // digit, so the digit check, not the length, refuses it. The error is read before the next
        // setText replaces the number.
        card.findViewById(epic.mychart.android.library.R.id.wp_newcard_addbutton).performClick();
        String numberError = String.valueOf(number.getError());
        number.setText("5555 5555 5555 4444"); // pasted with its spaces
        // Read straight after setting, so this is how the field formats the pasted text:
        // four-digit blocks joined by dashes.
        String shownNumber = number.getText().toString();
        card.findViewById(epic.mychart.android.library.R.id.wp_newcard_addbutton).performClick();
        // The card screen is never run for a result here, so its result is passed to the pay
        // screen by hand.
        shadowOf(pay).receiveResult(cardIntent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        Spinner amounts = pay.findViewById(epic.mychart.android.library.R.id.wp_billpayment_paymentamountselection);
        amounts.setSelection(amounts.getCount() - 1); // "Other amount"
        AppDriver.settle(500);
        EditText amount = pay.findViewById(epic.mychart.android.library.R.id.wp_billpayment_txtpaymentamount);
        // An amount of zero must be refused with its message.
        amount.setText("0");
        pay.findViewById(epic.mychart.android.library.R.id.wp_billpayment_makepaymentbutton).performClick();
        String amountError = String.valueOf(amount.getError());
        // The field reads cents: 5000 is $50.00, the amount the payments list is checked for.
        amount.setText("5000");
        // This click opens a confirmation dialog, and its positive button sends the payment.
        pay.findViewById(epic.mychart.android.library.R.id.wp_billpayment_makepaymentbutton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(3000);
        // Get, not peek: this takes the confirmation off the queue, so a later AppDriver.next
        // cannot return it.
        Intent confirmation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Handing the pay screen's result to the details screen is what makes the details show the
        // new payment.
        shadowOf(details).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        AppDriver.settle(2000);
        // Clears any starts still queued, so AppDriver.next below returns the recent payments
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // the second account is a hospital account; its details now give this payment as the last one
        String detailsText = AppDriver.screen(details);
        assertTrue(AppDriver.tap(details, "Recent payments"));
        String payments = AppDriver.screen(AppDriver.next(5000));
        // All four values are joined into one assertEquals, so a failure shows every one of them
        // at once.
        assertEquals("The card number is not valid.|5555-5555-5555-4444|Enter a valid amount.|" + PaymentConfirmationActivity.class.getName(),
                numberError + "|" + shownNumber + "|" + amountError + "|" + confirmation.getComponent().getClassName());
        assertTrue(payments, payments.contains("$50.00") && payments.contains("Mastercard ending 4444"));
        assertTrue(detailsText, detailsText.contains("Hospital billing") && detailsText.contains("$50.00"));
    }

    /** The web bill payment page asks whether the wallet can pay: the stand-in wallet is not ready, so the page hears not supported. */
    @Test
    public void payWithWalletAnswersNotReady() throws Exception {
        Activity accounts = openAccounts();
        android.widget.ListView list = accounts.findViewById(epic.mychart.android.library.R.id.BillingAccounts_AccountsHeaderList);
        BillSummary bill = (BillSummary) list.getAdapter().getItem(0);
        Activity pay = AppDriver.launch(WebBillPaymentActivity.class, WebBillPaymentActivity.newBillPaymentIntent(accounts, bill));
        android.webkit.WebView web = AppDriver.webView(pay);
        ((epic.mychart.android.library.webapp.WebViewBridge) shadowOf(web).getJavascriptInterface("Android")).checkDigitalWalletSupport();
        // The bridge answers asynchronously, so the script is read only after this wait.
        AppDriver.settle(1000);
        // The answer reaches the page as a script loaded as a URL, so the last loaded URL holds
        // it.
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script, script.contains("digitalWallet: 2, isSupported: false"));
    }

    /** Paperless sign-up from the accounts screen: the server keeps Jane signed up. */
    @Test
    public void paperlessSignUpIsKeptByTheServer() throws Exception {
        Activity accounts = openAccounts();
        accounts.findViewById(epic.mychart.android.library.R.id.BillingAccounts_PaperlessSignup).performClick();
        Activity signup = AppDriver.next(5000);
        ((android.widget.CheckBox) signup.findViewById(epic.mychart.android.library.R.id.PaperlessBilling_TermsAndConditions)).setChecked(true);
        signup.findViewById(epic.mychart.android.library.R.id.PaperlessSignup_SignupButton).performClick();
        AppDriver.settle(2000);
        // Store.object is private, so it is reached by reflection. The billing object is keyed by
        // patient id, and "p1" is the signed-in patient.
        java.lang.reflect.Method billing = stubs.server.Store.class.getDeclaredMethod("object", String.class);
        billing.setAccessible(true);
        com.google.gson.JsonObject jane = ((com.google.gson.JsonObject) billing.invoke(AppDriver.server.store(), "billing")).getAsJsonObject("p1");
        assertTrue(AppDriver.screen(signup), jane.get("paperless").getAsBoolean());
    }
}
