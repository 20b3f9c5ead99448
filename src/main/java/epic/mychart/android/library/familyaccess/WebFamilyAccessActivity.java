/*
 * Opens the family access web page in a web view activity. Reading the intent sets the button
 * type, the title and the loading view, starts the web session for the "familyaccess" page, and
 * records that the family access new-feature alert has been shown. prepareContent then shows the
 * stored title.
 */
package epic.mychart.android.library.familyaccess;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.utilities.ThisDeviceUtil;

public class WebFamilyAccessActivity extends JavaScriptWebViewActivity
{
    public static Intent createIntent(Context context)
    {
        return new Intent(context, WebFamilyAccessActivity.class);
    }

    /**
     * Same as createIntent: both return an explicit intent for this activity with no extras.
     */
    public static Intent newIntent(Context context)
    {
        return createIntent(context);
    }

    @Override
    protected void readIntentExtras(Intent intent)
    {
        buttonType = 1;
        pageTitle = getString(R.string.wp_family_access_title);
        loadingContainer = findViewById(R.id.Loading_Container);
        startWebSession("familyaccess", null, true);
        ThisDeviceUtil.markNewFeatureAlertShown(String.valueOf(IWPNewFeatureAlert.WPAPINewFeatureKey.FamilyAccess));
    }

    @Override
    protected boolean usesSingleAccount()
    {
        return true;
    }

    @Override
    protected void prepareContent()
    {
        // Set activity title
        setTitle(pageTitle);
    }

    @Override
    protected int getOrgId()
    {
        return 0;
    }
}
