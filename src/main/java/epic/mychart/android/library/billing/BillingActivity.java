package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * The Activity used to work within the Billing Accounts section of the application.
 */
public class BillingActivity extends TitledMyChartActivity implements AdapterView.OnItemClickListener {

    /**
     * Method used to create a newIntent or return null if the current user does not have access to this activity
     */
    static Intent newIntent(Context context, int billSecurityId) {
        // Returns null rather than an Intent when the session lacks access to any of the billing
        // list security points for billSecurityId, so callers must check for null before starting
        // it.
        if (!epic.mychart.android.library.utilities.Session.hasAccessToAnyAt(securityPointStrings, billSecurityId)){
            return null;
        }
		return new Intent(context, BillingActivity.class);
    }

    /**
     * Wrapped unmodifiable so the shared static set cannot be altered by the access check or any
     * caller.
     */
    static final Set<String> securityPointStrings = Collections.unmodifiableSet(BaseFeatureType.BILLING_ACCOUNTS_LIST.getSecurityPointStrings());

    private boolean accountsShown;
    private ListView accountsList;
    private BillListAdapter accountsAdapter;
    private BillingAccountsSummary billingSummary = new BillingAccountsSummary();
    private LinearLayout paperlessSignupView;
    private View loadingView;

    private boolean summaryRestored;
    private boolean summaryLoaded;

    /**
     * Refreshes the paperless status from the extras of an activity result
     * @param bundle the extras bundle from the result
     */
    private void handlePaperlessStatus(Bundle bundle){
        // Any failure parsing the returned status, including a missing bundle entry, is swallowed
        // and leaves the current paperless state and card unchanged.
        try {
            //post closing the account details, refresh the paperless status in case they did a signup
            PaperlessStatus status = PaperlessStatus.getEnum(bundle.getString("PaperlessStatus"));
            // Only updates the stored summary and the card when the status actually changed, so an
            // unchanged result causes no view work.
            if (status != billingSummary.getPaperlessStatus()) {
                billingSummary.setPaperlessStatus(status);
                updatePaperlessView(status);
            }
        } catch(Exception ignore){}
    }

    /**
     * Method used when user taps on an Account
     * @param position selected account list item
     */
    private void onAccountSelected(int position) {
        BillSummary bill = accountsAdapter.getItem(position);
        openBillDetails(bill);
    }

    /**
     * Open a bill based on the billSummary information
     * @param bill a BillSummary object
     */
    private void openBillDetails(BillSummary bill) {
        Intent intent = new Intent(this, BillingDetailsActivity.class);
        intent.putExtra("SelectBill", bill);
        intent.putExtra("PaperlessStatus", billingSummary.getPaperlessStatus().getID());
        intent.putExtra("PaperlessAllowCancel", billingSummary.isAllowCancelPaperless());
        // Request code 1 is matched in onAppResult to reload the list after a payment or statement
        // read, or to refresh paperless status otherwise.
        startActivityForResult(intent, 1);
    }

    /**
     * Update The Paperless card to signup or cancel paperless
     * @param status PaperlessStatus - status which allows us to render signup card and text accordingly
     */
    private void updatePaperlessView(PaperlessStatus status) {
        // Hidden first so that any status other than Declined or NoResponse leaves the signup card
        // gone, including after a reload.
        paperlessSignupView.setVisibility(View.GONE);

        if (status == PaperlessStatus.Declined || status == PaperlessStatus.NoResponse) {
            paperlessSignupView.setVisibility(View.VISIBLE);
            paperlessSignupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BillingActivity.this, PaperlessSignupActivity.class);
                    // Request code 3 is matched in onAppResult, where the status is applied only
                    // on result code 100 with PaperlessUpdateSuccess set.
                    startActivityForResult(intent, 3);
                }
            });
        }
    }

    @Override
    protected void loadContent() {
        loadingView.setVisibility(View.GONE);
        // A summary with no bills object leaves the screen blank after hiding the loading view;
        // neither the list nor the empty message is shown.
        if(billingSummary.getBills() != null) {
            // make sure the data is valid
            ArrayList<BillSummary> billSummaries = billingSummary.getBills().getList();
            if (billSummaries!= null && billSummaries.size() > 0) {
                // Stays false for lists of two or more bills and for account types outside PB, HB
                // and SBO, so those cases always fall through to the list.
                boolean hasTags = false;

                //Only one account, so we are going to directly load the billing details page
                if(billSummaries.size() == 1) {
                    // Checks to see if the user has access
                    switch(billSummaries.get(0).getBillingAccountType()) {
                        case PB:
                            hasTags = Session.hasPatientTag("ACCOUNTDETAILS", Session.getUserAsPatient());
                            break;
                        case HB:
                            hasTags = Session.hasPatientTag("HBACCOUNTDETAILS", Session.getUserAsPatient());
                            break;
                        case SBO:
                            hasTags = Session.hasPatientTag("SBOACCOUNTDETAILS", Session.getUserAsPatient());
                            break;
                    }
                }

                // With exactly one bill and the matching patient tag, this screen is skipped:
                // details open directly and this activity finishes without an animation, so back
                // returns past the list.
                if (hasTags) {
                    // Open the Bill Details activity with the first bill in the list and close the Billing Accounts List
                    openBillDetails(billSummaries.get(0));
                    this.overridePendingTransition(0,0);
                    this.finish();
                }
                else {
                    accountsAdapter = new BillListAdapter(this, billSummaries);
                    accountsList.setAdapter(accountsAdapter);
                    updatePaperlessView(billingSummary.getPaperlessStatus());
                    // Marks the list as shown, which hasSession reports; the single-bill redirect
                    // path never sets it.
                    accountsShown = true;
                }
            }
            else {
                // An empty or null bill list shows the empty message instead of the list.
                findViewById(R.id.BillingAccounts_Empty).setVisibility(View.VISIBLE);
                accountsList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_bil_accounts;
    }

    @Override
    protected void prepareContent(){
        // The loading overlay is inflated into the root and stays visible until loadContent hides
        // it.
        loadingView = getLayoutInflater().inflate(R.layout.wp_loading_dialog, (ViewGroup) findViewById(R.id.BillingAccount_Root)).findViewById(R.id.Loading_Container);

        // Sets the title of the activity to Billing Accounts
        setTitle(BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(this));
        paperlessSignupView = findViewById(R.id.BillingAccounts_PaperlessSignup);
        accountsList = findViewById(R.id.BillingAccounts_AccountsHeaderList);
        accountsList.setOnItemClickListener(this);
        accountsList.setItemsCanFocus(true);
        // Nested scrolling on a ListView needs API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            accountsList.setNestedScrollingEnabled(true);
            accountsList.startNestedScroll(View.SCROLL_AXIS_NONE);
        }

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            View rootView = findViewById(R.id.BillingAccount_Root);
            rootView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

    }

    @Override
    protected void saveState(Bundle info) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean hasSession() {
        // True only once the accounts list has been bound in loadContent.
        return accountsShown;
    }

    /**
     * Clear the accounts list and reload the accounts
     */
    public void reloadAccounts() {
        loadingView.setVisibility(View.VISIBLE);
        // Assumes the adapter exists, which holds only after the list path of loadContent has run;
        // all callers are activity results from screens opened from that list.
        accountsAdapter.clear();
        accountsAdapter.notifyDataSetChanged();
        // Reloading reuses the sign-in fetch, which replaces billingSummary and rebinds the whole
        // screen.
        showSignIn();
    }

    @Override
    public void showSignIn() {
        Callback<BillingAccountsSummary> callback = new Callback<BillingAccountsSummary>() {
            @Override
            public void onFailure(ServerResponse result) {
                handleErrorResult(result, true);
            }

            @Override
            public void onSuccess(BillingAccountsSummary result) {
                billingSummary = result;
                summaryLoaded = true;
                loadContent();
            }
        };
        CustomAsyncTask<BillingAccountsSummary> webRequest = new CustomAsyncTask<>(this, callback);
        // Loading is shown through this activity's own loadingView, so the task's built-in
        // indicator is turned off.
        webRequest.setShowLoading(false);
        webRequest.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        webRequest.getObjectWithTimeout("billing/billsandstatements", null, BillingAccountsSummary.class, "BillsAndStatementsSummary", -1);
    }

    @Override
    protected boolean isSessionRequired() {
        // A session is required once summary data exists, whether fetched or restored from saved
        // activity data.
        return summaryRestored || summaryLoaded;
    }

    @Override
    protected boolean handleRestoredData(Object data) {
        if (data != null) {
            billingSummary = (BillingAccountsSummary) data;
            // A non-null restored object is taken as a BillingAccountsSummary; returning true
            // reports the restore as handled.
            summaryRestored = true;
        }

        return summaryRestored;
    }

    @Override
    protected Object getActivityData() {
        // Handed back through handleRestoredData when the activity is recreated.
        return billingSummary;
    }

    /**
     * AdapterView.OnItemClickListener event handler
     * @param parent parent adapter view
     * @param view the specific view clicked
     * @param position the int position of the list view item clicked
     * @param id The row id of the item clicked
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onAccountSelected(position);
    }

    /**
     * Method called when the paymentbutton is clicked
     * @param source View
     */
    public void startBillPaymentActivity(View source) {
        ThemeUiUtil.animatePulse(source);

        // The payment button's tag must hold the BillSummary of its row; this cast fails
        // otherwise.
        BillSummary bill = (BillSummary)source.getTag();
        // Use the web bill payment page when the 2017 feature and mobile optimized web are available
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE) &&
                WebLoginTokens.isMobileOptimizedWebAvailable()) {
            // Request code 2 is matched in onAppResult, where the list reloads only for result
            // code 101 with AccountPaymentMade set.
            startActivityForResult(WebBillPaymentActivity.newBillPaymentIntent(this, bill), 2);
        }
        else {
            Intent intent = new Intent(this, BillPaymentActivity.class);
            // Passed as an ordinal, so the receiving screen depends on the PaymentContext constant
            // order staying fixed.
            intent.putExtra("PaymentContext", BillingUtils.PaymentContext.BILL_PAYMENT.ordinal());

            intent.putExtra("SelectBill", bill);
            startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onAppResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // A payment or statement read changes balances, so the whole list is
                    // refetched; paperless status is only re-read when neither happened.
                    if (bundle.getBoolean("AccountPaymentMade") || bundle.getBoolean("StatementRead")) {
                        reloadAccounts();
                    } else {
                        handlePaperlessStatus(bundle);
                    }
                }
            }
        }
        else if (requestCode == 2) {
            if (resultCode == 101 && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.getBoolean("AccountPaymentMade")) {
                    reloadAccounts();
                }
            }
        }
        else if(requestCode == 3 && data != null){
            Bundle bundle = data.getExtras();
            if (resultCode == 100 && bundle != null && bundle.getBoolean("PaperlessUpdateSuccess")) {
                handlePaperlessStatus(bundle);
            }
        }
    }
}
