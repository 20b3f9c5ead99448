/*
 * Loads three sets of account-settings data at once: the device list, patient preferences when the
 * server offers them, and two-factor information when the user can opt in. The results are kept in
 * a retained fragment so they survive activity recreation. Each async callback stores its result,
 * sets its own loaded flag, then forwards the result to the attached activity if there is one. A
 * listener attached later can read the stored values through the getters and isAllLoaded. Loading
 * starts in onCreate and again through reset, which clears every field first. The remaining
 * methods edit device state locally when the user removes devices or toggles notifications.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThisDeviceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A retained headless fragment to handle the loading of the user's devices and preferences.
 */
public class LoadingFragment extends MyChartFragment {
    /**
     * This phone's own entry from the server list, or the shared this-device object once the user
     * selects it; null means this phone is not selected for notifications.
     */
    private Device selectedDevice;
    /**
     * Every device from the server list except this phone.
     */
    private List<Device> devices = new ArrayList<>();
    private boolean devicesLoaded;
    /**
     * Set when the device call fails; this lets reset start a new round even though devicesLoaded
     * stays false.
     */
    private boolean devicesLoadFailed;
    private GetPatientPreferencesResponse preferences;
    /**
     * Set on both success and error, so a failed preferences call still counts as ready.
     */
    private boolean preferencesLoaded;
    private boolean twoFactorLoaded;
    private IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo;
    /**
     * The attached activity, set in onAttach and cleared in onDetach; callbacks that arrive while
     * detached only store their results.
     */
    private AccountSettingsDataListener listener;

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    /**
     * Starts the requests without waiting for any of them; they can finish in any order, and each
     * reports to the listener on its own.
     */
    private void loadData() {
        loadDevices();
        if (AccountDeviceManager.isPatientPreferencesAvailable()) {
            loadPreferences();
        }
        IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // The user context comes from the session's server and user; with no context, two-factor
        // info is not requested.
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        //load the two factor info only if user supports two factor opt-in
        if (userContext != null && authAPI.supportsTwoFactorOptIn(userContext)) {
            loadTwoFactorInfo(authAPI, userContext);
        }
    }

    private void loadDevices() {
        AccountDeviceManager.getDeviceList(new AccountDeviceManager.DeviceListCallback() {
            @Override
            public void onDeviceLoaded(ServerListResult<Device> objectList) {
                // Splits the server list. An entry equal to this phone updates the shared
                // this-device object in place, becomes the selection, and has its notification
                // status saved locally; every other entry goes into devices. For example, three
                // devices where the second matches this phone leave devices with two entries and
                // selectedDevice set.
                for (Device device : objectList.getObjectList()) {
                    if (device.equals(ThisDeviceUtil.getThisDevice())) {
                        ThisDeviceUtil.getThisDevice().copyFrom(device);
                        selectedDevice = ThisDeviceUtil.getThisDevice();
                        Device.savePnStatus(selectedDevice.getPnStatus());
                    } else {
                        devices.add(device);
                    }
                }
                // Marked loaded only after the split, so the listener and the getters see the
                // complete list.
                devicesLoaded = true;
                if (listener != null) {
                    listener.onDevicesLoaded(selectedDevice, devices);
                }
            }

            @Override
            public void onDeviceNotLoaded(ServerResponse serverResponse) {
                // devicesLoaded stays false, so isAllLoaded stays false until reset starts a new
                // round.
                devicesLoadFailed = true;
                if (listener != null) {
                    listener.onDeviceLoadFailed(serverResponse, true);
                }
            }
        });
    }

    private void loadPreferences() {
        AccountDeviceManager.getPatientPreferences(new AccountDeviceManager.PreferencesCallback() {
            @Override
            public void onError(ServerResponse serverResponse) {
                //Set the success to true even if the preferences fail to load.
                //Otherwise they'll just be stuck trying to load the preferences.
                preferencesLoaded = true;
                if (listener != null) {
                    listener.onPreferencesLoaded(null);
                }
            }

            @Override
            public void onPreferencesLoaded(GetPatientPreferencesResponse response) {
                preferences = response;
                preferencesLoaded = true;
                if (listener != null) {
                    listener.onPreferencesLoaded(preferences);
                }
            }
        });
    }

    private void loadTwoFactorInfo(IAuthenticationComponentAPI authAPI, final UserContext userContext) {
        authAPI.loadTwoFactorInformation(userContext, new OnWebServiceCompleteListener<IAuthenticationComponentAPI.ITwoFactorInformation>() {
            @Override
            public void onWebServiceComplete(IAuthenticationComponentAPI.ITwoFactorInformation result) {
                twoFactorInfo = result;
                twoFactorLoaded = true;
                if (listener != null) {
                    listener.onTwoFactorInfoLoaded(twoFactorInfo);
                }
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException exception) {
                //Set the success to true even if the two factor info fails to load.
                //Otherwise they'll just be stuck trying to load the two factor info.
                twoFactorLoaded = true;
                if (listener != null) {
                    listener.onTwoFactorInfoLoaded(null);
                }
            }
        });
    }

    /**
     * Removes the prelogin COVID-status restricted access token for the session's user; nothing
     * happens when no authentication component is available.
     */
    private void clearCovidRestrictedToken() {
        IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authAPI != null) {
            authAPI.removeRestrictedAccessToken(
                    ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser()),
                    IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus,
                    false);
        }
    }

    /**
     * True when the server offers no patient preferences, because loadData never requests them
     * then, or once the preferences call has finished either way.
     */
    public boolean arePreferencesReady() {
        return !AccountDeviceManager.isPatientPreferencesAvailable() || preferencesLoaded;
    }

    /**
     * Same rule as arePreferencesReady, applied to two-factor info: ready when the user cannot opt
     * in, or once the call has finished either way.
     */
    public boolean isTwoFactorReady() {
        IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        return !authAPI.supportsTwoFactorOptIn(userContext) || twoFactorLoaded;
    }

    public void reset() {
        // Ignored while any load is still running, unless the device load has failed. Overlapping
        // rounds would otherwise append the same devices twice.
        if (!devicesLoadFailed && !isAllLoaded()) {
            return;
        }
        // Every field goes back to its initial value before loadData, so results from the previous
        // round are not reported as loaded. devices is replaced with a new list rather than
        // cleared, so a list already handed to the listener keeps its contents.
        devicesLoadFailed = false;
        selectedDevice = null;
        devices = new ArrayList<>();
        devicesLoaded = false;
        preferences = null;
        preferencesLoaded = false;
        twoFactorInfo = null;
        twoFactorLoaded = false;
        loadData();
    }

    /**
     * Clears local device state without any server call: the other-device list, the selection, the
     * saved notification status, this user's passcode and device records, and the restricted
     * token.
     */
    public void clearAllDevices() {
        devices.clear();

        selectedDevice = null;
        Device.savePnStatus(Device.PnStatus.OFF);
        ThisDeviceUtil.clearPasscodeCurrentUser(getContext());
        ThisDeviceUtil.clearCurrentUserDevice(getContext());
        clearCovidRestrictedToken();
    }

    public void removeDevice(Device device) {
        // Removing this phone clears the selection and everything saved locally for it. Any other
        // device is removed from devices by equality. The loop runs backward so that removing an
        // index does not skip the next entry, and it removes every equal entry, not just the
        // first.
        if (device.equals(ThisDeviceUtil.getThisDevice())) {
            selectedDevice = null;
            device.setPnStatus(Device.PnStatus.OFF);
            Device.savePnStatus(Device.PnStatus.OFF);
            ThisDeviceUtil.clearPasscodeCurrentUser(getContext());
            ThisDeviceUtil.clearCurrentUserDevice(getContext());
            clearCovidRestrictedToken();
        } else {
            for (int i = devices.size() - 1; i >= 0; i--) {
                if (device.equals(devices.get(i))) {
                    devices.remove(i);
                }
            }
        }
    }

    /**
     * Keeps an existing selection; otherwise selects the shared this-device object without
     * changing its notification status.
     */
    public void selectCurrentDevice() {
        if (selectedDevice == null) {
            selectedDevice = ThisDeviceUtil.getThisDevice();
        }
    }

    //region Lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with
        // ClassCastException.
        if (context instanceof AccountSettingsDataListener) {
            listener = (AccountSettingsDataListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + AccountSettingsDataListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its loaded data and running requests across configuration
        // changes, and its onCreate, and so the initial load, does not run again.
        setRetainInstance(true);
        loadData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    //endregion

    public void toggleNotifications() {
        // Three cases: with no selection, this phone is selected and turned ON; ON becomes OFF;
        // any other status becomes ON. The resulting status is saved locally every time, and
        // nothing is sent to the server here.
        if (selectedDevice == null) {
            //If we're turning it on from the unselected state, add this device to it.
            selectedDevice = ThisDeviceUtil.getThisDevice();
            this.selectedDevice.setPnStatus(Device.PnStatus.ON);
        } else if (selectedDevice.getPnStatus() == Device.PnStatus.ON) {
            selectedDevice.setPnStatus(Device.PnStatus.OFF);
        } else {
            selectedDevice.setPnStatus(Device.PnStatus.ON);
        }
        //Save the current PN status when toggled.
        Device.savePnStatus(selectedDevice.getPnStatus());
    }

    //region Getters and Setters
    public GetPatientPreferencesResponse getPreferences() {
        return preferences;
    }

    /**
     * Returns the live list, so changes from removeDevice or clearAllDevices reach anyone holding
     * it until reset replaces it.
     */
    public List<Device> getDevices() {
        return devices;
    }

    public Device getSelectedDevice() {
        return selectedDevice;
    }

    public IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInfo() {
        return twoFactorInfo;
    }

    /**
     * reset checks this before starting a new round.
     */
    public boolean isAllLoaded() {
        return isDevicesLoaded() && arePreferencesReady() && isTwoFactorReady();
    }

    public boolean isDevicesLoaded() {
        return devicesLoaded;
    }

    //endregion

    //region Interfaces
    public interface AccountSettingsDataListener {
        /**
         * This fragment always passes true for devicesLoadFailed.
         */
        void onDeviceLoadFailed(ServerResponse response, boolean devicesLoadFailed);

        void onDevicesLoaded(Device selectedDevice, List<Device> devices);

        void onPreferencesLoaded(GetPatientPreferencesResponse preferences);

        void onTwoFactorInfoLoaded(IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo);
    }
    //endregion
}
