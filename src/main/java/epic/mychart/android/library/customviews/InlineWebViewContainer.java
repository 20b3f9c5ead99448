package epic.mychart.android.library.customviews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import epic.mychart.android.library.custominterfaces.Action2;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A view which hosts an InlineWebView and allows for measurement.
 *
 */
public class InlineWebViewContainer extends RelativeLayout implements Action2 {
    private InlineWebView webView;
    private boolean finished;
    private ProgressBar progressBar;
    private Timer timeoutTimer;
    private boolean openExternally;
    private String organizationId;

    public InlineWebViewContainer(final Context context) {
        super(context);
        initWebView();
    }
    public InlineWebViewContainer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public InlineWebViewContainer(final Context context, final boolean openExternally) {
        super(context);
        this.openExternally = openExternally;
        initWebView();
    }

    public InlineWebViewContainer(final Context context, final boolean openExternally, final String organizationId) {
        super(context);
        this.openExternally = openExternally;
        this.organizationId = organizationId;
        initWebView();
    }

    /**
     * Displays the progress wheel
     */
    private void showProgress() {
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            progressBar.setLayoutParams(params);
            // Index 1 places the progress bar above the web view, which sits at index 0.
            this.addView(progressBar, 1);
        }
        // INVISIBLE keeps the web view measured and loading while hidden.
        webView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the webview and animates its alpha to 1
     */
    private void showWebView() {
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        // The 60dp placeholder height is replaced by wrap content so the view grows to fit the
        // page.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        webView.setLayoutParams(params);
        webView.animate().setDuration(400L).alpha(1);
    }

    /**
     * Hides the progress wheel
     */
    private void hideProgress() {
        webView.setVisibility(View.VISIBLE);

        if (progressBar != null) {
            this.removeView(progressBar);
            progressBar = null;
        }
    }

    /**
     * Initializes the web view.
     */
    private void initWebView() {
        // Fields set by the constructors must be assigned before this runs; the basic constructors
        // leave openExternally false and organizationId null.
        webView = new InlineWebView(getContext(), this, openExternally, organizationId);
        webView.setFocusable(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        int height = (int) ThemeUiUtil.dpToPx(getContext(), 60);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // Starts transparent and fades in through showWebView once content is ready.
        webView.setAlpha(0);
        this.addView(webView, 0);
    }

    /**
     * Starts the time out timer for the web view (in case it takes too long to load and the user should not wait).
     */
    private void startTimeout() {
        timeoutTimer = new Timer();
        // After 8 seconds the content is shown even if the images-loaded signal never arrived;
        // this only works when the context is an Activity.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final Context context = getContext();
                if (context instanceof Activity) {
                    ((Activity)context).runOnUiThread(() -> InlineWebViewContainer.this.onImagesLoaded());
                }
            }
        }, 8000L);
    }

    /**
     * Cancels the timeout
     */
    private void cancelTimeout() {
        if (timeoutTimer == null) {
            return;
        }
        timeoutTimer.cancel();
        timeoutTimer = null;
    }

    /**
     * Called when the html images are loaded, see {@link InlineWebView}, or when the timeout expires.
     * Adjusts the ui after the images are loaded.
     */
    @Override
    public void onImagesLoaded() {
        // Both the timeout and the page signal call this, so the guard makes the UI switch run
        // only once per load.
        if (finished) {
            return;
        }
        finished = true;
        cancelTimeout();
        hideProgress();
        showWebView();
    }

    /**
     * Loads the HTML data into the web view
     * @param htmlData The html data as a string
     */
    public void loadHtml(String htmlData) {
        // Each load resets finished and starts a new timeout so the next completion is handled.
        if (webView != null) {
            showProgress();
            finished = false;
            startTimeout();
            webView.loadData(htmlData, "text/html", null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // After content is shown, each layout pass calls the onscroll handler of every
        // scrollableDiv; the trailing 1 gives the script a plain result value.
        if (finished) {
            webView.evaluateJavascript("var scrollableDivs = document.getElementsByClassName('scrollableDiv');"
                    + "for (var i=0; i<scrollableDivs.length; i++) {scrollableDivs[i].onscroll();} 1;", null);
        }
    }
}
