package epic.mychart.android.library.appointments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.customobjects.ServerResponse;

/**
 * A DialogFragment that polls for the visit guide.  Implements {@link AppointmentService.VisitGuideCallback}.
 */
public class VisitGuideDialogFragment extends DialogFragment
        implements AppointmentService.VisitGuideCallback {
    //region Interfaces
    public interface VisitGuideResultListener {
        void onVisitGuideReceived(GetVisitGuideResponse response);
    }
    //endregion

    //region Member Vars
    private VisitGuideResultListener listener; // optional listener (preferred over implementing interface)
    /**
     * Counts completed re-requests; capped at 30 in handleVisitGuideResponse.
     */
    private int pollCount = 0;
    //endregion

    //region Constructors
    public static VisitGuideDialogFragment newInstance() {
        return new VisitGuideDialogFragment();
    }
    //endregion

    //region Internal Interface

    /**
     * Requests information for this dialog fragment to display.
     */
    private void requestVisitGuide() {
        AppointmentService.getVisitGuide(this);
    }

    /**
     * Sets the message on the already-inflated & created dialog.
     */
    private void setProgressMessage(String message) {
        // Assumes the dialog from onCreateDialog is a ProgressDialog and already created; the cast
        // fails otherwise.
        ProgressDialog pd = (ProgressDialog) getDialog();
        pd.setMessage(message);
    }

    /**
     * Helper for handling the visit guide response.
     */
    private void handleVisitGuideResponse(GetVisitGuideResponse response) {
        if (getContext() == null || getDialog() == null) {
            return;
        }
        // Loaded per response so each failure display has a fresh gray-tinted icon; may be null,
        // which the bounds checks allow for.
        Drawable failureDrawable = ContextCompat.getDrawable(this.getContext(), R.drawable.wp_icon_cancel);
        if (failureDrawable != null) {
            failureDrawable.clearColorFilter();
        }

        UiUtil.tintDrawable(failureDrawable, Color.GRAY);

        switch (response.getFileStatus()) {
            case SUCCESS:
                // Copied to a local so a concurrent setListener cannot null it between the check
                // and the call.
                VisitGuideResultListener bufferedListener = this.listener;
                if (bufferedListener != null) {
                    bufferedListener.onVisitGuideReceived(response);
                    dismiss();
                } else {
                    try {
                        ((VisitGuideResultListener) getActivity()).onVisitGuideReceived(response);
                        dismiss();
                    }
                    catch (ClassCastException cce) {
                        setProgressMessage(getString(R.string.wp_pvg_loading_failed));
                        ((ProgressDialog) getDialog()).setIndeterminateDrawable(failureDrawable);
                        if(failureDrawable != null) {
                            // Bounds must be set explicitly or the replacement indeterminate
                            // drawable may draw with zero size.
                            failureDrawable.setBounds(0, 0, failureDrawable.getIntrinsicWidth(), failureDrawable.getIntrinsicHeight());
                        }
                    }
                }
                break;

            case INPROGRESS:
                // Allows 30 retries at 300 ms each, about 9 seconds; after 15 retries the message
                // switches to a longer-wait text.
                if (pollCount < 30) {                    // 30 * 300ms poll frequency = ~9 seconds
                    if(pollCount > 15) {
                        setProgressMessage(getString(R.string.wp_pvg_loading_longer));
                    } else {
                        setProgressMessage(getString(R.string.wp_pvg_loading_initialtext));
                    }
                    // The handler is bound to the current thread's looper, so responses are
                    // expected on the main thread; the poll stops once the dialog is dismissed.
                    new Handler().postDelayed(new Runnable() {          //poll every 300ms
                        @Override
                        public void run() {
                            if (getContext() == null || getDialog() == null) {
                                return;
                            }
                            pollCount++;
                            requestVisitGuide();
                        }
                    }, 300);
                } else {
                    setProgressMessage(getString(R.string.wp_pvg_loading_failed));
                    ((ProgressDialog) getDialog()).setIndeterminateDrawable(failureDrawable);
                    if(failureDrawable != null) {
                        failureDrawable.setBounds(0, 0, failureDrawable.getIntrinsicWidth(), failureDrawable.getIntrinsicHeight());
                    }
                }
                break;

            // FAILED and INVALID both show the failure state immediately, without retrying.
            case FAILED:
            case INVALID:
                setProgressMessage(getString(R.string.wp_pvg_loading_failed));
                ((ProgressDialog) getDialog()).setIndeterminateDrawable(failureDrawable);
                if(failureDrawable != null) {
                    failureDrawable.setBounds(0, 0, failureDrawable.getIntrinsicWidth(), failureDrawable.getIntrinsicHeight());
                }
                break;
        }
    }
    //endregion

    //region Public Interface

    /**
     * Sets the {@link VisitGuideResultListener} for this instance.
     */
    public void setListener(VisitGuideResultListener listener) {
        this.listener = listener;
    }
    //endregion

    //region VisitGuideCallback Implementation

    /**
     * Called when the visit guide response is received.
     */
    @Override
    public void onVisitGuideLoaded(GetVisitGuideResponse response) {
        handleVisitGuideResponse(response);
    }

    /**
     * Returns our progress dialog with a dismiss button.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pd = new ProgressDialog(getActivity(), 0);
        pd.setTitle(R.string.wp_pvg_loading_title);
        pd.setMessage(getString(R.string.wp_pvg_loading_initialtext));
        // The only button dismisses; polling then stops at its next response or poll.
        pd.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.wp_pvg_loading_dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        //start the series of requests that will update the progress bar message.
        requestVisitGuide();

        return pd;
    }

    /**
     * Called when the visit guide request fails.
     */
    @Override
    public void onVisitGuideError(ServerResponse response) {
        if (getContext() == null || getDialog() == null) {
            return;
        }
        // Only the message changes on error; polling stops but the spinner keeps its original
        // drawable.
        setProgressMessage(getString(R.string.wp_pvg_loading_failed));
    }
    //endregion
}
