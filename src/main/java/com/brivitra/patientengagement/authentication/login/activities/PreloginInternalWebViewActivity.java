package com.brivitra.patientengagement.authentication.login.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A public activity for launching a WebView to load a URL inside.
 */
public class PreloginInternalWebViewActivity extends AppCompatActivity {

    public static String START_PASSCODE_KEY = "START_PASSCODE_KEY";
    public static String START_BIOMETRIC_KEY = "START_BIOMETRIC_KEY";

    private static final String URL_KEY = "URL_KEY";
    private static final String ALLOWED_HOSTS_KEY = "ALLOWED_HOSTS_KEY";
    private static final String IS_PRELOGIN_EXTENSIBILITY_KEY = "IS_PRELOGIN_EXTENSIBILITY_KEY";

    private WebView webView;
    private ActionBar actionBar;
    private View loadingView;
    private boolean finishAfterDialog;

    @Override
    public void onBackPressed() {
        // If we can navigate back, then navigate back.  Otherwise close the activity
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_login_prelogin_webview_activity);
        webView = findViewById(R.id.wp_webview);
        loadingView = findViewById(R.id.wp_loading_view);
        actionBar = getSupportActionBar();
        // getSupportActionBar may return null, and this line does not guard against that.
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wp_DefaultLoginBarTint)));
        getWindow().setStatusBarColor(getResources().getColor(R.color.wp_DefaultLoginStatusBarTint));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        /* Allow some mixed content when the site is viewed over https. */
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        /* Enable DOM storage (localStorage) */
        webSettings.setDomStorageEnabled(true);
        /* Ensure we have a fresh page every time when loading a URL inside a WebView. */
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        WebChromeClient chromeClient = createChromeClient();
        if (chromeClient != null) {
            webView.setWebChromeClient(chromeClient);
        }

        WebViewClient viewClient = createWebViewClient();
        if (viewClient != null) {
            webView.setWebViewClient(viewClient);
        }

        // Only downloads ending in .pdf get a response. The activity then offers the system
        // browser and closes once the dialog is answered.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                if (url.toLowerCase().endsWith(".pdf")) {
                    finishAfterDialog = true;
                    showOpenInBrowserDialog(url);
                }
            }
        });

        String url = getUrlFromIntent();
        if (StringUtils.isBlank(url)) {
            // No URL provided, so exit.
            finish();
        } else {
            loadingView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }
    }

    private void showLoadError() {
        final Toast toast = ToastUtil.makeToast(this, R.string.wp_generic_error, Toast.LENGTH_SHORT);
        toast.show();
        finish();
    }

    private String[] getAllowedHosts() {
        if (getIntent() == null) {
            return new String[0];
        }
        if (!getIntent().hasExtra(ALLOWED_HOSTS_KEY)) {
            return new String[0];
        }
        String[] allowedHosts = getIntent().getStringArrayExtra(ALLOWED_HOSTS_KEY);
        return allowedHosts != null ? allowedHosts : new String[0];
    }

    private String getUrlFromIntent() {
        if (getIntent() == null) {
            return null;
        }
        if (!getIntent().hasExtra(URL_KEY)) {
            return null;
        }
        return getIntent().getStringExtra(URL_KEY);
    }

    public static Intent createIntent(Context context, String url, String[] allowedHosts, boolean isPreloginExtensibilityScreen) {
        Intent intent = new Intent(context, PreloginInternalWebViewActivity.class);
        intent.putExtra(URL_KEY, url);
        // The target URL is always appended to the allowed hosts. For example, two given hosts
        // become a three-element array with the URL last.
        if(allowedHosts == null) {
            intent.putExtra(ALLOWED_HOSTS_KEY, new String[]{url});
        } else {
            String[] allowedHostsArr = new String[allowedHosts.length + 1];
            for (int i = 0; i <allowedHosts.length; i++) {
                allowedHostsArr[i] = allowedHosts[i];
            }
            allowedHostsArr[allowedHostsArr.length - 1] = url;
            intent.putExtra(ALLOWED_HOSTS_KEY, allowedHostsArr);
        }
        intent.putExtra(IS_PRELOGIN_EXTENSIBILITY_KEY, isPreloginExtensibilityScreen);
        return intent;
    }

    /**
     * A missing extra reads as false. Pages opened from this screen pass false, so only the first
     * screen gets extensibility handling.
     */
    private boolean isPreloginExtensibility() {
        if (getIntent() == null) {
            return false;
        }
        if (!getIntent().hasExtra(IS_PRELOGIN_EXTENSIBILITY_KEY)) {
            return false;
        }
        return getIntent().getBooleanExtra(IS_PRELOGIN_EXTENSIBILITY_KEY, false);
    }

    private void showOpenInBrowserDialog(final String url) {
        final AlertUtil.AlertDialogFragment gotoBrowserAlertDialog = AlertUtil.createAlert(this,
                null,
                null,
                getResources().getString(R.string.wp_login_web_gotobrowser, url),
                false);

        gotoBrowserAlertDialog.setNegativeButton(getResources().getString(R.string.wp_login_web_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finish if the dialog was shown for a download.

                if (finishAfterDialog) {
                    finish();
                }
            }
        });

        gotoBrowserAlertDialog.setPositiveButton(getResources().getString(R.string.wp_login_web_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = IntentUtil.createViewIntent(url);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(i);
                // Finish if the dialog was shown for a download.
                if (finishAfterDialog) {
                    finish();
                }
            }
        });
        gotoBrowserAlertDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * An extension of Android's WebViewClient with support for blocking navigation to external urls and providing options
     * for outside-app navigation.
     */
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // An unhandled enter key means the user is done inputting text, so hide the keyboard.

                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                    // Move focus to the next focusable element below.
                    webView.requestFocus(View.FOCUS_DOWN);
                }
                super.onUnhandledKeyEvent(view, event);
            }

            // A URL that is handled is stopped here so the WebView does not load it as well.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (handleUrlLoading(view, url)) {
                    view.stopLoading();
                    return true;
                }
                return false;
            }

        };
    }

    /**
     * Handles a URL before the WebView loads it. Returns true if the URL has been handled (the webview will not
     * try to load the URL) or false if not handled (WebView will try to load the URL).
     *
     * @param webView The webview loading the URL.
     * @param urlStr  The URL to load.
     * @return true if URL loading should not proceed and has been handled, false if loading should continue.
     */
    protected boolean handleUrlLoading(WebView webView, String urlStr) {
        Uri uri = Uri.parse(urlStr);
        if (uri != null) {
            final String scheme = uri.getScheme();

            if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                //check if url is in list of allowed urls
                if(isUrlAllowed(urlStr)) {
                    showOpenInBrowserDialog(urlStr);
                    return true;
                }
                if(isPreloginExtensibility()) {
                    startActivity(createIntent(this, urlStr, getAllowedHosts(), false));
                    return true;
                }
            } else if (scheme != null && scheme.equals("epicmychart")) {
                Intent result = new Intent();
                // If the user starts using one of these systems, then let the activity know it should start that screen.
                if (urlStr.equalsIgnoreCase("epicmychart://biologin")) {
                    result.putExtra(START_BIOMETRIC_KEY, true);
                } else if (urlStr.equalsIgnoreCase("epicmychart://passcode")) {
                    result.putExtra(START_PASSCODE_KEY, true);
                }
                setResult(RESULT_OK, result);
                finish();
                return true;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                try {
                    startActivity(intent);
                } catch(Exception e) {
                    // A plain ACTION_VIEW intent has no package set here, so this branch depends
                    // on intent.getPackage returning a value.
                    String packageName = intent.getPackage();
                    if (!StringUtils.isBlank(packageName)) {
                        showMissingAppDialog(packageName);
                    } else {
                        ToastUtil.makeTextToast(PreloginInternalWebViewActivity.this, getResources().getString(R.string.wp_login_failed_to_open_uri, urlStr), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        }

        return false;
    }

    protected boolean isUrlAllowed(String url) {
        List<String> allowedHosts = new ArrayList<String>(Arrays.asList(getAllowedHosts()));
        // If the URL is a txt file, bypass allowed hosts check.
        if (url.toLowerCase().endsWith(".txt")) {
            return true;
        } else {
            return WebUtil.isUrlInDomains(url, allowedHosts);
        }
    }


    private void showMissingAppDialog(final String packageName) {
        AlertUtil.AlertDialogFragment missingAppDialog = AlertUtil.createAlert(this,
                null,
                getResources().getString(R.string.wp_login_generic_missingapplicationtitle_noname),
                getResources().getString(R.string.wp_login_generic_missingapplication_noname),
                false);
        missingAppDialog.setNegativeButton(getResources().getString(R.string.wp_login_generic_missingapplication_no), null);
        missingAppDialog.setPositiveButton(getResources().getString(R.string.wp_login_generic_missingapplication_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store listing for the package that failed to launch.
                String marketUri = "market://details?id=" + packageName;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
            }
        });
        missingAppDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Describes additional handling for updating the AppCompatActivity user interface when the WebView loads.
     */
    protected WebChromeClient createChromeClient() {
        return new WebChromeClient() {

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                finish();
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);

                if (actionBar != null) {
                    actionBar.setHomeAsUpIndicator(new BitmapDrawable(getResources(), icon));
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The check below applies only below Android 6 (API level 23).
                /* Capture errors in any title, but we need to do something different to scan on Android 6+. */
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)") || title.equalsIgnoreCase("Service Unavailable"))) {
                    showLoadError();
                } else {
                    setTitle(title);
                }
            }
        };
    }
}
