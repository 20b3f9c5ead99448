/*
 * Shows a screen that asks the user to turn on location and, when Session reports Bluetooth
 * beacons in use, Bluetooth before arrival monitoring is switched on. Two flags, bluetoothEnabled
 * and locationGranted, hold the current state. onStart, the Bluetooth broadcast receiver, activity
 * results, permission callbacks and LocationFetcher callbacks set them and then call refreshState,
 * which redraws both cards and the enable button from the flags. On API 30 and above the location
 * button opens the app settings screen; older APIs request permissions at runtime through the
 * hosting MyChartActivity. Enable and decline both end the hosting activity through
 * finishWithResult, with RESULT_OK or RESULT_CANCELED.
 */
package epic.mychart.android.library.location.arrival;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ResolvableApiException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.location.LocationFetcher;
import epic.mychart.android.library.location.listeners.LocationApiCallbacks;
import epic.mychart.android.library.location.listeners.LocationStateListener;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.Session;

/**
 * Asks the user to turn on Bluetooth and location before enabling appointment arrival.
 */
public class ArrivalPermissionsFragment extends Fragment {
    /**
     * Request code for the Play Services resolution intent launched in checkLocationSettings;
     * onActivityResult reads its result into locationGranted.
     */
    private static final int REQ_CODE_LOCATION = 999;
    /**
     * Request code for the app settings screen that requestLocationPermission opens on API 30 and
     * above; onActivityResult checks it only on those API levels.
     */
    private static final int REQ_CODE_BACKGROUND_LOCATION = 1;
    /**
     * Bundle key under which newInstance stores the UserContext; getUserContext reads it back for
     * theming and dialogs.
     */
    private static final String USER_CONTEXT_KEY = "userContext";

    // Host, listener and views
    private IComponentHost componentHost;
    /**
     * Set in onAttach only when the host activity implements LocationStateListener; otherwise it
     * stays null and finishWithResult skips the notification.
     */
    private LocationStateListener arrivalListener;
    private ImageView bluetoothImageView;
    private ImageView locationImageView;
    private TextView instructionsText;
    private TextView bluetoothTitleView;
    private TextView locationTitleView;
    private BottomButton turnOnBluetoothButton;
    private BottomButton turnOnLocationButton;
    private View bluetoothConfirmationView;
    private View locationConfirmationView;
    private TextView bluetoothConfirmationText;
    private TextView locationConfirmationText;
    private Button bluetoothLearnMoreButton;
    private Button locationLearnMoreButton;
    private BottomButton enableButton;
    private Button declineButton;
    private TextView locationAlwaysInstructionView;
    private LinearLayout locationAlwaysWarningContainer;
    private ImageView locationAlwaysWarningIcon;
    private TextView locationAlwaysWarningMessage;
    private View bluetoothCard;

    // State
    private boolean bluetoothEnabled;
    /**
     * Set false whenever permissions are missing or a check reports location off; together with
     * bluetoothEnabled it decides whether the enable button is usable.
     */
    private boolean locationGranted;
    /**
     * Created in onCreate only when beacons are in use, so it is null otherwise; onDestroy
     * unregisters it only when non-null.
     */
    private BroadcastReceiver bluetoothReceiver;

    /**
     * Create a new instance
     */
    public static ArrivalPermissionsFragment newInstance(UserContext userContext) {
        // The UserContext travels in the arguments so that it survives fragment recreation;
        // without it applyTheme keeps the default styling.
        ArrivalPermissionsFragment instance = new ArrivalPermissionsFragment();
        Bundle args = new Bundle();
        args.putParcelable(USER_CONTEXT_KEY, userContext);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two request codes arrive here: the location-settings resolution and the return from the
        // app settings screen.
        if (requestCode == REQ_CODE_LOCATION) {
            // checkLocationSettings path
            locationGranted = (resultCode == Activity.RESULT_OK);
            refreshState();
        } else if (requestCode == REQ_CODE_BACKGROUND_LOCATION && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Hiding the instruction lets updateLocationViews show the warning container instead
            // if permissions are still missing after the round trip to settings.
            locationAlwaysInstructionView.setVisibility(View.GONE);
            // check that background location permission granted
            if (PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) && PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                // checkLocationSettings and show prompt to turn location on if needed.
                checkLocationSettings(true);
            } else {
                // Denied background location permission
                locationGranted = false;
                refreshState();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host may implement neither interface, in which case the matching field stays null
        // and every use checks for that.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost)context;
        }

        if (context instanceof LocationStateListener) {
            arrivalListener = (LocationStateListener)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the context in onCreate and removed in onDestroy, so Bluetooth changes are
        // received for the fragment's whole life, also while its view is torn down.
        if (Session.isUsingBluetoothBeacons()) {
            IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            bluetoothReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBluetoothStateChanged(intent);
                }
            };
            // Each ACTION_STATE_CHANGED broadcast goes to onBluetoothStateChanged, which updates
            // bluetoothEnabled and redraws.
            getContext().registerReceiver(bluetoothReceiver, bluetoothFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All views are looked up before setupTexts, setupClickListeners and applyTheme, which
        // dereference them.
        View root = inflater.inflate(R.layout.wp_apt_arrival_permissions_fragment, container, false);
        instructionsText = root.findViewById(R.id.wp_instructions_text_view);
        bluetoothCard = root.findViewById(R.id.wp_bluetooth_card);
        bluetoothImageView = root.findViewById(R.id.wp_bluetooth_image_view);
        bluetoothTitleView = root.findViewById(R.id.wp_bluetooth_text_view);
        turnOnBluetoothButton = root.findViewById(R.id.wp_turn_on_bluetooth_button);
        bluetoothConfirmationView = root.findViewById(R.id.wp_bluetooth_confirmation_view);
        bluetoothConfirmationText = root.findViewById(R.id.wp_bluetooth_confirmation_text_view);
        bluetoothLearnMoreButton = root.findViewById(R.id.wp_bluetooth_learn_more_button);
        locationImageView = root.findViewById(R.id.wp_location_image_view);
        locationTitleView = root.findViewById(R.id.wp_location_text_view);
        turnOnLocationButton = root.findViewById(R.id.wp_turn_on_location_button);
        locationConfirmationView = root.findViewById(R.id.wp_location_confirmation_view);
        locationConfirmationText = root.findViewById(R.id.wp_location_confirmation_text_view);
        locationLearnMoreButton = root.findViewById(R.id.wp_location_learn_more_button);
        enableButton = root.findViewById(R.id.wp_enable_button);
        declineButton = root.findViewById(R.id.wp_decline_button);
        locationAlwaysInstructionView = root.findViewById(R.id.wp_location_always_permission_instruction_view);
        locationAlwaysWarningContainer = root.findViewById(R.id.wp_location_always_permission_warning_container);
        locationAlwaysWarningIcon = root.findViewById(R.id.wp_location_always_permission_warning_icon);
        locationAlwaysWarningMessage = root.findViewById(R.id.wp_location_always_permission_warning_message);

        setupTexts();
        setupClickListeners();

        applyTheme(root);

        // With beacons off the Bluetooth card is hidden, and updateEnableButton also stops
        // requiring bluetoothEnabled.
        if (!Session.isUsingBluetoothBeacons()) {
            bluetoothCard.setVisibility(View.GONE);
        }
        
        // On API above 30 the instruction view appears while fine or background location is
        // missing; updateLocationViews reads its visibility to decide whether to hide the warning.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R && (!PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) || !PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
            locationAlwaysInstructionView.setVisibility(View.VISIBLE);
        } else {
            locationAlwaysInstructionView.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onDestroy() {
        if (bluetoothReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, so a failure here must not stop super.onDestroy.
                getContext().unregisterReceiver(bluetoothReceiver);
            } catch (Exception ignored) {
                // Ignored; the fragment is going away anyway.
            }
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so that changes made in system settings while the screen was
        // hidden are picked up on return.
        bluetoothEnabled = ArrivalFeatureUtil.isBluetoothEnabled();
        // From API 29 both fine and background location must be granted before the settings check
        // runs; below that, fine location alone is enough.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) && PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Location must be allowed all the time to move forward with the arrival flow
                checkLocationSettings(false);
            } else locationGranted = false;
        } else {
            if (PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                checkLocationSettings(false);
            } else {
                locationGranted = false;
            }
        }
        // Redraws at once with the synchronous values; the LocationFetcher callbacks started by
        // checkLocationSettings redraw again when they arrive.
        refreshState();
    }

    private void setupTexts() {
        // componentHost is already set here because onAttach runs before onCreateView.
        if (componentHost != null) {
            componentHost.setComponentTitle(getString(R.string.wp_appointment_arrival_permissions_activity_title));
        }

        instructionsText.setText(R.string.wp_appointment_arrival_permissions_activity_instructions);

        bluetoothTitleView.setText(R.string.wp_appointment_arrival_permissions_activity_bluetooth_title);
        bluetoothTitleView.setTypeface(null, Typeface.BOLD);
        bluetoothTitleView.setContentDescription(getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_title_accessibility));
        turnOnBluetoothButton.setText(R.string.wp_appointment_arrival_permissions_activity_turn_on_bluetooth_button_android);
        bluetoothConfirmationText.setText(R.string.wp_appointment_arrival_permissions_activity_bluetooth_confirmation_android);
        bluetoothLearnMoreButton.setText(R.string.wp_appointment_arrival_permissions_activity_learnmore_button);

        locationTitleView.setText(getString(R.string.wp_appointment_arrival_permissions_activity_location_title_android));
        locationTitleView.setTypeface(null, Typeface.BOLD);
        String appNameAlwaysStr = getString(R.string.wp_permissions_location_Android_always);
        String appNameAllowStr = getString(R.string.wp_permissions_location_Android_while_using);
        // The warning starts with the while-using wording; updateLocationViews may replace it once
        // the permission state is known.
        locationAlwaysWarningMessage.setText(getString(R.string.wp_appointment_arrival_permissions_activity_location_warning_android,appNameAllowStr));
        
        // Three tiers: API 31 and above gets precise-location instructions and a settings button,
        // API 29 to 30 an allow-always button, and older APIs the plain button.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
            locationAlwaysInstructionView.setText(getString(R.string.wp_appointment_arrival_permissions_activity_location_instructions_android_precise, appNameAlwaysStr));
            turnOnLocationButton.setText(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android_settings);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            turnOnLocationButton.setText(getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android_always, appNameAlwaysStr));
        } else {
            turnOnLocationButton.setText(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android);
        }

        // The allow-always confirmation is used only on API 29 and 30; other levels get the plain
        // confirmation text.
        String locConfirmationStr = ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R))
                ? getString(R.string.wp_appointment_arrival_permissions_activity_location_confirmation_android_always, appNameAlwaysStr)
                : getString(R.string.wp_appointment_arrival_permissions_activity_location_confirmation_android);
        locationConfirmationText.setText(locConfirmationStr);
        locationLearnMoreButton.setText(R.string.wp_appointment_arrival_permissions_activity_learnmore_button);

        enableButton.setText(R.string.wp_appointment_arrival_enable_button);
        declineButton.setText(R.string.wp_appointment_arrival_decline_button);
    }

    private void setupClickListeners() {
        // Each button only delegates; all state changes happen in the handlers and the callbacks
        // they start.
        turnOnBluetoothButton.setOnClickListener(v -> openBluetoothSettings());

        bluetoothLearnMoreButton.setOnClickListener(v -> showBluetoothLearnMoreDialog());

        turnOnLocationButton.setOnClickListener(v -> requestLocationPermission());

        locationLearnMoreButton.setOnClickListener(v -> showLocationLearnMoreDialog());

        enableButton.setOnClickListener(v -> onEnableClicked());

        declineButton.setOnClickListener(v -> onDeclineClicked());
    }

    private void updateBluetoothViews() {
        // Exactly one of the confirmation view and the turn-on button is visible at a time.
        if (bluetoothEnabled) {
            bluetoothConfirmationView.setVisibility(View.VISIBLE);
            turnOnBluetoothButton.setVisibility(View.GONE);
        } else {
            turnOnBluetoothButton.setVisibility(View.VISIBLE);
            bluetoothConfirmationView.setVisibility(View.GONE);
        }
    }

    private void updateLocationViews() {
        // Granted hides the button and warning; otherwise the button text and warning depend on
        // API level and which permissions are held.
        if (locationGranted) {
            locationConfirmationView.setVisibility(View.VISIBLE);
            turnOnLocationButton.setVisibility(View.GONE);
            locationAlwaysWarningContainer.setVisibility(View.GONE);
        } else {
            turnOnLocationButton.setVisibility(View.VISIBLE);
            locationConfirmationView.setVisibility(View.GONE);
            String appNameAlwaysStr = getString(R.string.wp_permissions_location_Android_always);
            String appNameAllowStr = getString(R.string.wp_permissions_location_Android_while_using);
            // API 31 and above with fine or background location missing.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R && (!PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) || !PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
                // While the first-time instruction is still shown it already explains what to do,
                // so the warning stays hidden.
                if (locationAlwaysInstructionView.getVisibility() == View.VISIBLE) {
                    locationAlwaysWarningContainer.setVisibility(View.GONE);
                } else {
                    // Defaults: the while-using warning and the open-settings button, overridden
                    // below by the combination of missing permissions.
                    String locationAlwaysLocWarningStr = getString(R.string.wp_appointment_arrival_permissions_activity_location_warning_android,appNameAllowStr);  
                    String locationAlwaysLocOpenSettingsStr = getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android_settings);
                    // Traces: both missing gives the denied warning with the settings button; fine
                    // held but not background keeps the default warning with an allow-always
                    // button; background held but not fine gives the precise warning and precise
                    // button.
                    if (!(PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) && !(PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
                        // If you have denied both, open settings and update warning message
                        locationAlwaysLocWarningStr = getString(R.string.wp_appointment_arrival_permissions_activity_location_permission_denied_warning_android_precise, appNameAlwaysStr);
                    } else if (!(PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
                        // If you allow while using, prompt to allow always
                        locationAlwaysLocOpenSettingsStr = getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android_always, appNameAlwaysStr);
                    } else if (!(PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
                        // If you allow always, but also enable approximate location, prompt to enable precise always
                        locationAlwaysLocWarningStr = getString(R.string.wp_appointment_arrival_permissions_activity_location_warning_android_precise, appNameAlwaysStr);
                        locationAlwaysLocOpenSettingsStr = getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android_precise);
                    }
                    turnOnLocationButton.setText(locationAlwaysLocOpenSettingsStr);
                    locationAlwaysWarningMessage.setText(locationAlwaysLocWarningStr);
                    locationAlwaysWarningContainer.setVisibility(View.VISIBLE);
                }
            } else {
                // Reached on API 29 to 30, below 29, or on API 31 and above with both permissions
                // held but location still off; the warning shows only when fine is held without
                // background on API 29 and above.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) && !PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    locationAlwaysWarningContainer.setVisibility(View.VISIBLE);
                    turnOnLocationButton.setText(getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android_always, appNameAlwaysStr));
                } else {
                    turnOnLocationButton.setText(getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android));
                    locationAlwaysWarningContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Updates the views based on the current state
     */
    private void refreshState() {
        // Receiver, activity-result and LocationFetcher callbacks can arrive after the fragment
        // has detached, when getString would throw IllegalStateException.
        if (getContext() == null) {
            return;
        }
        
        updateBluetoothViews();
        updateLocationViews();
        updateEnableButton();
    }

    private void updateEnableButton() {
        String enableButtonText = getString(R.string.wp_appointment_arrival_enable_button);
        // Enabled when location is granted and Bluetooth is either on or not needed because
        // beacons are not used.
        if (locationGranted && (bluetoothEnabled || !Session.isUsingBluetoothBeacons())) {
            enableButton.setEnabled(true);
            enableButton.setContentDescription(enableButtonText);
        } else {
            // The content description names what is still missing so screen readers explain why
            // the button is disabled.
            enableButton.setEnabled(false);
            // Dynamic accessibility text
            if (locationGranted) { // only need bluetooth
                enableButton.setContentDescription(enableButtonText + ". " + getString(R.string.wp_appointment_arrival_accessibility_enable_button_bluetooth_missing));
            } else if (!bluetoothEnabled && Session.isUsingBluetoothBeacons()) {
                enableButton.setContentDescription(enableButtonText + ". " + getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_bluetooth_missing));
            } else {
                enableButton.setContentDescription(enableButtonText + ". " + getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_missing));
            }
        }
    }

    /**
     * Apply branding
     */
    private void applyTheme(View view) {
        // With no user context, organization or theme the layout keeps its default colours.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }


        view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

        UiUtil.tintDrawable(bluetoothImageView.getDrawable(), theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        bluetoothLearnMoreButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));

        UiUtil.tintDrawable(locationImageView.getDrawable(), theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        locationLearnMoreButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));

        declineButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));

        // The warning icon is black whatever the theme.
        locationAlwaysWarningIcon.setColorFilter(Color.BLACK);
    }

    /**
     * Should be called whenever we finish (either by accepting or declining)
     * @param result whether the selection was "yes"
     */
    private void finishWithResult(boolean result) {
        // Without an activity nothing happens, and the listener is not notified either.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Let listener know
        if (arrivalListener != null) {
            arrivalListener.onStateChanged(result);
        }

        // Tell the parent activity how their "dialog" turned out.
        activity.setResult(result ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        activity.finish();
    }

    private void checkLocationSettings(final boolean showResolution) {
        // Validate that the Play Services Client is available before attempting to use it
        if (!AccountDeviceManager.checkPlayServices(getContext(), showResolution)) {
            return;
        }

        // LocationFetcher is shared through getInstance; its callbacks set locationGranted and
        // redraw.
        LocationFetcher.getInstance(getContext()).start(new LocationApiCallbacks() {
            @Override
            public void onConnected() {
                locationGranted = false;
                refreshState();
            }

            @Override
            public void onConnectionSuspended() {
                locationGranted = true;
                refreshState();
            }

            @Override
            public void onConnectionFailed(ResolvableApiException connectionResult) {
                // Only user-initiated paths pass true; onStart passes false, so opening the screen
                // never raises a settings dialog.
                if (showResolution) {
                    Status status = connectionResult.getStatus();

                    try {
                        // The user's answer returns through onActivityResult with
                        // REQ_CODE_LOCATION.
                        startIntentSenderForResult(status.getResolution().getIntentSender(), REQ_CODE_LOCATION, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException e) {
                        // Just invoke callback
                        onConnected();
                    }
                } else {
                    // Without a resolution, a failure is handled the same way as onConnected.
                    onConnected();
                }
            }

            @Override
            public void onLocationChanged(Location location) {
                // Not needed
            }
        });
    }

    private UserContext getUserContext() {
        // Returns null when the fragment has no arguments or was not built with a user context,
        // for example when not made through newInstance.
        if (getArguments() != null && getArguments().containsKey(USER_CONTEXT_KEY)) {
            return getArguments().getParcelable(USER_CONTEXT_KEY);
        }
        return null;
    }

    private void showBluetoothLearnMoreDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        String appName = getString(R.string.app_name);

        // The two paragraphs are separated by a blank line.
        String message = TextUtils.join("\n\n", new String[] {
                getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_learnmore_p1, appName),
                getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_learnmore_p2)});

        AlertUtil.AlertDialogFragment dialog = AlertUtil.createAlertForOrganization(context, getUserContext(), null, message, true);
        dialog.addOkButton(context, null);

        // The dialog is shown only when the host implements IComponentHost; otherwise the button
        // has no visible effect.
        if (componentHost != null) {
            componentHost.launchComponent(dialog, NavigationType.ALERT);
        }
    }

	private void openBluetoothSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When the user returns from settings, onStart re-reads the Bluetooth state, and the
        // receiver also reports changes as they happen.
        startActivity(intent);
    }

    private void onBluetoothStateChanged(Intent intent) {
        if (intent == null) {
            return;
        }

        // A missing extra defaults to ERROR and counts as off; only STATE_ON counts as on, so
        // TURNING_ON stays off until the STATE_ON broadcast arrives.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        bluetoothEnabled = (state == BluetoothAdapter.STATE_ON);

        refreshState();
    }

    private void requestLocationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Workflow for API 30+
            // Send the user to the app settings until both fine and background location are granted.
            if (!(PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) || !(PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION))){
                Context context = getContext();
                if (context != null) {
                    // The result comes back to onActivityResult with REQ_CODE_BACKGROUND_LOCATION,
                    // which re-checks both permissions before checking the location settings.
                    startActivityForResult(PermissionUtil.createAppSettingsIntent(context), REQ_CODE_BACKGROUND_LOCATION);
                }
            } else {
                // move with location flow.
                checkLocationSettings(true);
            }
        } else {
            // API 29 and below use the runtime permission dialog instead of the settings screen.
            requestLegacyLocationPermission();
        }
    }

    private void requestLegacyLocationPermission() {
        // The request helper needs a MyChartActivity; with any other host the button does nothing.
        if (!(getActivity() instanceof MyChartActivity)) {
            return;
        }
        
        // For API 29 or older.
        // On API 29, request ACCESS_BACKGROUND_LOCATION along with ACCESS_FINE_LOCATION for background location usage.
        String[] permissions = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ?
            new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION } :
            new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
        // Denial, retry and dismissal all leave location marked off and redraw; only a grant moves
        // on to the settings check with a prompt allowed.
        PermissionUtil.requestPermissionsSimple((MyChartActivity)getActivity(), permissions, PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, R.string.wp_permissions_location_error_title, R.string.wp_appointment_arrival_permissions_activity_location_error_android, new PermissionUtil.PermissionCallback() {
            @Override
            public void onDenied() {
                locationGranted = false;
                refreshState();
            }
            @Override
            public void onRetry() {
                locationGranted = false;
                refreshState();
            }

            @Override
            public void onDismissed() {
                locationGranted = false;
                refreshState();
            }

            @Override
            public void onGranted() {
                checkLocationSettings(true);
            }
        });
    }

    private void showLocationLearnMoreDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        String appName = getString(R.string.app_name);
        String appNameAlwaysStr = getString(R.string.wp_permissions_location_Android_always);
        String paragraphLoc = getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1, appName);
        // Same API tiers as setupTexts: precise wording on API 31 and above, allow-always wording
        // on API 29 to 30, otherwise the plain first paragraph.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
            paragraphLoc = getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1_precise, appNameAlwaysStr, appName);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            paragraphLoc = getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1_always, appNameAlwaysStr, appName);
        } 
        // The chosen first paragraph and the shared second paragraph are separated by a blank
        // line.
        String message = TextUtils.join("\n\n", new String[] {
                paragraphLoc,
                getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_p2, appName)});

        AlertUtil.AlertDialogFragment dialog = AlertUtil.createAlertForOrganization(context, getUserContext(), null, message, true);
        dialog.addOkButton(context, null);

        if (componentHost != null) {
            componentHost.launchComponent(dialog, NavigationType.ALERT);
        }
    }

    private void onDeclineClicked() {
        finishWithResult(false);
    }

    private void onEnableClicked() {
        // The flag is stored first, then local listeners are told, LocationFetcher refreshes, and
        // the activity finishes last.
        ArrivalFeatureUtil.setArrivalMonitoringEnabled(true);

        Intent intent = new Intent("APPOINTMENT_ARRIVAL_SETTING_CHANGED");
        if (getContext() != null) {
            // The local broadcast stays within the app process; it is skipped when the fragment is
            // detached.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        // Arrival is now enabled, so re-fetch the location.
        LocationFetcher.getInstance(getContext()).refresh();
        // Finishing last means the broadcast and refresh are already sent when the caller sees
        // RESULT_OK.
        finishWithResult(true);
    }
}
