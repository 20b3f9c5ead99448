/*
 * Lets the user pick a four-digit app passcode by typing it twice on an on-screen keypad. onCreate
 * reads the account password and a PasscodeSettingType from the intent built by createIntent;
 * prepareContent wires the keypad, and each digit tap goes through onDigitClick. Two matching
 * entries reach onPasscodeEntered: UPDATE stores the passcode locally and closes. NEW registers
 * this device with the server using the password, then saves the returned token and the passcode
 * and finishes with RESULT_OK. firstPasscodeEntry holds the first entry across taps, and a null
 * value means the user is on the first entry.
 */
package epic.mychart.android.library.passcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.accountsettings.AddDeviceResponse;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.CipherUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.utilities.XmlUtils;

/** A class that handles setting and resetting a app passcode. */
public class PasscodeSettingActivity extends TitledMyChartActivity
{
    private TextView promptText;
    private EditText passcodeText;
    private View loadingContainer;
    private RelativeLayout passcodeLayout;
    private ImageButton clearButton;
    /**
     * Null while the first four digits are being typed; set once they are complete, and cleared
     * again after a mismatch or a failed device registration.
     */
    private String firstPasscodeEntry;
    /**
     * Account password from the intent, sent only when a NEW passcode registers this device.
     */
    private String password;
    /**
     * Chooses what happens after a confirmed passcode; null when the intent lacks it, which makes
     * onPasscodeEntered just finish.
     */
    private PasscodeSettingType passcodeSettingType;

    @Override
    protected boolean isLoadRequired() {return false;}

    @Override
    protected boolean isRefreshRequired() {return false;}

    @Override
    protected boolean usesSingleAccount() {
        return true;
    }

    @Override
    protected void loadData() {}

    @Override
    protected void restoreState(Bundle savedInstanceState) {}

    @Override
    protected void reloadData() {}

    @Override
    protected int getLayoutResId() {return R.layout.wp_act_passcode_set;}

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected boolean restoreRetainedData(Object obj) {
        return false;
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {}

    @Override
    protected void prepareContent() {
        // Setup the loading view and hide it to begin with.
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup passcodeSettingRootView = findViewById(R.id.Passcode_Setting_Root);
        // Inflating with a parent attaches the dialog to the root and returns the root, so the
        // lookup below searches the whole screen for the loading container.
        View loadingView = inflater.inflate(R.layout.wp_loading_dialog, passcodeSettingRootView);
        loadingContainer = loadingView.findViewById(R.id.Loading_Container);
        loadingContainer.setVisibility(View.GONE);

        // Grab reference to the passcode layout container. This is used later.
        passcodeLayout = findViewById(R.id.Passcode_Layout);

        // Set title.
        promptText = findViewById(R.id.Passcode_Prompt);
        promptText.setText(R.string.wp_passcode_set_description);
        setTitle(getString(R.string.wp_set_passcode_title));

        // Fetch EditText where our digits should go.
        passcodeText = findViewById(R.id.Passcode_Text);

        // Set clear button.
        clearButton = findViewById(R.id.Passcode_Button_Clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteLastDigit();
            }
        });

        //Apply Theming
        IPETheme theme = ContextProvider.getTheme();
        // With no theme the layout's own colors stay; applyTheme runs only here, after promptText,
        // passcodeText and clearButton are set.
        if (theme != null)
        {
            CoordinatorLayout coordinatorLayout = findViewById(R.id.Passcode_Setting_Root);
            coordinatorLayout.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            applyTheme(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            passcodeText.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }

        // Set passcode to hidden).
        passcodeText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Add listener to all the passcode buttons.
        for (int i = 0, c = passcodeLayout.getChildCount(); i < c; i++)
        {
            // Only direct children of the passcode layout are scanned, so the digit buttons must
            // sit directly inside it to get a listener.
            View v = passcodeLayout.getChildAt(i);
            if (!(v instanceof Button))
                continue;

            if (v.getId() == R.id.Passcode_Button0 ||
                v.getId() == R.id.Passcode_Button1 ||
                v.getId() == R.id.Passcode_Button2 ||
                v.getId() == R.id.Passcode_Button3 ||
                v.getId() == R.id.Passcode_Button4 ||
                v.getId() == R.id.Passcode_Button5 ||
                v.getId() == R.id.Passcode_Button6 ||
                v.getId() == R.id.Passcode_Button7 ||
                v.getId() == R.id.Passcode_Button8 ||
                v.getId() == R.id.Passcode_Button9)
            {
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        onDigitClick(view);
                    }
                });
            }
        }
    }

    // region Click Listen Methods
    private void onDigitClick(View view)
    {
        // This should be a passcode button.
        String passcode = passcodeText.getText().toString();
        // Taps are ignored while four digits are shown, which also blocks input during the 300 ms
        // before a completed entry is cleared.
        if (passcode.length() >= 4) return;

        int viewId = view.getId();
        // Only the ten digit buttons get this listener, so each tap yields one of "0" to "9".
        String digit = viewId == R.id.Passcode_Button0 ? "0"
            : viewId == R.id.Passcode_Button1 ? "1"
            : viewId == R.id.Passcode_Button2 ? "2"
            : viewId == R.id.Passcode_Button3 ? "3"
            : viewId == R.id.Passcode_Button4 ? "4"
            : viewId == R.id.Passcode_Button5 ? "5"
            : viewId == R.id.Passcode_Button6 ? "6"
            : viewId == R.id.Passcode_Button7 ? "7"
            : viewId == R.id.Passcode_Button8 ? "8"
            : viewId == R.id.Passcode_Button9 ? "9" : "";

        passcodeText.append(digit);
        passcode = passcodeText.getText().toString();

        // If passcode is of length 4, then we know we have the whole passcode.
        if (passcode.length() == 4)
        {
            // Example: typing 1, 2, 3, 4 stores "1234" as the first entry, clears the field after
            // a short delay and asks for the passcode again.
            if (firstPasscodeEntry == null)
            {
                firstPasscodeEntry = passcode;
                clearPasscodeDelayed();
                promptText.setText(R.string.wp_passcode_reenter);
                AccessibilityUtil.announceResource(this, R.string.wp_passcode_reenter);
            }
            else
            {
                // Typing 1, 2, 3, 4 again matches and moves on; typing 1, 2, 3, 5 starts the whole
                // process over.
                if (firstPasscodeEntry.equals(passcode))
                {
                    onPasscodeEntered();
                }
                else
                {
                    // The mismatch text stays shown until the first digit of a new entry, when the
                    // else-if branch below puts back the original prompt.
                    resetPasscodeEntry();
                    promptText.setText(R.string.wp_passcode_unmatch);
                    AccessibilityUtil.announceResource(this, R.string.wp_passcode_unmatch);
                }
            }
        }
        else if (firstPasscodeEntry == null && passcode.length() == 1)
            promptText.setText(R.string.wp_passcode_set_description);
    }
    // endregion

    // region Static Methods
    public static Intent createIntent(Context context, PasscodeSettingType passcodeSettingType, String password)
    {
        // These extra keys must match the ones read in onCreate.
        Intent intent = new Intent(context, PasscodeSettingActivity.class);
        intent.putExtra(".passcode.PasscodeSettingActivity#PASSCODE_SETTING_TYPE", passcodeSettingType);
        intent.putExtra(".passcode.PasscodeSettingActivity#PASSWORD", password);
        return intent;
    }
    // endregion

    //region Helper Methods
    private void resetPasscodeEntry()
    {
        // Clearing the stored first entry makes the next four digits count as a new first entry.
        firstPasscodeEntry = null;
        clearPasscodeDelayed();
    }

    private void clearPasscodeDelayed()
    {
        // The delay keeps the fourth digit visible briefly before the field empties; the handler
        // posts to the thread creating it, the UI thread here.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                passcodeText.setText("");
            }
        }, 300);
    }

    private void addDevice(){
        // Runs only for NEW passcodes, with the loading view already shown and the keypad hidden
        // by onPasscodeEntered.
        AccountDeviceManager.addDevice(Session.getPatientUsername(), password, ThisDeviceUtil.getThisDevice(), new AccountDeviceManager.DeviceAddCallback() {
            @Override
            public void onError(ServerResponse response) {
                handleServerError(response, true);
            }

            @Override
            public void onDeviceAdded(String xml) {
                // An empty reply returns before parsing, so neither branch below runs.
                if(StringUtilities.isEmpty(xml)) return;

                AddDeviceResponse addDeviceResponse = XmlUtils.parseObject(xml, "AddDeviceResponse", AddDeviceResponse.class);
                // On success the cipher is reset before the new token and passcode are stored for
                // the current user.
                if(addDeviceResponse.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED){
                    //Reset the cipher.
                    CipherUtil.reset("MyChart_TokenKey", false, PasscodeSettingActivity.this);

                    //Store values for future use.
                    ThisDeviceUtil.setUsernameForCurrentUser(Session.getPatientUsername());
                    ThisDeviceUtil.setTokenForCurrentUser(addDeviceResponse.getAuthenticationToken());
                    ThisDeviceUtil.setPasscodeForCurrentUser(PasscodeSettingActivity.this, firstPasscodeEntry);

                    // The launching intent is returned with RESULT_OK so the caller knows the
                    // passcode and device token were saved.
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }else{
                    // Any status other than success brings back the keypad, shows a failure
                    // message and starts passcode entry over.
                    passcodeLayout.setVisibility(View.VISIBLE);
                    loadingContainer.setVisibility(View.GONE);
                    showMessage(R.string.wp_addpasscode_failed);
                    resetPasscodeEntry();
                }
            }
        });
    }

    private void deleteLastDigit()
    {
        String passcode = passcodeText.getText().toString();
        // An empty field is left unchanged; otherwise "123" becomes "12".
        if (passcode.length() == 0) return;

        passcode = passcode.substring(0, passcode.length() - 1);
        passcodeText.setText(passcode);
    }

    private void onPasscodeEntered(){
        // UPDATE saves the confirmed passcode and closes with no server call and no result code
        // set.
        if(passcodeSettingType == PasscodeSettingType.UPDATE){
            ThisDeviceUtil.setPasscodeForCurrentUser(this, firstPasscodeEntry);
            finish();
        }else if(passcodeSettingType == PasscodeSettingType.NEW){
            // Hide keyboard and display loading.
            passcodeLayout.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);

            addDevice();
        }else{
            //Passcode Type is unknown, just exit.
            finish();
        }
    }

    /**
     * Each referenced view, including the fingerprint and keyboard buttons, must exist in the
     * layout, because the casts and calls here expect it.
     */
    private void applyTheme(int color)
    {
        promptText.setTextColor(color);
        passcodeText.setTextColor(color);
        clearButton.setColorFilter(color);
        View passcodeDivider = findViewById(R.id.passcode_divider);
        passcodeDivider.setBackgroundColor(color);
        ((Button)findViewById(R.id.Passcode_Button0)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button1)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button2)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button3)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button4)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button5)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button6)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button7)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button8)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button9)).setTextColor(color);
        ((ImageButton)findViewById(R.id.Passcode_Button_FingerPrint)).setColorFilter(color);
        ((ImageButton)findViewById(R.id.Passcode_Button_Keyboard)).setColorFilter(color);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Both fields stay null without an intent, so a confirmed passcode then only closes the
        // screen.
        if (intent != null)
        {
            password = getIntent().getStringExtra(".passcode.PasscodeSettingActivity#PASSWORD");
            passcodeSettingType = (PasscodeSettingType) intent.getSerializableExtra(".passcode.PasscodeSettingActivity#PASSCODE_SETTING_TYPE");
        }
    }
    // endregion

    //region PasscodeSettingType
    public enum PasscodeSettingType
    {
        UNKNOWN (0),
        UPDATE (1),
        NEW (2);

        /**
         * Numeric code for each constant, used by getValue to map an int back to a constant.
         */
        private int _type;
        private PasscodeSettingType(int type)
        {
            this._type = type;
        }

        public int getType()
        {
            return this._type;
        }

        /**
         * Returns the first constant whose code equals i, e.g. 2 gives NEW; a code with no match,
         * such as 5, gives UNKNOWN.
         */
        public static PasscodeSettingType getValue(int i)
        {
            for (PasscodeSettingType passcodeSettingType : values())
            {
                if (passcodeSettingType.getType() == i)
                    return passcodeSettingType;
            }
            return UNKNOWN;
        }
    }
    //endregion
}
