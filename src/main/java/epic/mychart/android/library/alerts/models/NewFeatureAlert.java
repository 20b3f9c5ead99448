/*
 * Alert built directly from caller-supplied text, icon, intent, patient index and feature key,
 * rather than from server alert data. Because the base class is given no DummyAlert, the
 * constructor assigns the inherited count, alert type and patient index itself. The getters return
 * those stored values unchanged. getPatient is the exception: it returns the session patient at
 * index 0 whatever index was passed in. The alert is dismissible, not actionable and never
 * suppressed.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

/**
 * Data model class for new feature alert.
 */
public class NewFeatureAlert extends BaseAlert implements IWPNewFeatureAlert
{
    private String displayString;
    private @DrawableRes int iconResId;
    private Intent intent;
    private WPAPINewFeatureKey newFeatureKey;

    public NewFeatureAlert(@NonNull String displayString, @DrawableRes int iconResId, @NonNull Intent intent, @NonNull int patientIndex, @NonNull IWPNewFeatureAlert.WPAPINewFeatureKey newFeatureKey)
    {
        // there is no DummyAlert behind this alert
        super(null);

        // The count is fixed at 1. Nothing in this class changes it afterwards.
        this.count = 1;
        // The type is set explicitly to NEW_FEATURE, since there is no DummyAlert for it to come
        // from.
        this.alertType = AlertType.NEW_FEATURE;
        // Stored in the inherited field, but getPatient below does not consult it.
        this.patientIndex = patientIndex;
        this.displayString = displayString;
        this.iconResId = iconResId;
        this.intent = intent;
        this.newFeatureKey = newFeatureKey;
    }

    @Override
    @Nullable
    public Intent createIntent(@NonNull Context context)
    {
        // Returns the same Intent instance given to the constructor on every call. The context
        // argument is not used.
        return intent;
    }

    @Override
    @Nullable
    public Bitmap getFeatureBitmap()
    {
        return null;
    }

    @Override
    public int getIconResId()
    {
        return iconResId;
    }

    @Override
    public PatientAccess getPatient()
    {
        return Session.getPatientAccess(0);
    }

    @Override
    public String getDisplayString(@NonNull Context context)
    {
        // Returns the caller's text as given, with no resource lookup or formatting.
        return displayString;
    }

    @Override
    public IWPNewFeatureAlert.WPAPINewFeatureKey getNewFeatureKey()
    {
        return newFeatureKey;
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
        return false;
    }
}
