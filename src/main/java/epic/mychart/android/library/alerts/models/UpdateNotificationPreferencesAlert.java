/*
 * Alert asking the user to update notification contact details or preferences. The constructor
 * copies the email and phone values from AlertInfo and parses a caret-separated list of causes
 * into two flags. isSuppressed later combines those flags with whether patient preferences can be
 * edited at all. createIntent sends the user to the personal-information deep link when the server
 * supports that feature. Otherwise it sends them to the notification-preferences screen built from
 * this alert's contact data.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity;
import epic.mychart.android.library.alerts.AlertInfo.AlertInfoKey;
import epic.mychart.android.library.api.alerts.IWPUpdateNotificationPreferencesAlert;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.utilities.Session;

import java.util.Arrays;
import java.util.List;

public class UpdateNotificationPreferencesAlert extends BaseAlert implements IWPUpdateNotificationPreferencesAlert
{
    private String email;
    private String phone;
    private boolean needsContactInfo;
    /**
     * Both flags stay false when the causes value is blank or lists neither cause. isSuppressed
     * treats that as no reason to hide the alert.
     */
    private boolean needsCommPrefs;

    public UpdateNotificationPreferencesAlert(@NonNull DummyAlert alert)
    {
        super(alert);
        email = alert.getAlertInfo().getValue(AlertInfoKey.EMAIL);
        phone = alert.getAlertInfo().getValue(AlertInfoKey.PHONE);
        parseNotificationCauses(alert.getAlertInfo().getValue(AlertInfoKey.NotificationPreferencesCauses));
    }

    private void parseNotificationCauses(String notificationCauses)
    {
        if (StringUtils.isBlank(notificationCauses))
        {
            return;
        }

        // split takes a regular expression, so the caret is escaped. A bare ^ would match only the
        // start of the text and leave it unsplit. Example: "contactInfo^commPrefs" sets both
        // flags, while "commPrefs" alone sets only needsCommPrefs.
        List<String> causesList = Arrays.asList(notificationCauses.split("\\^"));
        // Tokens must match exactly and case-sensitively, so surrounding spaces or different
        // casing leave the flag false.
        needsContactInfo = causesList.contains("contactInfo");
        needsCommPrefs = causesList.contains("commPrefs");
    }

    @Nullable
    @Override
    public Intent createIntent(@NonNull Context context)
    {
        // Server support is checked on each call, so the destination follows the current server's
        // feature set.
        if (Session.getServer().isFeatureAvailable(SupportedFeature.MO_PERSONAL_INFORMATION))
        {
            // The deep link is built from the fixed path "personalinformation" with no parameters.
            String url = DeepLinkManager.buildEpicHttpUrl("personalinformation", null);
            return DeepLinkManager.getIntentForUrl(context, url);
        }

        // Passes this alert, whose getEmail and getPhoneNumber return the values read in the
        // constructor.
        return NotificationPreferencesActivity.createIntentFromContact(context, this);
    }

    @Override
    @Nullable
    public Bitmap getFeatureBitmap()
    {
        return null;
    }

    @DrawableRes
    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_accountsettings;
    }

    @Override
    public String getDisplayString(@NonNull Context context)
    {
        return context.getString(R.string.wp_alert_update_notification_preferences);
    }

    @Override
    public String getEmail()
    {
        return email;
    }

    @Override
    public String getPhoneNumber()
    {
        return phone;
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

    @Override
    protected boolean isSuppressed()
    {
        if (!AccountDeviceManager.isPatientPreferencesAvailable())
        {
            // they can't modify them, so don't show an alert
            return true;
        }

        if (needsContactInfo)
        {
            // don't suppress if the contact info is needed, regardless of needsCommPrefs value
            return false;
        }

        if (needsCommPrefs)
        {
            // suppress when only the commPrefs are needed
            return true;
        }

        // Reached when neither cause was listed, including a blank causes value, so the alert is
        // shown.
        return false;
    }
}
