package epic.mychart.android.library.messages;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Blocks edits that would shrink the text once the part after the edit falls below the given
 * length.
 */
public class MinLengthFilter implements InputFilter {
    private int maxLength;

    public MinLengthFilter(int max) {
        maxLength = max;
    }

    /**
     * This method is called when the buffer is going to replace the range dstart ... dend of dest with the new text from the range start..end of source.
     * Returns the CharSequence that should be inserted. Return null to accept the original replacement.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence ret = null;

        // Returning the replaced range keeps the old text; a limit of 0 or less disables the
        // filter.
        if (maxLength > 0 && dest.length() - dend < maxLength) {
            ret = dest.subSequence(dstart, dend);
        }

        return ret;
    }
}
