/*
 * Onboarding alert that is not tied to a particular patient. The constructor overrides the patient
 * index to -1, and getPatient always returns the session patient at index 0. Tapping it builds the
 * manage-accounts intent with its toast flag set to true. The text inserts the session brand name,
 * or the app name when there is none. It is never suppressed and can be dismissed.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewCommunityConnectionAlert;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

public class NewCommunityConnectionAlert extends BaseAlert implements IWPNewCommunityConnectionAlert
{
    public NewCommunityConnectionAlert(Context context, DummyAlert dummyAlert)
    {
        super(dummyAlert);
        // Set after super(), so it replaces whatever patient index the base class took from the
        // DummyAlert.
        this.patientIndex = -1;
    }

    @Override
    protected boolean isSuppressed()
    {
        return false;
    }

    @Override
    public Intent createIntent(Context context)
    {
        return WebCommunityManageMyAccountsActivity.newIntentWithToast(context, true);
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.wp_colored_external_data_icon;
    }

    @Override
    public PatientAccess getPatient()
    {
        // Ignores the -1 index stored above and always returns the first patient in the session.
        return Session.getPatientAccess(0);
    }

    @Override
    public String getDisplayString(Context context)
    {
        // Falls back to the app_name string resource when the session brand name is empty, so the
        // message still has a name to insert.
        String brandName = StringUtilities.isEmpty(Session.getBrandName()) ? context.getString(R.string.app_name) : Session.getBrandName();
        return context.getString(R.string.wp_alert_happy_together_onboarding, brandName);
    }

    @Override
    public Bitmap getFeatureBitmap()
    {
        return null;
    }

    @Override
    public boolean isDismissible()
    {
        return true;
    }

    @Override
    public boolean isActionable()
    {
        return false;
    }
}
