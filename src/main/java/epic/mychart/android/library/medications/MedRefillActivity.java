/*
 * Collects a prescription refill request for medications chosen on an earlier screen, whose ids
 * and per-medication comments arrive in the launching intent, and posts it to the server as XML.
 * showSignIn starts a preferred-pharmacy request, and handlePreferredPharmacies stores the list,
 * derives the offered delivery methods, may preselect a pharmacy, marks the list loaded and calls
 * loadContent. The user then picks a pharmacy, a delivery method, a payment card and a pickup date
 * and time through dialogs and child activities; each choice updates shared fields and re-runs
 * validateRefillForm, which keeps the request button's state. selectedPharmacyIndex indexes
 * visiblePharmacies once that filtered list exists, and pharmacies before that. Submitting either
 * shows a success toast and returns to the medication list, or opens payment confirmation when a
 * preauthorization amount applies.
 */
package epic.mychart.android.library.medications;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.billing.BillPaymentActivity;
import epic.mychart.android.library.billing.BillPaymentRequest;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.billing.CreditCard;
import epic.mychart.android.library.billing.CreditCardsAndSettings;
import epic.mychart.android.library.billing.PaymentConfirmationActivity;
import epic.mychart.android.library.billing.PaymentResponse;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.TimePickerFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.messages.MaxLengthToastFilter;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MedRefillActivity extends TitledMyChartActivity implements TimePickerFragment.TimePickerListener, DatePickerFragment.DatePickerListener
{
    /**
     * Pickup instant built by the date and time pickers; null until chosen or after
     * resetPickupDateTime. saveState stores it as epoch milliseconds under "PickupDateTime".
     */
    private Date selectedPickupDate;
    /**
     * Formatted pickup date sent as the Date element of the refill request; an empty string means
     * no date was chosen.
     */
    private String pickupDateText;
    /**
     * Formatted pickup time sent as the Time element; it stays empty when no date was picked or
     * when the user skipped the time.
     */
    private String pickupTimeText;
    private TextView pickupTimeView;
    private EditText commentsEditText;
    private View loadingView;
    private View bodyView;
    /**
     * Stays false until handlePreferredPharmacies finishes or restoreState finds a saved list;
     * loadContent builds the pharmacy UI only when it is true.
     */
    private boolean pharmacyListLoaded;
    /**
     * -1 means no pharmacy is selected. Any other value indexes visiblePharmacies when that list
     * exists and pharmacies otherwise, so it must be remapped whenever either list is rebuilt.
     */
    private int selectedPharmacyIndex;
    private ArrayList<Pharmacy> pharmacies;
    /**
     * Order ids of the medications to refill, parallel to refillComments: the comment at position
     * i belongs to the id at position i.
     */
    private ArrayList<String> medicationIds;
    /**
     * Per-medication comments read by position; the request builder and the row builder both call
     * get(i), so this list must be at least as long as the list it is paired with.
     */
    private ArrayList<String> refillComments;
    private CustomButton requestButton;

    /**
     * Server setting that lets the user type a pharmacy that is not listed. Such a pharmacy has no
     * id and is handled as pickup only.
     */
    private boolean allowFreeTextPharmacy;
    /**
     * Mailing address from the pharmacy settings response, passed to the delivery method dialog;
     * null is passed on as an empty string.
     */
    private String preferredDeliveryName;
    /**
     * Server setting that, together with an integrated selected pharmacy, decides whether the
     * pickup time row is shown for Pickup.
     */
    private boolean showPickupTime;
    /**
     * Distinct delivery method types offered by any loaded pharmacy, one entry per type, sorted in
     * DeliveryMethodType declaration order by sortDeliveryMethods.
     */
    private ArrayList<DeliveryMethod> supportedDeliveryMethods;
    /** Pharmacies that support the selected delivery method. */
    private ArrayList<Pharmacy> visiblePharmacies;
    /**
     * Current delivery method; null when MedsDirect is off or no method applies.
     * validateRefillForm requires it unless pickupSelected is true.
     */
    private DeliveryMethod selectedDeliveryMethod;
    /**
     * Set only when the selected pharmacy's delivery method lists exactly one payment category;
     * its id is written as PaymentMethod and isPaymentRequired needs it non-null.
     */
    private Category paymentCategory;
    /**
     * Card state returned by the native payment screen and passed back to it on the next launch;
     * selectedCardIndex -1 means no saved card was picked.
     */
    private int savedCardCount;
    private int selectedCardIndex = -1;
    private CreditCardsAndSettings creditCardSettings;
    private CreditCard selectedCreditCard;
    private String securityCode;
    /**
     * True when the user skipped the time picker, so only the date is shown and sent;
     * updatePickupTimeDisplay uses it to pick the display format.
     */
    private boolean dateOnly;
    /**
     * True when a charge must be paid before the request can go; set by applyDeliveryMethod and
     * updateDeliveryViews, cleared by resetRefillSelections.
     */
    private boolean paymentRequired;
    /**
     * True while the Pickup delivery view is active; it exempts the form from the delivery-method
     * and card checks and removes the charge in isPaymentRequired.
     */
    private boolean pickupSelected;
    /**
     * Server pricing for the selected medications at the selected pharmacy; null until
     * fetchRefillPaymentInfo succeeds. Its estimated price and preauthorization amount drive the
     * payment rows and request.
     */
    private MedRefillPaymentInfoResponse paymentInfo;
    /**
     * Session copy of the patient's medications; every id in medicationIds is resolved against it
     * with MedicationFinder.findByName, and refill results are written back into it.
     */
    private ArrayList<Medication> medications;
    /**
     * Both feature flags are read once when the activity object is constructed, before
     * onSetupActivity runs, and do not change for the life of the activity.
     */
    private boolean medsDirectRefillEnabled = Session.isServerFeatureEnabled("MEDSDIRECTREFILL");
    private boolean medLevelCommentsEnabled = Session.hasFeature2017(AuthenticateResponse.Available2017Features.MED_LEVEL_COMMENTS);

    private TextView medsHeaderView;
    private TextView optionsHeaderView;
    private TableLayout medsTable;
    private TextView pharmacyNameView;
    private TextView paymentMethodView;
    private TextView paymentAmountView;
    private TextView deliveryMethodView;
    private RelativeLayout paymentMethodLayout;
    private RelativeLayout paymentAmountLayout;
    private RelativeLayout pickupTimeLayout;
    private RelativeLayout deliveryMethodLayout;

    /** Separators for display between sections. */
    private View deliverySeparator;
    private View paymentAmountSeparator;
    private View paymentMethodSeparator;
    private View pickupTimeSeparator;

    /**
     * Branded tint for value texts; stays 0 when no theme is available, in which case bindViews
     * leaves the views' own colors alone.
     */
    private int tintColor;

    /**
     * Parsed response of the last refill submission; passed to the payment confirmation screen as
     * RefillPaymentResponse.
     */
    private MedicationRefillResponse refillResponse;

    /**
     * Working calendar shared by the two pickers: onDatePicked creates it and onTimeSelected and
     * launchTimePicker read it, so the time picker must follow a successful date pick.
     */
    private Calendar pickupCalendar;

    /**
     * Default locale captured at setup; the pickers switch the default to the app locale and the
     * dismissal callbacks restore this value once the picker flow ends.
     */
    private Locale originalLocale;

     /* Tracks why the picker dialog was dismissed.
    */
    private enum dialogDismissReason
    {
        CANCEL(0), FINISHED(1), LAUNCHANOTHERDIALOG(2), OTHER(3);

        private int value;
        private dialogDismissReason(int value)
        {
            this.value = value;
        }
        private int getValue()
        {
            return this.value;
        }
    }

    /**
     * Starts as CANCEL and is set back to CANCEL after each dismissal is handled, so a dismissal
     * with no pick restores locale and orientation.
     */
    private dialogDismissReason dismissReason = dialogDismissReason.CANCEL;

    /**
     * Initialize the activity.  Read in parameters retrieved from main activity.
     */
    @Override
    protected void onSetupActivity(Bundle savedInstanceState)
    {
        // The base setup runs first; the fields below are then reset to the "nothing chosen" state
        // before any server data arrives.
        super.onSetupActivity(savedInstanceState);
        selectedPharmacyIndex = -1; // Set up as no pharmacy selected
        pickupDateText = "";
        pickupTimeText = "";

        medications = Session.getMedications();
        // Assumes the intent carries extras; both lists come from the caller and stay parallel by
        // position.
        medicationIds = getIntent().getExtras().getStringArrayList("MedicationIDsList");
        refillComments = getIntent().getExtras().getStringArrayList("RefillCommentsList");

        // Captured before any picker changes Locale.getDefault, so it holds the locale to restore
        // afterwards.
        originalLocale = Locale.getDefault();
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_med_refill;
    }

    @Override
    protected boolean isSessionRequired()
    {
        // Ties the session requirement to pharmacyListLoaded, which becomes true in
        // handlePreferredPharmacies or restoreState.
        return pharmacyListLoaded;
    }

    @Override
    protected boolean hasSession()
    {
        return false;
    }

    @Override
    protected void prepareContent()
    {

        setTitle(CustomStrings.lookupString(this, CustomStrings.StringType.RX_REFILL_DETAILS_HEADER));

        // tintColor is read before bindViews because bindViews applies it to the headers and value
        // texts.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null)
        {
            tintColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
        }

        // Locate subviews
        bindViews();

        // Comments are limited to 500 characters; the same number is formatted into the message
        // given to the length filter, so change both together.
        commentsEditText.setFilters(new InputFilter[]{new MaxLengthToastFilter(this,
            500,
                getString(R.string.wp_medicationrefill_refillCommentsMaxlength, String.valueOf(500))), new CharacterSetInputFilter(this)});

        // The delivery row starts visible under MedsDirect; setupDeliveryMethods can hide it again
        // when no pharmacy offers a delivery method.
        if (medsDirectRefillEnabled)
        {
            deliveryMethodLayout.setVisibility(View.VISIBLE);
            deliverySeparator.setVisibility(View.VISIBLE);
        }

        //Hide the message box if med-level comments enabled
        if (medLevelCommentsEnabled)
        {
            commentsEditText.setVisibility(View.GONE);
        }
        else
        {
            commentsEditText.setVisibility(View.VISIBLE);
        }

        // The first rows have no prices, because paymentInfo is not fetched until a pharmacy is
        // selected.
        populateMedicationRows(false);
        // With MedsDirect off this hides the pickup row; otherwise it re-shows a pickup date that
        // was restored from saved state.
        updatePickupTimeDisplay();
    }

    /**
     * Locate the views we will need to interact with in this activity.
     */
    private void bindViews()
    {
        // Reads the theme again locally; every branded color below is applied only when a theme
        // exists, so views keep their layout colors otherwise.
        IPETheme theme = ContextProvider.getTheme();
        // Stays 0 when there is no theme, but it is then never used, because every use is guarded
        // by a theme check.
        int backgroundColor = 0;
        if (theme != null)
        {
            // Without a theme, the branded colors are not applied.
            backgroundColor = theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR);
            findViewById(R.id.medicationRefillRoot).setBackgroundColor(backgroundColor);
        }

        // Headers and value views are null-checked because the inflated layout may not contain
        // them; requestButton below is used without a check and must exist.
        medsHeaderView = findViewById(R.id.medicationrefill_medsheader);
        if (medsHeaderView != null && theme != null)
        {
            medsHeaderView.setBackgroundColor(backgroundColor);
            medsHeaderView.setTextColor(tintColor);
        }

        optionsHeaderView = findViewById(R.id.medicationrefill_optionsheader);
        if (optionsHeaderView != null && theme != null)
        {
            optionsHeaderView.setBackgroundColor(backgroundColor);
            optionsHeaderView.setTextColor(tintColor);
        }

        loadingView = findViewById(R.id.medicationrefill_loading);

        medsTable = findViewById(R.id.medicationrefill_medsTable);

        pharmacyNameView = findViewById(R.id.medicationrefill_pharmacyName);
        if (pharmacyNameView != null && theme != null)
        {
            pharmacyNameView.setTextColor(tintColor);
        }

        pickupTimeView = findViewById(R.id.medicationrefill_refillPickupTime);
        if(pickupTimeView != null && theme != null)
        {
            pickupTimeView.setTextColor(tintColor);
        }

        commentsEditText = findViewById(R.id.medicationrefill_comments);
        requestButton = findViewById(R.id.medicationrefill_requestButton);
        // Tapping the button always goes through refillRequest, which validates with messages
        // before submitting, even when the button looks disabled.
        requestButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                refillRequest(v);
            }
        });

        // loadingView and bodyView are toggled as a pair by setLoadingVisible.
        bodyView = findViewById(R.id.medicationrefill_body);

        paymentMethodView = findViewById(R.id.medicationrefill_paymentMethodName);
        if (paymentMethodView != null && theme != null)
        {
            paymentMethodView.setTextColor(tintColor);
        }

        paymentAmountView = findViewById(R.id.medicationrefill_paymentAmount);
        deliveryMethodView = findViewById(R.id.medicationrefill_refillDeliveryMethod);
        paymentMethodLayout = findViewById(R.id.medicationrefill_selectPaymentMethod);
        pickupTimeLayout = findViewById(R.id.medicationrefill_selectPickupTime);
        deliveryMethodLayout = findViewById(R.id.medicationrefill_selectDeliveryMethod);
        paymentAmountLayout = findViewById(R.id.medicationrefill_paymentAmountLayout);
        if (paymentAmountView != null && theme != null)
            paymentAmountView.setTextColor(tintColor);

        // Each optional row has a separator that is shown and hidden together with it in
        // updateDeliveryViews and resetRefillSelections.
        deliverySeparator = findViewById(R.id.medicationrefill_rowSeparatorDeliveryMethod);
        paymentAmountSeparator = findViewById(R.id.medicationrefill_rowSeparatorPaymentAmount);
        paymentMethodSeparator = findViewById(R.id.medicationrefill_rowSeparatorPaymentMethod);
        pickupTimeSeparator = findViewById(R.id.medicationrefill_rowSeparatorPickupTime);
    }

    @Override
    protected void showSignIn()
    {
        // Load the preferred pharmacies
        loadPreferredPharmacies();
    }

    @Override
    protected void loadContent()
    {
        /* We only want to load the UI components after we receive a response
         * with list of pharmacies */
        if (pharmacyListLoaded)
        {
            // If there are no pharmacies, just show the empty message
            if (pharmacies.size() == 0 && !allowFreeTextPharmacy)
            {
                TextView pharmaciesEmptyView = findViewById(R.id.medicationrefill_pharmaciesEmpty);
                pharmaciesEmptyView.setText(CustomStrings.lookupString(this, CustomStrings.StringType.RX_REFILL_NO_AVAILABLE_PHARMACIES));
                pharmaciesEmptyView.setVisibility(View.VISIBLE);
                findViewById(R.id.medicationrefill_requestView).setVisibility(View.GONE);
                requestButton.setVisibility(View.GONE);
            }
            else
            {
                // Re-shows a pharmacy that was restored or preselected, reading from the filtered
                // list when one has been built, the same way buildRefillRequestXml resolves the
                // index.
                if (selectedPharmacyIndex != -1)
                {
                    Pharmacy selectedPharmacy = null;

                    if(visiblePharmacies != null)
                    {
                        selectedPharmacy = visiblePharmacies.get(selectedPharmacyIndex);
                    }
                    else
                    {
                        selectedPharmacy = pharmacies.get(selectedPharmacyIndex);
                    }

                    setPlainText(pharmacyNameView, selectedPharmacy.getName());

                    //Change color of "Select Pharmacy" text to be more muted if no pharmacies to select from
                    if (pharmacies.size() == 0 && !allowFreeTextPharmacy)
                    {
                        pharmacyNameView.setTextColor(AndroidCompat.getColorCompat(this, R.color.wp_SubtleTextColor));
                    }

                    //Restore the previously selected payment method
                    if (creditCardSettings != null)
                        applyPaymentSettings(creditCardSettings, selectedCardIndex, savedCardCount, securityCode);
                }
                else
                {
                    // No pharmacy selected, so the request cannot be sent yet.
                    setRequestButtonEnabled(false);
                }

                // Re-applying the delivery method refilters the pharmacies and refreshes the
                // payment rows; a stored pickup date is shown again only for Pickup.
                if (selectedDeliveryMethod != null)
                {
                    applyDeliveryMethod(selectedDeliveryMethod);

                    if(selectedDeliveryMethod.getType() == DeliveryMethod.DeliveryMethodType.Pickup && selectedPickupDate != null)
                    {
                        setPickupDateTime(selectedPickupDate);
                    }
                }
            }
        }

        // validateRefillForm already sets the button as a side effect; this call sets the same
        // value again.
        setRequestButtonEnabled(validateRefillForm(false));
    }

    /**
     * Enable or disable the refill button depending upon the requested state.
     */
    private void setRequestButtonEnabled(boolean enabled)
    {
        requestButton.setPseudoEnabled(enabled);
    }

    /**
     * Checks validity of refill request and enables/disabled refill request button depending
     * on validity. Optionally displays message explaining reason why request is invalid.
     * @param displayErrorMessage if true will display error message
     * @return true if refill request is valid an may be submitted
     */
    private boolean validateRefillForm(boolean displayErrorMessage)
    {
        // -1 means valid; otherwise it holds the string resource of the first failing check.
        // Checks run in order, so with no medications the user sees noMedsSelected even if no
        // pharmacy is chosen.
        int messageId = -1;
        if (medicationIds.size() == 0)
        {
            messageId = R.string.wp_medicationrefill_noMedsSelected;
        }
        else if (selectedPharmacyIndex == -1)
        {
            messageId = R.string.wp_medicationrefill_pharmacyRequired;
        }
        else if (medsDirectRefillEnabled && (selectedDeliveryMethod == null && !pickupSelected))
        {
            messageId = R.string.wp_medicationrefill_deliveryMethodRequired;
        }
        else if (medsDirectRefillEnabled && (selectedCreditCard == null && !pickupSelected) &&
                (selectedDeliveryMethod.getPaymentMethods() != null && paymentRequired))
        {
            messageId = R.string.wp_medicationrefill_paymentMethodRequired;
        }

        // Every path also sets the request button, so callers that ignore the result still update
        // it.
        if (messageId != -1)
        {
            if (displayErrorMessage)
            {
                showMessage(messageId);
            }

            setRequestButtonEnabled(false);
            return false;
        }
        else
        {
            setRequestButtonEnabled(true);
            return true;
        }
    }

    /**
     * Request the list of preferred pharmacies for the selected medications.
     */
    private void loadPreferredPharmacies()
    {
        // The activity shows its own loading view and hides the task's spinner;
        // handlePreferredPharmacies hides the view again on success.
        setLoadingVisible(true);

        Callback<String> callback = new Callback<String>()
        {
            @Override
            public void onFailure(ServerResponse r)
            {
                handleErrorResult(r, true);
            }

            @Override
            public void onSuccess(String response)
            {
                // The response root must be PreferredPharmaciesResponse; the parsed settings are
                // handed to handlePreferredPharmacies unchecked, so a null result would fail
                // there.
                MedicationsPharmacySettings settings = XmlUtils.parse(response, "PreferredPharmaciesResponse",
                        MedicationsPharmacySettings.class);
                handlePreferredPharmacies(settings);
            }
        };

        CustomAsyncTask task = new CustomAsyncTask<String>(this, callback);
        task.setShowLoading(false);

        // The request object decides the namespace and endpoint from the selected medications.
        PreferredPharmaciesRequest request = new PreferredPharmaciesRequest(medicationIds);
        task.setNamespace(request.getNamespace());
        // For the 2018 service the ids are sent as a POST body; otherwise a plain GET to the
        // endpoint is used.
        if (request.getNamespace().equals(CustomAsyncTask.Namespace.MyChart_2018_Service))
        {
            task.postWithTimeout(request.getPreferredPharmaciesEndpoint(), request.buildPreferredPharmaciesRequest(), Session.getTimeout());
        }
        else
        {
            task.getWithTimeout(request.getPreferredPharmaciesEndpoint(), Session.getTimeout());
        }
    }

    /**
     * Launch task with the current refill request XML.
     */
    private void submitRefillRequest()
    {
        Callback<String> callback = new Callback<String>()
        {
            @Override
            public void onFailure(ServerResponse r)
            {
                handleErrorResult(r, true);
            }

            @Override
            public void onSuccess(String response)
            {
                // -1 means no error so far; a positive value is the string resource shown instead
                // of success. The later check messageId > 0 relies on resource ids being positive.
                int messageId = -1;
                refillResponse = XmlUtils.parse(response, "MedicationRefillResponse",
                        MedicationRefillResponse.class);
                if (refillResponse == null)
                {
                    messageId = R.string.wp_medications_refill_network_error;
                }

                //checks to see if payment was either successful or declined otherwise assumes request pending
                if (messageId < 0)
                {
                    PaymentResponse confirmationResponse = refillResponse.getPaymentResponse();

                    if(medsDirectRefillEnabled && confirmationResponse != null  && isPaymentRequired(true))
                    {
                        // Declined and Undefined become error messages; any other payment status
                        // counts as success.
                        if (confirmationResponse.getResultStatus() == PaymentResponse.ResultStatus.Declined)
                        {
                            messageId = R.string.wp_billing_paymentdeclined;
                        }
                        else if (confirmationResponse.getResultStatus() == PaymentResponse.ResultStatus.Undefined)
                        {
                            messageId = R.string.wp_medications_refill_error;
                        }
                    }
                    else
                    {
                        //determines wether refill was a success or not, regardless of payment information
                        String responseCode = refillResponse.getStatus();
                        if (responseCode != null)
                        {
                            // Status codes are compared case-insensitively; the two pickup time
                            // codes get their own messages, and any code other than Success gets
                            // the generic error.
                            if (responseCode.equalsIgnoreCase("PickupTimeTooSoon"))
                            {
                                messageId = R.string.wp_medications_pickup_time_too_soon_error;
                            }
                            else if (responseCode.equalsIgnoreCase("PickupTimeOutsideWorkingHours"))
                            {
                                messageId = R.string.wp_medications_pickup_time_outside_hours_error;
                            }
                            else if (!responseCode.equalsIgnoreCase("Success"))
                            {
                                // Unknown response, default message
                                messageId = R.string.wp_medications_refill_error;
                            }
                        }
                        else
                        {
                            // No response code has been received, default message
                            messageId = R.string.wp_medications_refill_error;
                        }
                    }
                }

                // Results are applied even when an error message follows, so the local medication
                // list matches what the server reports.
                if (refillResponse != null)
                {
                    applyRefillResults(refillResponse.getRefilledMedications(), refillResponse.getRarMedications());
                }

                if (messageId > 0)
                {
                    showMessage(messageId);
                }
                else
                {
                    // With a positive preauthorization amount the user goes on to confirm payment,
                    // which finishes this activity; otherwise the request is complete.
                    if (medsDirectRefillEnabled && isPaymentRequired(false))
                    {
                        startPaymentConfirmation(refillResponse.getPaymentResponse());
                    }
                    else
                    {
                        // Disabled before the toast and navigation so the same request is not sent
                        // twice; the line at the end of the callback enables it again.
                        setRequestButtonEnabled(false);

                        // Show a toast message indicating that the refill request was successful.
                        String msg = CustomStrings.lookupString(MedRefillActivity.this, CustomStrings.StringType.RX_REFILL_REQUEST_SUCCESS);
                        Toast.makeText(MedRefillActivity.this, msg, Toast.LENGTH_LONG).show();

                        // After the refill request is successfully sent, take them back to the med list.
                        launchMedicationsScreen();
                    }
                }

                // Runs on every success path, including after an error message, so the user can
                // correct the form and send again.
                setRequestButtonEnabled(true);
            }
        };

        // The XML is built synchronously before the task starts; buildRefillRequestXml returns an
        // empty string if building fails.
        String requestString = buildRefillRequestXml();

        CustomAsyncTask task = new CustomAsyncTask<String>(this, getString(R.string.wp_medicationrefill_sendingRequest), callback);
        task.setShowLoading(true);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        // The refill endpoint uses the 2012 namespace while the per-medication elements inside use
        // the 2011 namespace.
        task.postWithTimeout("medication/refillRequest", requestString, Session.getTimeout());

    }

    /**
     * Generates the XML string representing the refill request.
     *
     * @return A string of XML.
     */
    private String buildRefillRequestXml()
    {
        String requestXml = "";
        try
        {
            // The root element is in the 2012 namespace; almost every child is written explicitly
            // in the 2011 namespace, and the payment fields use writeElement.
            XmlWriter w = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2012_Service);

            w.startDocument();
            w.startDefaultTag("MedicationRefill");

            // Build medication elements.
            w.startTagInNamespace("MedicationsForRefill", CustomAsyncTask.Namespace.MyChart_2011_Service);

            // Build elements for each med checked in the med list.
            Iterator<String> it = medicationIds.iterator();
            // i walks refillComments in step with the id iterator, pairing each medication with
            // its comment by position.
            int i = 0;
            while (it.hasNext())
            {
                String id = it.next();
                // Every id is expected to exist in the session medication list, since m is
                // dereferenced right away.
                Medication m = MedicationFinder.findByName(id, medications);
                w.startTagInNamespace("MedicationForRefill", CustomAsyncTask.Namespace.MyChart_2011_Service);
                w.writeNamespacedElement("OrderID", m.getOrderId(), CustomAsyncTask.Namespace.MyChart_2011_Service);
                w.writeNamespacedElement("LastUpdateInstant", m.getLastUpdateInstant(), CustomAsyncTask.Namespace.MyChart_2011_Service);

                // A blank comment is sent as an empty Comment element rather than leaving the
                // element out.
                String comment = StringUtils.isBlank(refillComments.get(i)) ? "" : refillComments.get(i);
                w.writeNamespacedElement("Comment", comment, CustomAsyncTask.Namespace.MyChart_2011_Service);
                i++;
                w.endTagInNamespace("MedicationForRefill", CustomAsyncTask.Namespace.MyChart_2011_Service);
            }

            w.endTagInNamespace("MedicationsForRefill", CustomAsyncTask.Namespace.MyChart_2011_Service);

            //Get Pharmacy ID and Name
            String pharmacyID = "";
            String pharmacyName = "";
            // Resolves the selection the same way loadContent does: from the filtered list if it
            // exists, otherwise from the full list.
            if (selectedPharmacyIndex != -1)
            {
                Pharmacy selectedPharmacy;

                if (visiblePharmacies != null)
                {
                    selectedPharmacy = visiblePharmacies.get(selectedPharmacyIndex);
                }
                else
                {
                    selectedPharmacy = pharmacies.get(selectedPharmacyIndex);
                }

                pharmacyName = selectedPharmacy.getName();

                // Free text pharmacies have an empty id, so only their name is sent.
                if (!selectedPharmacy.isIdEmpty())
                {
                    pharmacyID = selectedPharmacy.getId();
                }

            }

            // If a free text pharmacy is selected, the pharmacy will not have an ID
            w.writeNamespacedElement("PharmacyID", pharmacyID, CustomAsyncTask.Namespace.MyChart_2011_Service);
            w.writeNamespacedElement("PharmacyName", pharmacyName, CustomAsyncTask.Namespace.MyChart_2011_Service);
            // Date and Time carry the text fields, which are empty strings when no pickup time was
            // chosen or the time was skipped.
            w.writeNamespacedElement("Date", pickupDateText, CustomAsyncTask.Namespace.MyChart_2011_Service);
            w.writeNamespacedElement("Time", pickupTimeText, CustomAsyncTask.Namespace.MyChart_2011_Service);
            // Taken from the general comment box even when it is hidden because med-level comments
            // are enabled.
            w.writeNamespacedElement("Comments", commentsEditText.getText().toString(), CustomAsyncTask.Namespace.MyChart_2011_Service);

            if (medsDirectRefillEnabled)
            {
                // Delivery method
                String deliveryMethodId = "1"; // Default to pickup
                if (selectedDeliveryMethod != null)
                {
                    // The delivery method is sent as the numeric id of its type, not as a name.
                    deliveryMethodId = Integer.toString(selectedDeliveryMethod.getType().getID());
                }
                w.writeNamespacedElement("DeliveryMethod", deliveryMethodId, CustomAsyncTask.Namespace.MyChart_2011_Service);

                // Build paymentInfo elements if a charge exists
                if (isPaymentRequired(true))
                {
                    // Credit card must not be null
                    w.writeNamespacedElement("PaymentMethod", paymentCategory.getId(), CustomAsyncTask.Namespace.MyChart_2011_Service);
                    // The amount is the BigDecimal's toString, so its scale is kept as the server
                    // sent it.
                    w.writeElement("Amount", paymentInfo.getTotalEstimatedPrice().toString());

                    /* For new cards, -1 is passed as id so a new entry will be made on the server. */
                    if (selectedCreditCard.getPaymentCardId() == -1)
                    {
                        selectedCreditCard.writeXml(w);
                        // For a new card, StoreCard takes the card's isDefault flag.
                        w.writeElement("StoreCard", Boolean.toString(selectedCreditCard.isDefault()));
                    }
                    // Always use cardID is card has been saved
                    else
                    {
                        // A saved card is referenced only by its id and StoreCard is always false
                        // for it.
                        w.writeElement("CardID", Integer.toString(selectedCreditCard.getPaymentCardId()));
                        w.writeElement("StoreCard", Boolean.toString(false));
                    }
                    // The security code comes from the payment screen result and is sent with both
                    // new and saved cards.
                    w.writeElement("Cvv", securityCode);
                    // Sent as the ordinal of MedRefill in PaymentWorkflow, so reordering that enum
                    // changes the value sent to the server.
                    w.writeElement("Workflow", Integer.toString(BillPaymentRequest.PaymentWorkflow.MedRefill.ordinal()));
                    w.writeElement("TransactionType", "1");
                }
                else // Note: When pay amount is zero, amount is being explicitly represented as zero, not omitted
                {
                    w.writeElement("Amount", "0");
                }
            }
            w.endDefaultTag("MedicationRefill");
            w.endDocument();

            requestXml = w.toString();
        }
        catch (Exception ex)
        {
            // Any exception while writing is reported through handleErrorResult and the method
            // returns an empty string.
            ServerResponse reponse = new ServerResponse();
            reponse.setException(ex);
            handleErrorResult(reponse, false);
        }

        return requestXml;
    }

    /**
     * On successful refill, apply the refill results to the local list of medications.
     *
     * @param medications    - List of medications that refill results will be applied to.
     * @param inactiveOrders - List of medications that failed to be refilled.
     */
    private void applyRefillResults(ArrayList<Medication> medications, ArrayList<Medication> inactiveOrders)
    {
        // We are given back two lists. active and inactive orders.
        // Active orders have been successfully requested to be refilled.
        // Inactive orders could not be refilled.
        for (String id : medicationIds)
        {
            // Results are applied to the session objects for the requested ids, not to the lists
            // the server returned.
            Medication med = MedicationFinder.findByName(id, this.medications);
            Medication temp = null;

            if (medications != null)
            {
                // indexOf relies on Medication equality to match a returned copy to the local
                // object.
                int index = medications.indexOf(med);
                if (index != -1)
                    temp = medications.get(index);
            }

            // The inactive list is searched only when the medication is not among the active
            // results.
            if (temp == null && inactiveOrders != null)
            {
                int inactiveIndex = inactiveOrders.indexOf(med);

                if (inactiveIndex != -1)
                    temp = inactiveOrders.get(inactiveIndex);
            }

            // Only status fields are copied; a medication missing from both lists keeps its old
            // values.
            if (temp != null && med != null)
            {
                med.setLastUpdateInstant(temp.getLastUpdateInstant());
                med.setRefillStatus(temp.getRefillStatus());
                med.setRefillRequested(temp.isRefillRequested());
                med.setRefillStatusText(temp.getRefillStatusText());

                // Once a refill has been requested, the medication is also marked as not
                // refillable.
                if (med.isRefillRequested())
                    med.setRefillable(false);
            }
        }

        // Writes the updated list back so other screens read the new refill statuses.
        Session.setMedications(this.medications);
    }

    // Set list of visible pharmacies to be only those which support the selected delivery method
    private void filterPharmaciesByDelivery(DeliveryMethod method)
    {
        // First build: selectedPharmacyIndex still refers to the full pharmacies list, so the
        // stored pharmacy is read from there before remapping.
        if(visiblePharmacies == null)
        {
            visiblePharmacies = new ArrayList<>();
            Pharmacy storedPharmacy = null;

            if (selectedPharmacyIndex != -1)
            {
                storedPharmacy = pharmacies.get(selectedPharmacyIndex);
            }

            /* Filter the pharmacies based on the delivery method and add them to the array so that they can be updated
             *  and displayed in the pharmacy dialog */
            for(Pharmacy pharmacy : pharmacies)
            {
                for(DeliveryMethod deliveryMethod : pharmacy.getDeliveryMethods())
                {
                    // A null method filters as Pickup. The inner break adds each pharmacy at most
                    // once even if it lists several matching methods.
                    if(method != null)
                    {
                        if(method.getType() == deliveryMethod.getType())
                        {
                            visiblePharmacies.add(pharmacy);
                            break;
                        }
                    }
                    else if(DeliveryMethod.DeliveryMethodType.Pickup == deliveryMethod.getType())
                    {
                        visiblePharmacies.add(pharmacy);
                        break;
                    }
                }
            }

            // Remapping by object gives -1 when the stored pharmacy does not offer the method.
            // Example: A offers Pickup and Mail, B only Pickup, B is selected at 1; filtering for
            // Mail gives [A], index -1, then 0.
            if(storedPharmacy != null)
            {
                selectedPharmacyIndex = visiblePharmacies.indexOf(storedPharmacy);
            }

            // A sole remaining pharmacy is selected automatically when nothing is selected.
            if(selectedPharmacyIndex == -1 && visiblePharmacies.size() == 1)
            {
               selectedPharmacyIndex = 0;
            }
        }
        // Pharmacies have at least been filtered once, or previous values assigned to pharmacies
        else
        {
            // Later builds: the index now refers to visiblePharmacies, so the stored pharmacy is
            // read from that list before it is cleared and refilled.
            Pharmacy storedPharmacy = null;

            if (!visiblePharmacies.isEmpty())
            {
                if (selectedPharmacyIndex != -1)
                {
                    storedPharmacy = visiblePharmacies.get(selectedPharmacyIndex);
                }

                // The list is cleared and refilled in place rather than replaced, so existing
                // references to visiblePharmacies see the new contents.
                visiblePharmacies.clear();
            }

            for(Pharmacy pharmacy : pharmacies)
            {
                for(DeliveryMethod deliveryMethod : pharmacy.getDeliveryMethods())
                {
                    if(method != null)
                    {
                        if(method.getType() == deliveryMethod.getType())
                        {
                            visiblePharmacies.add(pharmacy);
                            break;
                        }
                    }
                    else if(DeliveryMethod.DeliveryMethodType.Pickup == deliveryMethod.getType())
                    {
                        visiblePharmacies.add(pharmacy);
                        break;
                    }
                }
            }

            if (storedPharmacy != null)
            {
                selectedPharmacyIndex = visiblePharmacies.indexOf(storedPharmacy);
            }

            // If only one pharmacy remains and none is selected, select it
            if (selectedPharmacyIndex == -1 && visiblePharmacies.size() == 1)
            {
                selectedPharmacyIndex = 0;
            }
        }
    }

    private void fetchRefillPaymentInfo()
    {
        // Needs at least one medication and a selected pharmacy; otherwise no request is sent and
        // paymentInfo keeps its old value.
        if (medicationIds.size() == 0 || selectedPharmacyIndex == -1)
        {
            return;
        }

        Callback<String> callback = new Callback<String>()
        {
            @Override
            public void onFailure(ServerResponse r)
            {
                handleErrorResult(r, true);
            }

            @Override
            public void onSuccess(String response)
            {
                // The result replaces paymentInfo; updatePharmacyName then re-runs
                // updateDeliveryViews so the amount and payment rows reflect the new prices.
                paymentInfo = XmlUtils.parse(response, "RefillPaymentInformationResponse", MedRefillPaymentInfoResponse.class);
                updatePharmacyName();
            }
        };

        CustomAsyncTask task = new CustomAsyncTask<String>(this, callback);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        task.setShowLoading(false);
        // Sent without the task's loading dialog; the UI updates when the response arrives.
        task.postWithTimeout("medication/refillpaymentinformation", buildPaymentInfoRequest(), Session.getTimeout());
    }

    /**
     * Manually update the loading visibility by toggling the Loading and Body views.
     * @param visible True if the loading view should be visible
     */
    private void setLoadingVisible(boolean visible)
    {
        // Exactly one of the two views is visible at any time.
        if (visible)
        {
            loadingView.setVisibility(View.VISIBLE);
            bodyView.setVisibility(View.GONE);
        }
        else
        {
            loadingView.setVisibility(View.GONE);
            bodyView.setVisibility(View.VISIBLE);
        }
    }

    private void populateMedicationRows(boolean withHeader)
    {
        LayoutInflater inflater = getLayoutInflater();
        // The table is cleared first, so each call rebuilds the rows instead of appending to them.
        medsTable.removeAllViews();
        Medication med;
        // Priced rows follow the server's order list; plain rows follow medicationIds.
        if (paymentInfo != null && withHeader)
        {
            ArrayList<MedRefillOrder> orders = paymentInfo.getMedicationRefillOrders();
            if (orders != null)
            {
                // The price column is filled only if some order has an estimated price. Example: X
                // at 5.00 and Y without a price show 5.00 and the no-amount text; with no prices
                // at all, every price view is left untouched.
                boolean anyItemsHaveSetPrices = false;
                Iterator<MedRefillOrder> itr = orders.iterator();
                while (itr.hasNext())
                {
                    MedRefillOrder order = itr.next();
                    if (order.getEstimatedPrice() != null)
                    {
                        anyItemsHaveSetPrices = true;
                        break;
                    }
                }
                int i = 0;
                for (MedRefillOrder order : orders)
                {
                    // The server's order id is used as the lookup key, the same kind of key held
                    // in medicationIds.
                    String name = order.getOrderId();
                    med = MedicationFinder.findByName(name, medications);
                    TableRow tr = (TableRow)inflater.inflate(R.layout.wp_med_name_with_price, medsTable, false);
                    TextView nameView = tr.findViewById(R.id.medname);
                    TextView planNameView = tr.findViewById(R.id.medcommonname);
                    TextView priceView = tr.findViewById(R.id.medprice);

                    setPlainText(nameView, MedicationText.getDisplayName(med, this));
                    TextView commentsView = tr.findViewById(R.id.medcomment);
                    // Comments are paired with orders by position, so the i-th order gets the i-th
                    // refill comment.
                    String comment = refillComments.get(i++);

                    if (StringUtilities.isEmpty(comment))
                    {
                        commentsView.setVisibility(View.GONE);
                    }
                    else
                    {
                        //apply the medication comment with italic stlye
                        setPlainText(commentsView, getString(R.string.wp_medicationrefill_commentText, comment));
                        commentsView.setTypeface(null, Typeface.ITALIC);

                        commentsView.setVisibility(View.VISIBLE);
                    }

                    // The subtext row is shown only when MedicationText returns a non-blank value.
                    String commonName = MedicationText.getSubtext(med, this);
                    if (!StringUtils.isBlank(commonName))
                    {
                        planNameView.setVisibility(View.VISIBLE);
                        setPlainText(planNameView, commonName);
                    }
                    else
                    {
                        planNameView.setVisibility(View.GONE);
                    }

                    if (anyItemsHaveSetPrices)
                    {
                        if (order.getEstimatedPrice() != null)
                        {
                            setPlainText(priceView, SessionUtil.formatCurrency(order.getEstimatedPrice()));
                        }
                        else
                        {
                            setPlainText(priceView, getString(R.string.wp_billing_accountsummarynoamount));
                        }
                    }
                    medsTable.addView(tr);
                }
                return;
            }
        }
        else
        {
            // Without pricing, rows are built from the ids in the order they were passed in, and
            // the comment at the same position goes with each one.
            int i = 0;
            for (String name : medicationIds)
            {
                med = MedicationFinder.findByName(name, medications);
                TableRow tr = (TableRow)inflater.inflate(R.layout.wp_med_name_with_price, medsTable, false);
                TextView nameView = tr.findViewById(R.id.medname);
                TextView planNameView = tr.findViewById(R.id.medcommonname);
                setPlainText(nameView, MedicationText.getDisplayName(med, this));
                TextView commentsView = tr.findViewById(R.id.medcomment);
                String comment = refillComments.get(i++);

                if (StringUtilities.isEmpty(comment))
                {
                    commentsView.setVisibility(View.GONE);
                }
                else
                {
                    //apply the medication comment with italic style
                    setPlainText(commentsView, getString(R.string.wp_medicationrefill_commentText, comment));
                    commentsView.setTypeface(null, Typeface.ITALIC);
                    commentsView.setVisibility(View.VISIBLE);
                }

                String commonName = MedicationText.getSubtext(med, this);
                if (!StringUtils.isBlank(commonName))
                {
                    planNameView.setVisibility(View.VISIBLE);
                    setPlainText(planNameView, commonName);
                }
                else
                {
                    planNameView.setVisibility(View.GONE);
                }
                medsTable.addView(tr);
            }
        }
        return;
    }

    private void updatePharmacyName()
    {
        // Reads visiblePharmacies directly, so it requires that list to exist and the index to be
        // valid; it runs after a payment info fetch and after a pick in the dialog.
        Pharmacy selectedPharmacy = visiblePharmacies.get(selectedPharmacyIndex);
        setPlainText(pharmacyNameView, selectedPharmacy.getName());
        // Re-running the delivery view refreshes the payment rows and prices for the current
        // pharmacy.
        if(selectedDeliveryMethod != null)
        {
            updateDeliveryViews(selectedDeliveryMethod.getType());
        }
    }

    private String buildPaymentInfoRequest()
    {
        // Built by string concatenation through XmlUtils: the root is in the 2012 namespace and
        // each MedicationForRefill in the 2011 namespace.
        StringBuilder xml = new StringBuilder();
        xml.append(XmlUtils.startTagWithNamespace("RefillPaymentInformationRequest", CustomAsyncTask.Namespace.MyChart_2012_Service));
        xml.append(XmlUtils.startTag("MedicationOrders"));
        for (String medication : medicationIds)
        {
            Medication med = MedicationFinder.findByName(medication, medications);
            xml.append(XmlUtils.startTagWithNamespace("MedicationForRefill", CustomAsyncTask.Namespace.MyChart_2011_Service));
            xml.append(XmlUtils.element("OrderID", med.getOrderId()));
            xml.append(XmlUtils.endTag("MedicationForRefill"));
        }
        xml.append(XmlUtils.endTag("MedicationOrders"));
        // The pharmacy id comes from the filtered list; fetchRefillPaymentInfo returns early when
        // nothing is selected, so the empty branch is not reached from there.
        xml.append(XmlUtils.element("PharmacyID", (selectedPharmacyIndex != -1) ? visiblePharmacies.get(selectedPharmacyIndex).getId() : ""));
        xml.append(XmlUtils.endTag("RefillPaymentInformationRequest"));
        return xml.toString();
    }

    private void startPaymentMethodFlow()
    {
        // Requires a valid selection in visiblePharmacies; selectPaymentMethod checks for -1
        // before calling this.
        final Pharmacy mySelectedPharmacy = visiblePharmacies.get(selectedPharmacyIndex);

        //web payment flow initiated if the external billing page is available and the web login is valid
        if(Session.hasFeature2017(AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE) && WebLoginTokens.isLoggedIn())
        {
            // Empty when no card has been chosen yet; otherwise the current card's id is passed to
            // the web flow.
            String creditCardId = "";

            if(selectedCreditCard != null)
            {
                creditCardId = String.valueOf(selectedCreditCard.getPaymentCardId());
            }

            // Request code 2 is handled in onAppResult, which reads the success flag and the
            // chosen card.
            startActivityForResult(WebBillPaymentActivity.newRxRefillIntent(this, mySelectedPharmacy.getDepartmentId(), creditCardId), 2);
        }
        //otherwise default to the native billing flow
        else if (selectedDeliveryMethod != null && selectedDeliveryMethod.getPaymentMethods() != null
                && paymentInfo.getTotalEstimatedPrice().compareTo(BigDecimal.ZERO) > 0 &&
                paymentCategory.getNumericId() == 2L)
        {
            final Intent intent = new Intent(this, BillPaymentActivity.class);
            intent.putExtra("PaymentContext", BillingUtils.PaymentContext.RX_REFILL.ordinal());

            // The preauthorization amount is passed only when it is positive.
            if (paymentInfo.getTotalPreauthorizationAmount() != null && paymentInfo.getTotalPreauthorizationAmount().compareTo(BigDecimal.ZERO) > 0)
            {
                intent.putExtra("RefillPaymentInformation", paymentInfo.getTotalPreauthorizationAmount());
            }

            if (medicationIds != null && medicationIds.size() > 0)
            {
                intent.putExtra("RefillMedicationInformation", medicationIds);
            }

            intent.putExtra("SelectedPharmacy", mySelectedPharmacy);

            // The current card state goes to the payment screen, which returns it under the same
            // keys for onAppResult case 1.
            if(creditCardSettings != null)
            {
                intent.putExtra("CreditCardsAndSettings", creditCardSettings);
                intent.putExtra("SelectedCardIndex", selectedCardIndex);
                intent.putExtra("SavedCardCount", savedCardCount);
                intent.putExtra("SecurityCode", securityCode);
            }

            // Request code 1 is handled in onAppResult, which applies the returned card settings.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected boolean handleRestoredData(Object data)
    {
        return false;
    }

    @Override
    protected Object getActivityData()
    {
        return null;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        // The keys match saveState; pharmacy data is restored only when the list was saved, that
        // is, after it had loaded.
        ArrayList parcelPharmacyList = savedInstanceState.getParcelableArrayList("ParcelPharmacyList");
        if (parcelPharmacyList != null)
        {
            pharmacies = parcelPharmacyList;
            selectedPharmacyIndex = savedInstanceState.getInt("SelectedPharmacyIndex");
            allowFreeTextPharmacy = savedInstanceState.getBoolean("AllowFreeTextPharmacy");
            // Marking the list loaded lets loadContent rebuild the pharmacy UI without asking the
            // server again.
            pharmacyListLoaded = true;

            visiblePharmacies = savedInstanceState.getParcelableArrayList("ParcelVisiblePharmacyList");
            supportedDeliveryMethods = savedInstanceState.getParcelableArrayList("ParcelSupportedDeliveryMethods");
        }

        // getLong returns 0 for a missing key, so 0 is read as "no pickup date saved".
        long pickupTime =savedInstanceState.getLong("PickupDateTime");

        if(pickupTime != 0)
        {
            selectedPickupDate = new Date(pickupTime);
        }

        Parcelable parcelDeliveryMethod = savedInstanceState.getParcelable(".medications.MedRefillActivity#selectedDeliveryMethod");
        // The instanceof check also excludes null, so a missing entry leaves
        // selectedDeliveryMethod unchanged.
        if (parcelDeliveryMethod != null && parcelDeliveryMethod instanceof DeliveryMethod)
        {
            selectedDeliveryMethod = (DeliveryMethod) parcelDeliveryMethod;
        }
    }

    /**
     * On recreation save all the pharmacies in the case of restart with saved data
     *
     * @param savedInstanceState - Instance of the current state.
     */
    @Override
    protected void saveState(Bundle savedInstanceState)
    {
        // Pharmacy data is saved only after it loaded; visiblePharmacies and
        // supportedDeliveryMethods may still be null at that point.
        if(pharmacyListLoaded)
        {
            savedInstanceState.putParcelableArrayList("ParcelPharmacyList", pharmacies);
            savedInstanceState.putInt("SelectedPharmacyIndex", selectedPharmacyIndex);
            savedInstanceState.putBoolean("AllowFreeTextPharmacy", allowFreeTextPharmacy);

            savedInstanceState.putParcelableArrayList("ParcelVisiblePharmacyList", visiblePharmacies);
            savedInstanceState.putParcelableArrayList("ParcelSupportedDeliveryMethods", supportedDeliveryMethods);
        }

        // The pickup date is saved as milliseconds; restoreState reads 0 as absent.
        if (selectedPickupDate != null)
            savedInstanceState.putLong("PickupDateTime",selectedPickupDate.getTime());
        if (selectedDeliveryMethod != null)
        {
            savedInstanceState.putParcelable(".medications.MedRefillActivity#selectedDeliveryMethod", selectedDeliveryMethod);
        }
    }

    /**
     * Start the {@link MedicationsActivity}.
     */
    private void launchMedicationsScreen()
    {
        Intent intent = new Intent(this, MedicationsActivity.class);
        // With CLEAR_TOP, an existing medications activity in the task is brought forward and the
        // activities above it, including this one, are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Applies a pharmacy selected in the pharmacy dialog
     *
     */
    private void applyPharmacySelection(int selectedIndex, Pharmacy freeTextPharmacy)
    {
            // The index is stored before branching; for a typed pharmacy it is replaced below by
            // the position where that pharmacy is appended.
            selectedPharmacyIndex = selectedIndex;
            // Nothing chosen and nothing typed: show the bold select prompt and keep the request
            // disabled.
            if (selectedPharmacyIndex == -1 && freeTextPharmacy == null)
            {
                setStyledResText(pharmacyNameView, R.string.wp_medicationrefill_select);
                setRequestButtonEnabled(false);
            }
            // Check to see if select was free text and enable refillButton
            else if (freeTextPharmacy != null || visiblePharmacies.get(selectedPharmacyIndex).isIdEmpty())
            {
                // If we had a freetextpharmacy add it to the list and set the pharmacy index to it
                if(freeTextPharmacy != null)
                {
                    // The typed pharmacy is appended to both lists and selected at the end.
                    // Example: with three visible pharmacies it is stored at index 3.
                    pharmacies.add(freeTextPharmacy);
                    visiblePharmacies.add(freeTextPharmacy);
                    selectedPharmacyIndex = visiblePharmacies.size() - 1;

                    // The adapter is told the new index so it highlights the typed pharmacy.
                    pharmacyAdapter.setSelectedIndex(selectedPharmacyIndex);

                    setPlainText(pharmacyNameView, freeTextPharmacy.getName());
                }
                // Otherwise use the selected index to get the name from the existing pharmacy list
                else
                {
                    setPlainText(pharmacyNameView, visiblePharmacies.get(selectedPharmacyIndex).getName());
                }

                // A free text or id-less pharmacy needs no payment info, so the request is enabled
                // at once.
                setRequestButtonEnabled(true);
            }
            // A listed pharmacy was selected
            else
            {
                if(medsDirectRefillEnabled)
                {
                    // Under MedsDirect the name and delivery views are updated when the payment
                    // info response arrives, through updatePharmacyName.
                    fetchRefillPaymentInfo();
                }
                else
                {
                    updatePharmacyName();
                    setRequestButtonEnabled(true);
                }
            }
    }

    /**
     * Configures the payment options
     */
    private void applyPaymentSettings(CreditCardsAndSettings creditCardSettings, int selectedCardIndex, int savedCardCount, String securityCode)
    {
        // Stores the values on the fields so loadContent and the next payment screen launch can
        // reuse them.
        this.creditCardSettings = creditCardSettings;
        this.selectedCardIndex = selectedCardIndex;
        this.savedCardCount = savedCardCount;
        this.securityCode = securityCode;

        // A negative index keeps the previously chosen selectedCreditCard, for example one set by
        // the web flow.
        if(selectedCardIndex > -1)
        {
            selectedCreditCard = creditCardSettings.getCards().get(selectedCardIndex);
        }

        if (selectedCreditCard != null)
        {
            Category selectedCardCategory = selectedCreditCard.getBrand();
            // The brand's string resource is chosen from its category id, and the text shows that
            // name with the card's last four digits.
            String categoryTitle = getString(BillingUtils.getCardBrandStringRes(selectedCardCategory.getId()));
            // Show the selected payment method on the view
           setPlainText(paymentMethodView, getString(R.string.wp_medicationrefill_paymentMethodSelected, categoryTitle, selectedCreditCard.getLastFourDigits()));
        }
    }

    /**
     * Configures the delivery method and Options
     */
    private void applyDeliveryMethod(DeliveryMethod deliveryMethod)
    {
        // The method is stored before filtering because refreshPharmacySelection and
        // isPharmacyDeliverable read the field.
        selectedDeliveryMethod = deliveryMethod;
        setPlainText(deliveryMethodView, MedicationText.getDeliveryMethodName(this, deliveryMethod.getType()));

        // The pharmacies must be filtered before refreshPharmacySelection, since the index is
        // remapped into the filtered list.
        filterPharmaciesByDelivery(selectedDeliveryMethod);

        refreshPharmacySelection();

        // Recomputed only for a non-pickup method that has payment methods; otherwise the previous
        // paymentRequired value stays. Example: an estimate of 12.50 gives true, 0 gives false,
        // and no paymentInfo gives false.
        if (selectedDeliveryMethod.getType() != DeliveryMethod.DeliveryMethodType.Pickup &&
                selectedDeliveryMethod.getPaymentMethods() != null)
        {
            // Payment is required when there is a charge in the payment information
            paymentRequired = paymentInfo != null && paymentInfo.getTotalEstimatedPrice() != null
                    && paymentInfo.getTotalEstimatedPrice().compareTo(BigDecimal.ZERO) > 0;
        }

        // Updates the rows for the method type and, for Pickup, re-validates the form.
        updateDeliveryViews(deliveryMethod.getType());
        setRequestButtonEnabled(validateRefillForm(false));
    }

    /**
     * Refreshes the pharmacy selections
     */
    private void refreshPharmacySelection()
    {

        if (selectedPharmacyIndex != -1)
        {
            // Assumes selectedDeliveryMethod is non-null; it is set at the start of
            // applyDeliveryMethod before this is called.
            if (isPharmacyDeliverable(visiblePharmacies.get(selectedPharmacyIndex)))
            {
                // We've already fetched the pharmacy info we needed for delivery
                // No need to re-fetch again
                if (paymentInfo != null)
                {
                    updateDeliveryViews(selectedDeliveryMethod.getType());
                }
                else
                {
                    fetchRefillPaymentInfo();
                }
            }
            setPlainText(pharmacyNameView, visiblePharmacies.get(selectedPharmacyIndex).getName());
        }
        else
        {
            setStyledResText(pharmacyNameView, R.string.wp_medicationrefill_select);
        }
    }

    @Override
    public boolean onDatePicked(DatePickerFragment dialog, int year, int month, int day)
    {
        // A negative field means the picker returned no date, which resets every pickup field.
        boolean hasError = year < 0 || month < 0 || day < 0;

        if (!hasError)
        {
            // The calendar starts at the current time and only the date fields are replaced, so
            // its time of day stays at "now" until the time picker sets it.
            pickupCalendar = Calendar.getInstance(LocaleUtil.getLocale());
            pickupCalendar.set(Calendar.YEAR, year);
            pickupCalendar.set(Calendar.MONTH, month);
            pickupCalendar.set(Calendar.DAY_OF_MONTH, day);
            // Midnight minus one millisecond is the last moment of yesterday. Example: on 14 March
            // the limit is 13 March 23:59:59.999, so 13 March is rejected and 14 March passes.
            Calendar curCal = Calendar.getInstance(LocaleUtil.getLocale());
            DateUtil.setToMidnight(curCal);
            curCal.add(Calendar.MILLISECOND, -1);
            if (pickupCalendar.before(curCal))
            {
                // LAUNCHANOTHERDIALOG makes the pending dismissal callback skip restoring locale
                // and orientation, because a new picker is about to open.
                dismissReason = dialogDismissReason.LAUNCHANOTHERDIALOG;
                launchDatePicker(true);
            }
            else
            {
                // A valid date goes straight to the time picker, again without restoring locale
                // and orientation.
                dismissReason = dialogDismissReason.LAUNCHANOTHERDIALOG;
                launchTimePicker(false);
            }

        }

        if (hasError)
        {
            dismissReason = dialogDismissReason.FINISHED;
            resetPickupDateTime();
        }

        return true;
    }

    public void resetPickupDateTime()
    {
        // Clears the date, both texts and the working calendar; the request then sends empty Date
        // and Time elements.
        selectedPickupDate = null;
        pickupDateText = "";
        pickupTimeText = "";
        pickupCalendar = null;
        setStyledResText(pickupTimeView, R.string.wp_medicationrefill_notimeselect);
    }
    @Override
    public boolean onTimeSelected(TimePickerFragment dialog, int hour, int minute)
    {
        // Negative hour or minute means the user skipped the time. The request then carries only
        // the date, and pickupTimeText is cleared.
        boolean selectedNullTime = hour < 0 || minute < 0;
        if (!selectedNullTime)
        {
            // Requires pickupCalendar from onDatePicked; hour and minute overwrite the time of day
            // that was copied from the moment of the date pick.
            pickupCalendar.set(Calendar.HOUR_OF_DAY, hour);
            pickupCalendar.set(Calendar.MINUTE, minute);
            // Compared with the current moment. Example: at 10:00 today, picking 9:30 today
            // reopens the time picker with the past-time message.
            if (pickupCalendar.before(Calendar.getInstance(LocaleUtil.getLocale())))
            {
                dismissReason = dialogDismissReason.LAUNCHANOTHERDIALOG;
                launchTimePicker(true);
            }
            else
            {
                dismissReason = dialogDismissReason.FINISHED;
                setPickupDateTime(pickupCalendar.getTime());
            }
        }
        if (selectedNullTime)
        {
            dismissReason = dialogDismissReason.FINISHED;
            // A skipped time stores only the date; the calendar still holds the time of day copied
            // from the moment of the date pick.
            setPickupDateOnly(pickupCalendar.getTime());
        }

        return true;
    }

    /**
     * Configures the delivery methods UI.
     */
    private void setupDeliveryMethods(Pharmacy pharmacy)
    {
        // No delivery methods: hide the row and show the views as Pickup, with no DeliveryMethod
        // object selected.
        if (supportedDeliveryMethods == null || supportedDeliveryMethods.isEmpty())
        {
            deliveryMethodLayout.setVisibility(View.GONE);
            deliverySeparator.setVisibility(View.GONE);
            selectedDeliveryMethod = null;
            updateDeliveryViews(DeliveryMethod.DeliveryMethodType.Pickup);
            return;
        }

        deliveryMethodLayout.setVisibility(View.VISIBLE);
        deliverySeparator.setVisibility(View.VISIBLE);
        deliveryMethodView.setVisibility(View.VISIBLE);

        // If there is only one supported delivery method, make it subtle colored
        if(supportedDeliveryMethods.size() == 1)
        {
            setPlainText(deliveryMethodView, MedicationText.getDeliveryMethodName(this, supportedDeliveryMethods.get(0).getType()));
            deliveryMethodView.setTextColor(AndroidCompat.getColorCompat(this, R.color.wp_SubtleTextColor));
            // A single method is chosen automatically; selectDeliveryMethod also opens no dialog
            // in this case.
            selectedDeliveryMethod = supportedDeliveryMethods.get(0);
            updateDeliveryViews(supportedDeliveryMethods.get(0).getType());
        }
        else // Multiple delivery methods are shown in the tint color
        {
            if (pharmacy != null)
            {
                // Picks the pharmacy's first method that is also in the supported list, following
                // the pharmacy's own order; the result is dereferenced on the next line.
                selectedDeliveryMethod = findMatchingDeliveryMethod(pharmacy);
                setPlainText(deliveryMethodView, MedicationText.getDeliveryMethodName(this, selectedDeliveryMethod.getType()));
                deliveryMethodView.setTextColor(AndroidCompat.getColorCompat(this, R.color.wp_SubtleTextColor));
                deliveryMethodView.setTextColor(tintColor);
                updateDeliveryViews(selectedDeliveryMethod.getType());
            }
            else
            {
                // Default to the first delivery option in the list until / if user chooses otherwise
                selectedDeliveryMethod = supportedDeliveryMethods.get(0);
                setPlainText(deliveryMethodView, MedicationText.getDeliveryMethodName(this, selectedDeliveryMethod.getType()));
                deliveryMethodView.setTextColor(tintColor);
                updateDeliveryViews(selectedDeliveryMethod.getType());
            }
        }
    }

    /**
     * Configures the selected delivery method
     */
    private void updateDeliveryViews(DeliveryMethod.DeliveryMethodType selectedMethod)
    {
        // Mail and Courier share one path that sets up payment; Pickup hides every payment row.
        switch(selectedMethod)
        {
            case Mail:
            case Courier:
                pickupTimeLayout.setVisibility(View.GONE);
                pickupTimeSeparator.setVisibility(View.GONE);

                // Set format of view based on pickup or delivery selection
                pickupSelected = false;

                // Without a delivery method, pricing or a pharmacy, only the plain medication rows
                // are shown.
                if (selectedDeliveryMethod == null || paymentInfo == null || selectedPharmacyIndex == -1)
                {
                    populateMedicationRows(false);
                    break;
                }
                // Reads the payment categories from the selected pharmacy's own method of this
                // type, which is expected to exist because the pharmacy list is filtered by
                // method.
                DeliveryMethod selectedPharmDeliveryMethod = findDeliveryMethodOf(selectedDeliveryMethod.getType(), visiblePharmacies.get(selectedPharmacyIndex));
                List paymentCategories = selectedPharmDeliveryMethod.getPaymentMethods();
                // Payment rows appear only when categories exist and the preauthorization amount
                // is positive. Example: 20.00 with one category shows the amount row, sets
                // paymentCategory and shows priced rows.
                if (paymentCategories != null && paymentCategories.size() > 0 && paymentInfo.getTotalPreauthorizationAmount() != null
                        && paymentInfo.getTotalPreauthorizationAmount().compareTo(BigDecimal.ZERO) > 0)
                {
                    paymentAmountLayout.setVisibility(View.VISIBLE);
                    paymentAmountSeparator.setVisibility(View.VISIBLE);
                    setPlainText(paymentAmountView, SessionUtil.formatCurrency(paymentInfo.getTotalPreauthorizationAmount()));
                    paymentMethodLayout.setVisibility(View.VISIBLE);
                    paymentMethodSeparator.setVisibility(View.VISIBLE);
                    // A single payment category is used directly
                    if (paymentCategories.size() == 1)
                    {
                        paymentCategory = (Category) paymentCategories.get(0);

                        populateMedicationRows(true);

                        // Payment method required
                        paymentRequired = true;

                    }
                }
                // Hide all options related to user payment, if no payment is required
                else
                {
                    paymentAmountLayout.setVisibility(View.GONE);
                    paymentAmountSeparator.setVisibility(View.GONE);
                    paymentMethodLayout.setVisibility(View.GONE);
                    paymentMethodSeparator.setVisibility(View.GONE);

                    populateMedicationRows(false);

                    //If payment is not required no need to populate payment information
                    setRequestButtonEnabled(true);
                }
                break;
            // Hide Payment method, amount and pickup time required for Pickup
            case Pickup:
                paymentMethodLayout.setVisibility(View.GONE);
                paymentMethodSeparator.setVisibility(View.GONE);
                paymentAmountLayout.setVisibility(View.GONE);
                paymentAmountSeparator.setVisibility(View.GONE);

                Pharmacy selectedPharm = null;

                // Resolves the pharmacy from the filtered list when it exists, otherwise from the
                // full list.
                if(selectedPharmacyIndex != -1 && visiblePharmacies != null)
                {
                    selectedPharm = visiblePharmacies.get(selectedPharmacyIndex);
                }
                else if(selectedPharmacyIndex != -1 && pharmacies.size() > 0)
                {
                    selectedPharm = pharmacies.get(selectedPharmacyIndex);
                }

                //Show time selection section ONLY if a pharmacy is selected and if server-settings and pharmacy-values deem it so
                if(selectedPharmacyIndex == -1 || !showPickupTime || selectedPharm == null|| !selectedPharm.isIntegrated())
                {
                    pickupTimeLayout.setVisibility(View.GONE);
                    pickupTimeSeparator.setVisibility(View.GONE);
                }
                else
                {
                    pickupTimeLayout.setVisibility(View.VISIBLE);
                    pickupTimeSeparator.setVisibility(View.VISIBLE);
                }

                // Pickup rows carry no prices.
                populateMedicationRows(false);

                // Set format of view based on pickup or delivery selection
                pickupSelected = true;

                // Set before validation, which reads pickupSelected to relax the delivery and card
                // checks.
                updatePickupTimeDisplay();

                // May enable Refill button based on delivery method and pharmacy selection
                setRequestButtonEnabled(validateRefillForm(false));
                break;
        }
    }

    /**
     * Determine if a payment method should be required for user inputs.
     * @param withCharge flag to determine whether to check current charge for a payment-based delivery method
     * @return true if selected payment options require payment
     */
    private boolean isPaymentRequired(boolean withCharge)
    {
        // No information means no payment required
        if (paymentInfo == null)
        {
            return false;
        }

        boolean isPaymentRequired = false;
        // withCharge selects the estimated price, used when writing payment fields and checking
        // the response; otherwise the preauthorization amount, which decides whether confirmation
        // follows.
        BigDecimal refillAmount = withCharge? paymentInfo.getTotalEstimatedPrice() : paymentInfo.getTotalPreauthorizationAmount();

        // Pickup never needs payment, and neither does a delivery without a single chosen
        // category. Example: estimate 15 and preauthorization 0 give true for withCharge and false
        // without it.
        if (!pickupSelected && paymentCategory != null && refillAmount.compareTo(BigDecimal.ZERO) > 0)
        {
            isPaymentRequired = true;
        }

        return isPaymentRequired;
    }

    /**
     * Determine if the selected pharmacy supports the given delivery method
     * @param pharmacy - pharmacy to use delivery methods of
     * @return a boolean indicating whether or not the paramaterized pharmacy supports the global delivery method
     * */
    private boolean isPharmacyDeliverable(Pharmacy pharmacy)
    {
        // Compares only types against selectedDeliveryMethod, which must be non-null.
        for(DeliveryMethod methodForSelectedPharmacy : pharmacy.getDeliveryMethods())
        {
            if(methodForSelectedPharmacy.getType() == selectedDeliveryMethod.getType())
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Set the TextView to the given text and apply styling based on the resource id.
     *
     * @param textView   - TextView object to be modified.
     * @param resourceId - String resource id of string to be set.
     */
    private void setStyledResText(TextView textView, int resourceId)
    {
        // Only the select prompt is bold, marking an unset choice; every other resource id is
        // shown in normal weight.
        if (resourceId == R.string.wp_medicationrefill_select)
            textView.setTypeface(null, Typeface.BOLD);
        else
            textView.setTypeface(null, Typeface.NORMAL);
        textView.setText(resourceId);
    }

    /**
     * Set the {@code TextView} to the given text to ensure it is styled consistent with the default
     * view style in the event the view has been modified. For example, when the text of a view is
     * modified to be bold it will remain bold after adding new text.
     *
     * @param textView - The {@link TextView} to be modified
     * @param text     - The text to be set
     */
    private void setPlainText(TextView textView, String text)
    {
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setText(text);
    }

    /**
     * Given the pharmacy preferences and preindicated pharmacies, sets the list of preferred pharmacies.
     */
    private void handlePreferredPharmacies(MedicationsPharmacySettings response)
    {
        // A missing list is treated as empty, so the checks below only deal with sizes.
        ArrayList<Pharmacy> preferredPharmacies = response.getPreferredPharmacies();
        if (preferredPharmacies == null)
        {
            preferredPharmacies = new ArrayList<Pharmacy>(0);
        }

        allowFreeTextPharmacy = response.isAllowFreeText();

        // Whether the pickup time may be shown
        showPickupTime = response.isShowPickupDateTime();

        // Pharmacies passed in as FillPharmacies are merged into the preferred list when the
        // server asks to include them.
        if(response.isIncludeOwningPharmacy())
        {
            // Some medications had pre-indicated pharmacies. Add them to the pharmacies list if not already included

            ArrayList<Pharmacy> receivedPharmacies = getIntent().getExtras().<Pharmacy>getParcelableArrayList("FillPharmacies");
            pharmacies = receivedPharmacies;

            for (Pharmacy pharmacy : receivedPharmacies)
            {
                // With integratedOnly set, only integrated pharmacies from the intent are merged.
                if (!response.isIntegratedOnly() || pharmacy.isIntegrated())
                {
                    if (!preferredPharmacies.contains(pharmacy))
                    {
                        // Each new one is inserted at the front, so the last one processed ends up
                        // first. Example: preferred [R], received [P, Q] gives [Q, P, R]; contains
                        // relies on Pharmacy equality.
                        preferredPharmacies.add(0, pharmacy);
                    }
                }
            }
        }

        // Set the pharmacies to the found list
        pharmacies = preferredPharmacies;

        if (pharmacies.size() > 0 || allowFreeTextPharmacy)
        {
            // Delivery methods are gathered only when there is something to choose, including the
            // free text case.
            populateDeliveryMethods(pharmacies);
            Pharmacy commonPharmacy = null;
            // Preselect the pharmacy passed in from the medications list, if it is among the pharmacies
            String commonPharId = getIntent().getExtras().getString("CommonPharmacyID");

            if (!StringUtils.isBlank(commonPharId))
            {
                Iterator<Pharmacy> pharIt = pharmacies.iterator();
                int index = 0;

                while (pharIt.hasNext())
                {
                    Pharmacy pharmacy = pharIt.next();
                    // Compared by id; every listed pharmacy is expected to have a non-null id.
                    if (pharmacy.getId().equals(commonPharId))
                    {
                        selectedPharmacyIndex = index;
                        commonPharmacy = pharmacy;
                        break;
                    }
                    index++;
                }
            }

            // If there is only one pharmacy, we default it
            if(pharmacies.size() == 1 && selectedPharmacyIndex == -1)
            {
                selectedPharmacyIndex = 0;
                commonPharmacy = pharmacies.get(0);
            }


            // With a preselected pharmacy, its delivery options are applied; with null,
            // setupDeliveryMethods defaults to the first supported method, or the non-MedsDirect
            // path clears everything.
            if(commonPharmacy != null)
            {
                applyPharmacyDeliveryOptions(commonPharmacy);

                //Since this pharmacy has already been preselected, the refill button may be enabled
                setRequestButtonEnabled(validateRefillForm(false));
            }
            else // No default pharmacy, all fields to be reset
            {
                applyPharmacyDeliveryOptions(null);
            }
        }

        // Stored for the delivery method dialog, which receives an empty string when this is null.
        preferredDeliveryName = response.getMailingAddress();

        // We have a list of pharmacies to work with let continue to refresh the content.
        pharmacyListLoaded = true;

        // The body is shown and loadContent is called directly, because the base class did not
        // load content while the list was missing.
        setLoadingVisible(false);

        loadContent();
    }

    private void applyPharmacyDeliveryOptions(Pharmacy pharmacy)
    {
        if (medsDirectRefillEnabled)
        {
            // setupDeliveryMethods picks the delivery method and the views that depend on it.
            setupDeliveryMethods(pharmacy);
        }
        else // Delivery Information need not be filled out for non-directed refills
        {
            // Hide the delivery method
            deliveryMethodLayout.setVisibility(View.GONE);
            deliverySeparator.setVisibility(View.GONE);
            // Without MedsDirect the request never carries delivery or payment data, so all of it
            // is cleared.
            selectedDeliveryMethod = null;

            resetRefillSelections();
        }
    }

    /**
     * Reset the filled payment information
     */
    private void resetRefillSelections()
    {
        // Hides the payment and pickup rows and clears every card choice, so no stale payment is
        // sent.
        paymentMethodLayout.setVisibility(View.GONE);
        paymentMethodSeparator.setVisibility(View.GONE);

        paymentAmountLayout.setVisibility(View.GONE);
        paymentAmountSeparator.setVisibility(View.GONE);

        pickupTimeLayout.setVisibility(View.GONE);
        pickupTimeSeparator.setVisibility(View.GONE);

        creditCardSettings = null;
        savedCardCount = 0;
        selectedCardIndex = -1;
        pickupSelected = false;

        setStyledResText(paymentMethodView, R.string.wp_medicationrefill_select);

        this.selectedDeliveryMethod = null;
        this.paymentCategory = null;
        this.selectedCreditCard = null;
        this.paymentRequired = false;
        // Called only to refresh the button state; the returned value is not used.
        validateRefillForm(false);
    }

    private void populateDeliveryMethods(List<Pharmacy> pharmacies)
    {
        // The list is created on first use; later calls append to whatever it already holds.
        if(supportedDeliveryMethods == null)
        {
            supportedDeliveryMethods = new ArrayList<>();
        }

        // All possible delivery methods
        List<DeliveryMethod.DeliveryMethodType> remainingDeliveryMethods = new ArrayList<>
            (Arrays.asList(DeliveryMethod.DeliveryMethodType.values()));

        // "Free text" pharmacies have no delivery methods and therefore may only be configured for pickup
        if(allowFreeTextPharmacy)
        {
            // Free text pharmacies list no delivery methods, so Pickup is added up front and
            // removed from the remaining types.
            supportedDeliveryMethods.add(new DeliveryMethod(DeliveryMethod.DeliveryMethodType.Pickup));
            remainingDeliveryMethods.remove(DeliveryMethod.DeliveryMethodType.Pickup);
        }

        // Gathers list of all available delivery methods across all available pharmacies
        for(Pharmacy pharmacy : pharmacies)
        {
            for(DeliveryMethod deliveryMethod : pharmacy.getDeliveryMethods())
            {
                // As soon as we find a new delivery method available among the returned pharmacies, make note of it
                if (remainingDeliveryMethods.contains(deliveryMethod.getType()))
                {
                    // Methods other than pickup are only offered when billing is not disabled
                    if (deliveryMethod.getType() == DeliveryMethod.DeliveryMethodType.Pickup ||
                            BillingUtils.isMoBillingAvailable())
                    {
                        supportedDeliveryMethods.add(deliveryMethod);
                    }

                    remainingDeliveryMethods.remove(deliveryMethod.getType());
                }

                // If we've already found every single possible delivery method, break
                if (remainingDeliveryMethods.size() == 0)
                {
                    sortDeliveryMethods();
                    return;
                }
            }
        }

        sortDeliveryMethods();
    }

    private void sortDeliveryMethods()
    {
        if(supportedDeliveryMethods == null)
        {
            return;
        }

        Collections.sort(supportedDeliveryMethods, new Comparator<DeliveryMethod>()
        {
            @Override
            public int compare(DeliveryMethod methodOne, DeliveryMethod methodTwo)
            {
                // Sorts by enum ordinal, so the dialog lists methods in DeliveryMethodType
                // declaration order.
                return methodOne.getType().compareTo(methodTwo.getType());
            }
        });
    }

    /**
     * Search through a pharmacy for a specific delivery method
     * @param methodType the specific delivery method type we're looking for
     * @param pharmacy the pharmacy to look through
     * @return null or the delivery method that matches the sought out type
     */
    private DeliveryMethod findDeliveryMethodOf(DeliveryMethod.DeliveryMethodType methodType, Pharmacy pharmacy)
    {
        for (DeliveryMethod deliveryMethod : pharmacy.getDeliveryMethods())
        {
            // Returns the pharmacy's own object, which carries that pharmacy's payment methods;
            // null if the pharmacy lacks the type.
            if (deliveryMethod.getType() == methodType)
            {
                return deliveryMethod;
            }
        }
        return null;
    }

    /**
     * Find the first matching delivery method between a pharmacy list, and the global delivery method list
     * @param pharmacy to grab delivery methods from
     * @return the first matching delivery method in a pharmacy
     */
    private DeliveryMethod findMatchingDeliveryMethod(Pharmacy pharmacy)
    {
        for (DeliveryMethod pharmacyDeliveryMethod : pharmacy.getDeliveryMethods())
        {
            for(DeliveryMethod deliveryMethod : supportedDeliveryMethods)
            {
                // Follows the pharmacy's own order and returns the supported list's object, not
                // the pharmacy's.
                if(pharmacyDeliveryMethod.getType() == deliveryMethod.getType())
                {
                    return deliveryMethod;
                }
            }
        }

        return null;
    }

    @Override
    public void onDatePickerCancelled()
    {
        switch(dismissReason)
        {
            // Another picker is being shown, so locale and portrait lock stay in place; any other
            // reason ends the flow and restores both.
            case LAUNCHANOTHERDIALOG:
                dismissReason = dialogDismissReason.CANCEL;
                break;
            default:
                Locale.setDefault(originalLocale);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                dismissReason = dialogDismissReason.CANCEL;
                break;
        }
    }

    private void setPickupDateOnly (Date pickupDate)
    {
        // Marks the selection as date only so updatePickupTimeDisplay keeps this format after a
        // reload.
        dateOnly = true;
        selectedPickupDate = pickupDate;
        pickupDateText = DateUtil.formatDate(this, pickupDate);
        pickupTimeText = "";
        setPlainText(pickupTimeView, pickupDateText);
    }

    private void setPickupDateTime (Date pickupDate)
    {
        dateOnly = false;
        selectedPickupDate = pickupDate;
        // Both texts are formatted from the same date and combined with the pickupDateTime string
        // for display.
        pickupDateText = DateUtil.formatDate(this, pickupDate);
        pickupTimeText = DateUtil.format(this, selectedPickupDate, DateUtil.DateFormatType.TIME);
        setPlainText(pickupTimeView, getString(R.string.wp_medicationrefill_pickupDateTime, pickupDateText, pickupTimeText));
    }

    private void updatePickupTimeDisplay()
    {
        if(medsDirectRefillEnabled)
        {
            // A null date leaves the view's current text as it is; otherwise the text is formatted
            // again, for example after restoreState.
            if (selectedPickupDate != null)
            {
                pickupDateText = DateUtil.formatDate(this, selectedPickupDate);
                if(dateOnly)
                {
                    setPlainText(pickupTimeView, pickupDateText);
                }
                else
                {
                    pickupTimeText = DateUtil.format(this, selectedPickupDate, DateUtil.DateFormatType.TIME);
                    setPlainText(pickupTimeView, getString(R.string.wp_medicationrefill_pickupDateTime, pickupDateText, pickupTimeText));
                }
            }
        }
        // MedsDirect is not enabled and so we have no pickup time information to send. Therefore we can hide this entire row
        else
        {
            // Without MedsDirect no pickup time is sent, so the row stays hidden.
            pickupTimeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This method is called when a refill request has been submitted, but payment still needs to be
     * confirmed, launch the payment confirmation screen so that the user can confirm
     * @param confirmationDetails The payment confirmation details that are displayed on the payment confirmation screen
     */
    private void startPaymentConfirmation(PaymentResponse confirmationDetails)
    {
        //Display Payment Confirmation Screen
        final Intent paymentConfirmationIntent = new Intent(this, PaymentConfirmationActivity.class);

        // The confirmation screen receives the card, the server payment result, the refill
        // response and the selected medication ids.
        paymentConfirmationIntent.putExtra("CreditCard", selectedCreditCard);
        paymentConfirmationIntent.putExtra("ConfirmationDetails", confirmationDetails);
        paymentConfirmationIntent.putExtra("PaymentContext", BillingUtils.PaymentContext.RX_REFILL.ordinal());
        paymentConfirmationIntent.putExtra("RefillPaymentResponse", refillResponse);
        paymentConfirmationIntent.putStringArrayListExtra("SelectedMeds", medicationIds);
        // Non-null here, because this runs only when isPaymentRequired(false) found a positive
        // preauthorization amount.
        paymentConfirmationIntent.putExtra("RefillAuthAmount", paymentInfo.getTotalPreauthorizationAmount().toString());

        startActivity(paymentConfirmationIntent);

        // This activity reports success to its caller and finishes, so the confirmation screen
        // replaces it.
        Intent intent = new Intent();
        intent.putExtra("Success", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MedRefillActivity.this.setResult(RESULT_OK, intent);
        MedRefillActivity.this.finish();
    }

    /**
     * React to the result of activities launched for a reason other than retrieving server data
     *
     * @param requestCode - Request code for the activity
     * @param resultCode - Result code for the activity
     * @param data - intent returned for the activity.
     */
    @Override
    protected void onAppResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Result of the native payment screen: card settings, index, count and security code
            // come back under the keys sent in startPaymentMethodFlow.
            case 1:
            if (resultCode == RESULT_OK)
            {
                Bundle bundle = data.getExtras();
                creditCardSettings = bundle.getParcelable("CreditCardsAndSettings");
                selectedCardIndex = bundle.getInt("SelectedCardIndex");
                savedCardCount = bundle.getInt("SavedCardCount");
                securityCode = bundle.getString("SecurityCode");
                applyPaymentSettings(creditCardSettings, selectedCardIndex, savedCardCount, securityCode);
            }
            break;
            // Result of the web payment flow: success carries the chosen card, and the displayed
            // text is built from its brand and expiry.
            case 2:
                if(resultCode == RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    Boolean success = bundle.getBoolean("success");
                    if(success)
                    {
                        selectedCreditCard = bundle.getParcelable("SelectedCard");
                        NumberFormat nf = LocaleUtil.getNumberFormat();
                        // The expiry month is parsed as an integer and formatted with the locale's
                        // number format. Example: "07" becomes 7 in the locale's digits.
                        String expirationDateString = getString(R.string.wp_billing_creditcardexpirationdate,
                                nf.format(Integer.parseInt(selectedCreditCard.getExpirationMonth())), selectedCreditCard.getExpirationYear());
                        String cardTypeString = getString(BillingUtils.getCardBrandStringRes(selectedCreditCard.getBrand().getId())) +
                                " " + expirationDateString;
                        setPlainText(paymentMethodView, cardTypeString);
                    }
                }
                break;
        }
        // Runs after any result, including a cancelled one, so the button reflects the current
        // card state.
        setRequestButtonEnabled(validateRefillForm(false));
    }

    /** *******************************************************
     *  Button Listeners
     ***********************************************************/

    /** Pharmacy list dialog. */
    private AlertDialog pharmacyDialog;

    /** Adapter that displays the list of pharmacies */
    private PharmacyAdapter pharmacyAdapter;

    public void refillRequest(View view)
    {
        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager)MedRefillActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentsEditText.getWindowToken(), 0);

        // Validation with messages; a failure tells the user which field is missing.
        if (validateRefillForm(true))
        {
            submitRefillRequest();
        }
    }

    /** Adapter that displays the list of delivery methods */
    private DeliveryMethodAdapter deliveryMethodAdapter;

    /** Delivery list dialog. */
    private AlertDialog deliveryMethodDialog;

    @SuppressLint("InflateParams")
    public void selectDeliveryMethod(View view)
    {
        // The dialog opens only with more than one method; with one method the choice is fixed by
        // setupDeliveryMethods.
        if (supportedDeliveryMethods != null && supportedDeliveryMethods.size() > 1)
        {
            // Create the dialog the first time and reuse it in subsequent times the user wants to see
            // it.
            if (deliveryMethodDialog == null)
            {
                // Built once and reused; the adapter's starting selection is the method selected
                // at creation time, and later picks update it through setSelectedIndex.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.wp_simple_list, null);
                builder.setCancelable(true);
                builder.setTitle(R.string.wp_medicationrefill_deliveryMethod);

                deliveryMethodAdapter = new DeliveryMethodAdapter(this, supportedDeliveryMethods,
                        preferredDeliveryName == null ? "" : preferredDeliveryName, supportedDeliveryMethods.indexOf(selectedDeliveryMethod));

                ListView listView = layout.findViewById(R.id.Simple_List);
                listView.setAdapter(deliveryMethodAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long l)
                    {
                        DeliveryMethod selectedMethod = deliveryMethodAdapter.getItem(position);

                        // Record the selected position in the delivery method adapter
                        deliveryMethodAdapter.setSelectedIndex(position);

                        // Applying the method refilters pharmacies and payment rows before the
                        // dialog closes.
                        applyDeliveryMethod(selectedMethod);

                        deliveryMethodDialog.dismiss();
                    }
                });

                builder.setView(layout);

                // Create a dialog to go with the delivery method list.
                deliveryMethodDialog = builder.create();
            }

            deliveryMethodAdapter.notifyDataSetChanged();
            deliveryMethodDialog.show();
        }
    }

    /** Click listener for a pharmacy selection. */
    @SuppressLint("InflateParams")
    public void selectPharmacyList(View view)
    {
        // Opens when there are pharmacies or typing a pharmacy is allowed; otherwise a tap does
        // nothing.
        if (pharmacies.size() > 0 || allowFreeTextPharmacy)
        {
            // Lock the orientation while the dialog is shown; it is restored when the dialog is dismissed.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Organize the dialog and the list view.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.wp_med_pharmacy_list, null);
            builder.setCancelable(true);
            builder.setTitle(R.string.wp_medicationrefill_pharmacyselect);

            // Filters lazily if no filtered list exists yet, so the dialog shows only pharmacies
            // that match the current method.
            if (visiblePharmacies == null || visiblePharmacies.isEmpty())
            {
                filterPharmaciesByDelivery(selectedDeliveryMethod);
            }

            // Set up the pharmacy adapter with our pharmacy list and adding the free text option if allowed
            boolean showFreeText = medsDirectRefillEnabled ? (allowFreeTextPharmacy && pickupSelected)
                : allowFreeTextPharmacy;
            pharmacyAdapter = new PharmacyAdapter(this, R.layout.wp_med_pharmacy_row,
                    visiblePharmacies, selectedPharmacyIndex, showFreeText);

            ListView listView = layout.findViewById(R.id.medicationpharmacylist_list);
            listView.setAdapter(pharmacyAdapter);
            listView.setItemsCanFocus(true);

            // Scroll to the selected pharmacy
            listView.setSelectionFromTop(selectedPharmacyIndex, 0);

            // Set up the click listener of the view containing our list of pharmacies
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    // Select only the selected list item
                    pharmacyAdapter.setSelectedIndex(position);
                    pharmacyAdapter.notifyDataSetChanged();

                    // Apply the selection and dismiss the dialog if a listed pharmacy was chosen
                    if (position < visiblePharmacies.size())
                    {
                        // Re-selecting the current pharmacy does not apply it again.
                        if(selectedPharmacyIndex != pharmacyAdapter.getSelectedIndex())
                        {
                            applyPharmacySelection(pharmacyAdapter.getSelectedIndex(), pharmacyAdapter.getFreeTextPharmacy());
                            pharmacyAdapter.clearFreeText();
                        }

                        pharmacyDialog.dismiss();

                        // Runs after every tap on a listed pharmacy, so the name and delivery rows
                        // are refreshed even when the selection did not change.
                        updatePharmacyName();
                    }
                }
            });

            // Make the keyboard disappear when the user scrolls
            listView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    // Touch scrolling clears focus from a focused EditText.
                    if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
                    {
                        View freeTextView = getCurrentFocus();
                        if (freeTextView != null && freeTextView instanceof EditText)
                        {
                            freeTextView.clearFocus();
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {

                }
            });

            builder.setPositiveButton(R.string.wp_generic_done, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Typed text is reapplied before checking it, then applied if present or if
                    // the selection changed.
                    pharmacyAdapter.reapplyFreeText();

                    if (pharmacyAdapter.hasFreeText() || selectedPharmacyIndex != pharmacyAdapter.getSelectedIndex())
                    {
                        applyPharmacySelection(pharmacyAdapter.getSelectedIndex(), pharmacyAdapter.getFreeTextPharmacy());
                        pharmacyAdapter.clearFreeText();
                    }
                    pharmacyDialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.wp_generic_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Cancel discards the typed text without changing the selection.
                    pharmacyAdapter.clearFreeText();
                    pharmacyDialog.dismiss();
                }
            });

            builder.setView(layout);

            // Create a dialog to go with the pharmacy list.
            pharmacyDialog = builder.create();
            pharmacyDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Runs on every dismissal, from a pick, Done, Cancel or back, so free text is
                    // reset and the orientation restored every time.
                    pharmacyAdapter.resetFreeText();

                    // Restore the orientation setting
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            });

            pharmacyAdapter.notifyDataSetChanged();
            pharmacyDialog.show();
            // Clearing these flags after show lets the EditText inside the list take focus and
            // bring up the soft keyboard.
            pharmacyDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        return;
    }

     /**-------------------Pickup Date and Time Picker-----------------*/

    /**
     * Select the payment method for RX refill
     */
    public void selectPaymentMethod(View view)
    {
        // Checked in this order: delivery method, then pharmacy; a method without payment methods
        // does nothing.
        if(selectedDeliveryMethod == null)
           showMessage(R.string.wp_medicationrefill_deliveryMethodRequired);
        else if(selectedPharmacyIndex == -1)
            showMessage(R.string.wp_medicationrefill_pharmacyRequired);
        else if(selectedDeliveryMethod.getPaymentMethods() == null)
            return;
        else
            startPaymentMethodFlow();
    }

    /**
     * Determine the preferred pickup date and time for the user
     */
    public void selectPickupDateTime(View view)
    {
        // A pharmacy is required because the picker message shows its name and hours.
        if(selectedPharmacyIndex != -1)
        {
            launchDatePicker(false);
        }
        else
        {
            showMessage(R.string.wp_medicationrefill_pharmacyRequired);
        }
    }

    /**
     * Launch the dialog containing the Date Picker
     */
    public void launchDatePicker(boolean isInPast)
    {
        // The app locale becomes the default while the pickers are shown, with portrait locked;
        // the dismissal callbacks restore both unless another picker follows.
        Locale.setDefault(LocaleUtil.getLocale());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        dismissReason = dialogDismissReason.CANCEL;

        // Cleared so a later time pick or skip decides the format again.
        dateOnly = false;
        // Reads visiblePharmacies directly, so it must exist with a valid index.
        Pharmacy mySelectedPharmacy = visiblePharmacies.get(selectedPharmacyIndex);
        int day, month, year;
        Calendar dialogCal = Calendar.getInstance(LocaleUtil.getLocale());
        // Starts the picker on the previous pickup date, or on today when none has been chosen.
        if (selectedPickupDate != null)
        {
            dialogCal.setTime(selectedPickupDate);
        }
        year = dialogCal.get(Calendar.YEAR);
        month = dialogCal.get(Calendar.MONTH);
        day = dialogCal.get(Calendar.DAY_OF_MONTH);

        CharSequence pickerMessage = buildPickerMessage(mySelectedPharmacy, isInPast);

        DatePickerFragment datePickerFragment = new DatePickerFragment(year, month, day, DatePickerFragment.AllowedDateType.Future, null);
        datePickerFragment.setMessage(pickerMessage);
        datePickerFragment.setAcceptButtonText(getString(R.string.wp_medicationrefill_alert_date_positive));
        datePickerFragment.show(getSupportFragmentManager(), "MedRefillActivity#launchDatePicker");
    }

    public CharSequence buildPickerMessage(Pharmacy mySelectedPharmacy, boolean isInPast)
    {
        // The message is the pharmacy name, a newline, then its hours or the no-hours text.
        String pickerMessage = mySelectedPharmacy.getName() + "\n";
        if (StringUtils.isBlank(mySelectedPharmacy.getHours()))
        {
            pickerMessage += getString(R.string.wp_medicationrefill_noPharmacyHour);
        }
        else
        {
            pickerMessage += mySelectedPharmacy.getHours();
        }

        if (StringUtils.isBlank(pickerMessage))
        {
            pickerMessage = getString(R.string.wp_medicationrefill_noPharmacyHour);
        }

        // After a past date or time, the message is wrapped in the past-selection template with
        // the error text in bold.
        if (isInPast)
        {
            String errorFutureMessage = getString(R.string.wp_datetimepicker_errorPickFuture);
            return UiUtil.formatWithSpans(this, new String[]{pickerMessage, errorFutureMessage},
                    R.string.wp_medicationrefill_datepicker_pastdateselected,
                    new CharacterStyle[][]{null, new CharacterStyle[]{new StyleSpan(Typeface.BOLD)}});
        }

        return pickerMessage;
    }

    /**
     * Create the Time Picker Fragment that displays the time spinner dialog
     * @param isInPast
     */
    public void launchTimePicker(boolean isInPast)
    {
        // Orientation is not locked again here; the date picker that comes first has already
        // locked it.
        Locale.setDefault(LocaleUtil.getLocale());
        Pharmacy mySelectedPharmacy = visiblePharmacies.get(selectedPharmacyIndex);

        int hour, minute;
        Calendar dialogCal = Calendar.getInstance(LocaleUtil.getLocale());
        if (selectedPickupDate != null)
        {
            dialogCal.setTime(selectedPickupDate);
        }
        hour = dialogCal.get(Calendar.HOUR_OF_DAY);
        minute = dialogCal.get(Calendar.MINUTE);

        TimePickerFragment.AllowedTimeType timeType = TimePickerFragment.AllowedTimeType.All;
        // On today's date only future times are allowed; on later dates any time is.
        if (DateUtil.isToday(pickupCalendar.getTime()))
        {
            timeType = TimePickerFragment.AllowedTimeType.Future;
        }

        CharSequence pickerMessage = buildPickerMessage(mySelectedPharmacy, isInPast);

        TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(hour, minute, timeType,null);
        timePickerFragment.setMessage(pickerMessage);
        // The title shows the picked date in relative form, read from pickupCalendar.
        timePickerFragment.setTitle(DateUtil.format(this, pickupCalendar.getTime(), DateUtil.DateFormatType.RELATIVE));
        timePickerFragment.show(getSupportFragmentManager(), "MedRefillActivity#launchTimePicker");
    }

    @Override
    public void onDismissed(boolean isTaskRoot)
    {
        // Same handling as onDatePickerCancelled: a chained picker keeps locale and orientation,
        // and any other dismissal restores both.
        switch(dismissReason)
        {
            case LAUNCHANOTHERDIALOG:
                dismissReason = dialogDismissReason.CANCEL;
                break;
            default:
                Locale.setDefault(originalLocale);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                dismissReason = dialogDismissReason.CANCEL;
                break;

        }
    }
}
