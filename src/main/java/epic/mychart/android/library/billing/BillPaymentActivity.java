package epic.mychart.android.library.billing;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.CustomSpinner;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.medications.MedicationFinder;
import epic.mychart.android.library.medications.MedicationText;
import epic.mychart.android.library.medications.Pharmacy;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BillPaymentActivity extends TitledMyChartActivity implements AdapterView.OnItemSelectedListener
{
    //Largest payment amount accepted
    private static final BigDecimal MAX_PAYMENT_AMOUNT = new BigDecimal(1000000000);

    private BillSummary billSummary;
    private Appointment appointment;
    private Pharmacy pharmacy;
    private List<String> refillMedicationNames;
    private BigDecimal refillAmountDue;
    private BigDecimal paymentAmount;

    private InputMethodManager inputMethodManager;
    private boolean amountConfirmed;

    private boolean dataLoaded;
    private boolean cardsLoaded;

    private View loadingView;
    private LinearLayout sectionContainer;
    private TextView titleView;
    private CustomButton makePaymentButton;
    private CustomSpinner amountSpinner;
    private EditText amountEditText;
    private EditText cvvEditText;
    private View cvvCardView;

    private List<PaymentAmount> amountOptions;
    private boolean isOtherAmount = false;
    private String amountErrorMessage;
    private String securityCode;
    private androidx.appcompat.app.AlertDialog confirmDialog;

    private CreditCardsAndSettings cardsAndSettings;
    private CreditCardSpinnerAdapter cardAdapter;
    private CustomSpinner cardSpinner;
    private ArrayList<Category> allowedCardBrands;
    private View creditCardSection;
    private int selectedCardIndex = -1;
    private int savedCardCount;
    private PaymentAmountAdapter amountAdapter;
    private String lastFormattedAmount = "";
    private CreditCard selectedCard;
    private BillingUtils.PaymentContext paymentContext;
    private View amountToPayLabel;

    @Override
    public void onSetupActivity(Bundle savedInstanceState)
    {
        super.onSetupActivity(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        //Read information from bundle
        if (extras != null)
        {
            //Get the specific context we are in (bill payment, prescription refill, etc.)
            int paymentContextId = extras.getInt("PaymentContext");
            // The int extra is an ordinal of PaymentContext. A missing extra reads as 0, and a
            // value outside the enum throws ArrayIndexOutOfBoundsException.
            paymentContext = BillingUtils.PaymentContext.values()[paymentContextId];

            //Get context specific information
            switch (paymentContext)
            {
                case BILL_PAYMENT:
                    billSummary = extras.getParcelable("SelectBill");
                    break;
                case VISIT_PAYMENT:
                    appointment = extras.getParcelable("SelectedAppt");
                    break;
                case RX_REFILL:
                    refillMedicationNames = extras.getStringArrayList("RefillMedicationInformation");
                    refillAmountDue = (BigDecimal)extras.getSerializable("RefillPaymentInformation");
                    pharmacy = extras.getParcelable("SelectedPharmacy");
                    cardsAndSettings = extras.getParcelable("CreditCardsAndSettings");
                    // A refill returns here with the card state from an earlier pass, so the
                    // selection and any code typed before are restored rather than fetched again.
                    selectedCardIndex = extras.getInt("SelectedCardIndex");
                    savedCardCount = extras.getInt("SavedCardCount");
                    securityCode = extras.getString("SecurityCode");
                    break;
            }
        }

        inputMethodManager = (InputMethodManager)getBaseContext().getSystemService(Service.INPUT_METHOD_SERVICE);
    }

    /**
     * Loads the layout and points to the appropriate view
     */
    @Override
    protected void prepareContent()
    {
        // Show the loading view until the data has been loaded
        ViewGroup rootFrame = findViewById(R.id.wp_billpayment_rootparent);

        LayoutInflater inflater = getLayoutInflater();
        View parent = inflater.inflate(R.layout.wp_loading_dialog, rootFrame);
        loadingView = parent.findViewById(R.id.Loading_Container);

        cvvCardView = findViewById(R.id.wp_billpayment_cvvcard);

        View txtCvvLabel = cvvCardView.findViewById(R.id.wp_billpayment_txtcvvlabel);
        cvvEditText = cvvCardView.findViewById(R.id.wp_billpayment_txtcvv);

        creditCardSection = findViewById(R.id.wp_billpayment_creditcardcard);
        cardSpinner = creditCardSection.findViewById(R.id.wp_billpayment_cardsspinner);

        makePaymentButton = findViewById(R.id.wp_billpayment_makepaymentbutton);
        makePaymentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An amount above the balance goes through only once the user has confirmed it in
                // the amount dialog; validateForm may itself open that dialog.
                if ((!isAmountExceedingBalance() || amountConfirmed) && validateForm())
                {
                    if (paymentContext == BillingUtils.PaymentContext.RX_REFILL)
                    {
                        // If refill payment, put card information in intent extras
                        Intent returnIntent = getIntent();
                        // The extras go back on the launching intent so the caller can start this
                        // screen again with the same cards, selection and code.
                        returnIntent.putExtra("CreditCardsAndSettings", cardsAndSettings);
                        returnIntent.putExtra("SelectedCardIndex", selectedCardIndex);
                        returnIntent.putExtra("SavedCardCount", savedCardCount);

                        // For a card added on this screen, use the code stored with the card
                        if (selectedCardIndex >= savedCardCount && selectedCardIndex < cardsAndSettings.getCards().size())
                        {
                            // The bounds check keeps a stale index from reading past the end of
                            // the card list.
                            securityCode = cardsAndSettings.getCards().get(selectedCardIndex).getToken();
                        }

                        returnIntent.putExtra("SecurityCode", securityCode);
                        // The refill flow only collects the card here; the payment is sent by the
                        // caller, so no confirm dialog or server call happens in this branch.
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                    else
                    {
                        // Show the confirm dialog only if this is in the bill payment or visit payment context
                        showPaymentConfirmDialog();
                        if (confirmDialog != null)
                        {
                            confirmDialog.show();
                        }
                    }
                }
            }});

        cardSpinner.setOnItemSelectedEvenIfUnchangedListener(this);

        txtCvvLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cvvEditText.requestFocus();
                inputMethodManager.showSoftInput(cvvEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        cvvEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null)
        {
            rootFrame.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * Handler for the add new card button
     *
     * @param v the view that called this method
     */
    public void onAddCardButtonClick(View v)
    {
        Intent intent = new Intent(this, AddNewCardActivity.class);
        intent.putExtra("DisplayCVV", cardsAndSettings.isSecurityCodeRequired());
        intent.putExtra("AllowedSavingCard", cardsAndSettings.isSavingCardsAllowed());
        intent.putParcelableArrayListExtra("AllowedCardBrands", cardsAndSettings.getBrands());
        startActivityForResult(intent, 1);
    }

    /**
     * Add new card is the last item. It is for opening the add new card view.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
    {
        View v = cardSpinner.getSelectedView();

        // The card spinner shows one extra row after the cards, the add-new-card entry, so a
        // position equal to the card count opens AddNewCardActivity instead of selecting a card.
        if (position == cardsAndSettings.getCards().size())
        {
            // Open the add new card view
            onAddCardButtonClick(v);
        }
        else
        {
            selectedCardIndex = position;
            cardAdapter.setSelectedPosition(position); // Let adapter know which item to style as selected item
        }

        updateCvvVisibility();

        // Update the Pay button
        setPaymentButtonEnabled(isFormValid());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {
        // no-op
    }

    /**
     * Updates CVV visibility dependent on the selected card's status and requirements.
     */
    private void updateCvvVisibility()
    {
        // The CVV is asked for only on a card that was already saved; cards added here bring their
        // own code. The savedCardCount check also keeps the field hidden when nothing is saved,
        // even though the starting index is -1.
        if (selectedCardIndex < savedCardCount && cardsAndSettings.isSecurityCodeRequired() && savedCardCount > 0)
        {
            // CVV field is visible only for saved cards
            cvvCardView.setVisibility(View.VISIBLE);
            // The field is cleared on every reselection so a code typed for one saved card is not
            // sent with another.
            cvvEditText.setText("");
        }
        else
        {
            cvvCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Activating/de-activates the Make Payment button
     *
     * @param enable specifies if the button should be enabled
     */
    private void setPaymentButtonEnabled(boolean enable)
    {
        makePaymentButton.setPseudoEnabled(enable);
    }

    /**
     * Gets the amount entered by the user
     *
     * @return A BigDecimal object containing the amount entered by the user
     */
    private BigDecimal getEnteredAmount()
    {
        BigDecimal amount;

        try
        {
            String amountString = amountEditText.getText().toString();
            // Every non-digit is stripped, so the text is read as a count of cents: "$12.34"
            // becomes 1234, then 12.34 after the scale shift. Grouping separators and the currency
            // sign are discarded the same way.
            amountString = amountString.replaceAll("\\D", "");
            amount = new BigDecimal(amountString);
            // Moving the point two places turns the digit count into dollars and cents; for
            // example "5" becomes 0.05 and "1005" becomes 10.05.
            amount = amount.scaleByPowerOfTen(-2);
        }
        catch (Exception e)
        {
            amount = BigDecimal.ZERO;
        }

        return amount;
    }

    /**
     * Returns a list of PaymentAmount objects for display
     *
     * @return A list of PaymentAmount objects for display
     */
    private List<PaymentAmount> buildAmountOptions()
    {
        List<PaymentAmount> amounts = new ArrayList<>();

        BigDecimal amountDue = billSummary.getPayableAmount();
        amounts.add(new PaymentAmount(getString(R.string.wp_billing_amountdueselectionlabel), amountDue));

        // The outstanding balance is not offered on a payment plan.
        if (billSummary.hasPositiveBalance() && !billSummary.isPaymentPlan())
        {
            BigDecimal outstandingBalance = billSummary.getStatementBalance();
            amounts.add(new PaymentAmount(getString(R.string.wp_billing_outstandingbalancelabelsetencecase), outstandingBalance));
        }

        Statement statement = billSummary.getRecentStatement();
        if (statement != null && statement.hasBalance() && billSummary.hasPositiveBalance())
        {
            BigDecimal recentStatementAmount = statement.getBalance();
            // The statement balance is offered only when it is below the outstanding balance,
            // since otherwise it would duplicate or exceed that option.
            if (recentStatementAmount.compareTo(billSummary.getStatementBalance()) < 0)
            {
                amounts.add(new PaymentAmount(getString(R.string.wp_billing_statementbalancelabel), recentStatementAmount));
            }
        }

        // "Other amount" must stay last; the spinner listener finds it by position.
        amounts.add(new PaymentAmount(getString(R.string.wp_billing_otheramountlabel)));

        return amounts;
    }

    /**
     * @return The workflow ordinal of the currently selected bill
     */
    private int getWorkflowOrdinal()
    {
        // The numbers returned are ordinals of PaymentWorkflow, so reordering that enum changes
        // what is sent to the server.
        switch(paymentContext)
        {
            case BILL_PAYMENT:
                switch(billSummary.getBillingAccountType())
                {
                    case PB:
                        return BillPaymentRequest.PaymentWorkflow.ProfessionalBill.ordinal();
                    case HB:
                        return BillPaymentRequest.PaymentWorkflow.HospitalBill.ordinal();
                    case SBO:
                        return BillPaymentRequest.PaymentWorkflow.SBO.ordinal();
                }
                break;
            case VISIT_PAYMENT:
                return BillPaymentRequest.PaymentWorkflow.Copay.ordinal();
            case RX_REFILL:
                return BillPaymentRequest.PaymentWorkflow.MedRefill.ordinal();
        }
        // A bill account type other than PB, HB or SBO falls through to 0.
        return 0;
    }

    /**
     * Handles bringing the user to the correct destination on the server provided that the server call was successful
     *
     * @param paymentResponse A PaymentResponse object containing the receipt of the submitted payment
     */
    private void finishWithResponse(PaymentResponse paymentResponse)
    {
        //Bring the user to the confirmation screen
        Intent intent = new Intent(this, PaymentConfirmationActivity.class);
        intent.putExtra("CreditCard", selectedCard);
        intent.putExtra("ConfirmationDetails", paymentResponse);

        //Put different things in their intent depending on which context the user is in
        if (paymentContext == BillingUtils.PaymentContext.BILL_PAYMENT)
        {
            intent.putExtra("PaymentContext", BillingUtils.PaymentContext.BILL_PAYMENT.ordinal());
            intent.putExtra("SelectBill", billSummary);
            AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());
        }
        else if (paymentContext == BillingUtils.PaymentContext.VISIT_PAYMENT)
        {
            intent.putExtra("PaymentContext", BillingUtils.PaymentContext.VISIT_PAYMENT.ordinal());
            intent.putExtra("SelectedAppt", appointment);
        }

        startActivity(intent);

        // Put the appropriate data into the ResultIntent
        if (paymentContext == BillingUtils.PaymentContext.VISIT_PAYMENT)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("CopayPaymentMade", true);
            setResult(100, resultIntent);
        }
        else if (paymentContext == BillingUtils.PaymentContext.BILL_PAYMENT)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("AccountPaymentMade", true);
            setResult(101, resultIntent);
        }
        else if (paymentContext == BillingUtils.PaymentContext.RX_REFILL)
        {
            Intent successIntent = new Intent();
            successIntent.putExtra("Success", 1);
            setResult(RESULT_OK, successIntent);
        }

        finish();
    }

    /**
     * Inflates the bill payment section
     */
    private void inflateBillLayout()
    {
        Account account = billSummary.getAccount();
        LayoutInflater inflater = getLayoutInflater();

        LinearLayout billPayLayout = (LinearLayout)inflater.inflate(R.layout.wp_bil_pay_layout, sectionContainer, false);

        setTitle(getString(R.string.wp_billing_billpaymenttitle));

        amountEditText = billPayLayout.findViewById(R.id.wp_billpayment_txtpaymentamount);

        titleView = billPayLayout.findViewById(R.id.wp_billpayment_title);
        titleView.setText(account.getPatientName());

        TextView serviceAreaText = billPayLayout.findViewById(R.id.wp_billpayment_servicearea);
        serviceAreaText.setText(account.getServiceAreaName());

        TextView accountNumberText = billPayLayout.findViewById(R.id.wp_billpayment_accountnumber);
        accountNumberText.setText(getString(R.string.wp_billing_accountnumber, account.getId()));

        int titleRes = BillingUtils.getAccountTypeStringRes(billSummary.getBillingAccountType());
        TextView accountTypeText = billPayLayout.findViewById(R.id.wp_billpayment_accounttype);
        if (titleRes != 0)
        {
            accountTypeText.setText(titleRes);
        }
        else
        {
            accountTypeText.setVisibility(View.GONE);
        }

        //Show Container around the bill payment layout
        View billingCard = billPayLayout.findViewById(R.id.wp_billpayment_billingcard);
        billingCard.setVisibility(View.VISIBLE);

        //Bring up "Amount To Pay:"
        amountToPayLabel = billPayLayout.findViewById(R.id.wp_billpayment_amounttopaylabel);
        amountToPayLabel.setVisibility(View.VISIBLE);

        // Find out what kinds of amounts we should display
        amountOptions = buildAmountOptions();

        // Populate the spinner with the different payment amounts
        amountAdapter = new PaymentAmountAdapter(amountOptions, this);
        amountSpinner = billPayLayout.findViewById(R.id.wp_billpayment_paymentamountselection);
        amountSpinner.setAdapter(amountAdapter);

        // If we have more than one option for amount to pay, we will show a spinner.
        // Otherwise, we just have "Other amount". In this case we bring up
        // the amount edit text directly

        if (amountOptions.size() > 1)
        {
            amountSpinner.setVisibility(View.VISIBLE);

            // In case the user had selected Other amount before
            // bring up the amount edit text
            if (isOtherAmount)
            {
                showAmountEntry();
            }

            amountSpinner.setSpinnerEventsListener(new CustomSpinner.SpinnerEventsListener()
            {
                @Override
                public void onDropdownOpened()
                {
                    amountToPayLabel.setVisibility(View.GONE);
                }

                @Override
                public void onDropdownClosed()
                {
                    amountToPayLabel.setVisibility(View.VISIBLE);
                }
            });

            // The flag is reset after the restore check, so the spinner's first selection callback
            // decides it from here on.
            isOtherAmount = false;
        }
        else
        {
            // No need to show the spinner if there is only one item in the spinner
            amountSpinner.setVisibility(View.GONE);

            // Since there is no spinner the user is forced to enter the "Other amount"
            // in the edit text and they shouldn't be able to switch back to the spinner
            // ("Other amount" should always be selected)
            isOtherAmount = true;
            showAmountEntry();
        }

        setupListeners();

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null)
        {
            serviceAreaText.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            accountTypeText.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        sectionContainer.addView(billPayLayout);
    }

    private void inflateCopayLayout()
    {
        LayoutInflater inflater = getLayoutInflater();

        setTitle(getString(R.string.wp_billing_copaypaymenttitle));

        LinearLayout copayLayout = (LinearLayout)inflater.inflate(R.layout.wp_bil_copay_layout, sectionContainer, false);

        titleView = copayLayout.findViewById(R.id.wp_billpayment_copaytitle);

        titleView.setText(getString(R.string.wp_billing_copaytitle,
                appointment.getDisplayTitle().getString(this),
                DateUtil.formatDateWithTimeZone(this,
                        appointment.getAdjustedStartDateTime(),
                        DateUtil.DateFormatType.DATETIME,
                        appointment.getResolvedTimeZone())));

        TextView copayProvider = copayLayout.findViewById(R.id.wp_billpayment_copayprovider);

        if (appointment.getPrimaryProvider() != null)
        {
            copayProvider.setText(appointment.getPrimaryProvider().getName());
        }

        TextView copayDepartment = copayLayout.findViewById(R.id.wp_billpayment_copaydepartment);
        Department primaryDepartment = appointment.getPrimaryDepartment();

        if (primaryDepartment != null)
        {
            copayDepartment.setText(primaryDepartment.getName());
        }

        View copayCard = copayLayout.findViewById(R.id.wp_billpayment_copaycard);

        TextView copayAmount = copayCard.findViewById(R.id.wp_billpayment_copayamount);
        copayAmount.setText(SessionUtil.formatAmount(appointment.getCopay().getAmount()));

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null)
        {
            titleView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            copayProvider.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }

        sectionContainer.addView(copayLayout);
    }

    private void setupCardAdapter()
    {
        ArrayList<CreditCard> allowedCards = cardsAndSettings.getCards();
        cardAdapter = new CreditCardSpinnerAdapter(allowedCards, this);
        allowedCardBrands = cardsAndSettings.getBrands();

        inflateContentForContext();
    }

    private void inflateContentForContext()
    {
        sectionContainer = findViewById(R.id.wp_billpayment_sectioncontainer);

        switch(paymentContext)
        {
            case BILL_PAYMENT:
                inflateBillLayout();
                break;
            case VISIT_PAYMENT:
                inflateCopayLayout();
                break;
            case RX_REFILL:
                inflateRefillLayout();
                break;
        }

        makePaymentButton.setVisibility(View.VISIBLE);

        if (cardsAndSettings.isSecurityCodeRequired())
        {
            cvvEditText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    setPaymentButtonEnabled(isFormValid());
                }
            });
        }
    }

    private void inflateRefillLayout()
    {
        LayoutInflater inflater = getLayoutInflater();
        setTitle(CustomStrings.lookupString(this, CustomStrings.StringType.RX_REFILL_BILLING_PAYMENT_TITLE));

        LinearLayout medRefillLayout = (LinearLayout)inflater.inflate(R.layout.wp_bil_refill_layout, sectionContainer, false);

        titleView = medRefillLayout.findViewById(R.id.wp_billpayment_medtitle);

        TextView descriptionView;
        descriptionView = medRefillLayout.findViewById(R.id.wp_billpayment_meddescription);
        if (refillMedicationNames != null && refillMedicationNames.size() > 0)
        {
            // Set the title view to show the list of the medications being refilled
            if (refillMedicationNames.size() > 1)
            {
                // Use the total number to refer to the group
                titleView.setText(getString(R.string.wp_billing_medrefillpaymenttitle, String.valueOf(refillMedicationNames.size())));
            }
            else
            {
                // Reference just the name of this single medication
                Medication medication = MedicationFinder.findByName(refillMedicationNames.get(0), Session.getMedications());

                titleView.setText(MedicationText.getDisplayName(medication, this));

                String displaySub = MedicationText.getSubtext(medication, this);

                if (!StringUtils.isBlank(displaySub))
                {
                    descriptionView.setText(displaySub);
                }
                else
                {
                    descriptionView.setVisibility(View.GONE);
                }
            }

        }

        titleView.setVisibility(View.VISIBLE);

        if (refillAmountDue != null)
        {
            TextView refillAmountView = medRefillLayout.findViewById(R.id.wp_billpayment_refillamountdue);
            refillAmountView.setText(SessionUtil.formatAmount(refillAmountDue));
        }

        makePaymentButton.setText(getString(R.string.wp_billing_medrefillpaymentselectionButton));

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null)
        {
            descriptionView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            titleView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        sectionContainer.addView(medRefillLayout);
    }

    /**
     * Shows the image of each allowed card brand
     */
    private void markCardBrands()
    {
        for (Category cardBrand : allowedCardBrands)
        {
            // The brand id from the server is narrowed to int and must match an AllowedCardBrand
            // value. An unknown id maps to view id 0, which findViewById never finds, so it is
            // skipped.
            int cardBrandViewId = AllowedCardBrand.getView((int)cardBrand.getNumericId());

            ImageView cardBrandView = findViewById(cardBrandViewId);
            if (cardBrandView != null)
            {
                cardBrandView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Brings up the "other amount" edittext
     */
    private void showAmountEntry()
    {
        //Reset any earlier confirmation of an amount above the balance
        amountConfirmed = false;

        amountEditText.setVisibility(View.VISIBLE);
        // Reformatting the current text keeps the cents display consistent when the field reopens.
        amountEditText.setText(SessionUtil.formatAmount(getEnteredAmount()));
        amountEditText.setSelection(amountEditText.getText().length());
        amountEditText.requestFocus();
    }

    /**
     * Brings up a dialog asking the user to confirm the amount selected
     */
    private void showAmountConfirmDialog()
    {
        androidx.appcompat.app.AlertDialog.Builder ad = new androidx.appcompat.app.AlertDialog.Builder(this);
        ad.setMessage(amountErrorMessage);
        ad.setTitle(R.string.wp_billing_billpaymentamounterrortitle);

        ad.setNegativeButton(R.string.wp_billing_billpaymentamountdeny, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                amountConfirmed = false;
                amountEditText.requestFocus();
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        ad.setPositiveButton(getString(R.string.wp_billing_billpaymentamountconfirm, amountEditText.getText().toString()), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                amountConfirmed = true;
                removeFocus(amountEditText);
            }
        });

        ad.show();
    }

    /**
     * Validates the entered amount, bringing up a dialogue if it exceeds the balance
     * @param amountText the view containing the text to validate
     * @return true if the text is a valid amount, false otherwise
     */
    private boolean validateAmountField(EditText amountText)
    {
        // When a spinner option is chosen, the amount comes from the server and is not validated
        // here.
        if (isOtherAmount)
        {
            if (amountText.getText().toString().length() > 0)
            {
                try
                {
                    BigDecimal amount = getEnteredAmount();

                    if (amount.compareTo(BigDecimal.ZERO) > 0)
                    {
                        if (isAmountExceedingBalance())
                        {
                            // The upper bound is enforced only after the amount is known to exceed
                            // the balance, so an amount above 1,000,000,000 is caught in that
                            // branch alone.
                            if (amount.compareTo(MAX_PAYMENT_AMOUNT) > 0)
                            {
                                amountText.setError(getString(R.string.wp_billing_billpaymentamounterrorupperbound, SessionUtil.formatAmount(MAX_PAYMENT_AMOUNT)));
                                return false;
                            }
                            else if (!amountConfirmed)
                            {
                                // The dialog is opened but validation still returns true; the
                                // caller blocks the payment through the amountConfirmed check.
                                showAmountConfirmDialog();
                            }
                        }
                    }
                    else
                    {
                        amountText.setError(getString(R.string.wp_billing_billpaymentinvalidamounterror));
                        return false;
                    }
                }
                catch (NumberFormatException e)
                {
                    amountText.setError(getString(R.string.wp_billing_billpaymentinvalidamounterror));
                    return false;
                }
            }
            else
            {
                amountText.setError(getString(R.string.wp_billing_billpaymentnoamounterror));
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if the entered amount is greater than the current account balance
     * @return boolean - true if the entered amount exceeds the account balance, false otherwise
     */
    private boolean isAmountExceedingBalance()
    {
        BigDecimal payableAmount;

        // Only bill payments have a balance to exceed; copays and refills use fixed amounts.
        if (paymentContext != BillingUtils.PaymentContext.BILL_PAYMENT)
        {
            return false;
        }

        // When a pending payment is larger than the outstanding balance, that payment becomes the
        // ceiling. For example, with a balance of 50 and a pending payment of 80, any amount up to
        // 80 passes without confirmation.
        if (billSummary.getRecentPayment() != null && billSummary.getRecentPayment().getAmount().compareTo(billSummary.getStatementBalance()) > 0)
        {
            // There is a pending payment greater than the outstanding balance.
            payableAmount = billSummary.getRecentPayment().getAmount();
            // The message for the confirm dialog is set as a side effect, so this check must run
            // before showAmountConfirmDialog reads amountErrorMessage.
            amountErrorMessage = getString(R.string.wp_billing_billpaymentamounterrorwithamountdue, SessionUtil.formatAmount(billSummary.getRecentPayment().getAmount()));
        }
        else
        {
            // Either no pending payment or something went wrong and the regular behavior should occur.
            payableAmount = billSummary.getStatementBalance();
            // With a zero or negative balance a generic message is shown, because there is no
            // amount to quote.
            if (payableAmount.compareTo(BigDecimal.ZERO) > 0)
            {
                amountErrorMessage = getString(R.string.wp_billing_billpaymentamounterrorwithoutstandingbalancevalue, SessionUtil.formatAmount(billSummary.getStatementBalance()));
            }
            else
            {
                amountErrorMessage = getString(R.string.wp_billing_billpaymentamounterror);
            }
        }

        BigDecimal enteredAmount = getEnteredAmount();
        return enteredAmount.compareTo(payableAmount) > 0;
    }

    /**
     * Validates that an amount was selected
     * @return boolean - true if an amount has been selected which requires no validation or if an amount has been selected and it is validated, false otherwise
     */
    private boolean isPaymentInputValid()
    {
        if (paymentContext == BillingUtils.PaymentContext.BILL_PAYMENT)
        {
            // With a spinner choice, any selected item counts as valid.
            if (!isOtherAmount)
            {
                PaymentAmount paymentAmount = (PaymentAmount)amountSpinner.getSelectedItem();
                if (paymentAmount == null)
                {
                    return false;
                }
            }
            else
            {
                BigDecimal enteredAmount = getEnteredAmount();
                // A typed amount must be above zero, and if it exceeds the balance it must also
                // have been confirmed.
                return enteredAmount.compareTo(BigDecimal.ZERO) > 0
                       && (!isAmountExceedingBalance() || amountConfirmed);
            }
        }

        return true;
    }

    /**
     * Validates the selected card.
     * @param checkSelection True to show an error dialog when no card is selected.
     * @return boolean - true if a credit card has been selected, false otherwise
     */
    private boolean validateCardSelected(boolean checkSelection)
    {
        // The adapter count must be above 1 because the add-new-card row always adds one, so a
        // count of 1 means there are no cards.
        if (cardAdapter.getCount() > 1 && cardSpinner != null && selectedCardIndex > -1)
        {
            return true;
        }
        else
        {
            if (checkSelection)
            {
                androidx.appcompat.app.AlertDialog.Builder ad = new androidx.appcompat.app.AlertDialog.Builder(this);
                ad.setMessage(getString(R.string.wp_billing_billpaymentnocreditcarderror));
                ad.setCancelable(false);
                ad.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // no-op
                    }
                });
                ad.show();
            }

            return false;
        }
    }

    /**
     * Validates the selected amount and card information.  If a card is not selected or the amount requires a confirmation, a dialog will appear
     *
     * @return boolean - true if everything is entered correctly and validated, false otherwise
     */
    private boolean validateForm()
    {
        if (paymentContext == BillingUtils.PaymentContext.BILL_PAYMENT)
        {
            // The CVV is checked only for saved cards when one is required; cards added here
            // already carry their code.
            return validateAmountField(amountEditText) && validateCardSelected(true) && (!cardsAndSettings.isSecurityCodeRequired() || selectedCardIndex >= savedCardCount || validateCvv(true));
        }
        else
        {
            // Outside bill payment, a card must be selected; the CVV is checked only for saved
            // cards when one is required.
            return validateCardSelected(true) && (!cardsAndSettings.isSecurityCodeRequired() || selectedCardIndex >= savedCardCount || validateCvv(true));
        }
    }

    private boolean validateCvv(boolean showError)
    {
        if (cvvEditText.getText().toString().length() <= 0)
        {
            //If the user has not entered anything in the securityCode field display an error
            if (showError)
            {
                cvvEditText.setError(getString(R.string.wp_billing_billpaymentnocvverror));

                //scroll to the CVV edittext
                NestedScrollView scrollView = findViewById(R.id.wp_billpayment_scrollview);
                scrollView.fullScroll(View.FOCUS_DOWN);
                cvvEditText.requestFocus();
            }

            // securityCode tracks the field, so an empty field also clears any code carried over
            // from the intent.
            securityCode = "";
            return false;
        }
        securityCode = cvvEditText.getText().toString();
        return true;
    }

    /**
     * Shows a dialog containing the details of the payment to be made
     */
    private void showPaymentConfirmDialog()
    {
        androidx.appcompat.app.AlertDialog.Builder ad = new androidx.appcompat.app.AlertDialog.Builder(this);

        switch(paymentContext)
        {
            case BILL_PAYMENT:
                if (!isOtherAmount)
                {
                    // Get the selected payment amount
                    PaymentAmount paymentAmount = (PaymentAmount)amountSpinner.getSelectedItem();

                    // An amount picked from the spinner is used exactly as the server gave it;
                    // only a typed amount is checked against zero.
                    this.paymentAmount = paymentAmount.getAmount();
                }
                else
                {
                    paymentAmount = getEnteredAmount();

                    // A zero or negative typed amount stops here before any dialog is built, so
                    // confirmDialog keeps its earlier value, which may be null.
                    if (paymentAmount.compareTo(BigDecimal.ZERO) <= 0)
                    {
                        showMessage(R.string.wp_billing_billpaymentinvalidamounterror);
                        return;
                    }
                }
                break;
            case VISIT_PAYMENT:
                paymentAmount = appointment.getCopay().getAmount();
                break;
        }

        String paymentAmountString = SessionUtil.formatAmount(paymentAmount);

        // The card comes from the spinner position, not from selectedCardIndex; the two are kept
        // in step by onItemSelected and onAppResult.
        int selectedCardPosition = cardSpinner.getSelectedItemPosition();
        selectedCard = cardAdapter.getItem(selectedCardPosition);

        String messageString = getString(R.string.wp_billing_confirmpaymentpopupheader,
                paymentAmountString,
                getString(BillingUtils.getCardBrandStringRes(selectedCard.getBrand().getId())),
                selectedCard.getLastFourDigits());

        ad.setMessage(messageString);
        ad.setCancelable(false);
        ad.setTitle(getString(R.string.wp_billing_confirmpaymentpopuptitle));

        ad.setPositiveButton(R.string.wp_billing_confirmpaymentpopupbtn, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //Disable the Make Payment button so that the user cannot make two payments at once
                setPaymentButtonEnabled(false);

                //Hide the keyboard if it is open
                if (getCurrentFocus() != null)
                {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                CustomAsyncTask asyncTask = new CustomAsyncTask<String>(BillPaymentActivity.this, getString(R.string.wp_billing_processingpayment), new Callback<String>()
                {
                    @Override
                    public void onError(ServerResponse response)
                    {
                        //Re-enable the Make Payment button after failure
                        setPaymentButtonEnabled(isFormValid());
                        handleErrorResult(response, true);
                    }

                    @Override
                    public void onSuccess(String responseString)
                    {
                        PaymentResponse paymentResponse = XmlUtils.parseFromXml(responseString, "PaymentResponse", PaymentResponse.class);

                        // Check if the payment was declined.
                        if (paymentResponse.getResultStatus() == PaymentResponse.ResultStatus.Declined)
                        {
                            //Re-enable the Make Payment button
                            setPaymentButtonEnabled(isFormValid());
                            showMessage(R.string.wp_billing_paymentdeclined);
                            return;
                        }

                        // Payment was not declined, we can continue with the process.
                        finishWithResponse(paymentResponse);
                    }
                });

                String paymentRequest = buildPaymentRequest();
                asyncTask.setShowLoading(true);
                asyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);

                switch (paymentContext)
                {
                    case BILL_PAYMENT:
                        // Bill payments pass -1 as the user index, while copays pass the local
                        // user index.
                        asyncTask.postWithTimeout("billing/makebillpayment", paymentRequest, -1);
                        break;
                    case VISIT_PAYMENT:
                    default:
                        asyncTask.postWithTimeout("billing/makepayment", paymentRequest, Session.getLocalUserIndex());
                        break;
                }
            }
        });

        ad.setNegativeButton(R.string.wp_billing_confirmpaymentpopupcancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // no-op
            }
        });
        confirmDialog = ad.create();
    }

    private String buildStoredCardsRequest()
    {
        StringBuilder request = new StringBuilder();
        request.append(XmlUtils.openTagWithNamespace("StoredCardsAndSettingsRequest", CustomAsyncTask.Namespace.MyChart_2012_Service));

        // Append the determining field for the correct payment object to the request
        switch (paymentContext)
        {
            case BILL_PAYMENT:
                request.append(XmlUtils.tagWithValue("BillingAccountID", billSummary.getAccount().getId()));
                break;
            case VISIT_PAYMENT:
                request.append(XmlUtils.tagWithValue("AppointmentDAT", appointment.getCsn()));
                break;
            case RX_REFILL:
                request.append(XmlUtils.tagWithValue("PharmacyID", pharmacy.getId()));
                break;
        }

        // Append the workflow ordinal to the request
        request.append(XmlUtils.tagWithValue("Workflow", Integer.toString(getWorkflowOrdinal())));

        // The closing tag is plain text while the opening tag carries the namespace.
        request.append("</StoredCardsAndSettingsRequest>");

        return request.toString();

    }

    /**
     * Checks whether the form is complete. The Pay button state depends on this.
     *
     * @return false when the payment input is not valid, when card validation fails or when the CVV is shown and its validation fails, true otherwise
     */
    private boolean isFormValid()
    {
        if (!isPaymentInputValid())
        {
            return false;
        }

        if (!validateCardSelected(false))
        {
            return false;
        }

        // The CVV is checked only while its view is shown, which matches the saved-card rule in
        // updateCvvVisibility.
        if (cvvCardView.isShown() && !validateCvv(false))
        {
            return false;
        }

        return true;
    }

    /**
     * Loads the selected payment object data from the server
     */
    private void loadStoredCards()
    {
        CustomAsyncTask<String> getStoredCardsReq = new CustomAsyncTask<String>(this, new Callback<String>()
        {
            @Override
            public void onError(ServerResponse response)
            {
                handleErrorResult(response, true);
            }

            @Override
            public void onSuccess(String responseString)
            {
                cardsAndSettings = XmlUtils.parseFromXml(responseString, "StoredCardsAndSettingsResponse", CreditCardsAndSettings.class);

                ArrayList<CreditCard> allowedCards = cardsAndSettings.getCards();
                // All cards from the server count as saved; any card added later is appended after
                // this count, which is how saved cards are told apart from new ones.
                savedCardCount = allowedCards.size();

                // Preselect the first card if there is one
                if (allowedCards.size() > 0)
                {
                    // The first saved card is preselected so the form can be valid without the
                    // user touching the spinner.
                    selectedCardIndex = 0;

                    //Bring up the CVV edittext if the system requires a cvv
                    if (cardsAndSettings.isSecurityCodeRequired())
                    {
                        cvvCardView.setVisibility(View.VISIBLE);
                    }
                }

                // The adapter has to exist before the layout is inflated and before loadContent
                // hands it to the spinner.
                setupCardAdapter();
                cardsLoaded = true;
                loadContent();
            }
        });

        getStoredCardsReq.setShowLoading(false);
        getStoredCardsReq.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        // A proxy session passes the local user index unless a logged-in proxy is paying a bill,
        // in which case -1 is passed, as with a non-proxy session.
        if (Session.isCurrentProxy() && (!Session.isProxyLoggedIn() || paymentContext != BillingUtils.PaymentContext.BILL_PAYMENT))
        {
            getStoredCardsReq.postWithTimeout("billing/storedcards", buildStoredCardsRequest(), Session.getLocalUserIndex());
        }
        else
        {
            getStoredCardsReq.postWithTimeout("billing/storedcards", buildStoredCardsRequest(), -1);
        }
    }

    /**
     * Build the payment request to send to the server
     *
     * @return The payment request xml as a string
     */
    public String buildPaymentRequest()
    {
        String request = "";

        int selectedCardPosition = cardSpinner.getSelectedItemPosition();
        CreditCard card = cardAdapter.getItem(selectedCardPosition);

        switch (paymentContext)
        {
            case BILL_PAYMENT:
                BillPaymentRequest billPaymentRequest = new BillPaymentRequest();

                // paymentAmount is set only in showPaymentConfirmDialog, so this must run after
                // that dialog has been built.
                billPaymentRequest.setAmount(paymentAmount);

                // A saved card takes the code typed into the CVV field. A card added here sends
                // its token in the CVV slot.
                if (selectedCardIndex < savedCardCount)
                {
                    billPaymentRequest.setCvv(cvvEditText.getText().toString());
                }
                else
                {
                    billPaymentRequest.setCvv(card.getToken());
                }

                billPaymentRequest.setBillingAccountId(billSummary.getAccount().getId());

                switch(billSummary.getBillingAccountType())
                {
                    case PB:
                        billPaymentRequest.setWorkflow(BillPaymentRequest.PaymentWorkflow.ProfessionalBill);
                        break;
                    case HB:
                        billPaymentRequest.setWorkflow(BillPaymentRequest.PaymentWorkflow.HospitalBill);
                        break;
                    case SBO:
                        billPaymentRequest.setWorkflow(BillPaymentRequest.PaymentWorkflow.SBO);
                        break;
                }

                // A payment card id of -1 marks a card that has not been stored yet, so the full
                // card goes into the request and is saved only if the card was flagged as default.
                // An existing card is sent by id and never stored again.
                if (card.getPaymentCardId() == -1)
                {
                    billPaymentRequest.setCreditCard(card);
                    billPaymentRequest.setStoreCard(card.isDefault());
                }
                else
                {
                    billPaymentRequest.setCardId(card.getPaymentCardId());
                    billPaymentRequest.setStoreCard(false);
                }

                request = billPaymentRequest.toXml();
                break;
            case VISIT_PAYMENT:
                PaymentRequestBuilder builder = new PaymentRequestBuilder();

                builder.setAmount(appointment.getCopay().getAmount());
                builder.setAppointmentContactId(appointment.getCsn());
                builder.setWorkflow(BillPaymentRequest.PaymentWorkflow.Copay);

                // This branch picks the code by card id rather than by index, but the result
                // matches the bill branch: new cards send their token and stored cards send the
                // typed code.
                if (card.getPaymentCardId() == -1)
                {
                    builder.setCreditCard(card);
                    builder.setStoreCard(card.isDefault());
                    builder.setCvv(card.getToken());
                }
                else
                {
                    builder.setCardId(card.getPaymentCardId());
                    builder.setStoreCard(false);
                    builder.setCvv(cvvEditText.getText().toString());
                }

                request = builder.toXml();
                break;
        }

        return request;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_bil_credit_card_payment;
    }

    @Override
    public void showSignIn()
    {
        // Cards kept from the intent or from saved state skip the server call.
        if (cardsAndSettings == null)
        {
            //If the config object is null, then load the cards to get the cards and config settings
            loadStoredCards();
        }
        else
        {
            //Otherwise, if the cards and settings object already exists, go ahead and load the cards into the configured view
            setupCardAdapter();
            cardsLoaded = true;
            loadContent();
        }
    }

    @Override
    protected Object getActivityData()
    {
        return null;
    }

    @Override
    protected boolean hasSession()
    {
        // The base class treats a completed loadContent as having its session data.
        return dataLoaded;
    }

    @Override
    protected boolean isSessionRequired()
    {
        // This stays false until the cards are loaded.
        return cardsLoaded;
    }

    @Override
    protected void loadContent()
    {
        //Show the content
        loadingView.setVisibility(View.GONE);
        creditCardSection.setVisibility(View.VISIBLE);

        // Populate the spinner with the allowed cards
        cardSpinner.setAdapter(cardAdapter);

        // Check if there are any saved cards to show
        if (cardsAndSettings.getCards().size() > 0)
        {
            //Show the spinner
            cardSpinner.setVisibility(View.VISIBLE);

            //Update the spinner to show the previous selected position
            if (selectedCardIndex > -1)
            {
                cardAdapter.setSelectedPosition(selectedCardIndex);
                cardSpinner.setSelection(selectedCardIndex, true);
            }

            //Refresh the card list
            cardAdapter.notifyDataSetChanged();

            // Bring up the CVV box as needed
            if (cardsAndSettings.isSecurityCodeRequired() && selectedCardIndex < savedCardCount)
            {
                cvvCardView.setVisibility(View.VISIBLE);

                // A code brought back through the refill extras is restored into the field.
                if (!StringUtils.isBlank(securityCode))
                {
                    cvvEditText.setText(securityCode);
                }
            }
            else
            {
                cvvCardView.setVisibility(View.GONE);
            }
        }
        else
        {
            //Hide the cards spinner and show the add new card button since the user must enter a card first
            cardSpinner.setVisibility(View.GONE);

            View addNewCardButton = findViewById(R.id.wp_billpayment_addnewcardbutton);
            addNewCardButton.setVisibility(View.VISIBLE);

            //Show the images of the card brands that can be used
            markCardBrands();
        }

        // dataLoaded is set last; hasSession reports it, so the screen counts as loaded only once
        // the views are filled.
        setPaymentButtonEnabled(isFormValid());
        dataLoaded = true;
    }

    @Override
    protected void saveState(Bundle state)
    {
        // Only card state and the other-amount flag survive recreation. The entered amount and CVV
        // text are not saved here.
        state.putParcelable(".billing.BillPaymentActivity#_cardsAndSettings", cardsAndSettings);
        state.putBoolean(".billing.BillPaymentActivity#_isOtherAmount", isOtherAmount);
        state.putInt(".billing.BillPaymentActivity#_selectedCardIndex", selectedCardIndex);
        state.putInt(".billing.BillPaymentActivity#_savedCardCount", savedCardCount);
    }

    @Override
    protected void onRestoreState(Bundle savedState)
    {
        cardsAndSettings = savedState.getParcelable(".billing.BillPaymentActivity#_cardsAndSettings");
        isOtherAmount = savedState.getBoolean(".billing.BillPaymentActivity#_isOtherAmount");
        selectedCardIndex = savedState.getInt(".billing.BillPaymentActivity#_selectedCardIndex");
        savedCardCount = savedState.getInt(".billing.BillPaymentActivity#_savedCardCount");
    }

    @Override
    protected boolean handleRestoredData(Object restoredData)
    {
        return false;
    }

    /**
     * Handles clearing the current view's focus and hiding the keyboard
     * @param view The current view
     */
    public void removeFocus(View view)
    {
        if (getCurrentFocus() != null)
        {
            // Only the amount and CVV fields are cleared; focus on any other view is left as it
            // is.
            if (getCurrentFocus().getId() == R.id.wp_billpayment_txtpaymentamount)
            {
                amountEditText.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            else if (getCurrentFocus().getId() == R.id.wp_billpayment_txtcvv)
            {
                cvvEditText.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Used to sets up all the specific listeners for the view
     */
    private void setupListeners()
    {
        amountToPayLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //Opening/focusing the correct edit text depends on what you clicked
                //Dropdown amount selected -> Focus dropdown, open it
                //otherEntered selected -> Focus otherAmount edit text, open keyboard
                if (amountSpinner.isShown())
                {
                    amountSpinner.requestFocus();
                    amountSpinner.performClick();
                }
                else
                {
                    amountEditText.requestFocus();
                    inputMethodManager.showSoftInput(amountEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        amountSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The last entry built by buildAmountOptions is always "Other amount", so its
                // position is the list size minus one.
                if (position == amountOptions.size() - 1)
                {
                    //If the user selects the "other amount" option in the spinner
                    //We prompt them for the amount and bring up the amountInput
                    isOtherAmount = true;

                    amountSpinner.setVisibility(View.GONE);

                    showAmountEntry();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                else
                {
                    isOtherAmount = false;
                    amountEditText.setVisibility(View.GONE);
                }

                setPaymentButtonEnabled(isFormValid());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                //no-op
            }
        });

        amountEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                //no-op
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                //no-op
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The formatted text is remembered so that the setText below, which fires this
                // watcher again, is recognised as already formatted and does not loop.
                if (!s.toString().equals(lastFormattedAmount))
                {
                    // To prevent infinite calls.
                    amountEditText.removeTextChangedListener(this);

                    // Each keystroke is reparsed as cents and reformatted, so typing 1, 2, 3 shows
                    // 0.01, 0.12, then 1.23.
                    String amountString = SessionUtil.formatAmount(getEnteredAmount());

                    lastFormattedAmount = amountString;
                    amountEditText.setText(amountString);
                    // The cursor is kept at the end so the next digit typed goes onto the cents.
                    amountEditText.setSelection(amountString.length());

                    amountEditText.addTextChangedListener(this);
                }

                setPaymentButtonEnabled(isFormValid());
            }
        });

        amountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Check to see if we are losing focus
                if (!hasFocus)
                {
                    // Check to see if the Amount EditText has text that amounts to zero
                    if (amountEditText.getText().toString().length() > 0 && getEnteredAmount().compareTo(BigDecimal.ZERO) <= 0)
                    {
                        // Resets the "Other amount" entry label and clears the edit text
                        amountAdapter.setDefaultAmount("");
                        amountAdapter.notifyDataSetChanged();

                        //Clearing the amount if it is invalid
                        amountEditText.getText().clear();

                        //Remove the error
                        amountEditText.setError(null);

                        amountSpinner.setSelection(0);

                        //Bring up the spinner if there are more than 1 options to choose from
                        if (amountOptions.size() > 1)
                        {
                            amountEditText.setVisibility(View.GONE);
                            amountSpinner.setVisibility(View.VISIBLE);
                        }
                    }
                    // Otherwise validate what was entered into the EditText
                    else if (validateAmountField(amountEditText) && (!isAmountExceedingBalance() || amountConfirmed))
                    {
                        // Update the adapter's ".getItem(getCount()-1)" item to show the currently selected amount in EditText
                        // Update "Other amount" label in spinner to display manually entered amount.
                        // Does not change which item is selected
                        amountAdapter.setDefaultAmount(amountEditText.getText().toString());
                        amountAdapter.notifyDataSetChanged();

                        //Remove the error message
                        amountEditText.setError(null);

                        //Hide the edit text and show the amount spinner
                        amountEditText.setVisibility(View.GONE);
                        amountSpinner.setVisibility(View.VISIBLE);
                    }
                    setPaymentButtonEnabled(isFormValid());
                }

            }
        });

        amountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // "Done" button was pressed
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    amountEditText.clearFocus();
                    inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                }
                // Returning false lets the default IME handling run as well.
                return false;
            }
        });
    }

    /**
     * Closes the spinner drop down window if it is open
     * @param hasFocus true if the Bill Payment activity is the top activity, false otherwise
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // isClicked marks a dropdown that was open; it is dismissed when the window regains focus,
        // such as on returning to this screen.
        if (amountSpinner != null && amountSpinner.isClicked())
        {
            if (hasFocus)
            {
                // The window regained focus while the dropdown was open.
                amountSpinner.dismissDropdown();
            }
        }
    }

    /**
     * Handles setting up the selected card after returning from an app result such as AddNewCardActivity
     * @param requestCode the code with which the intent was called up
     * @param resultCode the status of the response
     * @param data the data to load from the intent
     */
    @Override
    protected void onAppResult(int requestCode, int resultCode, Intent data)
    {
        if (loadingView != null)
        {
            loadingView.setVisibility(View.GONE);
        }

        if (data != null)
        {
            //Get the new card from the intent
            Bundle extras = data.getExtras();
            // extras is dereferenced without a check, so any result that carries data must include
            // a bundle.
            CreditCard newCard = extras.getParcelable("newCard");

            //if there are no already available cards to choose from...
            if (cardsAndSettings.getCards().size() == 0)
            {
                //...Set the new card originally created to be the only card in the system
                cardsAndSettings.getCards().add(0, newCard);

                //Update the spinners
                cardSpinner.setVisibility(View.VISIBLE);
                cardSpinner.setSelection(0, true);

                //Hide the add new card button since we can now choose the card we've just created
                View addNewCardButton = findViewById(R.id.wp_billpayment_addnewcardbutton);
                addNewCardButton.setVisibility(View.GONE);

                //Update the selected card index
                selectedCardIndex = 0;
            }
            else
            {
                //Set the new card to be the last item in the adapter if adding a card was not the only option
                cardsAndSettings.getCards().add(cardsAndSettings.getCards().size(), newCard);

                //Make the new card be selected
                cardSpinner.setSelection(cardsAndSettings.getCards().size() - 1, true);

                //Update the selected card index
                selectedCardIndex = cardsAndSettings.getCards().size() - 1;
            }

            // Update the adapter to have the newly selected card position
            cardAdapter.setSelectedPosition(selectedCardIndex);
            cardAdapter.notifyDataSetChanged();
        }
        else if (cardsAndSettings.getCards().size() <= 0)
        {
            // If the user did not return from the add new card popup with a card and there are no cards in the system ...
            if (paymentContext == BillingUtils.PaymentContext.RX_REFILL)
            {
                // ... we want to exit the payment page since
                // there is nothing they can do here
                finish();
            }
        }
        else
        {
            //If the user did return from the add new card popup without a card but there are cards to choose from ...
            //our previously selected card was updated, update the selection in the adapter
            cardSpinner.setSelection(selectedCardIndex, true);
            cardAdapter.notifyDataSetChanged();
        }

        //determine visibility of CVV
        updateCvvVisibility();

        // Update the payment button
        setPaymentButtonEnabled(isFormValid());
    }

    /**
     * Enum representing allowed card brands (visa, mastercard, etc.) associated with an id
     */
    public enum AllowedCardBrand
    {
        VISA(1),
        MASTERCARD(2),
        AMERICAN_EXPRESS(3),
        DISCOVER(4),
        DINNER_CLUB(5);

        private int value;

        AllowedCardBrand(int id)
        {
            value = id;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * The ids here repeat the enum values one for one; a new brand needs an entry in both
         * places.
         */
        public static int getView(int id)
        {
            switch (id)
            {
                case 1:
                    return R.id.wp_allowedcardbrand_visa;
                case 2:
                    return R.id.wp_allowedcardbrand_mastercard;
                case 3:
                    return R.id.wp_allowedcardbrand_americanexpress;
                case 4:
                    return R.id.wp_allowedcardbrand_discover;
                case 5:
                    return R.id.wp_allowedcardbrand_dinersclub;
                default:
                    return 0;
            }
        }
    }
}
