package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.widget.Toast;

import com.brivitra.patientengagement.core.R;

/**
 * Makes the toasts the components show. The caller shows the returned toast.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static Toast makeText(Context context, int messageResId, int duration) {
        return Toast.makeText(context, messageResId, duration);
    }

    public static Toast makeText(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    /**
     * Other names under which callers make a plain toast.
     */
    public static Toast makeToast(Context context, int messageResId, int duration) {
        return makeText(context, messageResId, duration);
    }

    public static Toast makeToast(Context context, CharSequence message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast create(Context context, int messageResId, int duration) {
        return makeText(context, messageResId, duration);
    }

    public static Toast createToast(Context context, CharSequence message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast makeTextToast(Context context, CharSequence message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast createConfirmationToast(Context context, CharSequence message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast makeSuccessToast(Context context, int messageResId, int duration) {
        return makeText(context, messageResId, duration);
    }

    public static Toast makeSuccessToast(Context context, CharSequence message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast makeErrorToast(Context context, int messageResId, int duration) {
        return makeText(context, messageResId, duration);
    }

    public static Toast makeErrorToast(Context context, CharSequence message, int duration) {
        return makeText(context, message, duration);
    }

    /**
     * @return a toast with the generic server error message.
     */
    public static Toast makeErrorToast(Context context, int duration) {
        return makeText(context, R.string.wp_generic_servererror, duration);
    }

    public static Toast makeErrorToastFromResource(Context context, int messageResId, int duration) {
        return makeText(context, messageResId, duration);
    }

    /**
     * Shows the message at once in a long toast.
     */
    public static void showToast(Context context, CharSequence message) {
        makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
