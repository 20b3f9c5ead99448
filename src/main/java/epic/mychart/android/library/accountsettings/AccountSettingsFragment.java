package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.infectioncontrol.InfectionControlComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.fragments.AlertDialogFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.personalize.PersonalizeUtils;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A UI fragment for managing your account. Contains a list of all of the authenticated devices
 * that have logged into your account and allows you to delete any devices you do not want to be
 * authenticated to your account. Also allows you to toggle push notifications on/off and
 * change/update your password and update your contact info.
 */
public class AccountSettingsFragment extends MyChartFragment implements View.OnClickListener {

    /**
     * An interface to specify what methods any click listeners must implement
     */
    public interface AccountSettingsListener {
        /**
         * Returns this device
         */
        public Device getThisDevice();

        /**
         * Returns all of the authenticated devices on the server (not including this device)
         */
        public List<Device> getDevices();

        /**
         * Called when a device needs to be removed
         */
        public void onRemoveDevice(Device device);

        /**
         * Deletes all devices, including this device, from the server
         */
        public void onRemoveAllLogins();

        /**
         * Called when the push notification row is tapped
         */
        public void onPushToggle();
        
        /**
         * Called when the Patient Preferences update row is tapped
         */
        public void onUpdateContactInfo();
        
        /**
         * Called when the change password row is tapped
         */
        public void onPasswordChange();

        /**
         * Called when the personalize row is tapped
         */
        public void onPersonalize();

        /**
         * Called when the passcode change text is tapped
         */
        public void onPasscodeChange();

        /**
         * Called when the passcode container is tapped
         */
        public void onPasscodeContainer();

        /**
         * Called when the biometric row is tapped
         */
        void onBiometricToggle();

        /**
         * Called when the covid row is tapped
         */
        public void onCovidToggle();

        /**
         * Called when the appointment arrival setting row is tapped
         */
        public void onArrivalSetting();

        /**
         * Returns the patient preferences
         * @return The GetPatientPreferences response which contains information about the patient's email and phone number
         */
        public GetPatientPreferencesResponse getPatientPreferences();

        /**
         * Called to return info about two factor authentication
         *
         * @return information about two factor authentication
         */
        IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInfo();

        /**
         * Called when the two factor authentication description text view is tapped.
         */
        void onTwoFactorDescription();

        /**
         * Called when the two factor authentication row is tapped
         */
        void onTwoFactorToggle();

        /**
         * Called when the row to open the Community accounts activity is tapped.
         */
        void onCommunityAccounts();

        /**
         * Called when the row to access the family access flow is tapped.
         */
        void onFamilyAccess();

        /**
         * @return The default {@link IPEPerson}, or null if one hasn't been chosen.
         */
        @Nullable
        IPEPerson getDefaultPerson();

        /**
         * Sets the default person to the {@link IPEPerson} correlating to the given id.
         * If the id is null, removes the default person.
         */
        void setDefaultPerson(@Nullable String id);
    }

    private SwitchCompat pushSwitch;
    private View thisDeviceRow;
    private final List<View> deviceRows = new ArrayList<>();
    private SwitchCompat covidSwitch;
    private SwitchCompat arrivalSwitch;
    private ImageView arrivalIcon;
    private SwitchCompat biometricSwitch;
    private SwitchCompat twoFactorSwitch;
    private View defaultPersonRow;

    private TextView thisDeviceLabel;
    private TextView otherDevicesLabel;
    private TextView passcodeChangeText;
    private SwitchCompat passcodeSwitch;
    private View deleteButtonRow;
    private View notificationRow;
    private View communityRow;
    private View pushRow;
    private View familyAccessRow;

    private ViewGroup deviceContainer;
    private ViewGroup rootView;

    private AccountSettingsListener listener;

    /**
     * Checks whether or not biometric setting is enabled by checking if we have a username matching
     * the current patient, a token, and that biometric setting is enabled.
     * @return True iff we have a matching username and token and setting is enabled
     */
    private boolean isBiometricEnabled() {
        String usernameEncoded = ThisDeviceUtil.getUsernameForCurrentUser();
        String token = ThisDeviceUtil.getTokenForCurrentUser();
        boolean biometricSettingEnabled = ThisDeviceUtil.hasFingerprintEnabled();

        // The stored username must match the session patient, ignoring case. This stops another
        // user's saved token from turning the switch on.
        return StringUtilities.equalsIgnoreCaseNullSafe(Session.getPatientUsername(), usernameEncoded)
                && !StringUtilities.isEmpty(token) && biometricSettingEnabled;
    }

    /**
     * Check if the user has turned passcode setting on for this device and user
     * @return True if the user has turned on passcode for this user and device.
     */
    private boolean isPasscodeEnabled() {
        String usernameEncoded = ThisDeviceUtil.getUsernameForCurrentUser();
        String token = ThisDeviceUtil.getTokenForCurrentUser();
        String passcode = ThisDeviceUtil.getPasscodeForCurrentUser();
        return StringUtilities.equalsIgnoreCaseNullSafe(Session.getPatientUsername(), usernameEncoded)
                && !StringUtilities.isEmpty(token) && !StringUtilities.isEmpty(passcode);
    }

    /**
     * Checks for push notifications enabled at the OS level and for this device.
     */
    private boolean isPushEnabled(final Device thisDevice) {
        Context context = getContext();
        boolean flag = NotificationManagerCompat.from(context).areNotificationsEnabled();
        // Push counts as on only when notifications are allowed at the OS level and this device is
        // registered with push status ON. A null device always gives false.
        boolean thisDeviceSynced = thisDevice != null && thisDevice.getPnStatus() == Device.PnStatus.ON;
        flag = flag && thisDeviceSynced;
        return flag;
    }

    /**
     * Used to create a new instance of the AccountSettingsFragment
     */
    public static AccountSettingsFragment newInstance() {
        return new AccountSettingsFragment();
    }

    /**
     * Sets the given person as the default person, or removes it if null, and updates the row.
     */
    private void setDefaultPerson(@Nullable IPEPerson person) {
        // A null person is passed on as a null id, which removes the default. The row is refreshed
        // afterwards either way.
        if (person != null) {
            listener.setDefaultPerson(person.getIdentifier());
        } else {
            listener.setDefaultPerson(null);
        }

        updateDefaultPersonRow();
    }

    /**
     * Helper method that removes all device rows
     */
    private void removeDeviceRows() {
        // The delete button is removed first because it follows the device rows in the container.
        removeDeleteButton();
        for (View deviceRow : deviceRows) {
            deviceContainer.removeView(deviceRow);
        }
        deviceRows.clear();
        // The label reference is cleared so that addThisDeviceRow does not anchor to a view that
        // has been removed.
        if (otherDevicesLabel != null) {
            deviceContainer.removeView(otherDevicesLabel);
            otherDevicesLabel = null;
        }
    }

    /**
     * Helper method that removes the delete button
     */
    private void removeDeleteButton() {
        if (deleteButtonRow != null) {
            deviceContainer.removeView(deleteButtonRow);
            deleteButtonRow = null;
        }
    }

    /**
     * Helper method that refreshes all views
     */
    private void refreshViews() {
        refreshDeviceState();
    }

    /**
     * Returns a boolean that lets the fragment know whether to display or hide the default person
     * row.
     *
     * @return True if a home page exists and is enabled on the server and the user has multiple persons; false otherwise
     */
    private boolean isHomePageAvailable() {
        WebServer server = Session.getServer();
        UserContext userContext = ContextProvider.getInstance().getUserContext(server, Session.getUser());

        // Self-submitted apps also need the server-side home page flag, while other apps skip this
        // check. All paths also require the organisation feature and more than one person.
        if (MyChartManager.isSelfSubmittedApp() && !server.isSelfSubmittedHomepageEnabled()) {
            return false;
        } else if (!userContext.getOrganization().supportsFeature(SupportedFeature.HOME_PAGE)) {
            return false;
        } else if (!userContext.hasMultiplePersons()) {
            return false;
        }

        return true;
    }

    /**
     * @return If the infection control row should be displayed on this device.
     */
    private boolean isInfectionControlAvailable() {
        UserContext userContext = Session.getUserContext();
        // Without a signed-in user there is no patient context to check, so the row is hidden.
        if (userContext.getUser() == null) {
            return false;
        }
        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), userContext.getUser(), userContext.getUser().getPatient());
        InfectionControlComponentAPI infectionControlAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, InfectionControlComponentAPI.class);
        return patientContext != null && infectionControlAPI != null && infectionControlAPI.checkInfectionControlVisibility(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Sets the state of the biometric switch
     */
    private void setBiometricChecked(boolean checked) {
        if (biometricSwitch != null) {
            biometricSwitch.setChecked(checked);
        }
    }

    /**
     * Updates the default person row
     */
    private void updateDefaultPersonRow() {
        // This row exists only if addDefaultPersonRow ran, so the method is a no-op whenever the
        // home page was unavailable.
        if (defaultPersonRow == null) {
            // If the row wasn't added due to home page not being available earlier, anything we do
            // here is worthless.
            return;
        }

        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        if (userContext == null || userContext.getUser() == null) {
            return;
        }

        IPEPerson defaultPerson = listener.getDefaultPerson();
        TextView rowLabel = defaultPersonRow.findViewById(R.id.wp_default_person_rowlabel);
        TextView currentDefaultPersonText = defaultPersonRow.findViewById(R.id.wp_default_person_subtitle);

        if (defaultPerson != null) {
            // When the user has a patient, a customisable string is used. Otherwise the
            // account-level resource string is used.
            if (userContext.getUser().getPatient() != null) {
                rowLabel.setText(CustomStrings.lookupString(getContext(), CustomStrings.StringType.CHANGE_DEFAULT_PATIENT));
            } else {
                rowLabel.setText(R.string.wp_account_settings_change_default_person_setting_title_account);
            }

            String name = defaultPerson.getNickname(getContext(), true);
            String description = getString(R.string.wp_account_settings_current_default_person_setting_text, name);
            currentDefaultPersonText.setText(description);
            currentDefaultPersonText.setVisibility(View.VISIBLE);
        } else {
            if (userContext.getUser().getPatient() != null) {
                rowLabel.setText(CustomStrings.lookupString(getContext(), CustomStrings.StringType.CHOOSE_DEFAULT_PATIENT));
            } else {
                rowLabel.setText(R.string.wp_account_settings_choose_default_person_setting_title_account);
            }

            currentDefaultPersonText.setText("");
            currentDefaultPersonText.setVisibility(View.GONE);
        }
    }

    /**
     * Set the state of the passcode switch
     *
     * @param checked Whether or not the passcode switch should be checked.
     */
    private void setPasscodeChecked(boolean checked) {
        if (passcodeSwitch != null) {
            passcodeSwitch.setChecked(checked);
        }

        // The change-passcode link is shown only while the passcode is on.
        if (passcodeChangeText == null) {
            return;
        }

        if (checked) {
            passcodeChangeText.setVisibility(View.VISIBLE);
        } else {
            passcodeChangeText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the set default person dialog.
     */
    private void showDefaultPersonDialog() {
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        AlertDialogFragment fragment = AlertDialogFragment.newInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        fragment.setBuilder(builder);
        builder.setTitle(R.string.wp_account_settings_default_person_alert_title);

        // A nickname is added for each person in order, then the remove option is added last. Its
        // index therefore equals the number of persons, and the click handler relies on this.
        List<String> personNames = new ArrayList<>();
        for (int i = 0; i < userContext.getPersons().size(); i++) {
            personNames.add(userContext.getPersons().get(i).getNickname(getContext(), true));
        }
        personNames.add(getString(R.string.wp_account_settings_default_person_remove_button));

        DialogInterface.OnClickListener listener = (dialog, which) -> {
            // The item indexes follow the order of getPersons(). The one extra index past the last
            // person is the "remove" entry that was appended last, and it clears the default
            // person.
            if (which < userContext.getPersons().size()) {
                IPEPerson person = userContext.getPersons().get(which);
                setDefaultPerson(person);
            } else {
                setDefaultPerson(null);
            }
        };

        // The names are converted to a CharSequence array because setItems takes an array, not a
        // list.
        builder.setItems(personNames.toArray(new CharSequence[0]), listener);
        builder.setNegativeButton(R.string.wp_generic_cancel, null);
        fragment.show(getFragmentManager(), null);
    }

    /**
     * Adds all of the rows to the fragment.
     */
    private void addRows(LayoutInflater inflater, Device thisDevice, List<Device> otherDevices, int count,
                         GetPatientPreferencesResponse r, IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation) {
        if (PersonalizeUtils.isPersonalizeAllowed()) {
            addPersonalizeRow(inflater);
        }

        if (AccountDeviceManager.isPatientPreferencesAvailable()) {
            addNotificationRow(inflater, r);
        }
        if (AccountDeviceManager.isPasswordChangeAvailable()) {
            addPasswordChangeRow(inflater);
        }
        if (isHomePageAvailable()) {
            addDefaultPersonRow(inflater);
        }
        // The passcode and biometric rows are added only in the logged-out state. Biometric also
        // requires the device to support it.
        if (AccountDeviceManager.isLoggedOut()) {
            addPasscodeRow(inflater, thisDevice);
        }
        if (AccountDeviceManager.isLoggedOut() && BiometricUtils.isBiometricAvailable(getContext())) {
            addBiometricRow(inflater, thisDevice);
        }
        IAuthenticationComponentAPI authenticationAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        if (authenticationAPI.supportsTwoFactorOptIn(userContext)) {
            addTwoFactorOptInRow(inflater, twoFactorInformation);
        }
        WPAccessResult result = WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(getContext());
        // A disabled feature setting or a missing app permission still shows the row, so that the
        // user can turn the feature on from here. Any other access result hides it.
        if (result == WPAccessResult.ACCESS_ALLOWED || result == WPAccessResult.FEATURE_SETTING_DISABLED || result == WPAccessResult.MISSING_APP_PERMISSION) {
            addArrivalRow(inflater);
        }
        if (isInfectionControlAvailable()) {
            addCovidRow(inflater);
        }
        if (AccountDeviceManager.isPushNotificationsAvailable()) {
            addPushRow(inflater, thisDevice);
        }

        // The community and family access rows are offered here only when the organisation has no
        // home page.
        boolean hasHomepage = userContext.getOrganization().supportsFeature(SupportedFeature.HOME_PAGE);
        if (CommunityUtil.canManageExternalAccounts() && !hasHomepage) {
            addCommunityRow(inflater);
        }
        if (BaseFeatureType.FAMILY_ACCESS.isFeatureEnabled() && !hasHomepage) {
            addFamilyAccessRow(inflater);
        }

        // This device's row is added after the other rows so that it can anchor itself below them.
        // The other devices are appended after that, and the boolean picks their header wording.
        addDeviceRows(inflater, otherDevices, addThisDeviceRow(inflater, thisDevice));
        // count already includes this device, so delete-all appears only when at least two logins
        // exist.
        if (count > 1) {
            addDeleteAllButton(inflater);
        }
    }

    private void addArrivalRow(LayoutInflater inflater) {
        View arrivalSetting = inflater.inflate(R.layout.wp_apt_arrival_preferences, deviceContainer, false);
        View container = arrivalSetting.findViewById(R.id.wp_apt_arrival_setting_container);
        container.setOnClickListener(this);
        arrivalIcon = arrivalSetting.findViewById(R.id.wp_apt_arrival_setting_switch_icon);
        arrivalSwitch = container.findViewById(R.id.wp_apt_arrival_setting_switch);

        setArrivalChecked(ArrivalFeatureUtil.isArrivalMonitoringEnabled());
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            UiUtil.tintSwitch(arrivalSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        TextView desc = arrivalSetting.findViewById(R.id.wp_appointment_arrival_setting_description);
        if (Session.isUsingBluetoothBeacons()) {
            desc.setText(R.string.wp_appointment_arrival_setting_description_bluetooth);
        } else {
            desc.setText(R.string.wp_appointment_arrival_setting_description);
        }
        deviceContainer.addView(arrivalSetting);
    }

    /**
     * Adds biometric row.
     */
    private void addBiometricRow(LayoutInflater inflater, Device thisDevice) {
        View biometricRow = inflater.inflate(R.layout.wp_act_biometric_row, deviceContainer, false);
        View biometricButtonContainer = biometricRow.findViewById(R.id.wp_biometric_row);
        biometricSwitch = biometricRow.findViewById(R.id.wp_biometric_toggle);
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            UiUtil.tintSwitch(biometricSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        biometricSwitch.setChecked(isBiometricEnabled());

        biometricButtonContainer.setOnClickListener(this);
        deviceContainer.addView(biometricRow);
    }

    private void addPasswordChangeRow(LayoutInflater inflater) {
        View passwordChangeRow = inflater.inflate(R.layout.wp_act_password_change_row, deviceContainer, false);
        View passwordChangeContainer = passwordChangeRow.findViewById(R.id.wp_password_change_row);
        passwordChangeContainer.setOnClickListener(this);
        TextView rowLabel = passwordChangeRow.findViewById(R.id.wp_change_password_textview);
        rowLabel.setText(CustomStrings.lookupString(getContext(), CustomStrings.StringType.PASSWORD_RESET_TITLE));
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            rowLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        ImageView icon = passwordChangeRow.findViewById(R.id.wp_change_password_icon);
        icon.setColorFilter(AndroidCompat.getColorCompat(getContext(), R.color.wp_Black), PorterDuff.Mode.SRC_ATOP);
        deviceContainer.addView(passwordChangeRow);
    }

    private void addDefaultPersonRow(LayoutInflater inflater) {
        View homePageRow = inflater.inflate(R.layout.wp_act_default_person_row, deviceContainer, false);
        defaultPersonRow = homePageRow;
        homePageRow.findViewById(R.id.wp_default_person_setting_container).setOnClickListener(this);
        TextView rowLabel = homePageRow.findViewById(R.id.wp_default_person_rowlabel);
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            rowLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        ImageView icon = homePageRow.findViewById(R.id.wp_default_person_icon);
        icon.setColorFilter(AndroidCompat.getColorCompat(getContext(), R.color.wp_Black), PorterDuff.Mode.SRC_ATOP);
        deviceContainer.addView(homePageRow);

        updateDefaultPersonRow();
    }

    /**
     * Adds contextual empty device label
     */
    private void addEmptyView(LayoutInflater inflater) {
        if (!AccountDeviceManager.isPushNotificationsAvailable()) {
            TextView tvEmpty = (TextView) inflater.inflate(R.layout.wp_empty_text_view, rootView, false);
            tvEmpty.setText(R.string.wp_device_empty);
            rootView.addView(tvEmpty);
        }
    }

    private void addFamilyAccessRow(LayoutInflater inflater) {
        View familyAccessRow = inflater.inflate(R.layout.wp_act_family_access_row, deviceContainer, false);
        TextView familyAccessSubtitle = familyAccessRow.findViewById(R.id.wp_family_access_subtitle_row);

        // The session brand name takes precedence over the app name whenever it is non-empty.
        String brandName = getString(R.string.app_name);
        if (!StringUtilities.isEmpty(Session.getBrandName())) {
            brandName = Session.getBrandName();
        }
        String subtitleText = getString(R.string.wp_family_access_row_subtitle, brandName);
        familyAccessSubtitle.setText(subtitleText);

        familyAccessRow.findViewById(R.id.wp_family_access_container).setOnClickListener(this);
        deviceContainer.addView(familyAccessRow);
        // The row is stored so that this device's row can be placed after it.
        this.familyAccessRow = familyAccessRow;
    }

    /**
     * Adds the header and row for this device.
     *
     * @return True if this device was present and its row was added
     */
    private boolean addThisDeviceRow(LayoutInflater inflater, Device thisDevice) {
        if (thisDevice != null) {
            // Try to put "this device" after family access, community, push notification, or other devices label,
            // whichever one is present
            int index = -1;
            // The anchor is chosen in priority order: family access, then community, then push.
            // Each of these sits near the end of the rows added by addRows, so "this device"
            // follows the last of them that exists.
            if (familyAccessRow != null) {
                index = deviceContainer.indexOfChild(familyAccessRow) + 1;
            }
            else if (communityRow != null) {
                index = deviceContainer.indexOfChild(communityRow) + 1;
            }
            else if (pushRow == null) {
                if (otherDevicesLabel != null) {
                    index = deviceContainer.indexOfChild(otherDevicesLabel);
                }
            }
            else {
                index = deviceContainer.indexOfChild(pushRow) + 1;
            }

            thisDeviceLabel = ThemeUiUtil.createHeaderViewAt(inflater, deviceContainer, R.string.wp_device_thisdevice, index);
            // Add device row in appropriate spot
            if (index < 0) {
                // Without a valid anchor the header was appended to the end, so the device row is
                // appended after it as well; passing -1 to addView means append.
                thisDeviceRow = addDeviceRow(inflater, deviceContainer, thisDevice, -1);
            }
            else {
                //Add 1 to the index because we need to account for the thisDeviceLabel.
                thisDeviceRow = addDeviceRow(inflater, deviceContainer, thisDevice, index + 1);
            }
            return true;
        }

        return false;
    }

    /**
     * Adds a row for managing Community accounts.
     *
     * @param inflater The inflater
     */
    private void addCommunityRow(LayoutInflater inflater) {
        View communityRow = inflater.inflate(R.layout.wp_act_community_manage_my_accounts, deviceContainer, false);

        TextView subtitleTextView = communityRow.findViewById(R.id.wp_community_manage_my_accounts_row_subtitle);
        subtitleTextView.setText(R.string.wp_community_link_my_accounts_account_settings_row_subtitle);

        communityRow.findViewById(R.id.wp_community_manage_my_accounts_container).setOnClickListener(this);
        deviceContainer.addView(communityRow);
        // The row is stored as the second-priority anchor for this device's row.
        this.communityRow = communityRow;
    }

    /**
     * Adds a row for viewing the patient's current email and phone number, and updating them
     * @param inflater The inflater
     * @param r The obtained GetPatientPreferences response
     */
    private void addNotificationRow(LayoutInflater inflater, GetPatientPreferencesResponse r) {
        notificationRow = inflater.inflate(R.layout.wp_act_notification_preferences, deviceContainer, false);
        notificationRow.findViewById(R.id.wp_update_container).setOnClickListener(this);
        // Sets the updated email and phone text
        TextView emailPhoneView = notificationRow.findViewById(R.id.wp_update_email_and_phone_preview);
        String email = r.getEmailAddress();
        String phone = r.getPhoneNumber();
        String emailFieldDesc;
        String phoneFieldDesc;
        // An empty email or phone is shown as "---", but its accessibility description uses the
        // dedicated empty-field text so screen readers do not read out the dashes.
        if (StringUtilities.isEmpty(email)) {
            emailFieldDesc = getString(R.string.wp_account_settings_empty_field_accessibility_text);
            email = "---";
        }
        else {
            emailFieldDesc = email;
        }
        if (StringUtilities.isEmpty(phone)) {
            phoneFieldDesc = getString(R.string.wp_account_settings_empty_field_accessibility_text);
            phone = "---";
        }
        else {
            phoneFieldDesc = phone;
        }

        String emailAccessibility = getString(R.string.wp_personalize_current_email_accessibility_label, emailFieldDesc);
        String phoneAccessibility = getString(R.string.wp_personalize_current_phone_accessibility_label, phoneFieldDesc);

        TextView updateContactTextView = notificationRow.findViewById(R.id.wp_update_textview);

        // Add email/phone to the view, and the content description
        emailPhoneView.setText(getString(R.string.wp_notification_contact_display, email, phone));
        // The same display format is reused for the content description, so the accessibility
        // label keeps the same layout as the visible text.
        emailPhoneView.setContentDescription(getString(R.string.wp_notification_contact_display, emailAccessibility, phoneAccessibility));

        View marginBottom = notificationRow.findViewById(R.id.wp_margin_bottom);
        // The bottom margin is made visible only when no password row follows this one.
        if (!AccountDeviceManager.isPasswordChangeAvailable()) {
            marginBottom.setVisibility(View.VISIBLE);
        }
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            updateContactTextView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            marginBottom.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        deviceContainer.addView(notificationRow);
    }

    /**
     * Helper method for adding all of the device rows to the fragment
     * @param otherDevices list of devices
     */
    private void addDeviceRows(LayoutInflater inflater, List<Device> otherDevices, boolean thisDeviceRow) {
        if (otherDevices != null) {
            boolean header = false;
            for (Device device : otherDevices) {
                // A header is created lazily, before the first device only, so an empty or null
                // list adds no header at all.
                if (!header) {
                    // The wording depends on whether this device's row exists: "my other devices"
                    // when it does, "my devices" when it does not.
                    int deviceTextLabel = thisDeviceRow ? R.string.wp_device_myotherdevices : R.string.wp_device_mydevices;
                    otherDevicesLabel = ThemeUiUtil.createHeaderView(inflater, deviceContainer, deviceTextLabel);
                    header = true;
                }
                deviceRows.add(addDeviceRow(inflater, deviceContainer, device, -1));
            }
        }
    }

    /**
     * Adds a row for passcode change.
     *
     * @param inflater The inflator.
     * @param thisDevice The the device that's currently being used.
     */
    private void addPasscodeRow(LayoutInflater inflater, Device thisDevice) {
        View passcodeRow = inflater.inflate(R.layout.wp_act_passcode_row, deviceContainer, false);
        passcodeChangeText = passcodeRow.findViewById(R.id.wp_passcode_change);
        passcodeSwitch = passcodeRow.findViewById(R.id.wp_passcode_toggle);
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            passcodeChangeText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        setPasscodeChecked(isPasscodeEnabled());
        if (theme != null) {
            UiUtil.tintSwitch(passcodeSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        passcodeRow.findViewById(R.id.wp_passcode_container).setOnClickListener(this);
        passcodeChangeText.setOnClickListener(this);

        deviceContainer.addView(passcodeRow);
    }

    private void addPersonalizeRow(LayoutInflater inflater) {
        View personalizeRow = inflater.inflate(R.layout.wp_act_personalize_row, deviceContainer, false);
        personalizeRow.findViewById(R.id.wp_personalize_row).setOnClickListener(this);
        TextView rowLabel = personalizeRow.findViewById(R.id.wp_personalize_textview);
        rowLabel.setText(getString(R.string.wp_personalize_title));
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            rowLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        ImageView icon = personalizeRow.findViewById(R.id.wp_personalize_icon);
        icon.setColorFilter(AndroidCompat.getColorCompat(getContext(), R.color.wp_Black), PorterDuff.Mode.SRC_ATOP);

        deviceContainer.addView(personalizeRow);
    }

    /**
     * Adds a row with the prelogin COVID toggle.
     *
     * @param inflater The inflator.
     */
    private void addCovidRow(LayoutInflater inflater) {
        View covidRow = inflater.inflate(R.layout.wp_act_prelogin_covid, deviceContainer, false);
        View covidContainer = covidRow.findViewById(R.id.wp_prelogin_covid_checkcontainer);
        covidSwitch = covidRow.findViewById(R.id.wp_prelogin_covid_check);
        IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // When the component API is missing, the switch field is still assigned but its row is
        // never attached, so later calls to setCovidChecked only change a view that is not on
        // screen.
        if (myChartRefAPI == null) {
            return;
        }
        setCovidChecked(myChartRefAPI.isMyChartRefPasscodeSet());
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            UiUtil.tintSwitch(covidSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        covidContainer.setOnClickListener(this);
        deviceContainer.addView(covidRow);
    }

    /**
     * Adds the push notifications row
     */
    private void addPushRow(LayoutInflater inflater, Device thisDevice) {
        View pushRow = inflater.inflate(R.layout.wp_act_push_notifications, deviceContainer, false);
        View pushContainer = pushRow.findViewById(R.id.wp_push_checkcontainer);
        pushSwitch = pushRow.findViewById(R.id.wp_push_check);
        boolean pushEnable = isPushEnabled(thisDevice);
        pushSwitch.setChecked(pushEnable);
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            UiUtil.tintSwitch(pushSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        pushContainer.setOnClickListener(this);
        deviceContainer.addView(pushRow);
        // The row is stored as the last anchor option for this device's row, and it also controls
        // placement when no push row exists.
        this.pushRow = pushRow;
    }

    /**
     * Adds the delete button
     */
    private void addDeleteAllButton(LayoutInflater inflater) {
        deleteButtonRow = inflater.inflate(R.layout.wp_act_delete_button, deviceContainer, false);
        deleteButtonRow.setOnClickListener(this);
        Button deleteButton = deleteButtonRow.findViewById(R.id.wp_device_removeallloginstext);
        // Unlike the other rows, this one assumes a theme is present.
        deleteButton.setTextColor(ContextProvider.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR));
        deviceContainer.addView(deleteButtonRow);
    }

    /**
     * Reloads the page
     */
    void reload() {
        // A reload clears the other device rows and their header, then refreshes this device's row
        // and the switch states.
        removeDeviceRows();
        refreshDeviceState();
        // The empty text is added only when push notifications are unavailable.
        addEmptyView(LayoutInflater.from(getContext()));
    }

    /**
     * Removes the row with the given id from the container
     * @param id device id that we want to remove
     */
    void removeDeviceRow(String id) {
        if (listener != null) {
            Device myDevice = listener.getThisDevice();

            int originalCount = listener.getDevices().size();
            // If this device is no longer registered, refreshing first removes its row and header.
            // This keeps the later counts consistent with what is on screen.
            if (myDevice == null) {
                refreshViews();
            }

            // Rows are found by the device id set as the view tag in addDeviceRow. If the id has
            // no matching row, nothing is removed.
            View row = deviceContainer.findViewWithTag(id);

            // Use the tag name to find the correct row view and remove it
            if (row != null) {
                deviceContainer.removeView(row);
            }
            // A count of 0 means no other devices remain on the server. The header and any stale
            // rows are then cleared as a group rather than one row at a time.
            if (originalCount == 0) {
                removeDeviceRows();
            }

            // If there's only one device left, we don't want to show the delete button.
            // This count includes my device, if present.
            int devicesLeft = originalCount + (myDevice != null ? 1 : 0);
            if (devicesLeft < 2) {
                removeDeleteButton();
                // If secondary login is disabled and no devices are left, show the empty view.
                if (devicesLeft < 1 && Session.isSecondaryLoginDisabled()) {
                    addEmptyView(LayoutInflater.from(getContext()));
                }
            }
        }
    }

    /**
     * Helper method that refreshes this device's row and the checked states of the switches
     */
    void refreshDeviceState() {
        if (listener != null) {
            Device myDevice = listener.getThisDevice();
            if (myDevice != null) {
                // Create this device row, if not there
                if (thisDeviceRow == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    addThisDeviceRow(inflater, myDevice);

                    // If there is no delete button and there are other devices, then add delete all button
                    if (deleteButtonRow == null) {
                        // The delete-all button is needed whenever there is at least one other
                        // device besides this one, which makes a total of two or more.
                        if (listener.getDevices().size() > 0) {
                            addDeleteAllButton(inflater);
                        }
                    }
                    if (otherDevicesLabel != null) {
                        otherDevicesLabel.setText(R.string.wp_device_myotherdevices);
                    }
                }

                if (Device.PnStatus.ON.equals(myDevice.getPnStatus())) {
                    if (pushSwitch != null) {
                        pushSwitch.setChecked(true);
                    }
                } else {
                    if (pushSwitch != null) {
                        pushSwitch.setChecked(false);
                    }
                }
                setPasscodeChecked(isPasscodeEnabled());
                setBiometricChecked(isBiometricEnabled());
            } else {
                // Push is never checked without this device
                if (pushSwitch != null) {
                    pushSwitch.setChecked(false);
                }

                // Remove this device row, if there
                if (thisDeviceRow != null) {
                    deviceContainer.removeView(thisDeviceRow);
                    deviceContainer.removeView(thisDeviceLabel);
                    thisDeviceRow = null;
                    thisDeviceLabel = null;
                    if (otherDevicesLabel != null) {
                        otherDevicesLabel.setText(R.string.wp_device_mydevices);
                    }
                }

                // Passcode, biometric and covid settings all depend on this device being
                // registered, so they all show off without it.
                setPasscodeChecked(false);
                setBiometricChecked(false);
                setCovidChecked(false);
            }
        }
    }

    /**
     * Helper method that adds the device rows to the fragment and populates any field that can be
     * @param device to populate in the row
     */
    private View addDeviceRow(LayoutInflater inflater, ViewGroup container, Device device, int position) {
        View deviceRow = inflater.inflate(R.layout.wp_act_device_row, container, false);

        TextView title = deviceRow.findViewById(R.id.wp_MyDeviceRowTitle);

        ImageButton removeButton = deviceRow.findViewById(R.id.wp_RemoveDeviceButton);

        String name = device.getName();
        if (StringUtilities.isEmpty(name)) {
            name = getString(R.string.wp_device_unknowndevice);
        }
        title.setText(name);

        // The Device object is stored under a keyed tag so that onClick can pass the exact device
        // to onRemoveDevice.
        removeButton.setTag(R.id.wp_key_tag_device, device);

        // Set listener for button
        removeButton.setOnClickListener(this);

        // Give each row a tag equal to the id. That way, it can be found later and deleted or
        // updated. (The id may not be a valid resource id, so not putting it in the normal spot)
        deviceRow.setTag(device.getId());

        // A position of -1 appends the row to the end; any other value inserts it at that index.
        container.addView(deviceRow, position);
        return deviceRow;
    }

    /**
     * @param checked Whether the covid switch should be checked.
     */
    public void setCovidChecked(boolean checked) {
        if (covidSwitch != null) {
            covidSwitch.setChecked(checked);
        }
    }

    /**
     * @param checked Whether the arrival switch should be checked.
     */
    public void setArrivalChecked(boolean checked) {
        if (arrivalSwitch != null) {
            arrivalSwitch.setChecked(checked);
        }
        if (arrivalIcon != null) {
            if (checked) {
                arrivalIcon.setImageResource(R.drawable.wp_icon_geo_monitored_active_animated);
                ((Animatable) arrivalIcon.getDrawable()).start();
            } else {
                arrivalIcon.setImageResource(R.drawable.wp_icon_geo_monitored_inactive);
            }
        }
    }

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        // The host must implement the listener; if it does not, attaching fails straight away
        // instead of later at first use.
        if (context instanceof AccountSettingsListener) {
            listener = (AccountSettingsListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + AccountSettingsListener.class.getName());
        }
    }

    @Override
    public void onClick(View v) {
        // Check that there is a listener
        if (listener != null) {
            // Call the appropriate listener method based on the view
            if (v.getId() == R.id.wp_push_checkcontainer) {
                listener.onPushToggle();
            }
            else if (v.getId() == R.id.wp_prelogin_covid_checkcontainer) {
                listener.onCovidToggle();
            }
            else if (v.getId() == R.id.wp_device_removealllogins) {
                listener.onRemoveAllLogins();
            }
            else if (v.getId() == R.id.wp_RemoveDeviceButton) {
                Device tag = (Device) v.getTag(R.id.wp_key_tag_device);
                listener.onRemoveDevice(tag);
            }
            else if (v.getId() == R.id.wp_update_container) {
                listener.onUpdateContactInfo();
            }
            else if (v.getId() == R.id.wp_apt_arrival_setting_container) {
                listener.onArrivalSetting();
            }
            else if (v.getId() == R.id.wp_password_change_row) {
                listener.onPasswordChange();
            }
            else if (v.getId() == R.id.wp_personalize_row) {
                listener.onPersonalize();
            }
            else if (v.getId() == R.id.wp_passcode_change) {
                listener.onPasscodeChange();
            }
            else if (v.getId() == R.id.wp_passcode_container) {
                listener.onPasscodeContainer();
            }
            else if (v.getId() == R.id.wp_biometric_row) {
                listener.onBiometricToggle();
            }
            else if (v.getId() == R.id.wp_community_manage_my_accounts_container) {
                listener.onCommunityAccounts();
            } else if (v.getId() == R.id.wp_family_access_container) {
                listener.onFamilyAccess();
            }
            else if (v.getId() == R.id.wp_two_factor_opt_in_setting_container) {
                listener.onTwoFactorToggle();
            }
            else if(v.getId() == R.id.wp_two_factor_opt_in_setting_description) {
                listener.onTwoFactorDescription();
            }
            else if(v.getId() == R.id.wp_default_person_setting_container) {
                showDefaultPersonDialog();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Check that there is a listener
        if (listener == null) {
            // Returning null leaves the fragment without a view whenever no listener is attached.
            return null;
        }

        // Inflate parent layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.wp_act_device, container, false);

        // Get saved logins (including this device, if applicable)
        Device myDevice = listener.getThisDevice();
        List<Device> otherDevices = listener.getDevices();
        // The total includes this device when one exists. addRows then uses it to decide whether
        // delete-all is shown, which happens only when there are two or more logins.
        int totalDevices = otherDevices.size() + (myDevice != null ? 1 : 0);
        GetPatientPreferencesResponse r = listener.getPatientPreferences();

        // If GetPatientPreferences fetch is null, sets r to a default init of the class
        if (r == null) {
            r = new GetPatientPreferencesResponse();
        }

        // Get this users two factor information
        IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation = listener.getTwoFactorInfo();

        // If no devices are available, then show the empty device view
        if (!AccountDeviceManager.isPushNotificationsAvailable() && totalDevices == 0 && Session.isSecondaryLoginDisabled()) {
            addEmptyView(inflater);
        }
        else {
            // Get the container that these rows will be added to
            deviceContainer = rootView.findViewById(R.id.wp_device_container);

            addRows(inflater, myDevice, otherDevices, totalDevices, r, twoFactorInformation);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared so the detached host is not referenced. Callbacks that arrive
        // after this are ignored by the null checks.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The OS notification permission may change while the app is in the background, so the
        // push switch is re-read on every resume.
        if (listener != null && pushSwitch != null) {
            boolean pushEnabled = isPushEnabled(listener.getThisDevice());
            pushSwitch.setChecked(pushEnabled);
        }
    }

    private void addTwoFactorOptInRow(LayoutInflater inflater, IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation) {
        // The opt-in row is added only when two-factor info exists and email is enabled for it.
        if (twoFactorInformation == null || !twoFactorInformation.isEmailEnabled()) {
            return;
        }

        View secondFactorAuthenticationOptInRow = inflater.inflate(R.layout.wp_act_two_factor_opt_in_row, deviceContainer, false);
        secondFactorAuthenticationOptInRow.findViewById(R.id.wp_two_factor_opt_in_setting_container).setOnClickListener(this);

        twoFactorSwitch = secondFactorAuthenticationOptInRow.findViewById(R.id.wp_two_factor_opt_in_setting_switch);
        twoFactorSwitch.setChecked(twoFactorInformation.isTwoFactorRequired());
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            UiUtil.tintSwitch(twoFactorSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        TextView opadDescription = secondFactorAuthenticationOptInRow.findViewById(R.id.wp_two_factor_opt_in_setting_description);
        SpannableString onboardingButtonDescription = new SpannableString(getString(R.string.wp_two_factor_onboarding_button));

        SpannableStringBuilder str = new SpannableStringBuilder();
        str.append(getString(R.string.wp_two_factor_opt_in_setting_description));
        str.append(" ");
        if (theme != null) {
            // Only the onboarding part is tinted. The span covers its full length and is applied
            // before it is appended to the description text.
            onboardingButtonDescription.setSpan(new ForegroundColorSpan(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR)), 0, onboardingButtonDescription.length(), 0);
        }
        // Onboarding button text, tinted when a theme is available
        str.append(onboardingButtonDescription);
        opadDescription.setText(str);
        // The whole description is a single click target, even though only the appended onboarding
        // text is tinted.
        opadDescription.setOnClickListener(this);
        deviceContainer.addView(secondFactorAuthenticationOptInRow);
    }
}
