/*
 * Displays an insurance ID card as HTML in a WebView, or a no-card message when the HTML is blank.
 * Its arguments carry a coverage id and optional HTML: onActivityCreated renders given HTML at
 * once, and otherwise asks CoverageService for the card and renders when the callback arrives.
 * onAttach requires a MyChartActivity host, which receives fetch errors. The instance is retained
 * across configuration changes. Link clicks inside the card are handled outside the WebView: tel
 * links go to the dialer and the rest go to a browser.
 */
package epic.mychart.android.library.insurance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;

import java.util.Locale;

/**
 * A fragment that shows the ID card for a Coverage.
 */
public class CoverageIdCardFragment extends Fragment {
    // Reference to MyChartActivity
    private MyChartActivity activity;

    private String htmlContent;

    /**
     * Runs either directly from onActivityCreated or from the fetch callback; in both cases the
     * loading container is hidden first, whatever the content.
     */
    private void renderIdCard() {
        if (getView() == null) {
            // The view might not be loaded yet
            return;
        }
        getView().findViewById(R.id.Loading_Container).setVisibility(View.GONE);

        // A blank card shows the no-card text and leaves the WebView hidden, as onCreateView left
        // it.
        if (StringUtils.isBlank(htmlContent)) {
            TextView noCard = getView().findViewById(R.id.wp_idCard_no_card);
            noCard.setVisibility(View.VISIBLE);
            return;
        }

        WebView webView = getView().findViewById(R.id.wp_idCard);
        webView.setVisibility(View.VISIBLE);
        configureWebView(webView);
    }

    /**
     * The callback stores the fetched HTML in htmlContent before rendering, so the retained
     * instance holds it; errors go to the host activity saved in onAttach.
     */
    private void loadIdCard(String coverageId) {
        CoverageService.fetchIdCard(coverageId, new CoverageService.IdCardCallback() {
            @Override
            public void onError(ServerResponse serverResponse) {
                activity.handleErrorResult(serverResponse, true);
            }

            @Override
            public void onSuccess(IdCardResponse idCardResponse) {
                htmlContent = idCardResponse.getHtmlContent();
                renderIdCard();
            }
        });
        
    }

    /**
     * Passes both values through the arguments Bundle so they are available whenever the fragment
     * is recreated; a null htmlContent means the card is fetched on creation.
     */
    public static CoverageIdCardFragment newInstance(String coverageId, String htmlContent) {
        CoverageIdCardFragment fragment = new CoverageIdCardFragment();
        Bundle args = new Bundle();
        args.putString("coverageId", coverageId);
        args.putString("htmlContent", htmlContent);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets up the WebView that will be rendering the HTML for the coverage id card. This
     * enables javascript, opens the dialer for tel links and opens other links outside
     * the WebView rather than loading them in it.
     * @param webView The WebView to configure.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Lower-casing with Locale.US also matches TEL: or Tel:, regardless of the device
                // locale.
                if (url.toLowerCase(Locale.US).startsWith("tel:")) {
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(activity, R.string.wp_generic_toast_nophoneavailable, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    WebUtil.openInBrowser(getActivity(), url);
                }

                return true; // We handled the URL -- do not try to load it in the webview
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);

        // loadData with a null encoding treats the string as URL-encoded, where a bare '#' ends
        // the content, so the HTML goes through WebUtil.escapeHash first.
        String encodedHtmlContent = WebUtil.escapeHash(htmlContent);
        webView.loadData(encodedHtmlContent, "text/html", null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null argument triggers a network fetch by coverageId; any other value, including an
        // empty string, is rendered directly (an empty one shows the no-card text).
        this.htmlContent = getArguments().getString("htmlContent");
        if (htmlContent == null) {
            String coverageId = getArguments().getString("coverageId");
            loadIdCard(coverageId);
        }
        else {
            renderIdCard();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a MyChartActivity because the fetch callback calls its
        // handleErrorResult and the dial-failure toast uses it as context.
        if (!(activity instanceof MyChartActivity)) {
            throw new ClassCastException("This fragment must be hosted in a MyChartActivity activity.");
        }
        this.activity = (MyChartActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Don't destroy this fragment to persist data between orientation changes
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_ins_coverage_id_card, container, false);

        // The WebView starts hidden and is made visible only by renderIdCard when there is HTML to
        // show.
        rootView.findViewById(R.id.wp_idCard).setVisibility(View.GONE);

        return rootView;
    }
}
