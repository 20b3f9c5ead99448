package epic.mychart.android.library.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.HtmlUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.Action2;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;

/**
 * A {@code WebView} meant to be displayed inline, which handles link clicks and reports when its images are loaded.
 *
 */
public class InlineWebView extends WebView {

    public Action2 imagesLoadedListener;
    private boolean openExternally;
    private String organizationId;

    public InlineWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }
    public InlineWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initWebView();
    }

    /**
     * Creates an instance of the InlineWebView using the current context
     * @param context The context to use for the web view
     * @param imagesLoadedListener The {@link Action2} that handles what to do after images are loaded
     * @param openExternally If true, the web view opens links outside the web view externally
     * @param organizationId the organization id; when set, deep links show an error instead of being launched.
     */
    public InlineWebView(final Context context, final Action2 imagesLoadedListener, final boolean openExternally, final String organizationId) {
        super(context);
        this.imagesLoadedListener = imagesLoadedListener;
        this.openExternally = openExternally;
        this.organizationId = organizationId;
        initWebView();
    }

    /**
     * Initializes the Web View
     */
    private void initWebView() {
        LocaleUtil.applyLocale(getContext());
        // JavaScript is required for the page to post the images-loaded console message handled
        // below.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                final Context context = InlineWebView.this.getContext();
                // A null URL is swallowed rather than loaded.
                if (url == null) {
                    return true;
                }
                // Deep links never load inside the view; with an organization id they only show an
                // error.
                if (url.startsWith("epichttp://")) {
                    if (!StringUtilities.isEmpty((organizationId))) {
                        DialogHelper.createMessageDialogText(context, context.getString(R.string.wp_shared_h2g_deeplink_error_message, Session.getBrandName(), organizationId));
                    } else {
                        DeepLinkManager.launchUrl(context, url);
                    }
                    return true;
                }
                if (openExternally) {
                    // Links open in a browser only when the context is an Activity; otherwise the
                    // click is dropped.
                    if (context instanceof Activity) {
                        WebUtil.openInBrowser((Activity) context, url);
                    }
                } else {
                    ArrayList<String> webserverSupportedLanguages = null;
                    final WebServer server = Session.getServer();
                    if (server != null) {
                        webserverSupportedLanguages = server.getSupportedLanguages();
                    }
                    // URLs inside the server's domains (isUrlInDomains gives false for them)
                    // open in a separate titled web view activity.
                    if (!WebUtil.isUrlInDomains(url, webserverSupportedLanguages)) {
                        final Intent intent = TitledWebViewActivity.createIntent(getContext(), url, webserverSupportedLanguages);
                        getContext().startActivity(intent);
                        return true;
                    } else if (url.startsWith("http://") || url.startsWith("https://")) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        final String message = context.getString(R.string.wp_web_gotobrowser, url, getContext().getResources().getString(R.string.app_name));
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.wp_web_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                if (context instanceof Activity) {
                                    WebUtil.openInBrowser((Activity) context, url);
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.wp_web_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                        // Cancelling the dialog does nothing beyond closing it.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                            }
                        });
                        builder.setTitle("");

                        final Dialog alertDialog = builder.create();
                        try {
                            alertDialog.show();
                        } catch (final WindowManager.BadTokenException e) {
                            alertDialog.cancel();
                        }
                        return true;
                    }
                }

                // Every URL is handled here, so the web view itself never navigates away from its
                // loaded content.
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                // This exact console text is the signal from the page that its images finished
                // loading; it is consumed and not logged.
                if (m.message().equals("imagesFinishedLoadingMessage")) {
                    if (imagesLoadedListener != null) {
                        imagesLoadedListener.onImagesLoaded();
                    }
                    return true;
                }

                return false;
            }
        });

    }

    /**
     * Prepares the html for the layout direction and escapes '#' before loading it.
     * @param data The html data
     * @param mimeType The mime type of the data
     * @param encoding The encoding of the data
     */
    @Override
    public void loadData(String data, final String mimeType, final String encoding) {
        final boolean isRightToLeft = getContext().getResources().getBoolean(R.bool.wp_is_right_to_left);
        // The HTML is first adapted for layout direction, then '#' is escaped, so the text added
        // by the preparation is also escaped.
        data = HtmlUtil.prepareHtml(getContext(), data, isRightToLeft);
        data = WebUtil.escapeHash(data);
        super.loadData(data, mimeType, encoding);
    }
}
