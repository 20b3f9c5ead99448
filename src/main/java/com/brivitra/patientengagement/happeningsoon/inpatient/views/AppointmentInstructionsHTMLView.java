/*
 * Shows HTML instructions in a WebView that is created on the first load and reused afterward.
 * loadInstructions formats the HTML for the current layout direction, escapes it with
 * WebUtil.escapeHash and loads it as text/html data. Link taps are consumed, so the view never
 * navigates away from the loaded page.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.HtmlUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;

public class AppointmentInstructionsHTMLView extends LinearLayout
{
    WebView webView;
    EncounterContext encounterContext;

    public AppointmentInstructionsHTMLView(Context context)
    {
        super(context);
    }

    /**
     * Full width, content height, no scroll bars and no zoom, so the page sizes to its content
     * inside the parent layout.
     */
    private void initWebView()
    {
        WebView wv = new WebView(getContext());
        addView(wv);
        webView = wv;
        wv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        wv.setHorizontalScrollBarEnabled(false);
        wv.setVerticalScrollBarEnabled(false);
        WebSettings settings = wv.getSettings();
        settings.setSupportZoom(false);

        wv.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true tells WebView the app handled the URL, so a tapped link loads
                // nothing.
                return true;
            }
        });
    }

    public void loadInstructions(String html, EncounterContext encounterContext)
    {
        this.encounterContext = encounterContext;

        if (webView == null)
        {
            initWebView();
        }

        // When resources are null, the layout is treated as left-to-right.
        boolean isRTL = getResources() != null && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        html = HtmlUtil.formatHtml(getContext(), html, isRTL);

        webView.loadData(WebUtil.escapeHash(html), "text/html", null);
    }
}
