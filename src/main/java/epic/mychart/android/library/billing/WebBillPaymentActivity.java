/*
 * Hosts a web payment workflow for three payment contexts: bill payment, visit payment and
 * prescription refill. Each static factory stores the context's int value under "BillingMode" and
 * the web parameters under "ExtraParameters". readIntentExtras reads both back, picks the page
 * title and starts the web session in the context's web mode. When the workflow finishes, the same
 * context decides what goes back to the caller: a flag for visit and bill payments, or the chosen
 * card for a refill.
 */
package epic.mychart.android.library.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.webapp.Parameter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Set;

public class WebBillPaymentActivity extends JavaScriptWebViewActivity {

    /**
     * Set in readIntentExtras from the "BillingMode" extra and read again when the workflow
     * completes, so it decides both the page shown and the result returned.
     */
    private BillingUtils.PaymentContext paymentContext;

    public static Intent newVisitPaymentIntent(Context context, String csn) {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra("BillingMode", BillingUtils.PaymentContext.VISIT_PAYMENT.getValue());
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("csn", csn));
        intent.putParcelableArrayListExtra("ExtraParameters", parameters);
        return intent;
    }

    public static Intent newBillPaymentIntent(Context context, BillSummary billSummary) {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra("BillingMode", BillingUtils.PaymentContext.BILL_PAYMENT.getValue());
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("id", billSummary.getAccount().getId()));
        // The context parameter is the account type's value plus one. For example, a getValue() of
        // 0 is sent as "1".
        parameters.add(new Parameter("context", String.valueOf(billSummary.getBillingAccountType().getValue() + 1)));
        intent.putParcelableArrayListExtra("ExtraParameters", parameters);
        return intent;
    }

    public static Intent newRxRefillIntent(Context context, String departmentId, String visitProviderId) {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra("BillingMode", BillingUtils.PaymentContext.RX_REFILL.getValue());
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("deptid", departmentId));
        parameters.add(new Parameter("evpid", visitProviderId));
        intent.putParcelableArrayListExtra("ExtraParameters", parameters);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);
        ArrayList<Parameter> extraParameters = new ArrayList<>();

        // Determine the payment context
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // PaymentContext.valueOf turns the stored int back into a context, reversing the
            // getValue call made in the factory methods.
            paymentContext = BillingUtils.PaymentContext.valueOf(getIntent().getExtras().getInt("BillingMode"));
        }

        // Bill and visit payments share the billing payment title. Refills take their title from a
        // CustomStrings lookup.
        switch (paymentContext) {
            case BILL_PAYMENT:
                pageTitle = getString(R.string.wp_billing_billpaymenttitle);
                break;
            case VISIT_PAYMENT:
                pageTitle = getString(R.string.wp_billing_billpaymenttitle);
                break;
            case RX_REFILL:
                pageTitle = CustomStrings.lookupString(this, CustomStrings.StringType.RX_REFILL_BILLING_PAYMENT_TITLE);
                break;
            default:
                break;
        }

        // Replaces the empty list created above with the list the factory method stored.
        extraParameters = intent.getParcelableArrayListExtra("ExtraParameters");

        startWebSession(paymentContext.getWebMode(), extraParameters, true);
    }

    @Override
    protected void prepareContent() {
        this.setTitle(pageTitle);
    }

    @Override
    protected boolean openPdfFragment(Uri pdfUri) {
        // For a PDF link whose mode is "accountsummary" in any case, when the billing component is
        // disabled, the activity asks to close and returns false. The superclass is not asked to
        // open that link. Every other link goes to the superclass.
        if (pdfUri.getQueryParameterNames().contains("mode") && pdfUri.getQueryParameter("mode") != null) {
            final String mode = pdfUri.getQueryParameter("mode").toLowerCase();
            final boolean billingEnabled = BillingUtils.isBillingComponentEnabled();

            if (!billingEnabled && mode.equalsIgnoreCase("accountsummary")) {
                onCloseRequested();
                return false;
            }
        }
        return super.openPdfFragment(pdfUri);
    }

    @Override
    protected void onWorkflowComplete(Uri uri) {
        super.onWorkflowComplete(uri);

        // Visit payments report through setActivityResult with "CopayPaymentMade". Bill payments
        // use setResult with code 101 and "AccountPaymentMade". Refills set no result here.
        if (paymentContext == BillingUtils.PaymentContext.VISIT_PAYMENT) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("CopayPaymentMade", true);
            setActivityResult(true, returnIntent);
        } else if (paymentContext == BillingUtils.PaymentContext.BILL_PAYMENT) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("AccountPaymentMade", true);
            setResult(101, returnIntent);
        }
    }

    @Override
    protected void onWorkflowCompleteAndClose(Uri uri) {
        Set<String> params = uri.getQueryParameterNames();

        // Only refill workflows set a result here, and only when the URI has a "success"
        // parameter. A value of "true" in any case, together with an evpid parameter, builds a
        // CreditCard from the brand, evpid, expmm, expyy and name parameters.
        if (paymentContext == BillingUtils.PaymentContext.RX_REFILL) {
            if (params.contains("success")) {
                String paymentSuccessState = uri.getQueryParameter("success");

                if (paymentSuccessState.equalsIgnoreCase("true")) {
                    if (params.contains("evpid")) {
                        CreditCard selectedCard = new CreditCard();
                        Category brand = new Category();
                        brand.setId(uri.getQueryParameter("brand"));
                        selectedCard.setBrand(brand);
                        // Integer.parseInt throws NumberFormatException if evpid is not a whole
                        // number.
                        selectedCard.setPaymentCardId(Integer.parseInt(uri.getQueryParameter("evpid")));
                        selectedCard.setExpirationMonth(uri.getQueryParameter("expmm"));
                        selectedCard.setExpirationYear(uri.getQueryParameter("expyy"));
                        try {
                            // The holder name is URL-decoded as UTF-8. If decoding throws, a
                            // server error is shown and the card is still returned, without a
                            // holder name.
                            selectedCard.setCardHolderName(URLDecoder.decode(uri.getQueryParameter("name"), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            showServerError();
                        }

                        // The launching intent is reused as the result, so its original extras go
                        // back along with success and SelectedCard.
                        Intent intent = getIntent();
                        intent.putExtra("success", true);
                        intent.putExtra("SelectedCard", selectedCard);
                        setResult(Activity.RESULT_OK, intent);
                    }
                } else {
                    // Any success value other than "true" returns success=false. A "true" value
                    // without evpid sets no result at all.
                    Intent intent = getIntent();
                    intent.putExtra("success", false);
                    setResult(Activity.RESULT_OK, intent);
                }
            }
        }
        // Reached on every path that does not throw, so the web session is ended whatever the
        // context.
        webLogout();
    }
}
