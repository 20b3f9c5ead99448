package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.custominterfaces.StreamWriter;
import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customobjects.TlsSocketFactory;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.AuditLogBuffer;
import epic.mychart.android.library.general.AuthenticationRequest;
import epic.mychart.android.library.general.AuthenticateDeviceRequest2;
import epic.mychart.android.library.general.BrandingLoader;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PasswordAuthenticateRequest;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.general.TokenAuthenticateRequest;
import epic.mychart.android.library.personalize.PersonalizeUtils;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.CareTeamCache;
import epic.mychart.android.library.idletimer.IdleTimeoutManager;
import epic.mychart.android.library.idletimer.SessionIdleTimer;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A session class for making connections with MyChart web services and the phonebook.
 */

public final class LoginWebService {

    private final ServerResponse session = new ServerResponse();

    /**
     * Constructs a <code>LoginWebService</code> object and stores the supplied message on its session.
     *
     * @param progressText The message to store on the session.
     */

    public LoginWebService(String progressText) {
        session.setServerMessage(progressText);
    }

    /**
     * Store the values from an <code>AuthenticateResponse</code> object.
     *
     * @param result The <code>AuthenticateResponse</code> object describing the server response.
     * @param custom The custom strings key used to load the login dictionary.
     */

    private void saveAuthenticateResponse(AuthenticateResponse result, String custom) {

        // Store server response values
        Session.put("login_status", result.getLoginResult());
        // The user is marked uninitialized, so any state loaded for it later must be built again.
        Session.getUser().setInitialized(false);
        Session.put("keep_sTicket", result.getTicket());

        // toUpperCase with Locale.US avoids locale-dependent case mapping; a value with no
        // matching enum constant, or a null one, throws here.
        Session.put("keep_login_termsconditions", TermsConditionsEnum.valueOf(result.getShowTerms().toUpperCase(Locale.US)));

        Session.put("Keep_allowRxRefill", result.isAllowRxRefill());
        Session.put("keep_features2011", result.getAvailable2011Features());
        Session.put("keep_features2012", result.getAvailable2012Features());
        Session.put("keep_features2013", result.getAvailable2013Features());
        Session.put("keep_features2014", result.getAvailable2014Features());
        Session.put("keep_features2015", result.getAvailable2015Features());
        Session.put("keep_features2016", result.getAvailable2016Features());
        Session.put("keep_features2017", result.getAvailable2017Features());
        Session.put("keep_features2018", result.getAvailable2018Features());
        Session.put("keep_features2019", result.getAvailable2019Features());
        Session.put("keep_features2020", result.getAvailable2020Features());
        Session.put("keep_features2021", result.getAvailable2021Features());
        Session.put("keep_showNonProductionWarning", result.isShowNonProductionWarning());
        Session.put("keep_finlandEnv", result.isFinlandEnv());
        Session.put("keep_isUsingBluetoothBeacons", result.isUsingBluetoothBeacons());

        // The two-factor values are stored only when the server sends a status; masked contacts
        // are skipped when blank, so earlier values are not overwritten.
        if (result.getTwoFactorStatus() != null) {
            Session.put("keep_status", result.getTwoFactorStatus());
            Session.put("keep_allowed", result.getTwoFactorAllowedDestinations());
            Session.put("keep_trusted", result.isAllowTrustedDevices());

            if (!StringUtils.isBlank(result.getMaskedEmail())) Session.put("keep_maskedemail", result.getMaskedEmail());
            if (!StringUtils.isBlank(result.getMaskedPhone())) Session.put("keep_maskedphone", result.getMaskedPhone());
        }

        if (result.getTicketEncryptionMethod() != null) {
            Session.put("keep_selectedMethod", String.valueOf(result.getTicketEncryptionMethod().getValue()));
        } else { Session.put("keep_selectedMethod", String.valueOf(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.TicketEncryptionMethod.NO_ENCRYPTION.getValue())); }

        //Store idle timeout values
        IdleTimeoutManager.setTimeout(result.getDeviceTimeout());
        SessionIdleTimer.setConfiguredTimeout(result.getTicketTimeout());

        CareTeamCache.clearAll();

        AlertCache.getInstance().reset();

        CustomAsyncTask.Namespace loadDictionaryNamespace = CustomAsyncTask.Namespace.MyChart_2010_Service;
        String[] dictionaryParams = null;

        // Localized apps use the 2011 dictionary service with the locale code as a path parameter;
        // otherwise the 2010 one with none.
        if (LocaleUtil.isLocalized()) {
            loadDictionaryNamespace = CustomAsyncTask.Namespace.MyChart_2011_Service;
            dictionaryParams = new String[]{LocaleUtil.getLocaleCode()};
        }

        // if we have a url then we should load the branding.
        if (!StringUtils.isBlank(result.getMyChartBrandingConfigurationUrl())) {
            // The session is reset before and after the branding load so neither that request's
            // result nor any earlier one leaks into the dictionary load.
            session.reset();
            Session.setBrandingConfiguration(BrandingLoader.loadBranding(result.getMyChartBrandingConfigurationUrl(), Session.hasFeature2020(AuthenticateResponse.Available2020Features.BRANDING_PATHS_LOOKUP), LocaleUtil.getLocaleCode()));
        }

        session.reset();
        // load the custom strings
        loadLoginDictionary("customStrings", custom, loadDictionaryNamespace, dictionaryParams);

        // Store login status
        session.setContent(AuthenticationService.LoginResult.Success);
    }

    /**
     * Returns the correct LoginResult for a login failure. Call only when
     * session.isSuccessful() is false, IE when the server cannot connect
     * due to error.
     */
    private AuthenticationService.LoginResult getLoginFailureResult() {
        // An SSL error takes precedence over the status code when both are present.
        if (session.hasSslError()) {
            return AuthenticationService.LoginResult.SecurityException;
        } else if (session.getStatusCode() == 429) {
            return AuthenticationService.LoginResult.ServerOverload;
        } else {
            return AuthenticationService.LoginResult.LoginServerError;
        }
    }

    /**
     * Parses web session results into an object.
     *
     * @param resultClass The class to use to parse the response.
     * @param name        The name of the XML element from which to parse the result.
     */

    private <T extends XmlReadable> void parseAndSetResult(Class<T> resultClass, String name) {

        String result2 = session.getResponseBody();

        // Make sure the the web session suceeded, otherwise don't try to create the result
        if (session.isSuccessful() && !StringUtils.isBlank(result2))
            session.setContent(XmlUtils.parseResponse(result2, name, resultClass));
    }

    /**
     * Reads the response of the connection into the session.
     *
     * @param connection The java representation of a URL connection to the server.
     */

    private void finishRequest(HttpURLConnection connection) {
        session.processResponse(connection, true);
    }

    private boolean isPhonebookExpired() {
        // Each expiry check also drops the stored phonebook URL preference as a side effect, so
        // callers must not expect it to survive this call.
        AppPreferences.removeValue("Preference_Phonebook_URL");
        // A missing stored instant reads as 0, the epoch, so a phonebook that was never cached
        // always counts as expired.
        long phonebookInst = AppPreferences.getLong("Preference_Phonebook_Inst", 0L);
        Date now = new Date();
        Date phonebookDate = new Date(phonebookInst);
        // The result is true once the current time passes the stored expiry instant; at or before
        // that instant the cached XML is still used.
        return now.after(phonebookDate);
    }

    /**
     * Posts xml to the supplied <code>url</code> and stores the results in the session.
     *
     * @param url      The url to contact.
     * @param xml      The xml to post.
     * @param useCache Whether to add the authorization header.
     */

    private void postXml(URL url, String xml, boolean useCache, Map<String, String> otherHeaders) {
        postXmlWithTimeout(url, xml, useCache, otherHeaders, 30000);
    }

    /**
     * Posts xml to the supplied <code>url</code> and stores the results in the session. The <code>connectionTimeout</code> will override the default connect and response timeouts.
     *
     * @param url          The url to contact.
     * @param xml          The xml to post.
     * @param connectionTimeout The timeout value for both the connect and response timeout settings on the <code>HttpURLConnection</code>.
     * @param useCache     Whether to add the authorization header.
     * @param otherHeaders Additional request headers, may be null.
     */

    private void postXmlWithTimeout(URL url, String xml, boolean useCache, Map<String, String> otherHeaders, int connectionTimeout) {
        HttpURLConnection conn = openConnectionWithTimeout(url, useCache, connectionTimeout);

        if (conn == null) { return; }

        DataOutputStream out = null;
        try {
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // A chunk length of 0 selects the platform default chunk size, so the body is streamed
            // and no Content-Length is needed up front.
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("Content-Type", "text/xml");
            if (otherHeaders != null) {
                for (Map.Entry<String, String> header : otherHeaders.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // The method and headers must be set before getOutputStream, which starts the request.
            conn.setRequestMethod("POST");
            out = new DataOutputStream(conn.getOutputStream());
            out.write(StringUtilities.encodeUtf8(xml));
            // The response is read only after the whole body has been written.
            finishRequest(conn);
        } catch (Throwable ex) {
            // Catching Throwable records even Errors on the session rather than letting them
            // escape to the caller.
            session.setException(ex);
        } finally {
            SessionUtil.closeQuietly(out);
            // The connection is always disconnected, even when finishRequest ran, so the response
            // is read entirely inside finishRequest.
            conn.disconnect();
        }
    }

    /**
     * Applies the custom SSLSocketFactory, if one is available, to the supplied
     * HttpURLConnection, but only if the supplied connection is an HTTPS URL connection
     *
     * @param conn The connection instance to apply the custom TLS socket factory to
     */
    private void applySslSocketFactory(HttpURLConnection conn) {
        HttpsURLConnection httpsConnection;
        if (conn instanceof HttpsURLConnection) {
            httpsConnection = (HttpsURLConnection)conn;
            TlsSocketFactory factory = TlsSocketFactory.getInstance();
            if (factory != null) {
                httpsConnection.setSSLSocketFactory(factory);
            }
        }
    }

    /**
     * Creates a <code>HttpURLConnection</code> from a supplied URL using the <code>useCache</code> setting.
     *
     * @param url      URL to make a connection to.
     * @param useCache Whether to add the authorization header.
     * @return <code>HttpURLConnection</code> connection to the supplied URL. If opening the connection failed, the
     * exception will be set on the session.
     */

    private HttpURLConnection openConnection(URL url, boolean useCache) {
            return openConnectionWithTimeout(url, useCache, 30000);
    }

    /**
     * Overloaded version of <code>openConnection(URL, boolean)</code> - supplies a parameter to define the timeout to apply to the connection's connect and response timeouts
     *
     * @param url               URL to make a connection to
     * @param useCache          Whether to add the authorization header
     * @param connTimeMilisecs  Value denoting the timeout to apply to the connection's connect timeout and response timeout
     * @return <code>HttpURLConnection</code> connection to the supplied URL. If opening the connection failed, the
     * exception will be set on the session.
     */
    private HttpURLConnection openConnectionWithTimeout(URL url, boolean useCache, int connTimeMilisecs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            applySslSocketFactory(conn);
            conn.setConnectTimeout(connTimeMilisecs);
            conn.setReadTimeout(connTimeMilisecs);
            if (useCache) {
                setRequestHeaders(conn);
            } else {
                setDefaultHeaders(conn);
            }
        } catch (Throwable ex) {
            session.setException(ex);
        }
        // The connection may be returned non-null even after a header step threw; the exception is
        // still on the session, and callers go on using the connection.
        return conn;
    }

    /**
     * Loads all of the server configuration settings that came in from the server and stores
     * them in the app preferences.
     */

    private void loadConnectionSettings() {

        // Get the collection of dict keys
        HashMap<String, String> values = ((ServerListResult) session.getContent()).getValues();

        // Store any connection settings passed by the server as preferences.
        String pReport = "";
        // The report address falls back to the default directory whether the key is missing or
        // blank.
        if (values.containsKey("ReportAddress")) pReport = values.get("ReportAddress");
        if (StringUtils.isBlank(pReport)) pReport = "https://directory2.example/mychart/web/Report";
        AppPreferences.putString("Preference_Report_Address", pReport);

        int timeout = -1;
        if(values.containsKey("ConnectionTestTimeout")) {
            try {
                // A value that cannot be parsed gives 500, the same as a missing key; a value of
                // -1 given explicitly also becomes 500.
                timeout = Integer.parseInt(values.get("ConnectionTestTimeout"));
            }
            catch(Exception e) {
                timeout = 500;
            }
        }
        if(timeout == -1) {
            timeout = 500;
        }
        AppPreferences.putInt("ConnectionTestTimeout", timeout);
    }

    /**
     * Sets the authorization and default request headers on the HTTPUrlConnection.
     *
     * @param conn <code>HttpURLConnection</code> to set headers on
     */

    private void setRequestHeaders(HttpURLConnection conn) {
        setAuthorizationHeader(conn);
        setDefaultHeaders(conn);
    }

    /**
     * Adds an authorization header to an HTTP web request, comprised of the patient's username,
     * the ticket value and the selected ticketEncryptionMethod.
     *
     * @param conn The connection to apply the header to.
     */
    private void setAuthorizationHeader(HttpURLConnection conn) {
        String ticket = Session.getTicket();
        String method;
        // With no ticket, before login, no Authorization header is sent and the request goes out
        // with only the default headers.
        if (ticket != null) {
            method = buildAuthorizationHeader();
            conn.setRequestProperty("Authorization", "MyChart " + method);
        }
    }

    private void setDefaultHeaders(HttpURLConnection conn) {
        conn.setRequestProperty("User-Agent", SessionUtil.getUserAgent());
        conn.setRequestProperty("X-Epic-Copyright", "The contents of this message are copyrighted and confidential. Any use or reproduction of this message other than with Example Health's PatientApp is strictly prohibited.");
        conn.setRequestProperty("X-Epic-Locale", LocaleUtil.getLocaleCode());
        conn.setRequestProperty("X-Epic-WebsiteName", Session.getWebsiteName());
    }

    /**
     * Joins path elements into a path string, skipping empty elements.
     *
     * @param paths A list of path elements to append to a path separated by "/".
     * @return The joined path, or an empty string if <code>paths</code> is null.
     */
    private String joinPathSegments(String[] paths) {
        StringBuilder sb = new StringBuilder();
        if (paths == null) {
            return "";
        }
        for (String path : paths) {
            // Empty segments are skipped, so {"a", "", "b"} gives "/a/b"; a null element would
            // throw here.
            if (path.length() > 0) {
                sb.append("/");
                sb.append(path);
            }
        }

        return sb.toString();
    }

    public static String buildAuthorizationHeader() {
        String ticket = Session.getTicket();
        String encryptionMethod = Session.getSelectedMethod();
        String method = null;
        if (ticket != null) {
            // The header value is username:ticket:method; for example the user "jdoe" with ticket
            // "T1" and method "0" gives "jdoe:T1:0". The method falls back to the no-encryption
            // value stored at login.
            method = String.format("%s:%s:%s", Session.getPatientUsername(), ticket, encryptionMethod);
        }
        return method;
    }

    /**
     * Gets a web service from the MyChart server and stores
     * the results in the session.
     *
     * @param webServiceName The name of the web service to load from.
     * @param index          The MyChart user index. This is used to create the URL for the web service.
     * @param namespace      The namespace/version of the service to call
     */

    private void fetchWebService(String webServiceName, int index, CustomAsyncTask.Namespace namespace) {
        fetchWebServiceUrl(webServiceName, index, null, namespace);
    }

    /**
     * Gets a url and stores the result in the session.
     *
     * @param url The url to get.
     */

    private void fetchUrl(String url) {
        // A timeout of -1 makes sendGetRequest use openConnection's 30-second default; despite the
        // name, the request is a plain GET.
        sendHeadRequest(url, -1);
    }

    /**
     * Gets a url and stores the result in the session.
     *
     * @param url The url to get.
     * @param useCache Whether to add the authorization header.
     * @param connectionTimeout The connect and read timeout for the connection; negative for the default
     */

    private void sendGetRequest(URL url, boolean useCache, int connectionTimeout) {
        if (url == null) {
            return;
        }

        //Open connection
        HttpURLConnection conn;
        // Zero is passed through as a timeout value; only negative values fall back to the
        // default.
        if(connectionTimeout >= 0) {
            conn = openConnectionWithTimeout(url, useCache, connectionTimeout);
        }
        else {
            conn = openConnection(url, useCache);
        }
        // A null connection means openConnectionWithTimeout already recorded the exception on the
        // session.
        if (conn == null) { return; }

        //Send Get Request
        try {
            conn.setDoInput(true);
            conn.setDoOutput(false);
            finishRequest(conn);
        } catch (Throwable ex) {
            session.setException(ex);
        }
        finally {
            //Close Connection
            conn.disconnect();
        }
    }

    /**
     * Gets the contents of a sequence of URLs, stopping once it successfully gets one.
     * If none is successful, the web session has only the last result, the failure.
     *
     * @param urls Ordered array of URL strings to try.
     */

    private void fetchUrlsUntilSuccess(String[] urls) {

        if (urls == null) {
            return;
        }

        // Try to get xml from server, return when we find a valid url that returns valid xml
        int currentUrlIndex = 0;
        // A do-while tries the first URL even when the array is empty, which would throw; callers
        // here always pass at least one URL.
        do {
            // Each attempt resets the session, so only the last attempt's result, success or
            // failure, remains afterwards.
            session.reset();
            fetchUrl(urls[currentUrlIndex]);
            ++currentUrlIndex;
        } while (session.isSuccessful() == false && currentUrlIndex < urls.length);
    }

    /**
     * Gets an image from a <code>URL</code> and stores the result in the session.
     *
     * @param url The source of the image.
     * @param maxWidth The maximum width of the image.
     * @param maxHeight The maximum height of the image.
     * @param sampledBitmap A bitmap object to be re-used by this operation. May just be null.
     */
    private void loadImage(String url, int maxWidth, int maxHeight, BitmapSampler.SampledBitmap sampledBitmap) {
        loadImageInternal(url, maxWidth, maxHeight, sampledBitmap, false);
    }

    /**
     * Version of {@link #loadImage(String, int, int, BitmapSampler.SampledBitmap)} that allows
     * the caller to specify if it's already retried the image download once.
     * @param hasRetried True if {@link #loadImageInternal(String, int, int, BitmapSampler.SampledBitmap, boolean)}
     *                   has already run and failed once, false otherwise.
     */
    private void loadImageInternal(String url, int maxWidth, int maxHeight, BitmapSampler.SampledBitmap sampledBitmap, boolean hasRetried) {
        session.setLabel(url);
        URL imageUrl;
        try {
            imageUrl = new URL(url);
        } catch (MalformedURLException ex) {
            session.setException(ex);
            return;
        }
        HttpURLConnection conn = null;
        BufferedInputStream is = null;
        BitmapSampler.SampledBitmap result = sampledBitmap;
        try {
            conn = (HttpURLConnection) imageUrl.openConnection();
            applySslSocketFactory(conn);
            conn.setDoInput(true);
            // Only the connect timeout is set; reads for images are bounded only by the platform
            // default.
            conn.setConnectTimeout(30000);
            setDefaultHeaders(conn);
            conn.connect();
            is = new BufferedInputStream(conn.getInputStream(), 16 * 1024);

            // The given bitmap is passed in to be reused; the result may hold a valid sample but
            // no decoded bitmap, which triggers the single retry below.
            result = BitmapSampler.decodeSampled(is, maxWidth, maxHeight, sampledBitmap);
            if (result == null) {
                throw new Exception("Image could not be decoded");
            }
            if (result.hasBitmap()) {
                session.setContent(result.getBitmap());
                // This marker body is set so callers that check the response body see a success
                // for image loads.
                session.setResponseBody("goodResult", true);
            }
        } catch (Exception ex) {
            session.setException(ex);
        } finally {
            SessionUtil.closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }

        // If a valid sampled bitmap came back without a decoded image, try the download once more.
        if(result != null && result.isValid() && !result.hasBitmap()) {
            if(hasRetried) {
                session.setException(new Exception("Image could not be decoded"));
            } else {
                // The retry reuses the sampled result from the first attempt; hasRetried stops it
                // after one retry.
                loadImageInternal(url, maxWidth, maxHeight, result, true);
            }
        }
    }

    /**
     * Attempts to get orginfo.xml from the server.
     *
     * @param customOrgInfoUrl The url of an organization-specific version of orginfo.xml.
     *                         Used as an override for the phonebook location if available.
     */

    private void loadOrgInfo(String customOrgInfoUrl) {

        // Choose which urls to use to get orginfo.xml
        String[] orgInfoUrls;
        if (StringUtils.isBlank(customOrgInfoUrl))
            orgInfoUrls = new String[]{"https://directory2.example/mychart/orginfo.xml", "https://directory1.example/mychart/orginfo.xml"};
        else
            orgInfoUrls = new String[]{customOrgInfoUrl};

        // Get org info
        fetchUrlsUntilSuccess(orgInfoUrls);
    }

    /**
     * Creates the url to the location of a web service.
     *
     * @param server         The base url of the server.
     * @param webServiceName The name of the web service.
     * @param index          The MyChart <code>index</code> parameter for web service calls.
     *                       If negative, add no <code>index</code> to the url.
     * @param namespace      The namespace/version of the service to call
     * @return The url string of the web service.
     */

    private String buildWebServiceUrl(String server, String webServiceName, int index, CustomAsyncTask.Namespace namespace) {

        // Set up the url
        String url;
        // Index 0 counts as a user index; only negative values leave the index segment out of the
        // URL.
        if (index > -1) {
            // Update the mychart index so the web service requests the correct user
            url = String.format(Locale.US, "%s%s/%d/%s", server, namespace.get(), index, webServiceName);
        } else {
            url = String.format(Locale.US, "%s%s/%s", server, namespace.get(), webServiceName);

        }
        return url;
    }

    /**
     * Creates the url to the location of a web service on the default server.
     *
     * @param webServiceName The name of the web service.
     * @param index          The MyChart <code>index</code> parameter for web service calls.
     *                       If negative, add no <code>index</code> to the url.
     * @return Return a parameterized URL to the web service. null if the
     * URL is malformed.
     */

    private URL getWebServiceUrl(String webServiceName, int index, String[] parameters, CustomAsyncTask.Namespace namespace) {
        URL url = buildUrl(null, webServiceName, index, parameters, namespace);
        return url;
    }

    private URL buildUrl(String server, String webServiceName, int index, String[] parameters, CustomAsyncTask.Namespace namespace) {
        // An empty server with a non-negative index selects that user's web service host;
        // otherwise the default host is used.
        if (StringUtilities.isEmpty(server)) {
            if (index > -1) {
                server = MyChartManager.getUrlForWebServices(index);
            } else {
                server = MyChartManager.getUrlForWebServices();
            }
        }
        String url = buildWebServiceUrl(server, webServiceName, index, namespace);

        // The label is set before parameters are appended, so it shows the service URL without its
        // path parameters.
        session.setLabel(url);
        String path = joinPathSegments(parameters);

        url += path;

        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException ex) {
            // On a malformed URL this returns null, and sendGetRequest then returns quietly with
            // the exception already on the session.
            session.setException(ex);
        }
        return u;
    }

    public final void login(String username, String password, String organizationId, boolean useBasicAuthenticate, String customVal, boolean redirectedToHome) {
        loginInternal(username, password, organizationId, useBasicAuthenticate, customVal, redirectedToHome, false, false);
    }

    public final void loginInternal(String username, String password, String organizationId, boolean useBasicAuthenticate, String customVal, boolean redirectedToHome, boolean useTwoFactorAuthentication, boolean encryptPatientUsername) {

        String xmlBody;
        URL url;
        try {
            AuthenticationRequest authRequest;
            CustomAsyncTask.Namespace namespace;
            String webServiceName;
            if (useBasicAuthenticate) {
                authRequest = new PasswordAuthenticateRequest(username, password, organizationId);
                namespace = CustomAsyncTask.Namespace.MyChart_2010_Service;
                webServiceName = "authenticate";
            } else if (useTwoFactorAuthentication) {
                authRequest = new AuthenticateDeviceRequest2(username, password, organizationId);
                namespace = CustomAsyncTask.Namespace.MyChart_2015_Service;
                webServiceName = "auth/device/authenticate";
            } else {
                authRequest = new TokenAuthenticateRequest(username, password, organizationId, encryptPatientUsername);
                // Token logins with no username use the 2021 namespace; the username is then taken
                // from the response further down.
                if (StringUtils.isBlank(username)) {
                    namespace = CustomAsyncTask.Namespace.MyChart_2021_Service;
                } else {
                    namespace = CustomAsyncTask.Namespace.MyChart_2016_Service;
                }
                webServiceName = "token/authenticate";
            }
            // The body and URL are built before any network call; a failure here is reported as
            // LoginServerError with the exception attached.
            xmlBody = authRequest.buildBody(namespace);
            url = getWebServiceUrl(webServiceName, -1, null, namespace);
        } catch (Exception ex) {
            session.setContent(AuthenticationService.LoginResult.LoginServerError);
            session.setException(ex);
            return;
        }
        // The website name is stored before the request, presumably so the default headers sent
        // with it carry the chosen organization.
        Session.put("keep_websitename", organizationId);

        postXml(url, xmlBody, false, null);

        // Stop the method if the web service could not be contacted.
        if (session.isSuccessful() == false) {
            // Transport failures are mapped to SSL error, 429 overload or a generic server error;
            // the server's own login result is never consulted on this path.
            session.setContent(getLoginFailureResult());
            return;
        }

        // Stop the method if the XML could not be parsed
        String xml = session.getResponseBody();
        if (StringUtils.isBlank(xml)) {
            session.setContent(AuthenticationService.LoginResult.LoginServerError);
            return;
        }

        AuthenticateResponse result = XmlUtils.parseResponse(xml, "AuthenticateResponse", AuthenticateResponse.class);

        if (result == null) {
            session.setContent(AuthenticationService.LoginResult.LoginServerError);
            return;
        }

        // If the server responds that the user has to login against a different endpoint,
        // do that here.
        if (result.getLoginResult() == AuthenticationService.LoginResult.RedirectToHome && !redirectedToHome) {
            MyChartManager.setRedirectToHomeUrl(result.getHomeUrl());
            // The recursive call keeps the two-factor and username-encryption flags for the retry.
            loginInternal(username, password, organizationId, useBasicAuthenticate, customVal, true, useTwoFactorAuthentication, encryptPatientUsername);
            return;
        }

        // If we've gotten to this point and the login result is not Success or PasswordExpired,  we
        // have to return the login result right here.
        if (result.getLoginResult() != AuthenticationService.LoginResult.Success && result.getLoginResult() != AuthenticationService.LoginResult.PasswordExpired) {
            if (result.getLoginResult() == AuthenticationService.LoginResult.Failed) {
                WebServer server = MyChartManager.getOrganization();

                // A failed login where the server allows a password reset is reported by whether
                // the organization has a recovery URL; server is assumed non-null here.
                if (result.isCanRedirectToPasswordReset()) {
                    // If this site supports password reset, we can return MaxAttemptsExceededCanResetPassword
                    if (!StringUtils.isBlank(server.getPasswordRecoveryUrl())) {
                        session.setContent(AuthenticationService.LoginResult.MaxAttemptsExceededCanResetPassword);
                    } else {
                        // If this doesn't support password reset, we return MaxAttemptsExceededCannotResetPassword
                        session.setContent(AuthenticationService.LoginResult.MaxAttemptsExceededCannotResetPassword);
                    }
                } else {
                    if (result.isMaxPasswordResetTriesReached()) {
                        session.setContent(AuthenticationService.LoginResult.IncorrectPasswordCannotResetPassword);
                    } else {
                        session.setContent(result.getLoginResult());
                    }
                }
            } else {
                session.setContent(result.getLoginResult());
            }

            return;
        }

        // Stop on an expired password if the server doesn't offer the password services
        if (result.getLoginResult() == AuthenticationService.LoginResult.PasswordExpired &&
                (result.getAvailable2017Features() & AuthenticateResponse.Available2017Features.PASSWORD_SERVICES.getValue())
                    != AuthenticateResponse.Available2017Features.PASSWORD_SERVICES.getValue()) {
            session.setContent(result.getLoginResult());
            return;
        }

        if (result.isReadOnlyServer()) {
            session.setContent(AuthenticationService.LoginResult.ReadOnlyServer);
            return;
        }

        if (!redirectedToHome) {
            MyChartManager.setRedirectToHomeUrl(result.getHomeUrl());
        }

        // The ticket is encrypted before the response is stored as the session user.
        result.encryptTicket();

        // Clear any previous session data (for instance, any
        // proxy session data) by creating a new login session.
        Session.clearSession();
        CustomAsyncTask.sessionExpired = false;

        // Store the user that logged in
        Session.put("keep_user", result);
        Session.put("keep_auditLog", new AuditLogBuffer());

        // if the patient username was encrypted and the server sent one back, or no username
        // was given, use the patient username from the response; otherwise use the username provided.
        if ((encryptPatientUsername && !StringUtils.isBlank(result.getAuthUsername())) || StringUtils.isBlank(username)) {
            Session.put("keep_sPatientUsername", result.getAuthUsername());
        } else {
            Session.put("keep_sPatientUsername", username);
        }
        // If they logged in with something other than a password or device authentication, they must have been logged in via SAML.
        Session.put("keep_userloggedinwithsaml", useBasicAuthenticate || useTwoFactorAuthentication ? false : true);

        if (Session.isLoggedInWithSaml()) {
            WebServer.setSamlLogin(customVal);
        }
        Session.put("keep_communityconsentstatus", result.getCommunityConsentStatus());
        // The website name is stored again because clearSession above removed the value stored
        // before the request.
        Session.put("keep_websitename", organizationId);

        saveAuthenticateResponse(result, customVal);
    }

    /**
     * Posts an xml string to the supplied <code>url</code> with a supplied <code>deviceId</code> as a
     * header to the request
     *
     * @param url        The url to contact.
     * @param deviceId   The device id to use as the value for X-Epic-DeviceId
     * @param xml        The xml to post.
     * @param webService String containing the web service name
     * @param namespace  Constant from the <code>CustomAsyncTask.Namespace</code> representing the Namespace
     */
    public final void postWithDeviceId(String url, String deviceId, String webService, String xml, CustomAsyncTask.Namespace namespace) {
        URL postUrl = buildUrl(url, webService, -1, null, namespace);
        Map<String, String> otherHeaders = new HashMap<String, String>();
        otherHeaders.put("X-Epic-DeviceID", deviceId);
        // Device-id posts get a 300,000 ms timeout, five minutes, instead of the 30-second
        // default.
        postXmlWithTimeout(postUrl, xml, false, otherHeaders, 300000);
    }

    /**
     * Posts the output of a stream writer to the supplied web service.
     *
     * @param webServiceName    The web service to contact.
     * @param writer   A xml writer object
     * @param index The user index
     * @param namespace  Constant from the <code>CustomAsyncTask.Namespace</code> representing the Namespace
     */
    void postStream(String webServiceName, StreamWriter writer, int index, CustomAsyncTask.Namespace namespace) {
        URL url;
        try {
            url = getWebServiceUrl(webServiceName, index, null, namespace);
        } catch (Exception ex) {
            session.setException(ex);
            return;
        }

        HttpURLConnection conn = openConnection(url, true);
        if (conn == null) { return; }

        DataOutputStream out = null;
        try {
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setChunkedStreamingMode(0);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml");
            // A write failure is recorded but the response is still read, so the server's reply
            // can replace or accompany the error.
            try {
                out = new DataOutputStream(conn.getOutputStream());
                writer.writeTo(out);
            } catch (Throwable ex) {
                session.setException(ex);
            } finally {
                SessionUtil.closeQuietly(out);
            }

            finishRequest(conn);
        } catch (Throwable ex) {
            session.setException(ex);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Posts an HTTP request to the specified url and stores the
     * results in the session.
     *
     * @param url The url to post to.
     * @param xml The xml to post.
     */
    public final void postXmlToUrl(String url, String xml, HashMap<String, String> headers) {
        URL postUrl;
        try {
            postUrl = new URL(url);
        } catch (MalformedURLException ex) {
            session.setException(ex);
            return;
        }

        postXml(postUrl, xml, false, headers);
    }

    /**
     * Posts an HTTP request (with authorization headers) to the specified <code>webService</code>
     * in the specified namespace <code>namespace</code> and stores the results in the session.
     *
     * @param webService Name of the web service
     * @param xml        The xml to post.
     * @param index      The user index.
     * @param namespace  Namespace of the web service
     */
    final void postXmlForNamespace(String webService, String xml, int index, CustomAsyncTask.Namespace namespace) {
        // Just pass in null server so it'll go to default host
        postXmlWithBase(webService, xml, null, index, namespace);
    }

    /**
     * Posts an HTTP request (with authorization headers) to the specified <code>webService</code> of the
     * supplied <code>server</code> and stores the results in the session.
     *
     * @param webService Name of the web service
     * @param xml        The xml to post.
     * @param server     The MyChart server.
     * @param index      The user index.
     * @param namespace  Namespace of the web service
     */
    final void postXmlWithBase(String webService, String xml, String server, int index, CustomAsyncTask.Namespace namespace) {
        URL postUrl = buildUrl(server, webService, index, null, namespace);
        postXml(postUrl, xml, true, null);
    }

    /**
     * Allow the user to retry the operation if it was unsuccessful.
     *
     * @param enableRetry
     */
    public void setRetryEnabled(boolean enableRetry) {
        session.setDismissible(enableRetry);
    }

    public ServerResponse getSession() {
        return this.session;
    }

    void loadCustomStrings(String custom) {
        CustomAsyncTask.Namespace namespace = CustomAsyncTask.Namespace.MyChart_2010_Service;
        String[] dictionaryParams = null;

        if (LocaleUtil.isLocalized()) {
            namespace = CustomAsyncTask.Namespace.MyChart_2011_Service;
            dictionaryParams = new String[]{LocaleUtil.getLocaleCode()};
        }

        loadLoginDictionary("customStrings", custom, namespace, dictionaryParams);
    }

    void loadLoginDictionary(String webServiceName, String custom, CustomAsyncTask.Namespace namespace, String[] dictionaryParams) {
        fetchWebServiceUrl(webServiceName, -1, dictionaryParams, namespace);
        String responseXml = session.getResponseBody();

        // Stop the method if the web service could not be contacted or the
        // returned XML could not be parsed.
        if (session.isSuccessful() && !StringUtils.isBlank(responseXml)) {
            XmlUtils.storeDictionary("dict", "key", "string", responseXml, CustomStrings.getStringsForKey(custom));
        }
    }

    /**
     * Gets a web service from the MyChart server and stores
     * the results in the session.
     *
     * @param webServiceName The name of the web service to load from.
     * @param index          The MyChart user index. This is used to create the URL for the web service.
     * @param namespace      The namespace/version of the service to call
     */

    final void fetchWebServiceUrl(String webServiceName, int index, String[] parameters, CustomAsyncTask.Namespace namespace) {
        URL webServiceUrl = getWebServiceUrl(webServiceName, index, parameters, namespace);
        sendRequest(webServiceUrl, true);
    }

    void sendHeadRequest(String url, int timeout) {
        URL u;
        try {
            u = new URL(url);
        }
        catch (MalformedURLException ex) {
            session.setException(ex);
            return;
        }

        sendGetRequest(u, false, timeout);
    }

    public void sendRequest(URL url, boolean useCache) {
        sendGetRequest(url, useCache, 30000);
    }

    /**
     * Gets an image from MyChart and stores the result in the session.
     *
     * @param url The source of the image.
     */
    final void loadImageDefault(String url, int maxWidth, int maxHeight) {
        loadImage(url, maxWidth, maxHeight, null);
    }

    public final <T extends XmlReadable> void fetchAndParseResult(String webServiceName, String[] params, Class<T> uiClass, String propertyName, CustomAsyncTask.Namespace namespace, int index) {
        fetchWebServiceUrl(webServiceName, index, params, namespace);
        String result = session.getResponseBody();
        // A blank body returns without touching the content, whether or not the request succeeded.
        if (StringUtils.isBlank(result)) {
            return;
        }
        if (session.isSuccessful()) {
            session.setContent(XmlUtils.parseList(result, propertyName, uiClass));
        }
    }

    /**
     * Gets a web service from the MyChart server, parses the result as the
     * supplied <code>resultClass</code> and stores the result in the session.
     *
     * @param webServiceName Name of the web service to contact.
     * @param params         String array containing web service params
     * @param resultClass    The class to which the result will be saved.
     * @param propertyName   The XML property to parse.
     * @param index          The MyChart user index.
     * @param namespace      The namespace/version of the service to call
     */

    public final <T extends XmlReadable> void fetchAndParseWithCustom(String webServiceName, String[] params, Class<T> resultClass, String propertyName, int index, CustomAsyncTask.Namespace namespace) {
        fetchWebServiceUrl(webServiceName, index, params, namespace);
        parseAndSetResult(resultClass, propertyName);
    }

    /**
     * Like fetchAndParseWithCustom, but asks the given server (e.g. an override URI); an empty
     * server means the user's web service host.
     */
    public final <T extends XmlReadable> void fetchAndParseFromServer(String server, String webServiceName, String[] params, Class<T> resultClass, String propertyName, int index, CustomAsyncTask.Namespace namespace) {
        sendRequest(buildUrl(server, webServiceName, index, params, namespace), true);
        parseAndSetResult(resultClass, propertyName);
    }

    /**
     * Loads the patient accesses of the logged-in user and stores them in the Session
     * and the context provider.
     */

    public final void loadPatientAccesses() {

        // Create collection for patient accesses.
        List<PatientAccess> result = new ArrayList<PatientAccess>();

        // Add the main user's access
        AuthenticateResponse loginResult = Session.getUser();
        if (loginResult == null) {
            session.setResponseBody("NULLACCESS", true);
            session.setContent(AuthenticationService.LoginResult.LoginServerError);
            return;
        }
        PatientAccess mainUserAccess = null;
        if (loginResult.isPatient()) {
            mainUserAccess = new PatientAccess(loginResult);
            result.add(mainUserAccess);
        }

        // Proxy accesses are fetched only when the user has the PROXYACCESS feature; a failure
        // aborts the whole load.
        if (loginResult.getEnabledFeatures().contains("PROXYACCESS")) {
            session.reset();
            fetchWebService("patientAccesses", -1, CustomAsyncTask.Namespace.MyChart_2010_Service);
            if (!session.isSuccessful()) {
                session.setContent(getLoginFailureResult());
                return;
            }
            String proxyResponse = session.getResponseBody();
            if (StringUtils.isBlank(proxyResponse)) {
                session.setContent(AuthenticationService.LoginResult.LoginServerError);
                return;
            }
            // Proxy accesses are appended after the main user, so the main patient, when present,
            // has index 0.
            result.addAll(XmlUtils.parseServerList(proxyResponse, "PatientAccess", PatientAccess.class).getItems());
        }

        int count = result.size();

        // A user who is neither a patient nor has any proxy access is reported as NoPatientAccess.
        if (count == 0) {
            session.setResponseBody("NOACCESS", true);
            session.setContent(AuthenticationService.LoginResult.NoPatientAccess);
            return;
        }

        // Check to see which patients have account numbers

        int i = 0;

        List<String> homeUrls = new ArrayList<String>();
        for (PatientAccess pa : result) {

            // Get the AccountID for the patient if it's not included
            if (pa.getAccountId().length() == 0) {

                // Save index so that the web session gets the correct AccountID
                Session.put("iLocalUserIndex", i);
                session.reset();
                fetchWebService("patientInformation", i, CustomAsyncTask.Namespace.MyChart_2010_Service);
                String patientInformationResponse = session.getResponseBody();

                String accountID = null;
                if (session.isSuccessful() && !StringUtils.isBlank(patientInformationResponse)) {
                    accountID = XmlUtils.extractValue(patientInformationResponse, "AccountID");
                } else {
                    // Immediately generate a unique, temporary account number if it failed to be retrieved:
                    accountID = "tempWPR" + i;
                    session.setResponseBody(accountID, true);
                }

                pa.setAccountId(accountID);
            }

            // Add the home url
            homeUrls.add(pa.getHomeUrl());

            // Store index
            pa.setPatientIndex(i);

            // If the user can't change nicknames, apply the stored ones
            if (!PersonalizeUtils.hasPreferencesEdit()) {
                // When nicknames cannot be edited, the stored nickname is looked up by account ID,
                // so temporary IDs yield no stored value.
                pa.setNickname(ThemeUiUtil.getStoredString(pa.getAccountId()));
            }

            ++i;
        }

        MyChartManager.setHomeUrls(homeUrls);

        // Save the patient access collection to the Session.
        Session.put("iLocalUserIndex", Session.isProxyLoggedIn() ? -1 : 0);
        Session.put("keep_sPatientAccess", result);

        ContextProvider.getInstance().setOrganization(Session.getServer());
        List<IPEUser> ipeUsers = new ArrayList<IPEUser>();
        ipeUsers.add(Session.getUser());
        ContextProvider.getInstance().setUsers(Session.getServer(), ipeUsers);

        List ipePatients = new ArrayList();
        ipePatients.addAll(result);
        ContextProvider.getInstance().setPatients(Session.getServer(), Session.getUser(), ipePatients);

        UrlProvider.getInstance().setUrl(UrlType.Interconnect, MyChartManager.getUrlForWebServices());

        //Store the result so that it is available later.
        session.setResponseBody("SUCCESS", true);
        session.setContent(AuthenticationService.LoginResult.Success);
    }

    /**
     * Loads the Organizations from the phonebook, either from the cached copy or from the server.
     */

    final void loadPhonebook() {
        // Create collection for web servers.
        long xmlInst = 0;
        String customOrgInfoUrl = "";
        boolean resetCacheOfOrg = true;

        //Try to grab the custom phonebook url
        if (WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            customOrgInfoUrl = AppPreferences.getDefaultString(MyChartManager.sPrefKeyCustomServer);
        } else {
            customOrgInfoUrl = AppPreferences.getDefaultString(MyChartManager.sPrefKeyPhoneBook);
        }

        // If there is no custom url and the cached phonebook hasn't expired, use the cached phonebook
        if (StringUtils.isBlank(customOrgInfoUrl) && !isPhonebookExpired()) {
            String xml = AppPreferences.getString("Preference_Phonebook_XML", "");
            session.setResponseBody(xml, true);

            // Label the response as coming from the cached phonebook
            session.setLabel("epicmychart://utilies/DataConnector/getPhonebook");
        }

        // An empty body here means the cache was skipped or held nothing, so the phonebook is
        // fetched from the org info URLs instead.
        if (StringUtils.isBlank(session.getResponseBody())) {
            loadOrgInfo(customOrgInfoUrl);
            String result = session.getResponseBody();

            // Stop the method if the web service could not be contacted or the
            // returned XML could not be parsed.
            if (session.isSuccessful() == false || session.hasException() || StringUtilities.isEmpty(result))
                return;

            // The fetch time is taken only for a network load; it becomes the base of the cache
            // expiry written below.
            xmlInst = new Date().getTime();
        } else {
            // The body came from the cache, so it must not be written back, which would push its
            // expiry out by another hour.
            resetCacheOfOrg = false;
        }

        // The fetch branch returns on any failure, so an empty body here can only come from a
        // cached value that was empty.
        if (StringUtils.isBlank(session.getResponseBody())) {
            //If we still don't have a phonebook parsed correctly then don't do anything
            return;
        } else {
            // Parse the xml and store it in session.
            try {
                // On success the session content becomes the parsed WebServer array, and
                // loadConnectionSettings then reads its values through a cast.
                session.setContent(XmlUtils.parseArray(XmlUtils.createParser(session.getResponseBody()), "WebServer", "ArrayOfWebServer", WebServer.class));
            } catch (XmlPullParserException ex) {
                session.setException(ex);
                return;
            }

            // Store the connection settings sent with the phonebook
            loadConnectionSettings();

            //If we just got orginfo from the server, and we aren't using a custom server URL, then cache the phonebook for the next time
            if (resetCacheOfOrg && StringUtils.isBlank(customOrgInfoUrl)) {
                AppPreferences.putString("Preference_Phonebook_XML", session.getResponseBody());
                // The cache expiry is stored, not the fetch time: a fetch at instant T keeps the
                // phonebook until T + 3,600,000 ms, one hour later, which isPhonebookExpired
                // compares against the current time.
                AppPreferences.putLong("Preference_Phonebook_Inst", xmlInst + 3600000L);
            }
        }
    }
}
