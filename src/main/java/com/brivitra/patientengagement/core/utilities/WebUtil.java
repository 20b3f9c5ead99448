package com.brivitra.patientengagement.core.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A collection of utilities related to the web.
 */
public final class WebUtil {

    private WebUtil(){}

    /**
     * Appends an unencoded query param to a url
     */
    public static String appendQueryParam(String url, String key, String value) {
        return appendEncodedQueryParam(url, key, value, false);
    }

    /**
     * Appends a query param to a url, optionally encoding it.
     */
    public static String appendEncodedQueryParam(String url, String key, String value, boolean encoded) {
        if (encoded) {
            key = Uri.encode(key);
            value = Uri.encode(value);
        }
        // Any "?" in the url, even one inside a fragment, makes it join with "&"; the fragment is
        // not moved.
        if (url.contains("?")) {
            return url + "&" + key + "=" + value;
        }
        else {
            return url + "?" + key + "=" + value;
        }
    }

    /**
     * Checks a url against a single domain, see {@link #isUrlInDomains(String, List)}.
     */
    public static boolean isUrlInDomain(String url, String domain) {
        List<String> domains = new ArrayList<String>(1);
        // The domain is lowercased here, and a null domain throws.
        domains.add(domain.toLowerCase(Locale.US));
        return isUrlInDomains(url, domains);
    }

    /**
     * Checks a url against a list of domains.
     *
     * @return {@code false} if the url is null, a YouTube embed, has no readable host, or its host is one of the
     *         domains or a subdomain of one. Otherwise {@code true}, also when no domains are given.
     */
    public static boolean isUrlInDomains(String url, List<String> domains) {
        if (url == null) {
            return false;
        }

        if (isYouTubeEmbed(url)) {
            return false;
        }

        // An empty domain list lets every url pass, except YouTube embeds, which return false
        // before this check.
        if (domains == null || domains.size() == 0) {
            return true;
        }

        String urlHost = getHost(url);
        if (StringUtils.isBlank(urlHost)) {
            return false;
        }

        for (String domain : domains) {
            String domainHost = getHost(domain);
            if (StringUtils.isBlank(domainHost)) {
                continue;
            }
            // A match returns false: the domains listed here are ones to be rejected, so false
            // means "in a domain".
            if (urlHost.equalsIgnoreCase(domainHost)) {
                return false;
            }
            // Drop the first label of the url host and check the parent host against the domain.
            // Eg. urlHost=google.drive.com,foo.google.drive.com domain=drive.com
            if (urlHost.split("\\.").length > domainHost.split("\\.").length) {
                String urlWithoutSubDomain = joinSubdomains(urlHost.split("\\."));
                List<String> domainList = new ArrayList<>();
                domainList.add(domainHost);
                boolean isNotInvalidUrlDomain = isUrlInDomains(urlWithoutSubDomain, domainList);
                if (!isNotInvalidUrlDomain) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String joinSubdomains(String[] subdomainUrlArray) {

        if (subdomainUrlArray == null || subdomainUrlArray.length < 2) {
            return null;
        }
        StringBuilder removedSubdomainUrlBuilder = new StringBuilder();
        for (int i = 1; i < subdomainUrlArray.length; i++) {  //start at index 1 so the first label is excluded, example: google.drive.com, "google" will be excluded
            removedSubdomainUrlBuilder.append(subdomainUrlArray[i]);  // append all index 1 to n to builder
            if (i < subdomainUrlArray.length - 1) {
                removedSubdomainUrlBuilder.append("."); // separate labels with "." except after the last one
            }
        }
        return removedSubdomainUrlBuilder.toString();
    }

    /**
     * Gets the host component of a url (ie, no path, query, or scheme).
     * Strips "www." from the beginning.
     * Does not validate host name.
     */
    public static String getHost(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }

        URI uri;
        try {
            // URI.create throws on illegal chars such as spaces, which gives null here.
            uri = URI.create(url);
        } catch (Exception ex) {
            return null;
        }

        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        String host = null;
        if (!StringUtils.isBlank(scheme)) {
            host = uri.getHost();
        } else {
            uri = URI.create("http://" + url);
            if (uri != null) {
                host = uri.getHost();
            }
        }

        if (StringUtils.isBlank(host)) {
            return null;
        }

        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * Gets the path component of a url
     */
    public static String getPath(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }

        URI uri;
        try {
            uri = URI.create(url);
        } catch (Exception ex) {
            return null;
        }

        if (uri == null) {
            return null;
        }

        return uri.getPath();
    }

    /**
     * Returns {@code true} if device is connected to network.
     *
     * @param context the Context object to call on
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isAvailable() && info.isConnected();
    }

    /**
     * Checks if a URL path is a youtube embed URL,
     * e.g. https://youtube.com/embed/*, https://www.youtube-nocookie.com/embed/*
     *
     * @param url The url to check.
     *
     * @return true if it's a youtube embed url
     */
    public static boolean isYouTubeEmbed(String url) {

        String href = url;

        if(href == null) {
            return false;
        }

        String host = getHost(href);
        if (host == null) {
            return false;
        }

        if (!host.equalsIgnoreCase("youtube.com") && !host.equalsIgnoreCase("youtube-nocookie.com")) {
            return false;
        }

        String path = getPath(href);

        if(path == null) {
            return false;
        }

        return path.startsWith("/embed");
    }

    /**
     * Pops up a new default web browser with the desired URL
     * @param context Current context
     * @param url URL to display in the browser
     */
    public static void openInBrowser(Activity context, String url) {
        // Load the URL in the active activity
        if (!StringUtils.isBlank(url)) {
            Intent i = IntentUtil.createViewIntent(url);
            if (i != null) {
                // NEW_TASK is set even though the context is an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(i);
                } catch (Exception ex) {
                    // No browser installed
                    Toast.makeText(context, R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Opens the URL in a new chrome custom tab.
     * Does nothing unless the context is an {@link AppCompatActivity}.
     * <p/>
     * @param theme Theme used for branding when {@link ContextProvider#getTheme()} returns none
     */
    public static void openCustomTab(Context context, String url, IPETheme theme) {
        Lifecycle lifecycle = null;
        if (context instanceof AppCompatActivity) lifecycle = ((AppCompatActivity)context).getLifecycle();
        if (lifecycle == null) return;

        // The listener is added on every call and never removed, so repeated calls leave several
        // observers.
        lifecycle.addObserver(new CustomTabsListener());

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        IPETheme providedTheme = ContextProvider.getTheme();
        if (providedTheme != null) {
            theme = providedTheme;
        }
        if (theme != null) {
            CustomTabColorSchemeParams.Builder colorBuilder = new CustomTabColorSchemeParams.Builder();
            colorBuilder.setToolbarColor(theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR));
            builder.setDefaultColorSchemeParams(colorBuilder.build());
        }
        // Disables the default share action and sets the title flag off; the toolbar is set to
        // hide on scroll. This follows the builder's call order.
        builder.setDefaultShareMenuItemEnabled(false);
        builder.setShowTitle(false);
        builder.setUrlBarHidingEnabled(true);
        CustomTabsIntent customTabsIntent = builder.build();
        // Cleared again by CustomTabsListener on the next resume
        DeviceUtil.setOverrideFlag(true);
        Uri uri = Uri.parse(url);
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        customTabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON", true); //hides star button
        customTabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", true);
        customTabsIntent.launchUrl(context, uri);
    }

    /**
     * Escapes Hash characters in a url
     */
    public static String escapeHash(String url) {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        // Every "#" is escaped, including one that starts a fragment.
        return url.replaceAll("#","%23");
    }

    /**
     * Monitor for an onResume for when the chrome custom tab closes.
     * Clears the override flag set when the custom tab was opened.
     */
    private static class CustomTabsListener implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume() {
            // Any resume clears the flag, including one not caused by the tab closing.
            if (DeviceUtil.getOverrideFlag()) {
                DeviceUtil.setOverrideFlag(false);
            }
        }
    }

    public static void openUrl(Activity context, String url) {
        openInBrowser(context, url);
    }
}
