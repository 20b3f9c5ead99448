/*
 * Shows a form for entering a new payment card and returns it to the caller as a CreditCard extra
 * named "newCard". The caller's extras choose the allowed card brands, whether the card may be
 * saved and whether a CVV is asked for; onSetupActivity reads them. prepareContent builds the
 * expiry spinners, shows or hides the CVV and save rows, and then calls setupListeners. Text
 * changes, spinner picks and focus loss run the validators, which read the views held in fields,
 * and isFormValid combines them to set the add button's state. The add button revalidates each
 * field with visible errors before it builds the card and finishes with RESULT_OK.
 */
package epic.mychart.android.library.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.LuhnValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddNewCardActivity extends TitledMyChartActivity
{
    private ImageView cardBrandImage;
    private EditText cardHolderNameEditText;
    private EditText cardNumberEditText;
    private EditText cvvEditText;
    /**
     * The launching intent, captured in prepareContent and reused as the result intent that
     * carries the new card back.
     */
    Intent intent;
    private CustomButton addButton;
    /**
     * Brand categories the caller accepts; a card number only passes validateCardNumber when its
     * detected type equals one of their ids.
     */
    private ArrayList<Category> allowedCardBrands;
    private boolean allowSavingCard;
    private boolean displayCvv;

    /**
     * Captured once when the activity is created; prepareContent uses it to preselect the current
     * month and to start the year list.
     */
    private final Calendar calendar = Calendar.getInstance(LocaleUtil.getCurrentLocale());
    private Spinner expirationMonthSpinner;
    private Spinner expirationYearSpinner;
    private CheckBox saveCardCheckBox;

    @Override
    protected void loadContent()
    {

    }

    /**
     * Each value is the brand id that detectCardType returns and that validateCardNumber and
     * matchCardCategory compare with the allowed categories' ids, so these numbers have to line up
     * with the ids the caller sends.
     */
    private enum CreditCardType
    {
        Undefined (-1),
        Visa (1),
        MasterCard (2),
        AmericanExpress (3),
        Discover (4),
        DinersClub (5),
        Other (6);

        private int value;
        CreditCardType(int value)
        {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    protected boolean handleRestoredData(Object data)
    {
        return false;
    }

    @Override
    protected boolean hasSession()
    {
        return false;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {

    }

    @Override
    protected void saveState(Bundle outState)
    {

    }

    @Override
    protected Object getActivityData()
    {
        return null;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_bil_new_credit_card;
    }

    @Override
    protected boolean isSessionRequired()
    {
        return true;
    }

    @Override
    protected void showSignIn()
    {

    }

    /**
     * Lets the field labels act as tap targets: the expiry label opens the month spinner's
     * dropdown and hides the keyboard, while the name, number and CVV labels focus their field and
     * ask for the soft keyboard; any other view does nothing.
     */
    public void clickToEditText(View view)
    {
        View focus = null;
        int viewId = view.getId();
        InputMethodManager kb = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (viewId == R.id.wp_newcard_expirationdatelabel)
        {
            expirationMonthSpinner.requestFocus();
            expirationMonthSpinner.performClick();

            kb.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        else
        {
            if (viewId == R.id.wp_newcard_cardholdernamelabel)
            {
                focus = cardHolderNameEditText;
            }
            else if (viewId == R.id.wp_newcard_cardnumberlabel)
            {
                focus = cardNumberEditText;
            }
            else if(viewId ==  R.id.wp_newcard_cvvlabel)
            {
                focus = cvvEditText;
            }

            if (focus != null)
            {
                focus.requestFocus();
                kb.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
            }
        }


    }
    @Override
    public void onSetupActivity(Bundle savedInstanceState)
    {
        super.onSetupActivity(savedInstanceState);
        // Keys AllowedCardBrands, AllowedSavingCard and DisplayCVV come from the caller; with no
        // extras the fields keep their defaults, a null brand list and both flags false.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
        {
            allowedCardBrands = bundle.getParcelableArrayList("AllowedCardBrands");
            allowSavingCard = bundle.getBoolean("AllowedSavingCard");
            displayCvv = bundle.getBoolean("DisplayCVV");
        }
    }

    /**
     * A View.OnEditorActionListener for careful management of keypress activity that may or may not belong particularly to any given EditText with
     * which it is associated.
     */
    private class EditorActionHandler implements TextView.OnEditorActionListener
    {
        /**
         * Only the card number and card holder fields are handled: a Done or Search action that
         * carries a key event, or a hardware Enter press, without Shift, validates that field with
         * errors shown and returns the result, so a valid entry consumes the action. Every other
         * case, including a null key event, only refreshes the add button and returns false.
         */
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
        {
            if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) && keyEvent != null)
            {
                if (!keyEvent.isShiftPressed())
                {
                    if (textView.getId() == R.id.wp_newcard_txtcardnumber)
                    {
                        return validateCardNumber(true);
                    } else if (textView.getId() == R.id.wp_newcard_txtcardholdername)
                    {
                        return validateCardHolderName(true);
                    }
                }
            }
            else if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && !keyEvent.isShiftPressed())
            {
                if (textView.getId() == R.id.wp_newcard_txtcardnumber)
                {
                    return validateCardNumber(true);
                } else if (textView.getId() == R.id.wp_newcard_txtcardholdername)
                {
                    return validateCardHolderName(true);
                }
            }
            updateAddButton(isFormValid());
            return false;
        }
    }

    /**
     * Sets the card's brand to the first allowed category whose numeric id equals the detected
     * type and returns true; if none matches, the brand is left untouched and false is returned.
     */
    private boolean matchCardCategory(CreditCard creditCard) {
        long type = detectCardType(creditCard.getCardNumber());

        for (Category c : allowedCardBrands) {
            if (type == c.getNumericId()) {
                creditCard.setBrand(c);
                return true;
            }
        }

        return false;
    }

    /**
     * detectCardType Uses the number's prefix to detect credit card type from supplied credit card number.
     *
     * @param creditCardNumber a String of digits, possibly hyphenated, whose prefix is matched against
     *                         the known credit card types.
     * @return -1 if no match is found or one of the declared CreditCardType values,
     */
    private int detectCardType(String creditCardNumber) {
        // numbers shorter than 14 digits are not detected
        creditCardNumber = creditCardNumber.replaceAll("-", "");
        // The 14-digit minimum also guarantees that the two-, three-, four- and six-character
        // prefixes taken below are in range.
        if (creditCardNumber.length() < 14) return CreditCardType.Undefined.getValue();

        String prefixTwoDigits;
        CreditCardType result = CreditCardType.Undefined;
        // Checks run in a fixed order and the first match wins: a leading 4 is Visa, then 34 or 37
        // American Express, then 2221 to 2720 or 50 to 55 MasterCard, then 36 or 300 to 305 Diners
        // Club, then Discover. For example, a 16-digit number starting 6011 gives prefixTwo 60,
        // prefixFour 6011 and prefixThree 601, misses the earlier ranges and returns Discover, 4.
        if (creditCardNumber.startsWith("4")) {
            result = CreditCardType.Visa;
        } else {
            try {
                prefixTwoDigits = creditCardNumber.substring(0, 2);
                int prefixTwo = Integer.parseInt(prefixTwoDigits);

                if (34 == prefixTwo || 37 == prefixTwo) {
                    result = CreditCardType.AmericanExpress;
                } else {
                    int prefixFour = Integer.parseInt(creditCardNumber.substring(0, 4));
                    if ((prefixFour >= 2221 && prefixFour <= 2720) ||
                        (prefixTwo >= 50 && prefixTwo <= 55)) {
                        result = CreditCardType.MasterCard;
                    } else {
                        int prefixThree = Integer.parseInt(creditCardNumber.substring(0, 3));
                        if (36 == prefixTwo || prefixThree >= 300 && prefixThree <= 305) {
                            result = CreditCardType.DinersClub;
                        } else {
                            int prefixSix = Integer.parseInt(creditCardNumber.substring(0, 6));
                            if (65 == prefixTwo || 6011 == prefixFour || prefixThree >= 644 && prefixThree <= 649 || prefixSix >= 622126 && prefixSix <= 622925) {
                                result = CreditCardType.Discover;
                            }
                        }
                    }
                }
            } catch (NumberFormatException nfe) {
                // A non-digit in the prefix other than the removed dashes makes parseInt fail, so
                // such input is reported as Undefined rather than throwing.
                result = CreditCardType.Undefined;
            }
        }
        return result.getValue();
    }

    /**
     * Runs the four checks without showing errors and stops at the first failure, so later
     * validators are skipped when an earlier field is invalid, including the brand-image update
     * that validateCardNumber does.
     */
    private boolean isFormValid()
    {
        return validateCardHolderName(false) && validateCardNumber(false) && validateSecurityCode(false) && validateExpiration(false);
    }

    private void updateAddButton(boolean enabled)
    {
        // The click handler still revalidates every field with errors shown, so this state alone
        // does not decide whether a card is returned.
        addButton.setPseudoEnabled(enabled);
    }

    private void clearCardBrandImage()
    {
        // Resource id 0 removes the current drawable before the view is hidden.
        cardBrandImage.setImageResource(0);
        cardBrandImage.setVisibility(View.GONE);
    }

    private void showCardBrandImage(int brandId)
    {
        cardBrandImage.setImageResource(BillingUtils.getCardBrandDrawableRes(brandId));
        cardBrandImage.setVisibility(View.VISIBLE);
    }

    /**
     * Validate the card number and update the card brand image accordingly.
     *
     * @param displayErrorMessage Whether we should display error message if the card number field is invalid.
     */
    private boolean validateCardNumber(boolean displayErrorMessage)
    {
        // The text still holds the dashes added by the formatter; detectCardType strips them
        // itself.
        String cardNumber = cardNumberEditText.getText().toString();

        // Each failure path also hides the brand image, so the image is only shown for a number
        // that passes every check.
        if (cardNumber.length() <= 0)
        {
            if (displayErrorMessage)
            {
                cardNumberEditText.setError(getString(R.string.wp_billing_newcardnumberrequired));
            }
            clearCardBrandImage();
            return false;
        }
        else if (!LuhnValidator.isValidLuhn(cardNumber))
        {
            if (displayErrorMessage)
            {
                cardNumberEditText.setError(getString(R.string.wp_billing_newcardinvalidcarderror));
            }
            clearCardBrandImage();
            return false;
        }
        else
        {
            // The detected type is compared with each allowed category's id parsed as an int, so a
            // category id that is not numeric throws NumberFormatException here.
            int cardBrandType = detectCardType(cardNumber);
            for (Category category : allowedCardBrands)
            {
                int categoryId = Integer.parseInt(category.getId());
                if (cardBrandType == categoryId)
                {
                    showCardBrandImage(categoryId);
                    return true;
                }
            }
            // Reached by a Luhn-valid number whose detected type is not among the allowed brands,
            // for example a Visa number when only MasterCard is allowed.
            if (displayErrorMessage)
            {
                cardNumberEditText.setError(getString(R.string.wp_billing_newcardinvalidbranderror));
            }
            clearCardBrandImage();
            return false;
        }
    }

    /**
     * Validate the card holder name and display appropriate error message accordingly.
     *
     * @param displayErrorMessage Whether we should display error message if the card holder name field is invalid.
     */
    private boolean validateCardHolderName(boolean displayErrorMessage)
    {
        String cardHolderName = cardHolderNameEditText.getText().toString();
        if (StringUtils.isBlank(cardHolderName))
        {
            if (displayErrorMessage)
            {
                cardHolderNameEditText.setError(getString(R.string.wp_billing_newcardholdernamerequirederror));
            }
            return false;
        }
        // Clearing the error only on success lets a silent check with displayErrorMessage false
        // remove an old error but never add one.
        cardHolderNameEditText.setError(null);
        return true;
    }

    /**
     * Validate the security code and display appropriate error message accordingly.
     *
     * @param displayErrorMessage Whether we should display error message if the security code field is invalid.
     */
    private boolean validateSecurityCode(boolean displayErrorMessage)
    {
        // With the CVV field hidden, this check always passes.
        if(displayCvv)
        {
            String securityCode = cvvEditText.getText().toString();
            if (StringUtils.isBlank(securityCode))
            {
                if (displayErrorMessage)
                {
                    cvvEditText.setError(getString(R.string.wp_billing_securitycoderequired));
                }
                return false;
            }
        }
        return true;
    }


    /**
     * Validate the expiration month/year and display appropriate error message accordingly.
     *
     * @param displayErrorMessage Whether we should display error message if the expiration date is invalid.
     */
    private boolean validateExpiration(boolean displayErrorMessage)
    {
        String monthStr = expirationMonthSpinner.getSelectedItem().toString();
        String yearStr = expirationYearSpinner.getSelectedItem().toString();
        // Non-lenient parsing rejects impossible month or year values instead of rolling them
        // over; the parsed date is the first day of that month at midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy", Locale.US);
        sdf.setLenient(false);

        Date enteredDate;
        try
        {
            enteredDate = sdf.parse(monthStr + "/" + yearStr);
        }
        catch (ParseException ex)
        {
            if (displayErrorMessage)
            {
                showMessage(R.string.wp_billing_newcardinvalidexperror);
            }
            return false;
        }

        // Moving now back one month lets any expiry in the current month pass: if today is the
        // 15th, the current month parses to the 1st, which is after the 15th of the previous
        // month, while the previous month's 1st is not.
        Calendar presentDate = Calendar.getInstance(LocaleUtil.getCurrentLocale());
        //Credit card expiration check should only check the month
        presentDate.add(Calendar.MONTH, -1);

        if (!enteredDate.after(presentDate.getTime()))
        {
            if (displayErrorMessage)
            {
                showMessage(R.string.wp_billing_newcardexpirederror);
            }

            return false;
        }

        return true;
    }

    @Override
    protected void prepareContent()
    {
        intent = this.getIntent();

        setTitle(this.getString(R.string.wp_billing_newcreditcardtitle));

        expirationMonthSpinner = this.findViewById(R.id.wp_newcard_expirationmonthspinner);
        List<String> expMonth = new ArrayList<>();

        // Builds 01 through 12; Calendar.MONTH is zero-based, so its value is the list index of
        // the current month, for example MONTH 2 selects "03".
        for (int i = 1; i < 13; i++) {
            expMonth.add(String.format(LocaleUtil.getCurrentLocale(), "%02d", i));
        }
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, expMonth);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        expirationMonthSpinner.setAdapter(monthAdapter);
        expirationMonthSpinner.setSelection(calendar.get(Calendar.MONTH));

        expirationYearSpinner = this.findViewById(R.id.wp_newcard_expirationyearspinner);
        List<String> expYear = new ArrayList<>();
        // Twenty years starting with the current one; no selection is set, so the spinner starts
        // on the first entry, the current year.
        for (int i = calendar.get(Calendar.YEAR); i < calendar.get(Calendar.YEAR) + 20; i++) {
            expYear.add(Integer.toString(i));
        }
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, expYear);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        expirationYearSpinner.setAdapter(yearAdapter);

        cardBrandImage = this.findViewById(R.id.wp_newcard_cardbrand);
        cardNumberEditText = this.findViewById(R.id.wp_newcard_txtcardnumber);
        cardHolderNameEditText = this.findViewById(R.id.wp_newcard_txtcardholdername);
        // setFilters replaces any filters declared in the layout with CharacterSetInputFilter
        // alone.
        cardHolderNameEditText.setFilters(new InputFilter[]{new CharacterSetInputFilter(this)});

        if(cardHolderNameEditText != null) {
            cardHolderNameEditText.requestFocus();
        }

        cvvEditText = this.findViewById(R.id.wp_newcard_cvv);
        View cvvContainer = this.findViewById(R.id.wp_newcard_cvvcontainer);

        // When a CVV is asked for, its characters are masked; otherwise the whole container is
        // hidden and validateSecurityCode skips it.
        if(displayCvv)
        {
            cvvEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        else
        {
            cvvContainer.setVisibility(View.GONE);
        }
        saveCardCheckBox = this.findViewById(R.id.wp_newcard_savecardforfuture);
        // The whole save row is made tappable so that a tap anywhere on it toggles the checkbox;
        // the checkbox state is only read when saving is allowed.
        if (allowSavingCard) {
            LinearLayout saveLayout = this.findViewById(R.id.wp_newcard_save);
            saveLayout.setClickable(true);
            saveLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveCardCheckBox.setChecked(!saveCardCheckBox.isChecked());
                    InputMethodManager kb = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    kb.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            });
            saveLayout.setVisibility(View.VISIBLE);
            saveCardCheckBox.setVisibility(View.VISIBLE);
        }
        addButton = this.findViewById(R.id.wp_newcard_addbutton);

        // ContextProvider may have no theme, in which case the layout's own background is kept.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null)
        {
            this.findViewById(R.id.wp_newcard_root).setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Listeners are attached only after every view above has been found, because their
        // callbacks use those fields.
        setupListeners();
    }

    public void setupListeners()
    {
        expirationMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // A new month or year can make the form valid or invalid without any text change,
                // so the button is refreshed here.
                updateAddButton(isFormValid());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        expirationYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                updateAddButton(isFormValid());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Close the keyboard when user clicks on the Add button
                InputMethodManager kb = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                kb.hideSoftInputFromWindow(AddNewCardActivity.this.getCurrentFocus().getWindowToken(), 0);

                // Validation order is name, number, expiry, then security code; the first failure
                // shows its error and returns, so only one problem is reported per tap.
                if (!validateCardHolderName(true))
                {
                    return;
                }
                if (!validateCardNumber(true))
                {
                    return;
                }
                if (!validateExpiration(true))
                {
                    return;
                }

                // Dashes added by the formatter are removed before the number is stored on the
                // card.
                String cardNumber = cardNumberEditText.getText().toString().replaceAll("-", "");
                String cardHolderName = cardHolderNameEditText.getText().toString();
                String expMonth = expirationMonthSpinner.getSelectedItem().toString();
                String expYear = expirationYearSpinner.getSelectedItem().toString();

                if(!validateSecurityCode(true))
                {
                    return;
                }

                CreditCard newCard = new CreditCard();

                newCard.setCardNumber(cardNumber);
                newCard.setCardHolderName(cardHolderName);
                newCard.setExpirationMonth(expMonth);
                newCard.setExpirationYear(expYear);
                // The CVV field's text is stored as the card's token whether or not the field is
                // shown.
                newCard.setToken(cvvEditText.getText().toString());

                // The default flag is only set when saving is allowed; otherwise it is left
                // untouched on the new card.
                if (allowSavingCard) {
                    newCard.setDefault(saveCardCheckBox.isChecked());
                }

                // Attaches the matching allowed Category as the card's brand before the card is
                // returned.
                matchCardCategory(newCard);

                // The result travels in the same intent that started this activity, under the key
                // "newCard".
                intent.putExtra("newCard", newCard);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        cardNumberEditText.setOnEditorActionListener(new EditorActionHandler());
        cardHolderNameEditText.setOnEditorActionListener(new EditorActionHandler());

        cardHolderNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Errors show while typing, so clearing the name flags it at once.
                validateCardHolderName(true);
                updateAddButton(isFormValid());
            }
        });

        setupCardNumberField();

        cardHolderNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                   // Checking again on focus loss flags a name the user moved past without ever
                   // editing it.
                   validateCardHolderName(true);
                   updateAddButton(isFormValid());
                }
            }
        });

        cvvEditText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // CVV text only affects the button state; no error is shown while typing.
                updateAddButton(isFormValid());
            }
        });

        findViewById(R.id.wp_newcard_cardholdernamelabel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickToEditText(v);
            }
        });

        findViewById(R.id.wp_newcard_cardnumberlabel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickToEditText(v);
            }
        });

        findViewById(R.id.wp_newcard_cvvlabel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickToEditText(v);
            }
        });
    }

    /**
     * Automatically format/reformat CC number after each keypress and mask it once it is valid and loses focus.
     */
    private void setupCardNumberField() {
        if(cardNumberEditText == null) return;

        cardNumberEditText.addTextChangedListener(new TextWatcher() {
            // Set by beforeTextChanged and read by onTextChanged and adjustedSelection during the
            // same edit.
            boolean dashDeleted = false;

            // reassign cursor position if user is adding characters, as some cc numbers change length
            // if user is deleting, position cursor after dash-delete-block character, accounting for
            // possible changes in length
            private int adjustedSelection(int start, int count)
            {
                // the values to be returned
                int returnValue;

                // Counts how many dashes the edit crosses so the cursor lands after the inserted
                // text once it is reformatted. Typing the fourth digit into "123" gives start 3
                // and count 1: dashCount is ((4 % 5) + 1) / 5 = 1, digitCount is (3 + 1) / 5 = 0,
                // so the cursor goes to 3 + 1 + 1 = 5, just after the new dash in "1234-".
                int dashCount = (((start + 1) % 5) + count)/5;
                int digitCount = ((start % 5) + count)/5;
                returnValue = start + count + Math.max(dashCount, digitCount);

                // A deleted dash also removes the digit before it in onTextChanged, so the cursor
                // moves one place further left.
                if (dashDeleted)
                {
                    returnValue--;
                }

                return returnValue;
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateAddButton(isFormValid());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // remember whether exactly one character, a '-', is being deleted
                dashDeleted = (after < count) && (count == 1) && s.charAt(start + count - 1) == '-';
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = s.toString();

                // If field is new CC number field, and can conform to perfect dash-formatted pattern,
                // avoid needless calculations and recusion that can cause keypress lag.
                if (!str.matches("^((?:(?:\\d{4}-){0,3}\\d{0,3})|(?:\\d{4}-){3}\\d{4})$"))
                {
                    // When a dash was backspaced, the digit before it is dropped as well, so
                    // "1234-5678" with its dash deleted becomes "1235678" and then "1235-678",
                    // with the cursor after "123".
                    if (dashDeleted) {
                        str = str.substring(0, start - 1);
                        if (start < s.length() - 1) {
                            str += s.subSequence(start, s.length());
                        }
                    }

                    // flush non-numeric characters from string
                    str = str.replaceAll("\\D", "");

                    // only display maximum of 16 characters
                    int j = Math.min(str.length(), 16);
                    StringBuilder sb = new StringBuilder();

                    // append string in blocks of four and a dash
                    for (int i = 4; i < 16; i = i + 4) {
                        // Each full block before the last is followed by a dash; with 10 digits
                        // the loop appends "1234-" and "5678-", and the partial branch below adds
                        // "90", giving "1234-5678-90".
                        if (j > i - 1) {
                            sb.append(str, i - 4, i);
                            sb.append('-');
                        }
                    }

                    // string needs special attention, as any block of four will need to ditch trailing dash
                    if (j > 15)
                    {
                        // Sixteen digits end with a fourth block and no dash; any digit after the
                        // sixteenth has already been cut off by the cap on j.
                        sb.append(str, 12, 16);
                    }
                    else if (j % 4 != 0)
                    {
                        // Appends the partial last block; when j is a multiple of four below 16,
                        // nothing is added and the loop's trailing dash stays, for example "1234-"
                        // for four digits.
                        sb.append(str, ((j/4) * 4), j);
                    }

                    // the string checks out, don't reiterate
                    if (!s.toString().equals(sb.toString()))
                    {
                        // setText re-enters this watcher with text that now matches the pattern,
                        // so the nested call changes nothing; the cursor is clamped because digits
                        // may have been dropped.
                        int cursorPosition = adjustedSelection(start, count);
                        cardNumberEditText.setText(sb);
                        cardNumberEditText.setSelection(Math.min(cursorPosition, sb.length()));
                    }
                }
            }
        });

        cardNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus validates with errors shown and masks the number only when it is
                // valid, so an invalid number stays readable for correction; gaining focus always
                // unmasks it for editing.
                if (!hasFocus) {
                    boolean validated = validateCardNumber(true);
                    // Check for the number validity on focus loss
                    if (validated)
                    {
                        cardNumberEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    else
                    {
                        cardNumberEditText.setTransformationMethod(null);
                    }
                    updateAddButton(isFormValid());
                }
                else
                {
                    cardNumberEditText.setTransformationMethod(null);
                }
            }
        });

    }
}
