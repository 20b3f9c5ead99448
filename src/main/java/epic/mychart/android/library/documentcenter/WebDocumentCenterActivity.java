/*
 * Shows the document center web page inside the app and turns PDF links into in-app deep links.
 * When a link carries a dcsid query parameter, it builds a deep link to either the TIFF preview or
 * the attachment viewer and reports the link as handled. Downloads from the page are turned off.
 */
package epic.mychart.android.library.documentcenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.HashMap;
import java.util.Set;

/** An Activity for viewing web document center content in an in-app WebView */
public class WebDocumentCenterActivity extends JavaScriptWebViewActivity {
    @Override
    protected void readIntentExtras(Intent extras) {
        // Sets the title and loading view before startWebSession opens the "documentcenter"
        // workflow.
        buttonType = 1;
        pageTitle = BaseFeatureType.DOCUMENT_CENTER.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        startWebSession("documentcenter", null, true);
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }

    @Override
    protected boolean openPdfFragment(Uri uri) {
        Set<String> params = uri.getQueryParameterNames();

        String dcsid = uri.getQueryParameter("dcsid");
        String extension = uri.getQueryParameter("docExt");

        // Needs a non-null dcsid value; otherwise it returns false so the base class handles the
        // URI.
        if (dcsid != null && params.contains("dcsid")) {
            HashMap<String, String> deepLinkParameters = new HashMap<>();
            deepLinkParameters.put("dcsID", dcsid);

            // The extension is passed under the key "dcsExt", and only when it is non-empty.
            if (!StringUtilities.isEmpty(extension)) {
                deepLinkParameters.put("dcsExt", extension);
            }

            Context context = this;
            WebServer server = Session.getServer();
            // TIFF documents use the TIFF preview only when the server supports it
            boolean canHandleMultipleTiffViewer = ("tiff".equalsIgnoreCase(extension) || "tif".equalsIgnoreCase(extension)) && server != null && server.isTiffPreviewSupported();
            // For example, docExt "TIF" on a server with TIFF preview support goes to
            // "previewtiff". A "pdf" extension, or a TIFF when support or the server is missing,
            // goes to "attachment".
            String epicUrl = canHandleMultipleTiffViewer ? DeepLinkManager.buildEpicHttpUrl("previewtiff", deepLinkParameters) :
                    DeepLinkManager.buildEpicHttpUrl("attachment", deepLinkParameters);

            DeepLinkManager.handleDeepLink(context, epicUrl, null);

            return true;
        }

        return false;
    }

    @Override
    protected boolean allowsDownloads() {
        return false;
    }
}
