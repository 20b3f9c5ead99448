package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPHealthRemindersAlert;
import epic.mychart.android.library.healthadvisories.HealthAdvisoriesActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

public class HealthRemindersAlert extends BaseAlert implements IWPHealthRemindersAlert
{
    /**
     * Taken from the NAME entry of the alert info. It may be blank, which switches
     * getDisplayString to the resources with no name.
     */
    private String healthReminderName;

    //region Constructor
    public HealthRemindersAlert(DummyAlert dummyAlert)
    {
        super(dummyAlert);

        healthReminderName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
    }
    //endregion

    //region Alert Navigation
    @Override
    public Intent createIntent(Context context)
    {
        // Check if the toDo component is enabled.
        IToDoComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        // The patient context is built from the session's server, user and the patient access at
        // this alert's index. The same context is built again below for the intent. A null API, or
        // any result other than ACCESS_ALLOWED, falls through to the health advisories screen.
        if (api != null &&
                api.checkToDoSetupAccess(ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getPatientAccess(getPatientIndex()))) == ComponentAccessResult.ACCESS_ALLOWED)
        {
            // Go to todo
            return BaseFeatureType.TODO.getComponentIntent(context, ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getPatientAccess(getPatientIndex())));
        }

        return HealthAdvisoriesActivity.createIntent(context, this);
    }
    //endregion

    //region Accessors
    @Override
    public Bitmap getFeatureBitmap()
    {
        return BaseFeatureType.HEALTH_REMINDERS_LIST.getBitmap();
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_healthadvisories;
    }

    @Override
    public String getDisplayString(Context context)
    {
        String alertMessage;
        // The count both picks the plural form and is the last format argument. For example, a
        // count of 3 and a name "Flu shot" with no patient name gives
        // getQuantityString(wp_alert_healthadvisory, 3, "Flu shot", 3).
        int count = getCount();
        // Any blank name, including null, uses the _2010 resources. Those take no name argument,
        // so their argument lists are one item shorter.
        if (!StringUtils.isBlank(getHealthReminderName()))
        {
            if (SessionUtil.shouldShowPatientName(getPatient()))
            {
                alertMessage = context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_pt, count, getPatient().getNickname(), getHealthReminderName(), count);
            }
            else
            {
                alertMessage = context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory, count, getHealthReminderName(), count);
            }
        }
        else
        {
            if (SessionUtil.shouldShowPatientName(getPatient()))
            {
                alertMessage = context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_pt_2010, count, getPatient().getNickname(), count);
            }
            else
            {
                alertMessage = context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_2010, count, count);
            }
        }
        return alertMessage;
    }

    @Override
    public String getHealthReminderName()
    {
        return healthReminderName;
    }

    @Override
    public boolean isDismissible()
    {
        // Health reminders stay in the list. Every other alert type in this package returns true
        // here.
        return false;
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
