/*
 * Loads server branding and turns it into a theme. loadBranding makes blocking requests through
 * one LoginWebService and always builds a MyChartBrandingConfiguration. In the assets path, a
 * first POST returns JSON naming the branding files, and a second request fetches the styles file
 * it names. In the direct path, the styles file for the locale is fetched, with a fallback to
 * en-US. loadBrandingAsync runs loadBranding on an AsyncTask and reports to a BrandingCallback,
 * and applyTheme adapts the result into an IPETheme for a theme listener.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.os.AsyncTask;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.LoginWebService;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds only static helpers and keeps no state between calls; each loadBranding call creates its
 * own LoginWebService.
 */
public class BrandingLoader {

    /**
     * Receives the outcome of loadBrandingAsync from onPostExecute: onBrandingLoaded gets a
     * configured result, and onBrandingFailed covers both a null and an unconfigured one.
     */
    public interface BrandingCallback {
        void onBrandingLoaded(MyChartBrandingConfiguration brandingConfig);

        void onBrandingFailed();
    }

    /**
     * Requests baseUrl + relativeUrl on the given service and returns the body only when the
     * response succeeded and is not blank, otherwise null. A malformed URL skips the request, so
     * the session that was just reset is read instead.
     */
    private static String fetchResponseBody(String baseUrl, String relativeUrl, LoginWebService webService) {
        // Reset first so the check below reads this request's outcome rather than one left by an
        // earlier request on the same service, since loadBranding reuses one service for up to
        // three requests.
        webService.getSession().reset();
        URL brandingUrl = null;
        try {
            // Plain string concatenation, so any separator between the two parts must already be
            // in one of them.
            brandingUrl = new URL(baseUrl + relativeUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if(brandingUrl != null) {
            webService.sendRequest(brandingUrl, true);
        }

        ServerResponse response = webService.getSession();
        String responseBody = response.getResponseBody();
        if (response.isSuccessful() && !StringUtils.isBlank(responseBody)) {
            return responseBody;
        }

        return null;
    }

    public static void loadBrandingAsync(final String serverUrl, final boolean getBrandingFromAssetsUrl, final String locale, final BrandingCallback callback) {
        AsyncTask<String, String, MyChartBrandingConfiguration> asyncTask = new AsyncTask<String, String, MyChartBrandingConfiguration>() {
            @Override
            protected MyChartBrandingConfiguration doInBackground(String... arg0) {
                // Runs on the background thread; a null or unconfigured configuration both become
                // null, so onPostExecute has a single failure case.
                MyChartBrandingConfiguration brandingConfig = loadBranding(serverUrl, getBrandingFromAssetsUrl, locale);
                if (brandingConfig != null && brandingConfig.isConfigured()) {
                    return brandingConfig;
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MyChartBrandingConfiguration result) {
                super.onPostExecute(result);

                // Runs on the main thread after doInBackground; null here means loading failed or
                // the configuration was not configured.
                if (result == null) {
                    callback.onBrandingFailed();
                    return;
                }

                callback.onBrandingLoaded(result);
            }
        };

        // No parameters are passed because doInBackground reads the captured final arguments
        // instead.
        asyncTask.execute();
    }

    /**
     * Makes its network requests synchronously, which is why loadBrandingAsync calls it from
     * doInBackground. Every branch assigns a configuration; failures give one with null URLs and a
     * null styles body.
     */
    public static MyChartBrandingConfiguration loadBranding(String serverUrl, boolean getBrandingFromAssetsUrl, String locale) {
        LoginWebService loginWebService = new LoginWebService("POST");
        MyChartBrandingConfiguration brandingConfig = null;
        if (getBrandingFromAssetsUrl) {

            // The assets URL returns JSON with the paths to the branding files.
            String assetsResponseJsonString = null;
            String assetsUrl = MyChartBrandingConfiguration.BrandingUrls.buildAssetsUrl(serverUrl, locale);

            // First, get the JSON urls when provided at the assetUrl
            loginWebService.postXmlToUrl(assetsUrl, "", null);
            ServerResponse response = loginWebService.getSession();
            String responseBody = response.getResponseBody();
            // A failed or blank response gives a configuration with no URLs and no styles, and the
            // JSON string stays null, so the parse step below is skipped.
            if (response.isSuccessful() && !StringUtils.isBlank(responseBody)) {
                assetsResponseJsonString = responseBody;
            } else {
                // No usable response for the assets URL
                brandingConfig = new MyChartBrandingConfiguration(serverUrl, locale, null, null);
            }

            if (assetsResponseJsonString != null) {
                Gson gson = GsonUtil.createGson();
                MyChartBrandingConfiguration.BrandingUrls urls;
                try {
                    // A syntax or IO error while parsing is caught below and gives the same empty
                    // configuration as a failed request.
                    urls = gson.fromJson(assetsResponseJsonString, MyChartBrandingConfiguration.BrandingUrls.class);

                    // Second, fetch the styles file.
                    String stylesJsonBody = fetchResponseBody(serverUrl, urls.getStylesUrl(), loginWebService);
                    brandingConfig = new MyChartBrandingConfiguration(serverUrl, locale, urls, stylesJsonBody);
                } catch (JsonSyntaxException | JsonIOException ex) {
                    // We might not have found the json, and if that's the case,
                    // both the style and urls should be null
                    brandingConfig = new MyChartBrandingConfiguration(serverUrl, locale, null, null);
                }
            }
        } else {
            // Fetch the styles file directly from the locale's standard URL
            MyChartBrandingConfiguration.BrandingUrls urls = new MyChartBrandingConfiguration.BrandingUrls(locale);

            // Example: for locale fr-FR with no styles file, the request repeats with en-US URLs,
            // and the configuration records en-US as its locale; if en-US also fails, it still
            // gets en-US URLs with a null body.
            String fileJsonBody = fetchResponseBody(serverUrl, urls.getStylesUrl(), loginWebService);

            // A null locale also takes the fallback, since the null-safe comparison does not match
            // it to en-US.
            if (StringUtils.isBlank(fileJsonBody) && !StringUtils.equalsNullSafe("en-US", locale)) {
                // if there's no file for the locale, fall back to the en-US file
                locale = "en-US";
                urls = new MyChartBrandingConfiguration.BrandingUrls(locale);
                fileJsonBody = fetchResponseBody(serverUrl, urls.getStylesUrl(), loginWebService);
            }

            brandingConfig = new MyChartBrandingConfiguration(serverUrl, locale, urls, fileJsonBody);
        }

        return brandingConfig;
    }

    /**
     * Passes server.getType() as the server URL and isExternal as the choice of the assets path,
     * then wraps a loaded configuration in an IPETheme; either kind of failure ends in
     * onThemeFailed.
     */
    public static void applyTheme(IAuthenticationComponentAPI.IPhonebookEntry server, boolean isExternal, final String locale, final IAuthenticationComponentHostingApplication.IThemeListener listener) {
        final String serverUrl = server.getType();
        loadBrandingAsync(serverUrl, isExternal, locale, new BrandingLoader.BrandingCallback() {
            @Override
            public void onBrandingLoaded(final MyChartBrandingConfiguration configuration) {
                // loadBrandingAsync already sends a null result to onBrandingFailed, so this check
                // only matters if the callback is invoked some other way.
                if(configuration == null) {
                    listener.onThemeFailed();
                } else {
                    IPETheme theme  = new IPETheme() {
                        @Override
                        public int getBrandedColor(Context context, BrandedColor brandedColor) {
                            return configuration.resolveBrandedColor(context, brandedColor);
                        }

                        @Override
                        public String getThemeName() {
                            return configuration.getBackgroundImageUrl();
                        }

                        @Override
                        public boolean isDarkMode(Context context) {
                            // This theme has no dark mode and reports false for every context.
                            return false;
                        }
                    };

                    listener.onThemeLoaded(theme);
                }
            }

            @Override
            public void onBrandingFailed() {
                listener.onThemeFailed();
            }
        });
    }
}
