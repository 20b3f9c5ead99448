package epic.mychart.android.library.appointments;

import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.customobjects.ServerResponse;

/**
 * Listener which handles the result of a device save when turning on the Appointment Notification Reminder.
 */
class SaveResultListener implements AccountDeviceManager.DeviceSaveCallback {
    /**
     * The context for both toasts is read from this listener at callback time, so it must still be
     * valid when the save finishes.
     */
    final ConfirmDialogListener confirmDialogListener;

    SaveResultListener(ConfirmDialogListener confirmDialogListener) {
        this.confirmDialogListener = confirmDialogListener;
    }

    @Override
    public void onSave() {
        //Visual indication for successful Notification Setting change.
        ToastUtil.makeSuccessToast(confirmDialogListener.context, R.string.wp_videovisit_savesuccessfultoast, Toast.LENGTH_LONG).show();
    }

    /**
     * Server errors show nothing here; only onSave and onFailSave give the user feedback.
     */
    @Override
    public void OnServerError(ServerResponse error) {}

    /**
     * A failed save only toasts, with no retry prompt, since the user already said yes.
     */
    @Override
    public void onFailSave() {
        //Visual indication for failed Notification Setting change.
        //There should be no dialog to ask about it again because the user has already agreed previously.
        ToastUtil.makeErrorToast(confirmDialogListener.context, R.string.wp_videovisit_saveunsuccessfultoast, Toast.LENGTH_LONG).show();
    }
}
