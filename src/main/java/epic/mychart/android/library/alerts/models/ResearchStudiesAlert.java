package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPJoinResearchStudiesAlert;

/**
 * Research study alert. It is always suppressed and has no icon, bitmap or destination.
 */
public class ResearchStudiesAlert extends BaseAlert implements IWPJoinResearchStudiesAlert
{
    //region Constructor
    public ResearchStudiesAlert(DummyAlert dummyAlert)
    {
        super(dummyAlert);
    }
    //endregion

    //region Alert Navigation
    @Override
    public Intent createIntent(Context context)
    {
        return null;
    }
    //endregion

    //region Accessors
    @Override
    public Bitmap getFeatureBitmap()
    {
        return null;
    }

    @Override
    public int getIconResId()
    {
        return 0;
    }

    @Override
    public String getDisplayString(Context context)
    {
        int count = getCount();
        // The count chooses the plural form and fills the format argument.
        return context.getResources().getQuantityString(R.plurals.wp_alerts_researchstudy, count, count);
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
        // Always suppressed, so this alert is never displayed even though it has text.
        return true;
    }
    //endregion
}
