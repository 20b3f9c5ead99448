/*
 * Decides from a link's scheme and host whether to show text in a dialog or hand the link to the
 * system. It returns true only when a dialog was shown or an activity was started, so callers can
 * tell whether anything was opened.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Opens the links of the login page: its own "more information" links
 * (epichttp://longstring?string=TEXT and epichttp://longstringhtml?string=HTML), which show the
 * text in a dialog, and ordinary web, phone and e-mail links, which are handed to the system.
 */
public class DeepLinkHandler {

    /**
     * The link is lowercased before this prefix is compared, so the constant must stay lowercase
     * or no link would match.
     */
    public static final String EPIC_HTTP_SCHEME = "epichttp://";
    public static final String LONG_STRING_PARAM = "longstring";
    public static final String LONG_STRING_HTML_PARAM = "longstringhtml";
    public static final String STRING_PARAM = "string";

    private DeepLinkHandler() {
    }

    /**
     * @return true when the link was opened
     */
    public static boolean handleLink(Context context, String link) {
        // A null context or blank link opens nothing and gives false.
        if (context == null || StringUtils.isBlank(link)) {
            return false;
        }
        Uri uri = Uri.parse(link);
        if (link.toLowerCase().startsWith(EPIC_HTTP_SCHEME)) {
            String host = uri.getHost();
            String text = uri.getQueryParameter(STRING_PARAM);
            // An own-scheme link without a string parameter is not passed on to the system; it
            // simply fails.
            if (text == null) {
                return false;
            }
            CharSequence message;
            if (LONG_STRING_HTML_PARAM.equalsIgnoreCase(host)) {
                message = Html.fromHtml(text);
            } else if (LONG_STRING_PARAM.equalsIgnoreCase(host)) {
                message = text;
            } else {
                // An unknown host under the own scheme also gives false instead of falling through
                // to the system.
                return false;
            }
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a context that is not an Activity needs a new task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
