/*
 * Models the alert for an expired FastPass waitlist offer. It borrows the appointments feature
 * bitmap and icon and builds a single non-plural message. It gives no navigation target. The
 * message names the patient only when SessionUtil says the patient's name should be shown, and
 * then uses the patient's nickname.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPFastPassOfferExpiredAlert;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

public class FastPassOfferExpiredAlert extends BaseAlert implements IWPFastPassOfferExpiredAlert
{
    //region Constructor
    public FastPassOfferExpiredAlert(DummyAlert dummyAlert)
    {
        super(dummyAlert);
    }
    //endregion

    @Override
    public Bitmap getFeatureBitmap()
    {
        return BaseFeatureType.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public String getDisplayString(Context context)
    {
        String alertMessage;
        // The _pt string takes the nickname as its only format argument. The plain string takes
        // none, so swapping the branches would break formatting.
        if (SessionUtil.shouldShowPatientName(getPatient()))
        {
            alertMessage = context.getString(R.string.wp_alert_expiredwaitlist_pt, getPatient().getNickname());
        }
        else
        {
            alertMessage = context.getString(R.string.wp_alert_expiredwaitlist);
        }
        return alertMessage;
    }

    //region Alert Navigation
    @Override
    public Intent createIntent(Context context)
    {
        // Tapping this alert goes nowhere, so callers must accept a null intent.
        return null;
    }
    //endregion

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

    /**
     * Unlike BlankAlert, this alert is not suppressed, even though it has no navigation target.
     */
    @Override
    protected boolean isSuppressed()
    {
        return false;
    }
}
