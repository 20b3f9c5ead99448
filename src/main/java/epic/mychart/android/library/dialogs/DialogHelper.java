/*
 * Static helpers that build and immediately show AlertDialogs of two kinds. Message dialogs have
 * one button and report to an OkListener. Confirm dialogs have yes and no buttons and report to a
 * YesNoListener. The int overloads resolve string resources, treating 0 as absent. The String
 * overloads pass through to buildMessageDialog or buildConfirmDialog. There, blank titles and
 * messages are omitted, blank button labels fall back to generic resources, and a null listener is
 * allowed.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

public final class DialogHelper{
    /**
     * The resolved string becomes the dialog's message body; the dialog has no title and uses the
     * default OK label.
     */
    public static AlertDialog createMessageDialog(Context context, int title) {
        return createMessageDialogText(context, context.getString(title));
    }

    public static AlertDialog createMessageDialogWithListener(Context context, int title, int message, int ok, OkListener listener){
        // Returns null for a null context before any resource lookup. A resource id of 0 becomes
        // null and is then treated as absent.
        if (context == null) { return null; }
        return buildMessageDialog(context, (title == 0) ? null : context.getString(title),
                                           (message == 0) ? null : context.getString(message),
                                           (ok == 0) ? null : context.getString(ok), listener);
    }

    public static AlertDialog createMessageDialogText(Context context, String message) {
        return buildMessageDialog(context, null, message, null, null);
    }

    /**
     * Shows the dialog before returning it, so callers get a visible dialog. For example, a null
     * title, a message and a null okButton give a titled-less dialog with the generic OK label.
     */
    public static AlertDialog buildMessageDialog(Context context, String title, String message, String okButton, OkListener listener) {
        if (context == null) {
            return null;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!StringUtils.isBlank(title)) {
            builder.setTitle(title);
        }

        if (!StringUtils.isBlank(message)) {
            builder.setMessage(message);
        }

        builder.setPositiveButton(StringUtils.isBlank(okButton) ? context.getString(R.string.wp_generic_ok) : okButton,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // The listener is optional; with null, the button only
                                          // closes the dialog.
                                          if (listener != null) {
                                              listener.onOkClick(dialog, which);
                                          }
                                      }
                                  });
        // The dismiss listener runs on every dismissal, including the one that follows the OK
        // click, so onDismiss follows onOkClick.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null){ listener.onDismiss(dialogInterface); }
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        return alertDialog;
    }

    public static void showMessageDialog(Context context, int title, int message){
        showMessageDialogText(context, context.getString(title), context.getString(message));
    }

    public static void showMessageDialogText(Context context, String title, String message){
        buildMessageDialog(context, title, message, null, null);
    }

    /**
     * Resolves ids like the other int overloads, then goes through createConfirmDialogText, which
     * always makes the dialog cancelable.
     */
    public static AlertDialog createConfirmDialog(Context context, int title, int message, int yes_text, int no_text, YesNoListener listener){
        if (context == null) { return null; }
        return createConfirmDialogText(context, (title == 0) ? null : context.getString(title),
                                                (message == 0) ? null : context.getString(message),
                                                (yes_text == 0) ? null : context.getString(yes_text),
                                                (no_text == 0) ? null : context.getString(no_text), listener);
    }

    /**
     * Creates a yes/no dialog whose cancelable state is set by the given flag
     *
     * @param dismissable flag to make dialog cancelable or not
     */
    public static AlertDialog createConfirmDialogWithCancel(Context context, int title, int message, int yes_text, int no_text, boolean dismissable, YesNoListener listener){
        if (context == null) { return null; }
        return buildConfirmDialog(context, (title == 0) ? null : context.getString(title),
                                          (message == 0) ? null : context.getString(message),
                                          (yes_text == 0) ? null : context.getString(yes_text),
                                          (no_text == 0) ? null : context.getString(no_text), dismissable, listener);
    }

    public static AlertDialog createConfirmDialogText(Context context, String title, String message, String yes_text, String no_text, YesNoListener listener){
        return buildConfirmDialog(context, title, message, yes_text, no_text, true, listener);
    }

    public static AlertDialog buildConfirmDialog(Context context, String title, String message, String yes_text, String no_text, boolean dismissable, YesNoListener listener) {
        if (context == null) {
            return null;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!StringUtils.isBlank(title)) {
            builder.setTitle(title);
        }

        if (!StringUtils.isBlank(message)) {
            builder.setMessage(message);
        }
        // Supplied labels are trimmed; blank or null labels use the generic yes and no strings.
        final String YES_TEXT = StringUtils.isBlank(yes_text) ? context.getString(R.string.wp_generic_yes) : yes_text.trim();
        final String NO_TEXT = StringUtils.isBlank(no_text) ? context.getString(R.string.wp_generic_no) : no_text.trim();

        builder.setPositiveButton(YES_TEXT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPositiveClick(dialog, which);
                }
            }
        });

        builder.setNegativeButton(NO_TEXT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onNegativeClick(dialog, which);
                }
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null){listener.onDismiss(dialogInterface);}
            }
        });

        final AlertDialog alertDialog = builder.create();
        // With dismissable false, the back key cannot cancel the dialog, so only the two buttons
        // close it.
        alertDialog.setCancelable(dismissable);
        alertDialog.show();

        return alertDialog;
    }

    /**
     * Callers must implement both methods; onDismiss is also called after onOkClick.
     */
    public static interface OkListener{
        void onOkClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialogInterface);
    }

    /**
     * onDismiss follows either button click, and also follows a cancel when the dialog is
     * cancelable.
     */
    public static interface YesNoListener{
        void onPositiveClick(DialogInterface dialog, int which);

        void onNegativeClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialogInterface);
    }
}
