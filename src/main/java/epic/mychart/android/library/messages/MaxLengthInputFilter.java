package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

/**
 * Caps the length of an edit field like {@link InputFilter.LengthFilter}, and tells the user with
 * the given message when typed or pasted text was cut at the cap.
 */
public class MaxLengthInputFilter extends InputFilter.LengthFilter {

    private final Context context;
    private final String message;
    private AlertDialog dialog;

    public MaxLengthInputFilter(Context context, int maxLength, String message) {
        super(maxLength);
        this.context = context;
        this.message = message;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // LengthFilter returns the part of the change that fits when it had to cut (empty when
        // nothing fits), so even an all-rejected keystroke at the cap shows the dialog.
        CharSequence result = super.filter(source, start, end, dest, dstart, dend);
        // null keeps the input as is; anything else means the input was cut.
        if (result != null) {
            showMaxLengthDialog();
        }
        return result;
    }

    private void showMaxLengthDialog() {
        // Without a context or message the input is still cut, just without telling the user.
        if (context == null || message == null) {
            return;
        }
        // Built once and reused, and shown only when not already up, so repeated cuts while typing
        // at the cap raise one dialog, not a stack.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
