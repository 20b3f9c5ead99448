package epic.mychart.android.library.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Truncates input like LengthFilter and shows a centered toast when typing would go past the
 * limit.
 */
public class MaxLengthToastFilter extends InputFilter.LengthFilter {
    private final int maxLength;
    private Toast toast;

    @SuppressLint("ShowToast")
    public MaxLengthToastFilter(Context context, int max, String message) {
        super(max);
        maxLength = max;

        // The toast is built once and reused, so fast typing shows it again instead of stacking
        // new toasts.
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    /**
     * This method is called when the buffer is going to replace the range dstart ... dend of dest with the new text from the range start..end of source.
     * Returns the CharSequence that should be inserted. Return null to accept the original replacement.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // determine sizes
        int newSize = end - start;
        int oldSize = dend - dstart;
        // Example: 98 chars, replacing 2 with 5 gives 98 + (5 - 2) = 101, above a maximum of 100.
        int finalTextLength = dest.length() + (newSize - oldSize);

        // Show the toast when inserted text would exceed the maximum length.
        if (toast != null && newSize != 0 && finalTextLength > maxLength) {
            toast.show();
        }

        return super.filter(source, start, end, dest, dstart, dend);
    }
}
