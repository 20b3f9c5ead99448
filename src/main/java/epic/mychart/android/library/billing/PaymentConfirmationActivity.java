/*
 * Shows the confirmation screen for a card payment in one of three payment contexts: a bill, a
 * visit copay or a prescription refill. onSetupActivity reads the payment response, the card and
 * the context from the launching intent's extras, plus the bill, appointment or refill data for
 * that context, and stores them in fields. prepareContent then fills the header section for the
 * context, picks the status message, and shows the amount, authorization code, today's date and
 * the card details, applying the session theme's colors when one is set. For refills, the Done
 * button and finish() both route the user to the Medications screen.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.medications.MedicationFinder;
import epic.mychart.android.library.medications.MedicationRefillResponse;
import epic.mychart.android.library.medications.MedicationText;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

public class PaymentConfirmationActivity extends TitledMyChartActivity
{
    /**
     * Set only for VISIT_PAYMENT and read by populateVisitView.
     */
    private Appointment appointment;
    /**
     * The session's medication list, searched by id to find display data for each medication the
     * refill response names; set only for RX_REFILL.
     */
    private ArrayList<Medication> refillMedications;
    /**
     * Card used for the payment; prepareContent shows its holder name, expiry, last four digits
     * and brand, and expects the expiration month and brand id to be integer strings.
     */
    private CreditCard creditCard;
    /**
     * Decides which populate method runs, which message is shown, how the amount is formatted, and
     * where Done and finish() lead.
     */
    private BillingUtils.PaymentContext paymentContext;
    private PaymentResponse paymentResponse;
    private TextView successMessageView;
    /**
     * Set only for BILL_PAYMENT and read by populateBillView.
     */
    private BillSummary billSummary;
    /**
     * Set only for RX_REFILL; supplies the refilled and renewal-request medication lists.
     */
    private MedicationRefillResponse refillResponse;
    /**
     * Amount authorized for the refill, parsed from a decimal string extra; in the RX_REFILL
     * context it is shown instead of the response's amount.
     */
    private BigDecimal refillAuthAmount;
    /**
     * Set by showSignIn and returned by isSessionRequired, so it stays false until showSignIn
     * runs.
     */
    private boolean footerEnabled;
    /**
     * Set by loadContent and returned by hasSession.
     */
    private boolean headerEnabled;

    /**
     * Fills the BILL_PAYMENT header from the bill's account: the patient name as title, the
     * service area and the formatted account number, making each one visible.
     */
    private void populateBillView() {
        Account account = billSummary.getAccount();
        ((TextView)findViewById(R.id.PaymentConfirmation_Title)).setText(account.getPatientName());
        findViewById(R.id.PaymentConfirmation_Title).setVisibility(View.VISIBLE);
        TextView serviceArea = ((TextView)findViewById(R.id.PaymentConfirmation_ServiceArea));
        serviceArea.setText(account.getServiceAreaName());
        serviceArea.setVisibility(View.VISIBLE);
        TextView accountNumber = ((TextView)findViewById(R.id.PaymentConfirmation_AccountNumber));
        accountNumber.setText(getString(R.string.wp_billing_accountnumber, account.getId()));
        accountNumber.setVisibility(View.VISIBLE);
        TextView accountType = ((TextView)findViewById(R.id.PaymentConfirmation_AccountType));
        // A result of 0 is treated as no label, so the account type view gets no text and keeps
        // the visibility it has in the layout.
        int stringId = BillingUtils.getAccountTypeStringRes(billSummary.getBillingAccountType());
        if (stringId != 0) {
            accountType.setText(stringId);
            accountType.setVisibility(View.VISIBLE);
        }
        // Without a session theme the layout's text colors stay; the tint is applied to the
        // account type even when that view stays hidden.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            int textColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
            serviceArea.setTextColor(textColor);
            accountType.setTextColor(textColor);
        }
    }

    /**
     * Fills the VISIT_PAYMENT header; the title joins the appointment's display title with its
     * adjusted start date and time, formatted as DATETIME, through the copay title string.
     */
    private void populateVisitView() {
        TextView title = ((TextView)findViewById(R.id.PaymentConfirmation_ServiceArea));
        title.setText(getString(R.string.wp_billing_copaytitle, appointment.getDisplayTitle().getString(this),
                DateUtil.formatDateOfType(this, appointment.getAdjustedStartDateTime(), DateUtil.DateFormatType.DATETIME)));
        title.setVisibility(View.VISIBLE);
        TextView subTitle = ((TextView)findViewById(R.id.PaymentConfirmation_CopayProvider));
        // Provider and department text is set only when present, but both views are made visible
        // either way, so a missing value shows whatever text the layout gives them.
        if (appointment.getPrimaryProvider() != null)
        {
            subTitle.setText(appointment.getPrimaryProvider().getName());
        }
        subTitle.setVisibility(View.VISIBLE);
        TextView department = ((TextView)findViewById(R.id.PaymentConfirmation_CopayDepartment));
        Department dept = appointment.getPrimaryDepartment();
        if (dept != null)
        {
            department.setText(dept.getName());
        }
        department.setVisibility(View.VISIBLE);
        IPETheme theme = ContextProvider.getTheme();
        if(theme != null)
        {
            int textColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
            title.setTextColor(textColor);
            subTitle.setTextColor(textColor);
        }
    }

    /**
     * Builds the RX_REFILL medication table in two optional sections, refilled medications and
     * renewal requests, each a label row followed by one row per medication; a section whose list
     * is empty adds no rows.
     */
    private void populateRefillView() {
        // Get the list of refilled medications and renewal requests and populate the activity accordingly.
        TableLayout table = findViewById(R.id.PaymentConfirmation_MedicationsTable);
        table.setVisibility(View.VISIBLE);
        LayoutInflater layoutInflater = getLayoutInflater();
        IPETheme theme = ContextProvider.getTheme();

        // size() is called on both lists from the response, so each must be non-null even when it
        // is empty.
        ArrayList<Medication> refilledMeds = refillResponse.getRefilledMedications();
        if (refilledMeds.size() > 0) {
            // Rows are inflated against the table without attaching, so they take the table's
            // layout params, and are then added explicitly; the order of the addView calls is the
            // order on screen.
            TableRow tr = (TableRow)layoutInflater.inflate(R.layout.wp_med_refill_meds_row, table, false);
            View v = layoutInflater.inflate(R.layout.wp_med_refill_meds_label, tr, false);
            TextView refillLabel = v.findViewById(R.id.PaymentConfirmation_RefillMedsLabel);
            if(theme != null) {
                refillLabel.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            }
            refillLabel.setText(CustomStrings.lookupString(this, CustomStrings.StringType.RX_REFILL_BILLING_MEDICATION_LABEL));
            tr.addView(v);
            table.addView(tr);

            for (Medication med : refilledMeds) {
                // Each response entry is used only for its id; the display name and subtext come
                // from the matching entry in the session medication list.
                Medication medication = MedicationFinder.findByName(med.getMedicationId(), refillMedications);
                tr = (TableRow)layoutInflater.inflate(R.layout.wp_med_name_row, table, false);
                TextView titleView = tr.findViewById(R.id.confirmation_medname);
                TextView subtitleView = tr.findViewById(R.id.confirmation_medcommonname);
                titleView.setText(MedicationText.getDisplayName(medication, this));
                String subtext = MedicationText.getSubtext(medication, this);
                // Blank subtext sets the subtitle GONE so it takes no space in the row.
                if (StringUtils.isBlank(subtext)) {
                    subtitleView.setVisibility(View.GONE);

                } else {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(subtext);
                }

                table.addView(tr);
            }
        }

        // Get the list of renew medications, if available, and populate the activity accordingly.
        ArrayList<Medication> rarMeds = refillResponse.getRarMedications();
        if (rarMeds.size() > 0) {
            TableRow tr = (TableRow)layoutInflater.inflate(R.layout.wp_med_renew_meds_row, table, false);
            View v = layoutInflater.inflate(R.layout.wp_med_renew_meds_label, tr, false);
            TextView renewLabel = v.findViewById(R.id.PaymentConfirmation_RenewMedsLabel);
            if(theme != null) {
                renewLabel.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            }
            renewLabel.setText(CustomStrings.lookupString(this, CustomStrings.StringType.RX_REFILL_BILLING_RENEW_LABEL));
            tr.addView(v);
            table.addView(tr);
            // Same lookup as the refill rows: each renewal entry's id selects the session
            // medication whose data is shown.
            for (Medication med : rarMeds) {
                Medication medication = MedicationFinder.findByName(med.getMedicationId(), refillMedications);
                tr = (TableRow)layoutInflater.inflate(R.layout.wp_med_name_row, table, false);
                TextView titleView = tr.findViewById(R.id.confirmation_medname);
                TextView subtitleView = tr.findViewById(R.id.confirmation_medcommonname);
                titleView.setText(MedicationText.getDisplayName(medication, this));

                // Renewal rows differ from refill rows: the subtitle is the common brand name
                // wrapped in a format string, not MedicationText's subtext.
                if (!StringUtils.isBlank(medication.getCommonBrandName())) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(getString(R.string.wp_medicationrefill_medcommonname, medication.getCommonBrandName()));
                } else {
                    subtitleView.setVisibility(View.GONE);
                }

                table.addView(tr);
            }
        }
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if a MedicationsActivity is already in the task, the
     * activities above it, this screen included, are closed instead of a new copy being stacked on
     * top.
     */
    private void openMedicationsScreen()
    {
        Intent medicationsIntent = new Intent(this, MedicationsActivity.class);
        medicationsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(medicationsIntent);
    }

    @Override
    protected void loadContent()
    {
        // Because hasSession returns this flag, it reads true once loadContent has run.
        headerEnabled = true;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_bil_payment_confirmation;
    }

    @Override
    protected void showSignIn()
    {
        // Because isSessionRequired returns this flag, it reads true once showSignIn has run.
        footerEnabled = true;
    }

    @Override
    protected boolean hasSession() {
        return headerEnabled;
    }

    @Override
    protected boolean isSessionRequired() {
        return footerEnabled;
    }

    @Override
    public void finish()
    {
        if (paymentContext == BillingUtils.PaymentContext.RX_REFILL) {
            // After payment for a refill request, send the user back to the Medications screen.
            openMedicationsScreen();
        }
        super.finish();
    }

    /**
     * Reads the fields set in onSetupActivity, so it relies on that method running first; if the
     * intent had no extras, paymentContext is null and the switch below throws a
     * NullPointerException.
     */
    @Override
    protected void prepareContent()
    {
        setTitle(getString(R.string.wp_billing_paymentconfirmationtitle));
        // Default message, used for BILL_PAYMENT; the visit and refill cases replace it with their
        // authorization wording.
        int messageText = R.string.wp_billing_paymentconfirmationmessage;

        // Update different sections of the UI based on the payment context of the payment confirmation screen.
        switch(paymentContext) {
            case BILL_PAYMENT:
                populateBillView();
                break;
            case VISIT_PAYMENT:
                populateVisitView();
                messageText = R.string.wp_billing_paymentconfirmationcopayauthmessage;
                break;
            case RX_REFILL:
                populateRefillView();
                messageText = R.string.wp_billing_paymentconfirmationrefillauthmessage;
                break;
        }

        // Handle different result statuses for the payment.
        successMessageView = findViewById(R.id.PaymentConfirmation_SuccessMessage);
        // A posting failure overrides any context message and shows it in the error color, while a
        // save-card failure keeps the message and only reveals a separate notice; other statuses,
        // Declined included, show the context message unchanged.
        if (paymentResponse.getResultStatus() == PaymentResponse.ResultStatus.SuccessButFailedToPostToCache) {
            messageText = R.string.wp_billing_paymentpostingfailed;
            successMessageView.setTextColor(AndroidCompat.getColorFromResources(getResources(), R.color.wp_ErrorTextColor));
        } else if (paymentResponse.getResultStatus() == PaymentResponse.ResultStatus.SuccessButFailedToSaveCreditCard) {
            findViewById(R.id.PaymentConfirmation_SaveCardFailed).setVisibility(View.VISIBLE);
        }
        // The text is set once, after both choices are made, so the posting-failure message wins
        // over the one picked for the context.
        successMessageView.setText(getString(messageText));
        successMessageView.setVisibility(View.VISIBLE);

        // Set the amount
        if (paymentContext == BillingUtils.PaymentContext.RX_REFILL) {
            ((TextView)findViewById(R.id.PaymentConfirmation_Amount)).setText(SessionUtil.formatAmount(refillAuthAmount));
        } else {
            ((TextView)findViewById(R.id.PaymentConfirmation_Amount)).setText(SessionUtil.formatAmountText(paymentResponse.getAmount()));
        }

        // Set the authorization code.
        ((TextView)findViewById(R.id.PaymentConfirmation_Code)).setText(paymentResponse.getAuthorizationCode());

        // Set the date.
        Date date = new Date();
        ((TextView)findViewById(R.id.PaymentConfirmation_Date)).setText(DateUtil.formatDateOfType(getBaseContext(), date, DateUtil.DateFormatType.DATE));

        // For refills, Done opens Medications directly without calling finish(); for the other
        // contexts it calls finish(), which closes the screen.
        Button doneButton = findViewById(R.id.PaymentConfirmation_doneButton);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (paymentContext == BillingUtils.PaymentContext.RX_REFILL) {
                    // If the user paid for a refill, they should be pushed back to the Medications screen.
                    openMedicationsScreen();
                } else {
                    finish();
                }
            }
        });

        // Setting credit card details
        ImageView brand = findViewById(R.id.PaymentConfirmation_CardBrand);
        TextView name = findViewById(R.id.PaymentConfirmation_CardTitle);
        TextView lastNumbersLabel = findViewById(R.id.PaymentConfirmation_CardLast4Digits);
        TextView expDate = findViewById(R.id.PaymentConfirmation_CardExpirationDate);
        ImageView checkmark = findViewById(R.id.PaymentConfirmation_CardCheckmark);

        name.setText(creditCard.getCardHolderName());
        NumberFormat formatter = LocaleUtil.getNumberFormat();
        // Two minimum integer digits pad the month: an expiration month of "3" parses to 3 and
        // formats as "03". A month or brand id that is not an integer string makes parseInt throw.
        formatter.setMinimumIntegerDigits(2);
        expDate.setText(getString(R.string.wp_billing_creditcardexpirationdate,
                formatter.format(Integer.parseInt(creditCard.getExpirationMonth())), creditCard.getExpirationYear()));
        expDate.setVisibility(View.VISIBLE);
        // These three views are shown unconditionally; the last-four label is hidden again just
        // below when there are no digits.
        lastNumbersLabel.setVisibility(View.VISIBLE);
        checkmark.setVisibility(View.VISIBLE);

        if(StringUtils.isBlank(creditCard.getLastFourDigits())) {
            lastNumbersLabel.setVisibility(View.GONE);
        } else {
            lastNumbersLabel.setText(getString(R.string.wp_billing_creditcardlastfour, creditCard.getLastFourDigits()));
        }
        // A drawable id of 0 is treated as no image, so the brand view keeps the visibility it has
        // in the layout.
        int resourceId = BillingUtils.getCardBrandDrawableRes(Integer.parseInt(creditCard.getBrand().getId()));
        if(resourceId != 0) {
            brand.setVisibility(View.VISIBLE);
            brand.setImageResource(resourceId);
        }

        // A theme recolors the background, both section titles and the checkmark tint; without one
        // the layout colors stay.
        IPETheme theme = ContextProvider.getTheme();
        if(theme != null)
        {
            View root = findViewById(R.id.PaymentConfirmation_Root);
            root.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));

            int textColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
            ((TextView)findViewById(R.id.PaymentConfirmation_TableTitle)).setTextColor(textColor);
            ((TextView)findViewById(R.id.PaymentConfirmation_CardDetailsTitle)).setTextColor(textColor);
            checkmark.setColorFilter(textColor);
        }
    }

    /**
     * No data is retained or restored across recreation here; onSetupActivity reads the screen's
     * data from the intent extras again.
     */
    @Override
    protected Object getActivityData()
    {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object data)
    {
        return false;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {

    }

    @Override
    protected void saveState(Bundle bundle)
    {

    }


    /**
     * Reads the launching intent's extras into the fields. PaymentContext arrives as an enum
     * ordinal and indexes values() directly, so a missing key gives 0, the first constant, and an
     * out-of-range value throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public void onSetupActivity(Bundle savedInstanceState)
    {
        super.onSetupActivity(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            paymentResponse = bundle.getParcelable("ConfirmationDetails");
            creditCard = bundle.getParcelable("CreditCard");
            int contextInt = bundle.getInt("PaymentContext");
            BillingUtils.PaymentContext pymtContext = BillingUtils.PaymentContext.values()[contextInt];
            paymentContext = pymtContext;
            switch (paymentContext) {
                case BILL_PAYMENT:
                    billSummary = bundle.getParcelable("SelectBill");
                    break;
                case VISIT_PAYMENT:
                    appointment = bundle.getParcelable("SelectedAppt");
                    break;
                case RX_REFILL:
                    // Refill display data comes from the session's medication list, not from the
                    // intent.
                    refillMedications = Session.getMedications();
                    refillResponse = bundle.getParcelable("RefillPaymentResponse");
                    // RefillAuthAmount must be present as a decimal string such as "15.00"; if it
                    // is missing or not numeric, the BigDecimal constructor throws.
                    refillAuthAmount = new BigDecimal(bundle.getString("RefillAuthAmount"));
                    break;
            }
        }
    }


}
