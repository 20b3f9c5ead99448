/*
 * Handles the answer to the prompt that turns on appointment reminder notifications. A yes sets
 * this device's push-notification status to ON and saves the device, and SaveResultListener
 * reports the outcome. A no or a dismissal does nothing.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.DialogInterface;

import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.utilities.ThisDeviceUtil;

/**
 * Listens to the Yes and No button click in the Confirmation Dialog to turn on the Appointment Notification Reminder.
 */
class ConfirmDialogListener implements epic.mychart.android.library.dialogs.DialogHelper.YesNoListener{
    /**
     * Kept so that SaveResultListener can show its toasts after the save finishes.
     */
    final Context context;
    ConfirmDialogListener(FutureAppointmentFragment.NotificationPrompter prompter, Context context){
        this.context = context;
    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int which) {
        ThisDeviceUtil.getThisDevice().setPnStatus(Device.PnStatus.ON);
        // The result goes to SaveResultListener, which shows a success or error toast, while a
        // server error shows nothing.
        AccountDeviceManager.saveDevice(ThisDeviceUtil.getThisDevice(), false, new SaveResultListener(this));
    }

    @Override
    public void onNegativeClick(DialogInterface dialog, int which) {}

    @Override
    public void onDismiss(DialogInterface dialog) {}
}
