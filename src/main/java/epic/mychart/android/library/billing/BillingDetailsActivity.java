/*
 * Shows one billing account's detail screen for the bill passed in the launching intent's
 * "SelectBill" extra, along with the paperless status and cancel permission passed beside it.
 * onSetupActivity reads those extras and the theme colors, prepareContent adds the loading
 * overlay, and showSignIn fetches the bill detail; its callback stores the result and runs
 * loadContent, which binds the header and each card. Taps on the cards go through onClick to
 * payment, recent-payment or statement screens, and onAppResult records what changed on
 * resultIntent. finish then returns that intent so the accounts list can reload or refresh its
 * paperless state.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.util.Arrays;
import java.util.HashSet;

/**
 * A page for viewing the details of a specific bill to the patient.
 */
public class BillingDetailsActivity extends TitledMyChartActivity implements View.OnClickListener {
    /**
     * Taken from billSummary in onSetupActivity; bindAccountHeader reads it without a null check,
     * so a bill must have arrived in the extras.
     */
    private Account account;
    private BillSummary billSummary;
    /**
     * Stays null until the first fetch succeeds; every card binder except the header reads it.
     */
    private BillDetail billDetail;
    private boolean detailsShown;
    private boolean detailsLoaded;
    private View loadingView;
    /**
     * Null when the extra is absent or cannot be parsed, and null makes bindPaperlessCard skip the
     * card entirely.
     */
    private PaperlessStatus paperlessStatus;
    private boolean allowPaperlessCancel;
    /**
     * Set only after a successful paperless result, so finish adds the new status only when it
     * actually changed here.
     */
    private boolean paperlessUpdated;

    /**
     * These three are filled in onSetupActivity and are shared by every card binder for icon size
     * and enabled or disabled tint.
     */
    private int tintColor;
    private int disabledColor;
    private int iconSize;

    /**
     * Holds the intent that launched this screen, so the result also carries the original extras,
     * such as the incoming "PaperlessStatus", unless they are overwritten.
     */
    private Intent resultIntent;

    private void bindAccountHeader() {
        TextView title = findViewById(R.id.wp_billingaccountdetails_title);
        title.setText(account.getPatientName());
        
        TextView serviceArea = findViewById(R.id.wp_billingaccountdetails_servicearea);
        serviceArea.setText(account.getServiceAreaName());

        // A value of 0 means the account type has no label resource, and the type line is then
        // hidden instead of being set to resource 0.
        int accountIdentifier = BillingUtils.getAccountTypeStringRes(billSummary.getBillingAccountType());
        TextView accountType = findViewById(R.id.wp_billingaccountdetails_accounttype);

        if (accountIdentifier!=0) {
            accountType.setText(accountIdentifier);
        }
        else {
            accountType.setVisibility(View.GONE);
        }

        String number = BillingUtils.getAccountNumberText(this.getBaseContext(), account);
        TextView accountnumber = findViewById(R.id.wp_billingaccountdetails_accountnumber);
        accountnumber.setText(number);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            serviceArea.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            accountType.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    /**
     * Display the payment card for the selected bill
     */
    private void bindPaymentCard() {
        // The loaded detail is read through its BillAmount type for the amount helpers.
        BillAmount amount = billDetail;
        // make sure the data is valid
        if (amount == null) {
            // With no detail the payment and outstanding cards keep the visibility given by the
            // layout.
            return;
        }

        View paymentCard = findViewById(R.id.wp_billingaccountdetails_paycard);
        // The pay card and its button frame get this activity as their click listener only when
        // payments are accepted; onClick treats both ids the same.
        if (billSummary.isAcceptPayment()) {
            TextView payamount = paymentCard.findViewById(R.id.wp_billingaccountdetails_payamount);
            payamount.setText(SessionUtil.formatCurrency(amount.getPayableAmount()));
            int summaryColor = BillingUtils.getAccountSummaryColor(this, amount);
            payamount.setTextColor(summaryColor);

            // set the payment string
            TextView paytext = paymentCard.findViewById(R.id.wp_billingaccountdetails_paytext);
            paytext.setText(BillingUtils.getAccountSummaryText(this.getBaseContext(), amount));

            TextView payButtonTV = paymentCard.findViewById(R.id.BillingAccountDetails_PayButtonText);
            // The icon is chosen by locale, US or world, and tinted with the theme tint, since
            // paying is enabled in this branch.
            ThemeUiUtil.applyIconTint(this, payButtonTV, LocaleUtil.isUsLocale() ? R.drawable.wp_icon_pay_copay : R.drawable.wp_icon_pay_copay_world, iconSize, tintColor);

            paymentCard.setOnClickListener(this);
            (paymentCard.findViewById(R.id.wp_billingaccountdetails_paybuttonframe)).setOnClickListener(this);
            paymentCard.setVisibility(View.VISIBLE);
        } else {
            paymentCard.setVisibility(View.GONE);
        }

        // Outstanding balance card
        View outstandingCard = findViewById(R.id.wp_billingaccountdetails_outstandingcard);
        // The outstanding statement balance is shown whether or not payment is accepted.
        outstandingCard.setVisibility(View.VISIBLE);
        TextView outstandingamount = findViewById(R.id.wp_billingaccountdetails_outstandingamount);
        outstandingamount.setText(SessionUtil.formatCurrency(amount.getStatementBalance()));
    }

    /**
     * Show the recent payment card even if there isn't a recent payment
     */
    private void bindPastPaymentCard() {
        View pastcard = findViewById(R.id.wp_billingaccountdetails_pastpaymentcard);
        // The card is made visible first, and the security check below hides it again when the
        // user lacks access.
        pastcard.setVisibility(View.VISIBLE);

        TextView paypasttv = pastcard.findViewById(R.id.wp_billingaccountdetails_pastpaymentamount);
        TextView pastTV = pastcard.findViewById(R.id.wp_billingaccountdetails_pastpaymenttext);
        View pastCardButton = pastcard.findViewById(R.id.wp_billingaccountdetails_pastpaymentbuttonframe);
        TextView pastCardButtonTextView = pastcard.findViewById(R.id.wp_billingaccountdetails_pastpaymentbuttontext);
        if (Session.hasAccessForCurrent("ACCOUNTRECENTPAYMENTS")) {
            ServerListResult<RecentPayment> payments = billDetail.getRecentPayments();
            pastcard.setVisibility(View.VISIBLE);
            int iconResource = LocaleUtil.isUsLocale() ? R.drawable.wp_icon_payments: R.drawable.wp_icon_payments_world;
            // With no recent payments the card and button are disabled, get no click listener, and
            // show a placeholder amount with the disabled tint.
            if (payments == null || payments.getList().size() <= 0) {
                int textColor = AndroidCompat.getColor(this, R.color.wp_general_dark_text_color);
                paypasttv.setText(R.string.wp_billing_accountsummarynoamount);
                paypasttv.setTextColor(textColor);
                pastTV.setText(R.string.wp_billing_accountdetailsnorecentpayments);
                ThemeUiUtil.applyIconTint(this, pastCardButtonTextView, iconResource, iconSize, disabledColor);
                pastCardButton.setEnabled(false);
                pastcard.setEnabled(false);
            } else {
                pastCardButton.setEnabled(true);
                pastcard.setEnabled(true);
                paypasttv.setVisibility(View.VISIBLE);
                // The amount and date both come from the first entry of the list; for example, a
                // first entry of 25.00 gives that currency text and "last payment" text with its
                // date.
                paypasttv.setText(SessionUtil.formatCurrency(payments.getList().get(0).getAmount()));
                pastTV.setText(this.getString(R.string.wp_billing_accountlastrecentpayment, DateUtil.formatDate(this.getBaseContext(), payments.getList().get(0).getDate(), DateUtil.DateFormatType.DATE)));
                
                ThemeUiUtil.applyIconTint(this, pastCardButtonTextView, iconResource, iconSize, tintColor);
                pastCardButton.setOnClickListener(this);
                pastcard.setOnClickListener(this);
            }
        } else {
            pastcard.setVisibility(View.GONE);
        }
    }

    /**
     * Show the statement card
     */
    private void bindStatementCard() {
        // Statements may be null, and that case is handled like an empty list.
        ServerListResult<Statement> statements = billDetail.getStatements();
        View statementsCard = findViewById(R.id.wp_billingaccountdetails_statementcard);

        TextView amountTextView = statementsCard.findViewById(R.id.wp_billingaccountdetails_statementamount);
        TextView textView = statementsCard.findViewById(R.id.wp_billingaccountdetails_statementtext);
        View statementButtonFrame = statementsCard.findViewById(R.id.wp_billingaccountdetails_statementbuttonframe);
        TextView accountDetailternsTextView = statementsCard.findViewById(R.id.BillingAccountDetails_StatementButtonText);

        // only show the card when recent statements are enabled
        if (billDetail.isRecentStatementsEnabled()) {
            statementsCard.setVisibility(View.VISIBLE);
            amountTextView.setVisibility(View.VISIBLE);
            // With at least one statement, the first one's balance and date are shown and both the
            // card and its button open the statements screen.
            if (statements != null && statements.getList().size() > 0) {
                statementButtonFrame.setEnabled(true);
                statementsCard.setEnabled(true);
                amountTextView.setText(SessionUtil.formatCurrency(statements.getList().get(0).getBalance()));
                statementButtonFrame.setOnClickListener(this);
                statementsCard.setOnClickListener(this);
                textView.setText(this.getString(R.string.wp_billing_accountlaststatementdate, DateUtil.formatDate(this.getBaseContext(), statements.getList().get(0).getDate(), DateUtil.DateFormatType.DATE)));
                ThemeUiUtil.applyIconTint(this, accountDetailternsTextView, R.drawable.wp_icon_statements, iconSize, tintColor);
            } else {
                int textColor = AndroidCompat.getColor(this, R.color.wp_general_dark_text_color);
                amountTextView.setText(R.string.wp_billing_accountsummarynoamount);
                amountTextView.setTextColor(textColor);

                // When statements exist that cannot be viewed in the app, the card stays clickable
                // so onClick can show an explanation message, though the icon still uses the
                // disabled tint.
                if (billDetail.isUnviewableStatementsAvailable()) {
                    textView.setText(R.string.wp_billing_accountdetailswebstatements);
                    statementButtonFrame.setOnClickListener(this);
                    statementsCard.setOnClickListener(this);
                } else {
                    statementsCard.setEnabled(false);
                    statementButtonFrame.setEnabled(false);
                    textView.setText(R.string.wp_billing_accountdetailsnostatements);
                }
                ThemeUiUtil.applyIconTint(this, accountDetailternsTextView, R.drawable.wp_icon_statements, iconSize, disabledColor);
            }
        } else {
            statementsCard.setVisibility(View.GONE);
        }
    }


    @Override
    protected void loadContent() {
        // Called again after each fetch and after a payment, so each binder sets visibility and
        // text on every run instead of assuming a fresh layout.
        loadingView.setVisibility(View.GONE);
        bindAccountHeader();
        bindPaymentCard();
        bindPaperlessCard();
        bindStatementCard();
        bindPastPaymentCard();
        // hasSession reports this flag, while isSessionRequired reports detailsShown, which the
        // fetch callback sets only after loadContent returns.
        detailsLoaded = true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_bil_account_details;
    }

    @Override
    protected void saveState(Bundle info) {}

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {}

    @Override
    protected void showSignIn() {
        // The first load does not force a refresh; only a completed payment passes true.
        fetchBillDetail(false);
    }

    private BillingWebRequests.BillDetailCallback detailCallback = new BillingWebRequests.BillDetailCallback() {
        @Override
        public void onBillDetailError(ServerResponse response) {handleErrorResult(response, true);}
        @Override
        public void onBillDetailLoaded(BillDetail result) {
            // The detail is stored before loadContent, because every card binder reads billDetail.
            billDetail = result;
            loadContent();
            detailsShown = true;
        }
    };

    private void fetchBillDetail(boolean forceLoad) {
        // The request is keyed by the account id and the ordinal of the billing account type, so
        // billSummary must be set before this runs.
        BillingWebRequests.requestBillDetail(detailCallback, forceLoad, billSummary.getAccount().getId(), billSummary.getBillingAccountType().ordinal());
    }

    @Override
    protected boolean hasSession() {
        return detailsLoaded;
    }

    @Override
    protected boolean isSessionRequired() {
        return detailsShown;
    }

    /**
     * No data is handed over for restoring, and handleRestoredData refuses anything offered.
     */
    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object data) {
        return false;
    }

    @Override
    public void finish() {
        // The paperless ID is added only after a successful change here; otherwise the original
        // extra comes back, and the accounts list compares it with its own status and changes
        // nothing.
        if(paperlessUpdated) {
            resultIntent.putExtra("PaperlessStatus", paperlessStatus.getID());
        }
        // The result is always RESULT_OK; the caller decides what to do from the extras such as
        // "AccountPaymentMade" and "StatementRead".
        setResult(RESULT_OK, resultIntent);
        super.finish();
    }

    @Override
    protected void prepareContent() {
        // resultIntent is set here, before any activity result can arrive, because onAppResult and
        // finish write into it.
        resultIntent = this.getIntent();
        loadingView = getLayoutInflater().inflate(R.layout.wp_loading_dialog, (ViewGroup) findViewById(R.id.wp_billingaccountdetails_container)).findViewById(R.id.Loading_Container);

        // Sets the title of the activity to Billing Accounts List
        setTitle(BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(this));

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            View rootView = findViewById(R.id.wp_billingaccountdetails_container);
            rootView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * on card or card button press
     * @param v View clicked
     */
    @Override
    public void onClick(View v) {
        // The three checks below are separate ifs, but each id belongs to only one group, so a tap
        // starts at most one action.
        int id = v.getId();

        // Transaction Payment Button
        if (id == R.id.wp_billingaccountdetails_paybuttonframe || id == R.id.wp_billingaccountdetails_paycard) {
            //if has 2017 and mobile optimized web, go to web bill pay
            if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE) &&
                    WebLoginTokens.isMobileOptimizedWebAvailable()){
                // Request code 1 is shared by the web and native payment screens; onAppResult
                // treats result code 101 from either as a completed payment.
                startActivityForResult(WebBillPaymentActivity.newBillPaymentIntent(this, billSummary), 1);
            }
            else{
                Intent intent = new Intent(this, BillPaymentActivity.class);
                intent.putExtra("SelectBill", billSummary);
                startActivityForResult(intent, 1);
            }
        }
        // Past Payment Button
        if (id == R.id.wp_billingaccountdetails_pastpaymentbuttonframe || id == R.id.wp_billingaccountdetails_pastpaymentcard) {
            // Only reached when the card was bound with a non-empty payment list, because the
            // empty case gives it no listener.
            startActivity(RecentPaymentsActivity.createIntent(this, billDetail.getRecentPayments().getList()));
        }
        // Statement Button
        if (id == R.id.wp_billingaccountdetails_statementbuttonframe || id == R.id.wp_billingaccountdetails_statementcard) {
            ServerListResult<Statement> statements = billDetail.getStatements();
            // An empty or missing list falls back to a message when unviewable statements exist;
            // otherwise the tap does nothing.
            if (statements != null && statements.getList().size() > 0) {
                openStatements();
            }
            else if (billDetail.isUnviewableStatementsAvailable()) {
                showMessage(R.string.wp_billing_accountdetailsunviewstatavailable);
            }
        }
    }

    private void openStatements(){
        // Request code 2 returns the ids of statements read there, which onAppResult uses to mark
        // local statements viewed.
        startActivityForResult(RecentStatementActivity.createStatementsIntent(this, billDetail.getStatements().getList(), billDetail.isUnviewableStatementsAvailable()),  2);

    }

    /**
     * hits after a user taps on paperless signup/cancel card
     * @param view view
     */
    public void paperlessClick(View view) {
        // The same screen handles both sign-up and cancel, and its result comes back under request
        // code 3.
        Intent intent = new Intent(this, PaperlessSignupActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Determine the state of the PaperlessCard and bind it
     */
    private void bindPaperlessCard() {
        if (paperlessStatus != null) {
            View paperlesscard = findViewById(R.id.wp_billingaccountdetails_paperlesscard);
            TextView paperlessTitle = paperlesscard.findViewById(R.id.wp_paperlessbilling_title);
            TextView paperlessButtonLabel = paperlesscard.findViewById(R.id.wp_paperlessbilling_text);
            TextView paperlessButton = paperlesscard.findViewById(R.id.wp_paperlessbutton_text);
            paperlessButton.setTextColor(tintColor);
            // Set values for paperless based on state
            if (paperlessStatus == PaperlessStatus.Declined || paperlessStatus == PaperlessStatus.NoResponse) {
                paperlesscard.setVisibility(View.VISIBLE);
                paperlessTitle.setVisibility(View.VISIBLE);
                paperlessTitle.setText(R.string.wp_paperlessbilling_buttonlabel);
                paperlessButtonLabel.setVisibility(View.VISIBLE);
                paperlessButtonLabel.setText(R.string.wp_billing_accountdetailspaperlesssignup);
                paperlessButton.setText(R.string.wp_paperlessbilling_signup_button);
                ThemeUiUtil.applyIconTint(this, paperlessButton, R.drawable.wp_icon_paperless, iconSize, tintColor);
                paperlessButton.setVisibility(View.VISIBLE);
            } else if (paperlessStatus == PaperlessStatus.SignedUp) {
                paperlesscard.setVisibility(View.VISIBLE);
                paperlessTitle.setVisibility(View.VISIBLE);
                paperlessTitle.setText(R.string.wp_billing_accountdetailspaperlesstitle);
                paperlessButtonLabel.setVisibility(View.VISIBLE);
                paperlessButtonLabel.setText(R.string.wp_billing_accountdetailspaperlesscancel);
                if (allowPaperlessCancel) {
                    paperlessButton.setText(R.string.wp_paperlessbilling_cancel_button);
                    ThemeUiUtil.applyIconTint(this, paperlessButton, R.drawable.wp_icon_cancel, iconSize, tintColor);
                    paperlessButton.setVisibility(View.VISIBLE);
                }
                else{
                    paperlessButton.setVisibility(View.GONE);
                }
            }
            // Both the card and its button frame route to paperlessClick, so a tap anywhere on the
            // card opens the paperless screen.
            paperlesscard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    paperlessClick(view);
                }
            });

            findViewById(R.id.wp_paperlessbutton_frame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    paperlessClick(view);
                }
            });
        }
    }

    @Override
    public void onSetupActivity(Bundle savedInstanceState) {
        super.onSetupActivity(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // billSummary stays null when the extra is missing, and account is then left unset as
            // well.
            billSummary = bundle.getParcelable("SelectBill");
            if (billSummary != null) {
                account = billSummary.getAccount();
            }
            try {
                // A status string getEnum cannot parse throws, and the catch turns that into a
                // null status, which hides the paperless card.
                paperlessStatus = PaperlessStatus.getEnum(bundle.getString("PaperlessStatus"));
            } catch (Exception e) {
                paperlessStatus = null;
            }
            // A missing "PaperlessAllowCancel" extra reads as false, so the cancel button is
            // hidden by default.
            allowPaperlessCancel = bundle.getBoolean("PaperlessAllowCancel");
        }

        IPETheme theme = ContextProvider.getTheme();
        // The tint comes from the theme, while disabledColor comes from a fixed color resource.
        tintColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
        disabledColor = AndroidCompat.getColor(this, R.color.wp_DisabledButtonColor);
        iconSize = (int)getResources().getDimension(R.dimen.wp_textview_icon_size);
    }

    @Override
    protected void onAppResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Result code 101 marks a completed payment; the flag tells the accounts list to
            // reload, and the patient alert cache is refreshed because the balance changed.
            if (resultCode == 101) {
                resultIntent.putExtra("AccountPaymentMade", true);
                AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());
                // The forced fetch runs first, then loadContent rebinds with the detail already
                // held; the fetch callback binds again when the new detail arrives.
                fetchBillDetail(true);
                loadContent();
            }
        }
        if (requestCode == 3 && data != null) {
            Bundle bundle = data.getExtras();
            // Only a reported success updates the status; a bad status string is ignored and the
            // old card state remains.
            if (bundle != null && bundle.getBoolean("PaperlessUpdateSuccess")) {
                try {
                    paperlessStatus = PaperlessStatus.getEnum(bundle.getString("PaperlessStatus"));
                    paperlessUpdated = true;
                    bindPaperlessCard();
                } catch(Exception ignore) {}
            }
        }
        if (requestCode == 2 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // The returned array holds the bill numbers read on the statements screen.
                String[] statementArray = bundle.getStringArray("readIDs");

                HashSet<String> updatedIds = new HashSet<>();
                updatedIds.addAll(Arrays.asList(statementArray));
                // Any read statement sets "StatementRead", which makes the accounts list reload
                // after this screen finishes.
                if (updatedIds.size() > 0) {
                    resultIntent.putExtra("StatementRead", true);
                    AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());
                }

                if (billDetail != null && billDetail.getStatements() != null) {
                    // Statements whose bill number is in the set are marked viewed locally; for
                    // example, ids {"X","Y"} mark the statements with bill numbers X and Y and
                    // leave the rest unchanged.
                    for (Statement statement : billDetail.getStatements().getList()) {
                        if (updatedIds.contains(statement.getBillNumber())) {
                            statement.setViewed(true);
                        }
                    }
                }

                DeviceUtil.refreshAppState(this);
            }
        }
    }
}
