package epic.mychart.android.library.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A class for creating an FragmentManager-recognized dialog.
 */
public class AlertDialogFragment extends DialogFragment {
	/**
	 * The builder lives only in memory and cannot go in a Bundle. Retaining the instance is what
	 * keeps it across activity recreation.
	 */
	private AlertDialog.Builder builder;
	private DialogListener listener;

	public static AlertDialogFragment newInstance() {
		return new AlertDialogFragment();
	}

	public AlertDialogFragment() {
		super();

		// retain this fragment across activity recreation
		setRetainInstance(true);
	}

	/********************************************
	 * Class Methods
	 ********************************************/

	@Override
	public void onCancel(DialogInterface dialog) {
		// The listener is told before the base class handles the cancel.
		if (listener != null) {
			listener.onCancel(dialog);
		}
		super.onCancel(dialog);
	}

	@Override
	public void onDestroyView() {
		// Keep a retained dialog from being dismissed when its view is destroyed
		Dialog dialog = getDialog();
		if ((dialog != null) &&  getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener is told before the base class handles the dismiss.
		if (listener != null) {
			listener.onDismiss(dialog);
		}
		super.onDismiss(dialog);
	}

	public void setBuilder(AlertDialog.Builder builder) {
		this.builder = builder;
	}

	public void setListener(DialogListener listener) { this.listener = listener; }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Returns the dialog created by the builder.  If no builder/dialog has been created, default to the base class's implementation.
		Dialog dialog = builder != null ? builder.create() : super.onCreateDialog(savedInstanceState);
		// A tap outside the dialog never cancels it, whether it came from the builder or the
		// default.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}



	/********************************************
	 * Nested Interface - DialogListener
	 ********************************************/

	public interface DialogListener {
		void onCancel(DialogInterface dialog);

		void onDismiss(DialogInterface dialog);
	}
}
