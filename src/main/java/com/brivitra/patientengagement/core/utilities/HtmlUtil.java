package com.brivitra.patientengagement.core.utilities;

import android.content.Context;

/**
 * Prepares html fragments for showing in a web view: a full document with a viewport for the
 * device, and the text direction of the user's language.
 */
public final class HtmlUtil {

    private HtmlUtil() {
    }

    /**
     * Wraps the html in a document with a device-width viewport and the given text direction. Html
     * that already is a document (has an html element) gets only the direction added to its body.
     *
     * @return the prepared html, or "" for null.
     */
    public static String prepareHtml(Context context, String html, boolean isRightToLeft) {
        if (html == null) {
            return "";
        }
        String direction = isRightToLeft ? "rtl" : "ltr";
        String lowered = html.toLowerCase();
        if (lowered.contains("<html")) {
            int bodyIndex = lowered.indexOf("<body");
            if (bodyIndex >= 0 && !lowered.substring(bodyIndex, Math.min(lowered.length(), lowered.indexOf('>', bodyIndex) + 1)).contains("dir=")) {
                int insertAt = bodyIndex + "<body".length();
                return html.substring(0, insertAt) + " dir=\"" + direction + "\"" + html.substring(insertAt);
            }
            return html;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "</head><body dir=\"" + direction + "\">" + html + "</body></html>";
    }

    public static String formatHtml(Context context, String html, boolean isRightToLeft) {
        return prepareHtml(context, html, isRightToLeft);
    }
}
