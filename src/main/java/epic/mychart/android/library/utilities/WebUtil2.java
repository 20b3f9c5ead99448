package epic.mychart.android.library.utilities;

import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import epic.mychart.android.library.webapp.WebLoginTokens;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public final class WebUtil2
{
	/**
	 * Method to add a host to the given list based on the urlString that was passed in
	 *
	 * @param urlString String url that is used to obtain the host
	 * @param hosts Given list which the host will be added to
	 */
	public static void addHost(String urlString, List<String> hosts)
	{
		String normalUrl = normalizeUrl(urlString);
		String lowerUrl = StringUtilities.toLowerCaseSafe(normalUrl);
		hosts.add(URI.create(lowerUrl).getHost());
	}

    /**
     * Ensures the given URL ends with the proper Epic WCF REST endpoint. If it doesn't, it will be added.
     * If null string, return empty string so we don't return null.
     * @param partialUrl The URL to finish.
     * @return A fully formed proper URL to an Epic endpoint.
     */
	public static String ensureRestUrl(String partialUrl)
	{
		// If there is no URL, no sense fixing it.
		if(partialUrl == null)
			return "";
		
		String toReturn = partialUrl;
		String restSuffix = "/WCF/Epic.MyChartMobile/MyChartMobile.svc/rest";
		// Does it look right?
		if (!partialUrl.toLowerCase().endsWith(restSuffix.toLowerCase()))
		{
			// Does it end without a slash?
			if(!partialUrl.endsWith("/"))
				toReturn = toReturn + restSuffix;
			// It ends with a slash, so drop it before appending.
			else
				toReturn = toReturn.substring(0, toReturn.length() - 1) + restSuffix;
		}
		return toReturn;
	}

    /**
     * Clear out all of the browsing cookies (except for those usually used for logging in).
     * @param url Clear cookies for this URL.
     * @param saveLoginCookies Save the cookies essential to login to Epic
     */
	@SuppressWarnings("SameParameterValue")
    public static void clearCookies(String url, boolean saveLoginCookies)
	{
        if (StringUtilities.isEmpty(url))
            return;

        // Get the list of cookies for the specified URL
        Set<String> cookiesToIgnore = Collections.emptySet();

        // If we save the cookies that are essential for login to Epic,
        // read the set of essential ones
        if (saveLoginCookies)
        {
			cookiesToIgnore = WebLoginTokens.getAllowedCookies();
        }

        // Set the expire date to the past
		String sessionCookieExpireDate = "; expires=Wed, 30 Dec 2015 23:59:59 GMT;";
		// Cookies are expired one by one instead of using removeAllCookie, so that the allowed
		// login cookies survive.
		CookieManager cookieManager = CookieManager.getInstance();

		// In order to delete a cookie we actually have to set the value empty and change the expiration date to some time in the past;  calling
		//  the CookieManager.removeAllCookie() will remove all of the cookies regardless of url/domain that we want to exclude here.
		String allCookies = cookieManager.getCookie(url);
		if (StringUtilities.isEmpty(allCookies))
			return;

		// A cookie header is formatted in the format [name1=value1; ]*name1=value1  (where delimeter between name/value pairs is '; ')
        String[] cookies = allCookies.split(";");
		// Splitting on ';' leaves leading spaces, which are trimmed from each name below.
		for (String cookie : cookies)
		{
            /**
             * NOTE: Each cookie MIGHT have whitespace around them between the ';' delimeter;  this whitespace may or may not
             * actually be included in the cookie depending on how the cookie is set from the server, since whitespace around a cookie
             * is valid html/http formatting.  Therefore we have to trim whitespace around each cookie before matching/operating on
             * it, so that we don't have to care whether whitespace exists or not.
             */
			String[] cookieParts = cookie.split("=");
			// A cookie without a value is skipped
			if (cookieParts.length <= 1)
				continue;

			// Trim whitespace around the cookie name
			String cookieName = StringUtilities.trimOrEmpty(cookieParts[0]);

			// If we aren't ignoring it, clear it
			if(!cookiesToIgnore.contains(cookieName))
				cookieManager.setCookie(url, cookieName + "=" + sessionCookieExpireDate);
		}

		// From Lollipop on, CookieManager.flush replaces CookieSyncManager.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Make sure the browser immediately picks up these changes
			cookieManager.flush();
		}
		else
		{
			// Remove the cookie and sync changes to disk
			cookieManager.removeExpiredCookie();
			CookieSyncManager.getInstance().sync();
		}
	}

    /**
     * Add "HTTP://" if the URL doesn't have a prefix or is empty.
     * If null string, return empty string so we don't return null.
     * @param partialUrl The URL to normalize.
     * @return The normalized URL.
     */
    public static String normalizeUrl(String partialUrl)
    {
        if (partialUrl == null)
            return "";

        partialUrl = partialUrl.trim();
        String lowerCasePartialUrl = StringUtilities.toLowerCaseSafe(partialUrl);
        return (!lowerCasePartialUrl.startsWith("http://") && !lowerCasePartialUrl.startsWith("https://")) ? "http://" + partialUrl : partialUrl;
    }

	/**
	 * Removes the given query parameter from the URI when its value matches.
	 *
	 * @param uri URI to remove the parameter from
	 * @param queryParameter Query parameter name to remove from the URI
	 * @param parameterValue Value of the query parameter to remove from the URI if matched
	 * @return A new URI with query parameter removed, the given URI if rebuilding it fails, or null if any argument is null
	 */
	public static Uri removeQueryParameter(Uri uri, String queryParameter, String parameterValue)
	{
		if (uri == null || queryParameter == null || parameterValue == null)
			return null;

		try
		{
			Uri.Builder builder = uri.buildUpon().clearQuery();
			Set<String> queryNames = uri.getQueryParameterNames();
			for (String queryName : queryNames)
			{
				// The parameter is dropped only when both the name and its value match. Any other
				// parameter is copied with its first value only.
				if (!queryName.equals(queryParameter) || !parameterValue.equals(uri.getQueryParameter(queryParameter)))
					builder.appendQueryParameter(queryName, uri.getQueryParameter(queryName));
			}
			uri = builder.build();
		}
		catch (Exception e)
		{
			// Keep the original URI
		}

		return uri;
	}

    /** The URL as shown to users: without its scheme and trailing slash. */
    public static String getDisplayUrl(String url)
    {
        if (url == null)
        {
            return "";
        }
        String display = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
        return display.endsWith("/") ? display.substring(0, display.length() - 1) : display;
    }

    public static void removeCookies(String url, boolean saveLoginCookies)
    {
        clearCookies(url, saveLoginCookies);
    }
}
