/*
 * Caps text input at a maximum length using the platform length filter, and shows a centred short
 * toast whenever an edit would insert more characters than still fit; the superclass does the
 * truncating.
 */
package com.brivitra.patientengagement.todo.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.ToastUtil;

/**
 * A TextFilter that filters based on length, issuing a Toast if input is longer than its length.
 */
public class MaxLengthToastFilter extends InputFilter.LengthFilter {
    private final int maxLength;
    private Toast toast;

    @SuppressLint("ShowToast")
    public MaxLengthToastFilter(Context context, int maxLength, String toastMessage) {
        super(maxLength);
        this.maxLength = maxLength;

        toast = ToastUtil.makeText(context, toastMessage, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Room left once the replaced span is removed: maxLength 10, dest length 8, replacing 2
        // chars gives 10 - (8 - 2) = 4.
        int keep = maxLength - (dest.length() - (dend - dstart));

        // Empty source ranges, such as deletions, never toast; inserting 5 chars with keep 4 does.
        if (toast != null && ((end - start) != 0) && keep < (end - start)) {
            toast.show();
        }

        return super.filter(source, start, end, dest, dstart, dend);
    }
}
