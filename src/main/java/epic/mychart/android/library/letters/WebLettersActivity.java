/*
 * Hosts a web view limited to letters pages plus whatever the base class allows, and keeps app
 * state in step with what the user reads. createIntent admits the user only if the alert's patient
 * has access to the letters security points. When a page loads, onPageLoaded records its URL and,
 * for a single letter (a URL carrying an id), refreshes the alert cache for the current patient
 * before the base class handles the page. The back key and the options menu both follow the web
 * view's history.
 */
package epic.mychart.android.library.letters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

public class WebLettersActivity extends JavaScriptWebViewActivity
{
    private String currentUrl = "";

    /**
     * Returns null when the alert's patient lacks access to every letters security point, so
     * callers must check for null before starting the activity.
     */
    public static Intent createIntent(final Context context, final BaseAlert baseAlert)
    {
        //Get the patient from the alert.
        int patient = baseAlert.getPatientIndex();
        if(Session.hasAccessToAnyAt(BaseFeatureType.LETTERS.getSecurityPointStrings(), patient))
        {
            return new Intent(context, WebLettersActivity.class);
        }

        return null;
    }

    @Override
    protected boolean isValidPage(String url)
    {
        // The letter checks read the url argument. Letters pages are accepted, and every other
        // page goes through the base check.
        if(isLetterUrlWithoutId(url) || isLetterUrlWithId(url))
        {
            return true;
        }
        else
        {
            return super.isValidPage(url);
        }
    }

    /**
     * A single letter means the last path segment is inside.asp and mode is letters, both compared
     * case-insensitively, with a non-empty id query parameter. isLetterUrlWithoutId is the same
     * test with the id check inverted, so a letters URL matches exactly one of the two.
     */
    private boolean isLetterUrlWithId(String url)
    {
        Uri uri = Uri.parse(url);
        String file = uri.getLastPathSegment();
        String mode = uri.getQueryParameter("mode");
        String id = uri.getQueryParameter("id");

        return "inside.asp".equalsIgnoreCase(file) && "letters".equalsIgnoreCase(mode) && !StringUtilities.isEmpty(id);
    }

    private boolean isLetterUrlWithoutId(String url)
    {
        Uri uri = Uri.parse(url);
        String file = uri.getLastPathSegment();
        String mode = uri.getQueryParameter("mode");
        String id = uri.getQueryParameter("id");

        return "inside.asp".equalsIgnoreCase(file) && "letters".equalsIgnoreCase(mode) && StringUtilities.isEmpty(id);
    }

    @Override
    protected void initFromIntent(Intent intent)
    {
        title = BaseFeatureType.LETTERS.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        pageState = 1;
        startWebSession("Letters", null, true);
    }

    @Override
    protected void prepareContent()
    {
        setTitle(title);
    }

    @Override
    protected void onPageLoaded(WebView view, String url)
    {
        currentUrl = url;

        // Opening one letter can change alert state, so the cached alerts for the current patient
        // are reloaded.
        if(isLetterUrlWithId(currentUrl))
        {
            AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());
        }

        super.onPageLoaded(view, url);
    }

    @Override
    protected void waitForPageElement()
    {
        // The menu is enabled only while there is web history to go back to.
        menuEnabled = webView.canGoBack();
        refreshOptionsMenu();
    }

    @Override
    public void onBackPressed()
    {
        // Back steps through web history first, and the activity handles back itself only at the
        // first page.
        if(webView != null && webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
