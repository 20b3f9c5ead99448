package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPToDoChangeTaskAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

public class TodoChangeTasksAlert extends BaseAlert implements IWPToDoChangeTaskAlert
{
    //region Constructor
    public TodoChangeTasksAlert(DummyAlert dummyAlert)
    {
        super(dummyAlert);
    }
    //endregion

    //region Alert Navigation
    @Override
    public Intent createIntent(Context context)
    {

        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getPatientAccess(getPatientIndex()));
        IToDoComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if (api != null)
        {
            // The fragment is wrapped in ComponentActivity so it can be started as an ordinary
            // intent.
            return ComponentActivity.createIntent(context, api.getToDoDetailFragment(patientContext, context, true));
        }
        return null;
    }
    //endregion

    //region Accessors
    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_todo_changes;
    }

    @Override
    public String getDisplayString(Context context)
    {
        String alertMessage;
        // Equal to getCount(), so for example a count of 2 selects the plural form for 2 and also
        // fills in "2".
        int count = getTaskChangeCount();
        if (SessionUtil.shouldShowPatientName(getPatient()))
        {
            // The _proxy resource takes the nickname and then the count. The _pt resource below
            // takes the count alone.
            alertMessage = context.getResources().getQuantityString(R.plurals.wp_alert_todo_change_proxy, count, getPatient().getNickname(), count);
        }
        else
        {
            alertMessage = context.getResources().getQuantityString(R.plurals.wp_alert_todo_change_pt, count, count);
        }
        return alertMessage;
    }

    @Override
    public int getTaskChangeCount()
    {
        // Aliases the inherited count so the interface exposes it under a task-specific name.
        return getCount();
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

    @Override
    protected boolean isSuppressed()
    {
        return false;
    }
    //endregion
}
