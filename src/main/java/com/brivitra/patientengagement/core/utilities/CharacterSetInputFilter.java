/*
 * Blocks edits to Android text fields when they contain characters outside ISO-8859-15, and can
 * tell the user with a modal alert. The framework calls filter on each edit, which checks
 * characters with a shared encoder. On a bad character it cancels the whole edit and shows a
 * single, lazily built dialog that is reused on later rejections.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.R;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Used to restrict character input to Android edit fields
 */
public class CharacterSetInputFilter implements InputFilter {

    /**
     * Every filter instance shares this encoder. Validity is decided one char at a time.
     */
    private static final CharsetEncoder charsetEncoder = Charset.forName("ISO-8859-15").newEncoder(); //ISO-8859-15 includes the Euro symbol
    private AlertDialog dialog;
    private boolean showAlertOnInvalid;
    private Context context;

    public CharacterSetInputFilter(Context context) {
        this(context, true);
    }

    public CharacterSetInputFilter(Context context, boolean showAlertOnInvalid) {
        this.showAlertOnInvalid = showAlertOnInvalid;
        this.context = context;
    }

    private boolean isEncodable(char c) {
        return charsetEncoder.canEncode(c);
    }

    /**
     * The dialog is built once and kept in the field. The isShowing check stops repeated bad
     * keystrokes from calling show again while it is open.
     */
    private void showInvalidCharacterDialog(Context context) {
        //  Create the invalid character dialog if it doesn't exist
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.wp_core_validation_specialcharacters_title);
            builder.setMessage(context.getString(R.string.wp_core_validation_specialcharacters_message));
            builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
        }

        //  If the dialog hasn't been shown, display it
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean invalid = false;

        for (int charIndex = 0; charIndex < end; charIndex++) {
            if (!isEncodable(source.charAt(charIndex))) {
                invalid = true;
                break;
            }
        }

        if (invalid) {
            if (showAlertOnInvalid) {
                showInvalidCharacterDialog(context);
            }
            // Returning the replaced part of dest keeps its old text, so the edit is dropped
            // entirely. Typing at a caret (dstart == dend) returns "" and inserts nothing. Pasting
            // over a selection from 2 to 5 gives back those same three characters.
            return (dend - dstart > 0) ? dest.subSequence(dstart, dend) : "";
        } else {
            return null; // keep original
        }
    }
}
