/*
 * Stores the list of saved web server URLs and the secondary login method in AppPreferences, and
 * reports whether terms must be accepted. The URLs live in one string under a single key, each
 * followed by a caret, for example "a^b^"; the save, add and read methods all share that format.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.List;

public final class WebServerPreferences
{
    static void saveWebServer(@Nullable WebServer server)
    {
        if (server != null)
        {
            WebServerPreferences.addWebServerUrl(server.getUrl());
        }
    }

    static void saveWebServers(@NonNull List<WebServer> webServers)
    {
        StringBuilder webServerPreference = new StringBuilder();
        String delimiter = "^";
        for (WebServer webServer : webServers)
        {
            webServerPreference.append(webServer.getUrl());
            webServerPreference.append(delimiter);
        }

        // Replaces the whole stored list, so any server left out of webServers is dropped; an
        // empty list stores an empty string.
        AppPreferences.putString("Preference_Webservers", webServerPreference.toString());
    }

    static void addWebServerUrl(@Nullable String webServerUrl)
    {
        if (!StringUtilities.isNullOrEmpty(webServerUrl))
        {
            String status = getWebServerPreference(null);
            // A URL already in the caret-delimited list is not appended again, and the preference
            // is written back either way.
            if (!(StringUtilities.delimitedListContains(status, "^", webServerUrl, true)))
            {
                status += webServerUrl + "^";
            }
            AppPreferences.putString("Preference_Webservers", status);
        }
    }

    static void clearSecondaryLoginMethod()
    {
        AppPreferences.remove("secondaryLoginMethod");
    }

    static List<String> getWebServers(@NonNull Context context)
    {
        return StringUtils.splitToList(getWebServerPreference(context), "^".charAt(0));
    }

    static String getWebServerPreference(@Nullable Context context)
    {
        return AppPreferences.getString("Preference_Webservers", "");
    }

    static void saveSecondaryLoginMethod(@NonNull LoginActivity.SecondaryLoginMethod method) {
        AppPreferences.putInt("secondaryLoginMethod", method.getIntValue());
    }

    @NonNull
    static LoginActivity.SecondaryLoginMethod getSecondaryLoginMethod() {
        // An unset preference is read as 0 and converted by toSecondaryLoginMethod.
        return LoginActivity.SecondaryLoginMethod.toSecondaryLoginMethod(AppPreferences.getInt("secondaryLoginMethod", 0));
    }

    public static boolean needsTermsAcceptance()
    {
        TermsConditionsEnum termsConditions = Session.getTermsConditionsStatus();
        // Only the proxy-disclaimer-only, new-terms and updated-terms statuses need acceptance;
        // every other status returns false.
        switch(termsConditions)
        {
            case PROXYDISCLAIMERONLY:
            case NEWTERMS:
            case UPDATEDTERMS:
                return true;
            default:
                return false;
        }
    }
}
