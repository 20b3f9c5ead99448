/*
 * Defines an alert with no content, wrapping a DummyAlert through the BaseAlert constructor. It
 * has no navigation target, bitmap, icon or text, so callers that open or render it get null, 0 or
 * an empty string. It reports itself as dismissible, not actionable and suppressed.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.api.alerts.IWPAlert;

public class BlankAlert extends BaseAlert implements IWPAlert
{
    //region Constructor
    public BlankAlert(DummyAlert dummyAlert)
    {
        super(dummyAlert);
    }
    //endregion

    //region Alert Navigation
    @Override
    public Intent createIntent(Context context)
    {
        // With no destination, any caller that launches alerts must handle a null intent here.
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
        return "";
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
        // True is what distinguishes this type, since every accessor above returns an empty value.
        // What suppression does is decided wherever BaseAlert reads this flag.
        return true;
    }
    //endregion
}
