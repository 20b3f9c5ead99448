package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPTodoTasksAlert;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

public class TodoTasksAlert extends BaseAlert implements IWPTodoTasksAlert
{
    //region Constructor
    public TodoTasksAlert(DummyAlert dummyAlert)
    {
        super(dummyAlert);
    }
    //endregion

    //region Alert Navigation
    @Override
    public Intent createIntent(Context context)
    {
        return BaseFeatureType.TODO.getComponentIntent(context, ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getPatientAccess(getPatientIndex())));
    }
    //endregion

    //region Accessors
    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_todo;
    }

    @Override
    public String getDisplayString(Context context)
    {
        String alertMessage;
        int count = getCount();
        // When true, the nickname comes before the count in the format arguments. Otherwise the
        // count is the only argument.
        if (SessionUtil.shouldShowPatientName(getPatient()))
        {
            alertMessage = context.getResources().getQuantityString(R.plurals.wp_alert_todo_proxy, count, getPatient().getNickname(), count);
        }
        else
        {
            alertMessage = context.getResources().getQuantityString(R.plurals.wp_alert_todo_pt, count, count);
        }
        return alertMessage;
    }

    @Override
    public Bitmap getFeatureBitmap()
    {
        // No feature bitmap is supplied, only the icon resource above.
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

    @Override
    protected boolean isSuppressed()
    {
        return false;
    }
    //endregion
}
