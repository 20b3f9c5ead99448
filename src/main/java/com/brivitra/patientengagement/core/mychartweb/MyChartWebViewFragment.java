/*
 * Hosts a WebView for a web page and controls how the page is reached, shown and left. The static
 * factories put web or direct-URL arguments, the title, the button style and the manager class
 * into the fragment's arguments bundle. onCreate rebuilds the manager and state from that bundle,
 * and onCreateView sets up the WebView and starts loading. With web args, startWebSession waits
 * for the shared web session and tries to reuse it; otherwise it requests a login token, whose
 * response may load the page, retry with other flags or send the user to the browser. Every
 * resolved URL goes through handleLoadedUrl, which lets the web view client classify it and then
 * picks a load, PDF view, deep link, block dialog or external app, while back presses, the toolbar
 * buttons and logout go through the page's JavaScript bridge before the component host is told to
 * finish.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IComponentHostPopup;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.android.gms.common.util.ArrayUtils;

import java.util.List;
import java.util.Set;

/**
 * Fragment which houses a WebView controlled by our MyChart client.
 *
 * Instances must be created with MyChartWebViewFragment.newInstance.
 */
public class MyChartWebViewFragment extends Fragment implements
        IComponentFragment,
        MyChartWebViewClient.Client,
        MyChartJavascriptInterface.Listener,
        ExternalJumpDialogFragment.Listener,
        FileUtil.FileChooserTypeSelectionListener,
        WebActivityListener {
    private static final String[] EPIC_HTTP_LINKS = new String[] {
            "epichttp://questionnaire/mychartquestionnaire/askfromseries",
            "epichttp://questionnaire/mychartquestionnaire/askfromcontact",
            "epichttp://questionnaire/mychartquestionnaire/askquestionnaire",
            "epichttp://medicalhistory",
            "epichttp://coveragedetails",
            "epichttp://insurance/coveragecard",
            "epichttp://insurance",
            "epichttp://app/implants",
            "epichttp://accountmanagement/sharemyrecord",
            "epichttp://continuingcare/viewlist",
            "epichttp://recordaccessed",
            "epichttp://authentication/oauth/review",
            "epichttp://app/immunization-details"
    };
    /**
     * Receives the fragment's lifecycle, load, error and navigation hooks. onCreate rebuilds it
     * from the class and state stored in the arguments and falls back to a plain
     * MyChartWebViewFragmentManager, so it is never null after onCreate.
     */
    MyChartWebViewFragmentManager webViewManager;
    /**
     * Bridge to page script, exposed to the page under the name "Android". It is created at most
     * once, by setupWebView or setWebArgs, and only when web args exist, so on direct-URL pages it
     * stays null and back presses fall back to WebView history.
     */
    MyChartJavascriptInterface javascriptInterface;
    /**
     * Arguments bundle identifiers.
     */
    private static final String KEY_WEBVIEW_ARGS = "MyChartWebViewFragment.KEY_WEBVIEW_ARGS";
    /**
     * Direct-URL args and web args are alternatives. Each factory stores only one of them, and the
     * code checks which one is non-null to choose the session path or the direct path.
     */
    private static final String KEY_DIRECTURL_ARGS = "MyChartWebViewFragment.KEY_DIRECTURL_ARGS";
    /**
     * The manager is stored as its Class plus a saved-state bundle, not as an object, so onCreate
     * can recreate it by reflection after the fragment is rebuilt.
     */
    private static final String KEY_MANAGER_CLASS = "MyChartWebViewFragment.KEY_MANAGER_CLASS";
    private static final String KEY_MANAGER_ARGS = "MyChartWebViewFragment.KEY_MANAGER_ARGS";
    private static final String KEY_TITLE = "MyChartWebViewFragment.KEY_TITLE";
    private static final String KEY_HIDE_BUTTON = "MyChartWebViewFragment.KEY_HIDE_BUTTON";
    /**
     * Stored as the ButtonStyle int value; a missing key reads as 0, which maps to NONE.
     */
    private static final String KEY_BUTTON_STYLE = "MyChartWebViewFragment.KEY_BUTTON_STYLE";
    /**
     * onCreate compares this against the names of the intent's query parameters, not against a key
     * in the arguments.
     */
    private static final String KEY_LAUNCH_H2G_FROM_LOCAL_ORG = "MyChartWebViewFragment.KEY_LAUNCH_H2G_FROM_LOCAL_ORG";
    /**
     * Key for the instance-state copy of closeOnResume.
     */
    private static final String KEY_CLOSE_ON_RESUME = "KEY_CLOSE_ON_RESUME";

    // flags if this should be updated when we exit
    private static final String KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED =
            "MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED";

    // Generic link passed in the arguments
    private static final String KEY_GENERIC_LINK = "KEY_GENERIC_LINK";

    private WebView webView;
    private MyChartWebViewClient webViewClient;
    private MyChartWebChromeClient webChromeClient;
    private MyChartWebArgs webArgs;
    private DirectUrlArgs directUrlArgs;
    /**
     * Starts as an empty, non-external info. onCreate may replace it from the web args or the
     * intent, and puts this default back when the result is null, so getOrganizationInfo never
     * returns null.
     */
    private PEOrganizationInfo organizationInfo = new PEOrganizationInfo("", "", "", 0, false);
    /**
     * The last URL passed to handleLoadedUrl. Later loads, the base of the logout link and the
     * cookie cleanup on detach all come from it.
     */
    private String currentUrl;
    /**
     * The close or finish-later menu item; null for ButtonStyle.NONE and before the menu exists.
     */
    private MenuItem closeMenuItem;
    private View loadingView;
    private LinearLayout orgInfoView;
    private ImageView orgIcon;
    private TextView orgNameView;
    /**
     * Reloads the WebView when the manager's refresh broadcast arrives. It is registered once in
     * onCreate and unregistered in onDetach.
     */
    private BroadcastReceiver reloadReceiver;
    /**
     * True while a login redirect page is expected after the URL of a reused session is loaded;
     * onLoginRedirect then requests a new token instead of reporting a server error. A page
     * commit, a finished load of currentUrl or a new token request clears it.
     */
    private boolean pendingLoginRedirect;
    /**
     * Set when a page is handed to the browser. onResume then finishes the component, and
     * onCreateView skips loading, so a recreated fragment does not load the page again.
     */
    private boolean closeOnResume;
    /**
     * Whether the close or finish-later item is hidden; it is saved with the instance state.
     */
    private boolean hideButton;

    // set once the fragment starts closing
    private boolean closing;
    /**
     * Read from the arguments in onCreateView. When true, onLogout resets the reference held by
     * the MyChartRef component API before closing.
     */
    private boolean shouldRefreshFeed;

    /**
     * Set to false when loadExternalUrl starts a load and to true when the first page commits.
     * While false, a declined or confirmed external-app jump also finishes the component.
     */
    private boolean isExternalNavigation;
    /**
     * Callback for the most recent startWebSession; each new session replaces it.
     */
    private WebSessionManager.IWebSessionEventListener sessionEventListener;
    /**
     * The last flag reported by onBlobLoaded, read through isFlagged; false until the first
     * report.
     */
    private boolean stateFlag = false;

    /**
     * Posts to the UI thread, so the title can be set from any calling thread. A blank title falls
     * back to the title stored in the arguments, which setPageTitle keeps current; a null
     * arguments bundle leaves the title unchanged.
     */
    @Override
    public void setWebViewTitle(final String title) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!StringUtils.isBlank(title)) {
                    applyTitle(title);
                } else {
                    Bundle bundle = getArguments();
                    if (bundle != null) {
                        applyTitle(bundle.getString(KEY_TITLE));
                    }
                }
            }
        });
    }

    /**
     * Always returns true. The back action runs asynchronously through handleBackPress, which
     * finishes the component itself when neither the page nor the history uses the back press.
     */
    @Override
    public boolean handleBackPressed() {
        // Try to trigger the mobile back event.
        handleBackPress();

        // Let the activity know not to handle the back press.
        return true;
    }

    @Override
    public void startDownload(FileDownloadArgs downloadArgs) {
        // Downloads are only started after the user confirms the external jump dialog; onConfirmed
        // then calls enqueueDownload.
        showExternalJumpDialog(ExternalJumpDialogFragment.Action.DOWNLOAD_FILE, null, downloadArgs);
    }

    /**
     * Takes the user context from the web args, or else from the direct-URL args. Without either,
     * or once the fragment is detached, nothing is queued. The request built from the download
     * args goes to the system DownloadManager, and the toast is shown only when that service is
     * available.
     */
    private void enqueueDownload(FileDownloadArgs downloadArgs) {
        UserContext userContext = null;
        if (webArgs != null) {
            userContext = webArgs.getUserContext();
        } else if (directUrlArgs != null) {
            userContext = directUrlArgs.getUserContext();
        }

        if (userContext == null || getContext() == null) {
            return;
        }

        DownloadManager.Request request = downloadArgs.buildRequest(getContext(), userContext);
        DownloadManager manager = (DownloadManager) getContext().getSystemService(
                Context.DOWNLOAD_SERVICE);
        if (manager != null) {
            manager.enqueue(request);
            Toast.makeText(
                    getActivity(),
                    getString(R.string.wp_core_mychartweb_download_toast),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void openExternalApp (Uri uri) {
        launchExternalApp(uri);
    }

    /**
     * File chooser results arrive here because onFileChooserTypeSelected uses the FileChooserType
     * value as the request code. A code that maps to no type, or any result other than RESULT_OK,
     * resets the chooser instead; for example, backing out of the camera gives RESULT_CANCELED and
     * therefore a reset.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (webChromeClient == null) {
            return;
        }

        FileChooserType type = FileChooserType.fromValue(requestCode);

        if (type != null && resultCode == Activity.RESULT_OK) {
            webChromeClient.handleFileChooserResult(type, data);
        } else {
            webChromeClient.resetFileChooser();
        }
    }

    /**
     * Interface for callback from asynchronous action
     * @param <T> The return value from the asynchronous action
     */
    public interface OnAsyncActionCompleteListener<T> {
        /**
         * Called with the result. prepareForExit passes null as its Void result, and
         * evaluateScript passes the value returned by the script.
         */
        void onComplete(T result);
    }

    /**
     * Plain token request with neither flag set; used for the first attempt and as the fallback
     * after failures.
     */
    private void requestLoginToken() {
        fetchLoginToken(false, false);
    }

    /**
     * Passes the launch-outside-app flag from the URL service into the token request as
     * isExternal.
     */
    private void requestLoginTokenWithFlag(boolean isExternal) {
        fetchLoginToken(false, isExternal);
    }

    /**
     * Requests a login token and acts on the redirect. When the response says to launch outside
     * the app and the manager allows navigation, the call retries once: an external organization
     * retries with forceExternalURL, any other with isExternal, and a second outside-app answer
     * goes to confirmOpenInBrowser. Example: a local organization gets an outside-app answer for
     * (false, false), retries with (false, true), gets the same answer again and asks to open the
     * browser. An SSO-post outside-app answer instead shows a not-supported toast and finishes.
     */
    private void fetchLoginToken(boolean forceExternalURL, boolean isExternal) {
        webViewManager.onFragmentPause(this);
        // Without web args there is nothing to authenticate, so only the manager's onFragmentPause
        // call runs.
        if (webArgs == null) {
            return;
        }
        webViewManager.showFragmentContent(this);
        // A fresh token is being fetched, so a login redirect is no longer expected.
        pendingLoginRedirect = false;
        // When the service is null, no request is made and no callback runs.
        IWebService<GetLoginTokenResponse> service = WebSessionWebServiceAPIHelper.buildLoginTokenService(webArgs, getOrganizationInfo(), forceExternalURL, isExternal);

        if (service != null) {
            service.setCompleteListener(new OnWebServiceCompleteListener<GetLoginTokenResponse>() {
                @Override
                public void onWebServiceComplete(GetLoginTokenResponse getLoginTokenResponse) {
                    // The fragment may have been detached while the request ran; in that case the
                    // response is dropped.
                    if (getContext() == null) {
                        return;
                    }
                    if (getLoginTokenResponse.isLaunchOutsideApp() && webViewManager.allowsNavigation()) {
                        // For external organizations, retry with the external URL forced
                        if (getOrganizationInfo() != null && getOrganizationInfo().isExternal() && !forceExternalURL) {
                            fetchLoginToken(true, false);
                        } else {
                            webViewManager.refreshFragment(MyChartWebViewFragment.this);
                            if (getLoginTokenResponse.isSsoPost()) {
                                ToastUtil.create(getContext(), R.string.wp_webview_not_supported, Toast.LENGTH_SHORT).show();
                                if (getComponentHost() != null) {
                                    getComponentHost().finishComponent(getId());
                                }
                            } else if (getActivity() != null) {
                                if (forceExternalURL || isExternal) {
                                    confirmOpenInBrowser(getLoginTokenResponse.getRedirectUrl());
                                } else {
                                    fetchLoginToken(false, true);
                                }
                            }
                        }
                    } else {
                        // Any response that is not sent outside the app is loaded in place,
                        // together with its allowed hosts and its SSO post data.
                        webViewManager.refreshFragment(MyChartWebViewFragment.this);
                        handleLoadedUrl(getLoginTokenResponse.getRedirectUrl(), getLoginTokenResponse.getAllowedHosts(),
                                        getLoginTokenResponse.isSsoPost(), getLoginTokenResponse.getSsoQuery());
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    // Every failure of the token request goes through showError, which stays
                    // silent once the fragment is closing.
                    webViewManager.refreshFragment(MyChartWebViewFragment.this);
                    showError();
                }
            }).run();
        }
    }

    /**
     * Gets the ButtonStyle described in the arguments.
     */
    private ButtonStyle getButtonStyle() {
        // Reads the style stored by the factories. A missing bundle or key gives NONE, and a
        // stored value other than 0, 1 or 2 gives null.
        if (getArguments() == null) {
            return ButtonStyle.NONE;
        } else {
            return ButtonStyle.fromValue(getArguments().getInt(KEY_BUTTON_STYLE));
        }
    }

    /**
     * Gets the hosting component which owns this fragment.
     */
    private IComponentHost getComponentHost() {
        // A parent fragment that is a host takes priority over the activity, so a nested fragment
        // reports to its direct container. When null is returned, title, progress and finish
        // requests are dropped.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost)getParentFragment();
        } else if (getActivity() instanceof IComponentHost) {
            return (IComponentHost)getActivity();
        } else {
            return null;
        }
    }

    /**
     * Stores the manager by class and saved state so onCreate can rebuild it. A null manager
     * stores neither key, and onCreate then uses the default manager. The bundle it was given is
     * returned.
     */
    private static Bundle populateArguments(Bundle bundle,
                                     MyChartWebViewFragmentManager webViewManager,
                                     String title, ButtonStyle buttonStyle, boolean shouldRefresh) {
        if (webViewManager != null) {
            bundle.putSerializable(KEY_MANAGER_CLASS, webViewManager.getClass());
            bundle.putBundle(KEY_MANAGER_ARGS, webViewManager.getSavedState());
        }
        bundle.putString(KEY_TITLE, title);
        bundle.putInt(KEY_BUTTON_STYLE, buttonStyle.getValue());
        bundle.putBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED, shouldRefresh);

        return bundle;
    }

    /**
     * Uses the default manager, no title and a close button.
     */
    public static MyChartWebViewFragment newDirectUrlInstance(DirectUrlArgs args) {
        return newDirectUrlInstanceFull(args, null, null, ButtonStyle.CLOSE);
    }

    /**
     * Direct-URL fragments never refresh the alerts and homepage feed on exit.
     */
    public static MyChartWebViewFragment newDirectUrlInstanceFull(DirectUrlArgs args,
                                                                  MyChartWebViewFragmentManager webViewManager,
                                                                  String title,
                                                                  ButtonStyle buttonStyle) {
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_DIRECTURL_ARGS, args);
        populateArguments(arguments, webViewManager, title, buttonStyle, false);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Creates a new instance of the WebViewFragment.
     * @param webArgs Arguments describing the desired webpage destination
     * @param webViewManager The manager of this webview. Provides additional controls used when
     *                       the webview closes.
     */
    public static MyChartWebViewFragment newInstance(MyChartWebArgs webArgs,
                                                     MyChartWebViewFragmentManager webViewManager,
                                                     String title,
                                                     ButtonStyle buttonStyle) {
        // Same as newInstanceFull, with the feed refresh turned off.
        return newInstanceFull(webArgs, webViewManager, title, buttonStyle, false);
    }

    /**
     * Creates a new instance of the WebViewFragment.
     * @param webArgs Arguments describing the desired webpage destination
     * @param webViewManager The manager of this webview. Provides additional controls used when
     *                       the webview closes.
     */
    public static MyChartWebViewFragment newInstanceFull(MyChartWebArgs webArgs,
                                                         MyChartWebViewFragmentManager webViewManager,
                                                         String title, ButtonStyle buttonStyle,
                                                         boolean shouldRefreshAlertsAndHomepageFeed) {
        // Create a new fragment with the specified arguments.
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_WEBVIEW_ARGS, webArgs);
        populateArguments(arguments, webViewManager, title, buttonStyle, shouldRefreshAlertsAndHomepageFeed);
        fragment.setArguments(arguments);
        return fragment;
    }

    //region Open In Browser
    private void openInBrowser(String url) {
        // Records an audit entry only when the application API has a patient context, then opens
        // the URL outside the app. closeOnResume makes onResume finish the component when the user
        // returns, and it also stops the dismiss listener in confirmOpenInBrowser from finishing
        // the component first.
        IApplicationComponentAPI applicationAPI =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        if (applicationAPI != null && applicationAPI.getPatientContext() != null) {
            AuditUtil.submitEntry(AuditUtil.createEntry(AuditUtil.E1MEntryType.ACTIVITY_OPENED_IN_BROWSER));
        }

        WebUtil.openInBrowser(getActivity(), url);
        closeOnResume = true;
    }

    private void confirmOpenInBrowser(final String url) {
        // Yes opens the browser and No finishes the component. Any dismissal that did not lead to
        // the browser also finishes it. When showBrowserChoiceDialog skips the dialog, only the
        // yes action runs.
        MyChartWebViewFragment.showBrowserChoiceDialog(getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Positive button (yes)
                openInBrowser(url);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {//Negative button (no)
                if (getComponentHost() != null) {
                    getComponentHost().finishComponent(getId());
                }
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getComponentHost() != null && !closeOnResume) {
                    getComponentHost().finishComponent(getId());
                }
            }
        });
    }

    /**
     * Asks the user whether to open the feature in the browser. The confirm action runs directly if the user chose
     * to always launch or if accessibility is not enabled.
     * @param context - The context to build the dialog.
     * @param onConfirm - The action which will be executed if the user dismisses the dialog with a positive action.
     * @param onCancel - The action which will be executed if the user dismisses the dialog with a negative action
     * @param onDismissed The action which will be executed when the dialog is dismissed
     */
    public static void showBrowserChoiceDialog(final Context context, final DialogInterface.OnClickListener onConfirm, final DialogInterface.OnClickListener onCancel, final DialogInterface.OnDismissListener onDismissed) {
        // Without a context nothing happens and none of the callbacks run.
        if (context == null) {
            return;
        }

        SharedPreferences preferences =
                context.getSharedPreferences("MyChartWebViewFragment.Preferences", Context.MODE_PRIVATE);

        // The dialog is skipped, and onConfirm is called with a null dialog and 0, when
        // always-launch was saved or accessibility is off, so onConfirm must not depend on its
        // dialog argument. The dialog therefore appears only when accessibility is enabled and
        // always-launch has not been chosen.
        if ((preferences.contains("MyChartWebViewFragment.Preferences_Always_Launch") &&
                preferences.getBoolean("MyChartWebViewFragment.Preferences_Always_Launch", false)) ||
                !AccessibilityUtil.isAccessibilityEnabled(context)) {
            onConfirm.onClick(null, 0);
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog
                    .setTitle(R.string.wp_mychart_feature_to_browser_title)
                    .setMessage(R.string.wp_mychart_feature_to_browser_message)
                    .setPositiveButton(R.string.wp_mychart_feature_to_browser_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onConfirm.onClick(dialog, which);
                        }
                    })
                    .setNeutralButton(R.string.wp_mychart_feature_to_browser_yes_always, new DialogInterface.OnClickListener() {
                        @SuppressLint("ApplySharedPref")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (context == null) {
                                return;
                            }

                            SharedPreferences.Editor editor =
                                    context.getSharedPreferences("MyChartWebViewFragment.Preferences", Context.MODE_PRIVATE).edit();
                            editor.putBoolean("MyChartWebViewFragment.Preferences_Always_Launch", true);
                            // commit writes synchronously, so the choice is stored before
                            // onConfirm runs.
                            editor.commit();

                            onConfirm.onClick(dialog, which);
                        }
                    })
                    .setNegativeButton(R.string.wp_mychart_feature_to_browser_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel.onClick(dialog, which);
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Also runs after any of the buttons, because a button click dismisses
                            // an AlertDialog.
                            onDismissed.onDismiss(dialog);
                        }
                    });

            AlertDialog dialog = alertDialog.create();
            dialog.show();
        }
    }

    //endregion Open In Browser

    // region Launch External App

    /**
     * Launches the specified URI in an external application.
     */
    private void launchExternalApp(Uri uri) {
        // Opens the URI with ACTION_VIEW in a new task and grants the receiving app read and write
        // access to it. If no app can handle it, or the start fails, a toast tells the user. A
        // null URI or a detached fragment does nothing.
        if (uri != null && getActivity() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            try {
                getActivity().startActivity(intent);
            } catch (Exception e) {
                if (getActivity() != null) {
                    // Just in case the activity disappeared while we were launching
                    Toast.makeText(getActivity(), R.string.wp_generic_missingapplicationbrowser,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows the specific dialog requested based on what action the user commits to doing.
     * @param action define what action the dialog is asking if they want to continue on with.
     * @param uri The uri of the app to launch (only needed for LAUNCH_APP, null otherwise)
     * @param fileDownloadArgs The arguments for the file to download (only needed for DOWNLOAD_FILE, null otherwise).
     */
    private void showExternalJumpDialog(ExternalJumpDialogFragment.Action action, Uri uri, FileDownloadArgs fileDownloadArgs) {
        // Nothing to do without a fragment manager
        if (getFragmentManager() == null) return;
        // The dialog targets this fragment with request code 0, which lets its answer reach
        // onConfirmed or onDeclined here.
        ExternalJumpDialogFragment dialog = ExternalJumpDialogFragment.newInstance(action, uri, fileDownloadArgs);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Called after the user accepts the jump. Launching an app finishes the component only when no
     * page has committed since loadExternalUrl last started a load. Downloads never close it.
     */
    @Override
    public void onConfirmed(ExternalJumpDialogFragment.Action action, Uri uri, FileDownloadArgs fileDownloadArgs) {
        switch (action) {
            case LAUNCH_APP:
                launchExternalApp(uri);
                if (!isExternalNavigation && getComponentHost() != null) {
                    getComponentHost().finishComponent(getId());
                }
                break;
            case DOWNLOAD_FILE:
                enqueueDownload(fileDownloadArgs);
                break;
        }
    }

    /**
     * Same rule as a confirmed launch: declining finishes the component only before any page has
     * committed.
     */
    @Override
    public void onDeclined(Uri uri) {
        if (!isExternalNavigation && getComponentHost() != null) {
            getComponentHost().finishComponent(getId());
        }
    }
    // endregion Launch External App


    public MyChartWebArgs getWebArgs() {
        return this.webArgs;
    }

    /**
     * Sets the web arguments and starts a new web session with them.
     */
    public void setWebArgs(MyChartWebArgs webArgs) {
        // Replaces the args, adds the JavaScript bridge if it is still missing, refreshes the
        // organization banner and starts a new session, which ends the previous one. It uses
        // webView and orgInfoView, so it must be called after onCreateView.
        this.webArgs = webArgs;
        if (getContext() != null && javascriptInterface == null) {
            javascriptInterface = new MyChartJavascriptInterface(getActivity(), webView, this);
            webView.addJavascriptInterface(javascriptInterface, "Android");
        }
        updateOrgInfo();
        startWebSession();
    }

    // region Handle Loaded Url
    /**
     * Decides the appropriate action to take when we have loaded some base url.
     */
    private void handleLoadedUrl(String url, List<String> allowedWebsites, boolean isSSOPostService, String ssoPostQuery) {
        // Routes a resolved URL, and a blank URL counts as an error. currentUrl is set before
        // classification, so loadExternalUrl and the later cookie cleanup use this URL even when
        // it is blocked or handed out.
        if (StringUtils.isBlank(url)) {
            showError();
            return;
        }

        currentUrl = url;
        Uri uri = Uri.parse(url);

        if (webViewClient == null || uri == null) {
            return;
        }

        // Set allowed websites
        if (uri.getHost() != null && webArgs != null) {
            // The host is pinned only on the session path; on the direct path, setupWebView pinned
            // it from the direct-URL extra.
            webViewClient.setHost(uri.getHost());
        }
        // A null list keeps the allow list the client already has.
        if (allowedWebsites != null) {
            webViewClient.setAllowedWebsites(allowedWebsites);
        }

        // Do different things with this URI depending on the content
        switch (webViewClient.classifyDestination(uri)) {
            // A PDF the client allows opens in a PdfFragment workflow. A disallowed PDF goes to an
            // external app like any other app link, and a disallowed website only gets the launch
            // confirmation dialog.
            case MyChartWebsite:
                loadExternalUrl(uri, true, isSSOPostService, ssoPostQuery);
                break;
            case AllowedPdf:
                openPdf(uri);
                break;
            case DisallowedWebsite:
                blockUrl(uri);
                break;
            case OtherAllowedWebsite:
                loadExternalUrl(uri, false, isSSOPostService, ssoPostQuery);
                break;
            case EpicHttp:
                handleEpicHttp(uri);
                break;
            case Error:
                showError();
                break;
            case LoginRedirect:
                onLoginRedirect();
                break;
            case DisallowedPdf: // No break. Handle the same way as external app
            case ExternalApp:
                openExternalApp(uri);
                break;
        }
    }

    /**
     * Initializes and loads a new MyChart web session.
     */
    private void startWebSession() {
        // Needs web args and a context. Without a network it shows an alert whose OK button and
        // dismissal both finish the component, and the method stops there.
        if (webArgs == null || getContext() == null) {
            return;
        }

        webViewManager.showFragmentContent(this);

        // No network connectivity: show an alert and close once it is dismissed
        if (!WebUtil.isNetworkAvailable(getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.wp_generic_networkerrortitle)
                    .setMessage(R.string.wp_generic_networkerror)
                    .setPositiveButton(R.string.wp_generic_ok, (dialogInterface, i) -> {
                        if (getComponentHost() != null) {
                            getComponentHost().finishComponent(getId());
                        }
                    })
                    .setOnDismissListener(dialogInterface -> {
                        if (getComponentHost() != null) {
                            getComponentHost().finishComponent(getId());
                        }
                    });
            AlertDialog dialog = builder.create();
            // Showing can fail if the window is gone. The dialog is then cancelled, and the method
            // still returns without starting a session.
            try {
                dialog.show();
            } catch (Exception ex) {
                dialog.cancel();
            }
            return;
        }

        // The old session ends and a context change for this user and patient is queued before
        // waiting for the session.
        WebSessionManager.endSession();
        WebSessionManager.queueContextChange(getActivity(), webArgs.getUserContext(), webArgs.getPatientContext());

        sessionEventListener = new WebSessionManager.IWebSessionEventListener() {
            @Override
            public void onComplete(boolean reuseSession) {
                // Reuse the session if possible, otherwise fall back to requesting a login token
                if (!(reuseSession && WebSessionManager.canReuseSession(webArgs.getUserContext(), webArgs.getPatientContext(), getOrganizationInfo().isExternal()))) {
                    requestLoginToken();
                } else {
                    // With a reusable session, the URL service supplies the target page directly,
                    // without a new token.
                    IWebService<GetMyChartUrlResponse> myChartUrlService =
                            WebSessionWebServiceAPIHelper.createMyChartUrlService(webArgs);

                    if (myChartUrlService != null) {
                        myChartUrlService.setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>() {
                            @Override
                            public void onWebServiceComplete(GetMyChartUrlResponse myChartUrlResponse) {
                                webViewManager.refreshFragment(MyChartWebViewFragment.this);

                                // Continue on to the next page
                                if (StringUtils.isBlank(myChartUrlResponse.getRedirectUrl()) || myChartUrlResponse.isLaunchOutsideApp()) {
                                    // A blank redirect or an outside-app answer falls back to a
                                    // token request, passing the outside-app flag as isExternal.
                                    requestLoginTokenWithFlag(myChartUrlResponse.isLaunchOutsideApp());
                                } else {
                                    // Loading the URL of a reused session may end on a login
                                    // redirect page. Marking the redirect as pending makes
                                    // onLoginRedirect answer with a token request instead of a
                                    // server error.
                                    pendingLoginRedirect = true;
                                    handleLoadedUrl(myChartUrlResponse.getRedirectUrl(), myChartUrlResponse.getAllowedHosts(), false, "");
                                }
                            }
                        }).setErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException e) {
                                // A failed URL request falls back to a login token rather than
                                // showing an error.
                                requestLoginToken();
                            }
                        }).run();
                    } else {
                        // A null service also falls back to the token path.
                        requestLoginToken();
                    }
                }
            }
        };

        // Will asynchronously trigger the callback once the session is ready or timed out
        WebSessionManager.waitForSessionWithTimeout(sessionEventListener);
    }



    /**
     * Performs client-side operations when the webView reaches an OAuth Login Redirect page.
     */
    @Override
    public void onLoginRedirect() {
        // Check if we're expecting a login redirect.
        if (pendingLoginRedirect) {
            // Execute the login redirect process.
            requestLoginToken();
        } else {
            // Unexpected login redirect.
            webViewManager.onServerError(this);
        }
    }

    /**
     * Loads the url into the web view once the necessary session setup is completed.
     */
    private void loadExternalUrl(final Uri uri, boolean isMyChartUrl, final boolean isSSOPostService, final String ssoPostQuery) {

        // The manager decides first. When it returns true, nothing is loaded and
        // isExternalNavigation keeps its value.
        if (webViewManager.onUriIntercepted(this, uri, isMyChartUrl)) {
            // The manager handled the navigation.
            return;
        }

        // Stays false until onPageCommitted reports the first page of this load.
        isExternalNavigation = false;

        // Direct-URL pages load without waiting for a session and without the extra headers from
        // HttpHeaderFieldsManager.
        if (webArgs == null) {
            // We are on the direct-url path; do not use WebArgs
            webView.loadUrl(currentUrl);
            return;
        }

        webViewManager.showFragmentContent(this);

        // Loads only once the shared session is ready or the wait has timed out. currentUrl is
        // read when the callback runs, not when this method was called.
        WebSessionManager.waitForSessionWithTimeout(new WebSessionManager.IWebSessionEventListener() {
            @Override
            public void onComplete(boolean reuseSession) {
                webViewManager.refreshFragment(MyChartWebViewFragment.this);

                if (isSSOPostService) {
                    // An SSO service posts the query string as the body to currentUrl; getBytes
                    // uses the platform default charset. Any other load is a GET with the headers
                    // from HttpHeaderFieldsManager.
                    webView.postUrl(currentUrl, ssoPostQuery.getBytes());
                } else {
                    webView.loadUrl(currentUrl, HttpHeaderFieldsManager.getInstance().getHeaders());
                }
            }
        });
    }
    //endregion Handle Loaded Url

    /**
     * Sets options for the webview.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Needs an activity and a view. Each call builds new chrome and view clients, and the view
        // client also receives download events.
        if (getActivity() == null || webView == null) {
            return;
        }

        // Set the web client for direct navigation interception.
        webChromeClient = new MyChartWebChromeClient(this);
        webView.setWebChromeClient(webChromeClient);

        webViewClient = new MyChartWebViewClient(this);
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(webViewClient);

        // Use the settings object to configure the web client.
        WebSettings generalSettings = webView.getSettings();
        // JavaScript and DOM storage are enabled for page scripts and the bridge; mixed content
        // follows the compatibility mode.
        generalSettings.setJavaScriptEnabled(true);
        generalSettings.setBuiltInZoomControls(true);
        generalSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        generalSettings.setCacheMode(WebSettings.LOAD_DEFAULT);    // Use cache when available.
        generalSettings.setDomStorageEnabled(true);

        // Set up the javascript events.
        if (webArgs != null && getContext() != null && javascriptInterface == null) {
            // Only session pages get the bridge. The null check keeps setWebArgs and this method
            // from registering it twice.
            javascriptInterface = new MyChartJavascriptInterface(getActivity(), webView, this);
            webView.addJavascriptInterface(javascriptInterface, "Android");
        }

        // Direct-URL pages get their allow list up front, and the direct-URL extra, when present,
        // becomes the pinned host.
        if (directUrlArgs != null) {
            webViewClient.setAllowedWebsites(directUrlArgs.getHostList());

            if (directUrlArgs.getExtra() != null) {
                webViewClient.setHost(directUrlArgs.getExtra());
            }
        }

        updateOrgInfo();
    }

    /**
     * Invokes a mobile back event in the web content.
     */
    private void handleBackPress() {
        // Without the bridge, back walks the WebView history and finishes the component once the
        // history is empty. With the bridge, every query to the page is asynchronous, so the
        // fallbacks nest. A mobile back handler, a mobile back event, an open popup, a visible
        // previous step and a visible cancel-workflow control are tried in that order, and the
        // first one found is acted on. Only when none exists does back use the WebView history,
        // and with no history the user is logged out and the component closes.
        if (javascriptInterface == null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else if (getComponentHost() != null) {
                getComponentHost().finishComponent(getId());
            }
            return;
        }
        // Check if there is a mobile back handler.
        javascriptInterface.hasMobileBackHandler(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                if (value) {
                    javascriptInterface.invokeMobileBack();
                } else {
                    //check for mobile back event
                    javascriptInterface.hasMobileBackEvent(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean backEvent) {
                            if (backEvent) {
                                javascriptInterface.triggerMobileBack();
                            } else {
                                javascriptInterface.hasPopup(new ValueCallback<Boolean>() {
                                    @Override
                                    public void onReceiveValue(Boolean popup) {
                                        if (popup) {
                                            javascriptInterface.closeLightboxes();
                                        } else {
                                            javascriptInterface.hasVisiblePreviousStep(new ValueCallback<Boolean>() {
                                                @Override
                                                public void onReceiveValue(Boolean previousStep) {
                                                    if (previousStep) {
                                                        javascriptInterface.clickPreviousStep();
                                                    } else {
                                                        javascriptInterface.hasVisibleCancelWorkflow(new ValueCallback<Boolean>() {
                                                            @Override
                                                            public void onReceiveValue(Boolean cancelWorkflow) {
                                                                if (cancelWorkflow) {
                                                                    javascriptInterface.clickCancelWorkflow();
                                                                } else if (webView.canGoBack()) {
                                                                    webView.goBack();
                                                                } else {
                                                                    onLogout();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    private void prepareForExit(final OnAsyncActionCompleteListener<Void> listener) {
        if (webArgs != null && WebSessionManager.supportsDirectUrl(webArgs.getUserContext())) {
            listener.onComplete(null);
            return;
        }

        if (javascriptInterface == null || getActivity() == null || webArgs == null) {
            listener.onComplete(null);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    javascriptInterface.getLogoutLink(new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String logoutUrl) {
                            if (!StringUtils.isBlank(logoutUrl) && !StringUtils.isBlank(currentUrl)) {
                                Uri logoutUri = Uri.parse(currentUrl);
                                webView.loadUrl(logoutUri.getScheme() + "://" + logoutUri.getHost() + logoutUrl);
                            }
                            listener.onComplete(null);
                        }
                    });
                }
            });
        }
    }

    /**
     * Does nothing before the menu exists. For FINISH_LATER the item is shown only while the page
     * reports a continue-later button; for CLOSE it is always shown; NONE leaves it unchanged.
     */
    void updateCloseMenuItem() {
        if (closeMenuItem == null) {
            return;
        }
        ButtonStyle buttonStyle = getButtonStyle();
        if (buttonStyle == ButtonStyle.FINISH_LATER) {
            javascriptInterface.hasContinueLaterButton(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    hideButton = !value;
                    closeMenuItem.setVisible(!hideButton);
                }
            });
        } else if (buttonStyle == ButtonStyle.CLOSE) {
            hideButton = false;
            closeMenuItem.setVisible(true);
        }
    }

    //region Loading UI
    void showLoadingView() {
        // Both loading helpers do nothing before onCreateView has found the loading view.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    void hideLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Update the org info UI based on the current Org id.
     */
    private void updateOrgInfo() {
        // The organization banner appears only for an external organization on the session path
        // while the fragment is attached. Its icon loads asynchronously, and a failed load leaves
        // the icon unchanged. orgInfoView must already exist.
        if (getOrganizationInfo() == null || !getOrganizationInfo().isExternal() || getContext() == null || webArgs == null) {
            orgInfoView.setVisibility(View.GONE);
        } else {
            orgInfoView.setVisibility(View.VISIBLE);
            orgNameView.setText(getOrganizationInfo().getOrganizationName());

            ImageLoader.load(getContext(), getOrganizationInfo(), new IImageLoaderListener() {
                @Override
                public void onImageLoaded(BitmapDrawable image, IImageDataSource source) {
                    orgIcon.setImageDrawable(image);
                }

                @Override
                public void onLoadFailed(IImageDataSource source) {
                    // do nothing
                }
            });
        }
    }
    //endregion Loading UI

    /*
     * Intent Parsing Helper Methods
     */
    private boolean isGenericLinkAllowed(Bundle bundle){
        if (bundle.containsKey(KEY_GENERIC_LINK)){
            String genericURL = this.getArguments().getString(KEY_GENERIC_LINK);

            if (ArrayUtils.contains(EPIC_HTTP_LINKS, genericURL.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Serves the lifecycle onCreate method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the saved flags and web args first. The arguments supply web args only when
        // none were restored, and the organization info is taken from those args only in that
        // case.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            webArgs = savedInstanceState.getParcelable(KEY_WEBVIEW_ARGS);
            hideButton = savedInstanceState.getBoolean(KEY_HIDE_BUTTON);
            closeOnResume = savedInstanceState.getBoolean(KEY_CLOSE_ON_RESUME,false);
            shouldRefreshFeed = savedInstanceState.getBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED, false);
        } else {
            hideButton = false;
        }

        if (getArguments() != null) {
            if (getArguments().containsKey(KEY_MANAGER_CLASS)) {
                // The manager class is created by reflection, so it needs an accessible
                // no-argument constructor. On failure the stack trace is printed, and the default
                // manager is used further down.
                Class managerClass = (Class)getArguments().getSerializable(KEY_MANAGER_CLASS);

                if (managerClass != null) {
                    try {
                        webViewManager = (MyChartWebViewFragmentManager)managerClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The saved state restores the manager settings captured at creation or at the
                    // last setWebViewManager call.
                    if (webViewManager != null && getArguments().containsKey(KEY_MANAGER_ARGS)) {
                        webViewManager.setSavedState(getArguments().getBundle(KEY_MANAGER_ARGS));
                    }
                }
            }
            if (webArgs == null) {
                webArgs = getArguments().getParcelable(KEY_WEBVIEW_ARGS);
                if (webArgs != null) {
                    organizationInfo = webArgs.getOrganizationInfo();
                }
            }
            // Direct-URL args are always read from the arguments, whether or not the fragment was
            // restored.
            directUrlArgs = getArguments().getParcelable(KEY_DIRECTURL_ARGS);
        }

        Boolean launchingH2GFromLocalOrg = false;

        // The hosting activity's intent may carry query parameters. h2g_org_id makes the
        // organization an external one with that id, and a parameter named like
        // KEY_LAUNCH_H2G_FROM_LOCAL_ORG discards the organization, so the default non-external
        // info keeps the banner hidden.
        if (getActivity() != null && getActivity().getIntent() != null) {
            // try to find "queryparameters" key in the intent
            if (getActivity().getIntent().hasExtra("queryparameters")) {
                List<Parameter> parameters = getActivity().getIntent().getParcelableArrayListExtra("queryparameters");
                if (parameters != null) {
                    for (Parameter parameter : parameters) {

                        // Parse an organization ID which allows the fragment to show external icons.
                        if (parameter.getName().equalsIgnoreCase("h2g_org_id")) {
                            organizationInfo = new PEOrganizationInfo(parameter.getValue(), "", "", 0, true);
                        }

                        if (parameter.getName().equalsIgnoreCase(KEY_LAUNCH_H2G_FROM_LOCAL_ORG)) {
                            launchingH2GFromLocalOrg = true;
                        }
                    }
                }
            }
        }

        if (launchingH2GFromLocalOrg) {
            organizationInfo = null;
        }

        if (organizationInfo == null) {
            // Build a default organization-less info object
            organizationInfo = new PEOrganizationInfo("", "", "", 0, false);
        }

        // A generic link in the arguments is passed to the session as an epichttp parameter of the
        // web args.
        if (webArgs != null && getArguments() != null && getArguments().containsKey(KEY_GENERIC_LINK)){
            webArgs.addParameter(new Parameter("epichttp", getArguments().getString(KEY_GENERIC_LINK)));
        }

        if (webViewManager == null) {
            // Set default MyChartWebViewFragmentManager
            webViewManager = new MyChartWebViewFragmentManager();
        }

        // When the manager returns a null filter, no reload receiver is registered.
        IntentFilter reloadFilter = webViewManager.createRefreshFilter();

        if (reloadFilter != null && getContext() != null && reloadReceiver == null) {
            // Reloads the current page on every matching local broadcast.
            reloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    webView.reload();
                }
            };

            LocalBroadcastManager.getInstance(getContext()).registerReceiver(reloadReceiver, reloadFilter);
        }
    }

    /*
     * Other Lifecycle methods
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // shouldRefreshFeed is not saved here; onCreateView reads it again from the arguments each
        // time the view is created.
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_WEBVIEW_ARGS, webArgs);
        outState.putBoolean(KEY_HIDE_BUTTON, hideButton);
        outState.putBoolean(KEY_CLOSE_ON_RESUME, closeOnResume);
    }

    /**
     * Enables debugging of the web content in debuggable builds.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This setting applies to every WebView in the process, and it is only ever turned on
        // here.
        if (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Create a new instance of the MyChartWebViewFragment and loads up the current URL.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the fragment layout.
        View view = layoutInflater.inflate(R.layout.wp_mychart_webview_fragment, container, false);
        // Finds the views, applies the argument title and refresh flag, turns on the menu for any
        // button style except NONE, and starts either the session or the direct-URL load.
        webView = view.findViewById(R.id.wp_mychart_webview);

        // Block touches on the loading view.
        loadingView = view.findViewById(R.id.wp_mychart_loading);
        // Consuming every touch stops taps from reaching the page underneath while the loading
        // view is visible.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        orgInfoView = view.findViewById(R.id.wp_mychart_orgInfoView);
        orgIcon = view.findViewById(R.id.wp_mychart_orgIcon);
        orgNameView = view.findViewById(R.id.wp_mychart_orgName);

        Bundle bundle = getArguments();
        if (bundle != null) {
            shouldRefreshFeed = bundle.getBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED);
            // Check if this is a generic link and remove the shouldRefresh flag if so
            if (shouldRefreshFeed && isGenericLinkAllowed(bundle)) {
                shouldRefreshFeed = false;
            }
            // The title from the arguments is applied immediately. Page titles replace it later,
            // through setWebViewTitle or, without web args, through onPageLoaded.
            applyTitle(bundle.getString(KEY_TITLE));
        }

        if (getButtonStyle() != ButtonStyle.NONE) {
            // Show the close button if we need it
            setHasOptionsMenu(true);
        }
        // A fragment recreated after handing a page to the browser loads nothing; with web args,
        // onResume then closes it.
        if (!closeOnResume) {
            setupWebView();
            if (webArgs != null) {
                // Load the webpage for the specified URL
                startWebSession();
            } else if (directUrlArgs != null) {
                // Direct-URL pages skip the session and go straight to classification, with no SSO
                // post.
                handleLoadedUrl(directUrlArgs.getUrl(), directUrlArgs.getHostList(), false, null);
            }
        }

        // The manager's create hook runs after loading has started.
        webViewManager.onFragmentCreate(this);

        // Once laid out, listen for scrolling of the web view
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Since we're in a global layout listener, remove it to keep from re-running.
                ViewTreeObserver observer = webView.getViewTreeObserver();
                // Removing the listener here means the scroll listener is added only once, after
                // the first layout.
                observer.removeOnGlobalLayoutListener(this);

                // Notify the host once the page is scrolled down.
                observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {

                        IComponentHost componentHost = getComponentHost();
                        if (componentHost == null) {
                            return;
                        }
                        // Any downward scroll of the page hides the host's progress indicator;
                        // scrolling back to the top does not show it again.
                        if (webView.getScrollY() > 0) {
                            componentHost.setProgressVisible(false);
                        }
                    }
                });
            }
        });

        return view;
    }

    /**
     * Runs the manager's onFragmentDestroy hook on every pause. When the activity is finishing,
     * the page is replaced with about:blank instead of the WebView being paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        webViewManager.onFragmentDestroy(this);

        if (webView == null) {
            // Check for detached webView
            return;
        } else if (getActivity() != null && getActivity().isFinishing()) {
            webView.loadUrl("about:blank");
        } else {
            webView.onPause();
        }
    }

    /**
     * Resumes the WebView and runs the manager's onFragmentDetach hook. When a page was handed to
     * the browser on the session path, it refreshes the home page and finishes this component.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }

        webViewManager.onFragmentDetach(this);

        if (closeOnResume && webArgs != null) {
            IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homePageComponentAPI != null) {
                homePageComponentAPI.refreshHomePage(getContext());
            }
            if (getComponentHost() != null) {
                getComponentHost().finishComponent(getId());
            }
        }
    }

    /**
     * With web args, the shared session is reactivated. If the user context does not support
     * direct URLs, cookies outside the allow list are expired for the host of currentUrl;
     * otherwise the session is started again for the same user and patient. The view client's
     * timeout timer is cancelled and the reload receiver removed.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (this.webArgs != null) {
            WebSessionManager.reactivateSession();

            if (webArgs != null && !WebSessionManager.supportsDirectUrl(webArgs.getUserContext())) {
                clearNonAllowedCookies();
            } else if (this.webArgs != null) {
                WebSessionManager.startSession(getContext(), this.webArgs.getUserContext(), this.webArgs.getPatientContext());
            }
        }

        webViewManager.onFragmentStop(this);

        if (webViewClient != null) {
            webViewClient.cancelTimeoutTimer();
            webViewClient = null;
        }

        if (reloadReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }

        // webView is null from here on, and the null-checking public methods such as reloadPage
        // and evaluateScript do nothing.
        webView = null;
    }

    /**
     * Inflates only when the item is missing, so rebuilding the menu does not add a second copy. A
     * close item starts visible; a finish-later item starts hidden until updateCloseMenuItem finds
     * a continue-later button on the page.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        ButtonStyle buttonStyle = getButtonStyle();
        switch (buttonStyle) {
            case CLOSE:
                if (menu.findItem(R.id.wp_mychartweb_close) == null) {
                    menuInflater.inflate(R.menu.wp_mychart_close, menu);
                }
                closeMenuItem = menu.findItem(R.id.wp_mychartweb_close);
                hideButton = false;
                break;
            case FINISH_LATER:
                if (menu.findItem(R.id.wp_mychartweb_finishlater) == null) {
                    menuInflater.inflate(R.menu.wp_mychart_finishlater, menu);
                }
                closeMenuItem = menu.findItem(R.id.wp_mychartweb_finishlater);
                hideButton = true;
                break;
            case NONE:
            default:
                closeMenuItem = null;
                break;
        }

        if (closeMenuItem != null) {
            closeMenuItem.setVisible(!hideButton);
        }

        // Icons are tinted with the current theme each time the menu is built.
        IPETheme theme = ContextProvider.getTheme();
        UiUtil.tintMenuIcons(getContext(), menu, theme);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Hooks up the button click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Finish later and close both return true, so the host does not handle these items a
        // second time.
        if (menuItem.getItemId() == R.id.wp_mychartweb_finishlater) {
            handleFinishLater();
            return true;
        }

        if (menuItem.getItemId() == R.id.wp_mychartweb_close) {
            onLogout();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Pass off permission request results to FileUtil.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are forwarded to FileUtil, with the user context, only on the session path.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (webArgs != null) {
            // Handle the permission grant results.
            FileUtil.onRequestPermissionsResultFragment(requestCode, permissions, grantResults, this, webArgs.getUserContext());
        }
    }

    /**
     * Clicks the page's continue later button if it has one, otherwise closes the web view.
     */
    private void handleFinishLater() {
        // Without web args there is no bridge, so the component just finishes. Otherwise the
        // page's continue-later button is clicked when it exists, and the user is logged out when
        // it does not.
        if (webArgs == null) {
            if (getComponentHost() != null) {
                getComponentHost().finishComponent(getId());
            }
            return;
        } else {

            javascriptInterface.hasContinueLaterButton(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    if (value) {
                        javascriptInterface.clickContinueLater();
                    } else {
                        onLogout();
                    }
                }
            });
        }
    }


    /**
     * Call this method to set the title of this WebView.
     * @param title The new title for the (hosted) WebView
     */
    public void setPageTitle(String title) {
        // Storing the title in the arguments makes it the fallback for blank page titles and the
        // title applied again when the view is recreated.
        if (getArguments() != null) {
            getArguments().putString(KEY_TITLE, title);
        }
        applyTitle(title);
    }

    /**
     * Sets the title of this Fragment
     * @param title The new title
     */
    public void applyTitle(String title) {
        // A null title or a missing host leaves the host title unchanged; an empty string is still
        // applied.
        IComponentHost componentHost = getComponentHost();
        if (componentHost != null && title != null) {
            componentHost.setHostTitle(title);
        }
    }

    /**
     * Returns the allowed websites of the web view client
     */
    public Set<String> getAllowedHosts() {
        // Null before setupWebView and after onDetach.
        if (webViewClient != null) {
            return webViewClient.getAllowedWebsites();
        }
        return null;
    }

    /**
     * Expires the cookies of the current host that are not in the cookie allow list.
     */
    private void clearNonAllowedCookies() {
        // Determine the root domain to remove the cookies from.
        if (StringUtils.isBlank(currentUrl)) {
            return;
        }

        Uri uri = Uri.parse(currentUrl);
        String baseUri = uri.getScheme() + "://" + uri.getHost();

        if (StringUtils.isBlank(baseUri)) {
            // Do nothing if we don't have a host.
            return;
        }

        // Obtain the cookie allowed list from the CookieAllowListManager.
        Set<String> cookieAllowList = CookieAllowListManager.getInstance().getAllowedCookies();

        CookieManager cookieManager = CookieManager.getInstance();

        String cookieString = cookieManager.getCookie(baseUri);

        if (!StringUtils.isBlank(cookieString)) {
            // The cookie header is split on ';' and each pair on '='. For 'a=1; b=x=y' the keys
            // are 'a' and 'b'; a pair with no value, such as 'c=', splits into one element and is
            // left alone.
            String[] cookieArray = cookieString.split(";");

            // Remove all cookies that are not listed in the cookieAllowList from CookieManager.
            for (String cookie : cookieArray) {
                String[] cookieKeyValue = cookie.split("=");
                if (cookieKeyValue.length > 1) {
                    String key = cookieKeyValue[0].trim();
                    if (!cookieAllowList.contains(key)) {
                        // Setting the same name with an empty value and an expiry in the past
                        // makes the cookie expire.
                        cookieManager.setCookie(baseUri, key + "=; expires=Wed, 30 Dec 2015 23:59:59 GMT;");
                    }
                }
            }

            // Flush all changes to cookies.
            cookieManager.flush();
        }
    }

    /**
     * Deep links go to the manager, which decides where they lead.
     */
    @Override
    public void handleEpicHttp(Uri uri) {
        webViewManager.openDeepLink(this, uri);
    }

    /**
     * PDFs open as a new workflow in the host; without a host the request is dropped.
     */
    @Override
    public void openPdf(Uri uri) {
        IComponentHost componentHost = getComponentHost();
        if (componentHost != null) {
            PdfFragment pdfFragment = PdfFragment.createFromUri(uri, null, true);
            componentHost.navigateTo(pdfFragment, NavigationType.NEW_WORKFLOW);
        }
    }

    /**
     * Marks the fragment as closing so later load errors are not reported, and resets the
     * MyChartRef reference if a feed refresh was requested. It then visits the logout page and
     * finishes the component once prepareForExit completes. A detached fragment ignores the call.
     */
    @Override
    public void onLogout () {
        // Check if the activity has been destroyed
        if (getActivity() == null) {
            return;
        }
        this.closing = true;

        if (shouldRefreshFeed) {
            IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (myChartRefComponentAPI != null) {
                myChartRefComponentAPI.resetMyChartRef(getActivity());
            }
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prepareForExit(new OnAsyncActionCompleteListener<Void>() {
                    @Override
                    public void onComplete(Void result) {
                        // Close this component once the exit is prepared
                        if (getComponentHost() != null) {
                            getComponentHost().finishComponent(getId());
                        }
                    }
                });
            }
        });
    }


    @Override
    public void onPermissionsDenied() {
        // Let the javascript know the user denied the permission.
        if (webChromeClient != null) {
            webChromeClient.resetFileChooser();
        }
    }

    /**
     * Initializes the Application component API each time the web view reports that it is active.
     */
    @Override
    public void onWebViewActive() {
        IApplicationComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            myChartRefComponentAPI.initialize();
        }

    }

    /**
     * The first committed page marks navigation as under way, so later external-app jumps keep the
     * fragment open, and it ends any pending login redirect.
     */
    @Override
    public void onPageCommitted(String url) {
        this.isExternalNavigation = true;
        this.pendingLoginRedirect = false;
    }

    @Override
    public void onPageLoadStarted(String url) {
        // inform the page manager that a page started loading, pass on the URL
        webViewManager.onPageStarted(this, url);
    }

    /**
     * A pending login redirect also ends when currentUrl itself finishes loading, compared without
     * regard to case. Without web args, the page's own title becomes the host title, and the
     * manager's onFragmentRefresh hook runs after every load.
     */
    @Override
    public void onPageLoaded(String url) {
        if (pendingLoginRedirect && url.equalsIgnoreCase(currentUrl)) {
            pendingLoginRedirect = false;
        }

        if (webArgs == null && getComponentHost() != null) {
            // Without web args, use the page title as the navbar title.
            getComponentHost().setHostTitle(webView.getTitle());
        }

        // inform the page manager that contents were loaded
        webViewManager.onFragmentRefresh(this);
    }

    /**
     * A timed-out page is reported to the manager as a server error, even while the fragment is
     * closing.
     */
    @Override
    public void onPageTimeout() {
        webViewManager.onServerError(this);
    }

    /**
     * The chooser type's value serves as the request code, so onActivityResult can map the result
     * back. A null intent or a failed start leaves the chooser unchanged.
     */
    @Override
    public void onFileChooserTypeSelected(FileChooserType fileChooserType) {
        if (webChromeClient != null) {
            Intent intent = webChromeClient.createFileChooserIntent(fileChooserType);
            if (intent != null) {
                try {
                    startActivityForResult(intent, fileChooserType.getValue());
                } catch (Exception e) {
                    // Ignored
                }
            }
        }
    }

    @Override
    public void refreshContent() {
    }

    /**
     * A close request from the page follows the same logout path as the close button.
     */
    @Override
    public void onCloseRequested() {
        onLogout();
    }

    /**
     * Not reported once onLogout has set closing.
     */
    @Override
    public void showError() {
        if (!closing) {
            // inform the page manager that an error was detected on the loading page
            webViewManager.onServerError(this);
        }
    }

    /**
     * Load errors go to the manager's onFragmentResume hook, not to onServerError.
     */
    @Override
    public void showLoadError() {
        webViewManager.onFragmentResume(this);
    }

    /**
     * Sets the page manager for this page which controls navigation, refresh, and login events, and stores it in
     * the arguments.
     * @param manager The page manager which controls interaction with this webview
     */
    public void setWebViewManager(MyChartWebViewFragmentManager manager) {
        // The class and saved state are written into the arguments, so a recreated fragment
        // rebuilds an equivalent manager in onCreate. Without arguments, only the field changes.
        if (getArguments() != null) {
            getArguments().putSerializable(KEY_MANAGER_CLASS, manager.getClass());
            getArguments().putBundle(KEY_MANAGER_ARGS, manager.getSavedState());
        }

        this.webViewManager = manager;
    }

    /**
     * Gets the organization info
     */
    public PEOrganizationInfo getOrganizationInfo() {
        // Never null: the field starts with a default, and onCreate restores that default whenever
        // its sources give null.
        return organizationInfo;
    }

    /**
     * Exposes the current web view instance
     */
    public WebView getWebView() {
        // Null before onCreateView and after onDetach.
        return webView;
    }

    /**
     * Blocked URLs are not loaded; instead the user can open them through the launch-app
     * confirmation.
     */
    @Override
    public void blockUrl(Uri uri) {
        showExternalJumpDialog(ExternalJumpDialogFragment.Action.LAUNCH_APP, uri, null);
    }

    /**
     * Both page controls do nothing when there is no WebView.
     */
    public void reloadPage() {
        if (webView != null) {
            webView.reload();
        }
    }

    public void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    /**
     * Defines the action used by the Client to display a follow-up load in the webframe
     * @param uri The URI of the new destination to load
     */
    @Override
    public boolean loadUrl(Uri uri, boolean isMyChartUrl) {
        // Follow-up loads from the client are decided by the manager, and its result is returned
        // to the client unchanged.
        return webViewManager.onUriIntercepted(this, uri, isMyChartUrl);
    }

    /**
     * Returns the last value set by onBlobLoaded, or false if none has arrived.
     */
    public boolean isFlagged(){
        return stateFlag;
    }

    @Override
    public void onBlobLoaded(boolean isFlagged){
        stateFlag = isFlagged;
    }

    /**
     * Only a popup host reacts: disabling close dismisses the popup, and enabling it shows the
     * popup again. Other hosts ignore both calls.
     */
    @Override
    public void disableCloseButton(){
        if (getComponentHost() instanceof IComponentHostPopup) {
            ((IComponentHostPopup) getComponentHost()).dismiss();
        }
    }

    @Override
    public void enableCloseButton(){
        if (getComponentHost() instanceof IComponentHostPopup) {
            ((IComponentHostPopup) getComponentHost()).show();
        }
    }

    /**
     * Evaluates the script in the current page and passes its result to the listener, which may be
     * null. With no WebView nothing runs and the listener is never called.
     */
    public void evaluateScript(String script, OnAsyncActionCompleteListener<String> listener) {
        if (webView != null) {
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (listener != null) {
                        listener.onComplete(value);
                    }
                }
            });
        }
    }

    /**
     * Which toolbar action the fragment shows; the int value is what the arguments store.
     */
    public enum ButtonStyle {
        NONE(0),
        CLOSE(1),
        FINISH_LATER(2);

        private int _value;

        ButtonStyle(int value) {
            _value = value;
        }

        /**
         * Maps stored ints back: 0 to NONE, 1 to CLOSE, 2 to FINISH_LATER, and anything else to
         * null.
         */
        private static ButtonStyle fromValue(int value) {
            if (value != 0) {
                if (value != 1) {
                    if (value != 2) {
                        return null;
                    }
                    return FINISH_LATER;
                }
                return CLOSE;
            }
            return NONE;
        }

        public int getValue() {
            return _value;
        }
    }
}
