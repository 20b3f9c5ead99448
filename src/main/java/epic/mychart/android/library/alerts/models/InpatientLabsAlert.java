/*
 * Models an alert for inpatient lab results tied to an encounter. The constructor pulls the lab
 * name, formatted date, encounter CSN, encounter alert count and lab id out of the DummyAlert.
 * createIntent opens the single result's detail screen when the count is 1. Otherwise it asks the
 * TestResults component for an encounter-scoped list, then a patient-wide list, and shows an
 * "unavailable" dialog when neither is allowed. The display text is empty unless both a lab name
 * and a date exist.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPInpatientLabsAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

public class InpatientLabsAlert extends BaseAlert implements IWPInpatientLabsAlert
{
    private String labName;
    /**
     * May be null when AlertFormattedDate.createIfValid produces no date. getDisplayString checks
     * for that before using it.
     */
    private AlertFormattedDate labDateInfo;
    private final String encounterCsn;
    /**
     * Defaults to 0 when the NUMBER_OF_ENCOUNTER_ALERTS value cannot be parsed as an integer.
     */
    private final int encounterAlertCount;
    /**
     * Stays null when the key is empty or holds only '^' characters.
     */
    private String labId;

    //region Constructor
    public InpatientLabsAlert(Context context, DummyAlert dummyAlert)
    {
        super(dummyAlert);
        labName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
        labDateInfo = AlertFormattedDate.createIfValid(context, dummyAlert, true);
        encounterCsn = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NOW_ENCOUNTER_CSN);
        encounterAlertCount = StringUtilities.parseIntOrDefault(dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NUMBER_OF_ENCOUNTER_ALERTS), 0);

        // The lab id is the first '^'-separated part of the key
        String keyString = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
        if (!StringUtilities.isEmpty(keyString))
        {
            // Java's split drops trailing empty strings. A key "123^ABC" gives ["123", "ABC"] and
            // labId "123", but a key "^" gives a zero-length array, which is why the length check
            // follows.
            String[] values = keyString.split("\\^");
            if (values.length > 0)
            {
                labId = values[0];
            }
        }
    }
    //endregion

    //region Alert Navigation
    @Override
    public Intent createIntent(Context context)
    {
        Intent intent = null;
        // A single lab goes straight to its detail screen with no component access check. If labId
        // is null, that null is what gets passed on.
        if (getCount() == 1)
        {
            // Single lab: open its details
            BedsideContext bedsideContext = ContextProvider.getInstance().buildBedsideContext(Session.getServer(), Session.getUser(), getPatient(), encounterCsn);

            return TestResultDetailActivity.createIntentWithEncounter(context, getPatientIndex(), getLabId(), bedsideContext);
        }

        // Launch the full list otherwise
        ITestResultsComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
        if (api != null)
        {
            BedsideContext bedsideContext = ContextProvider.getInstance().buildBedsideContext(Session.getServer(), Session.getUser(), getPatient(), encounterCsn);
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), getPatient());
            // Encounter-scoped access is tried first. Only when it is denied is plain test results
            // visibility checked for the whole patient. Both fragments get the feature's localized
            // name as their title.
            if (api.checkTestResultsAccess(bedsideContext) == ComponentAccessResult.ACCESS_ALLOWED)
            {
                intent = ComponentActivity.createIntent(context, api.getEncounterTestResultsFragment(bedsideContext, BaseFeatureType.TEST_RESULTS_LIST.getName(context)));
            }
            else if (api.checkTestResultsVisibility(patientContext) == ComponentAccessResult.ACCESS_ALLOWED)
            {
                intent = ComponentActivity.createIntent(context, api.getTestResultsFragment(patientContext, BaseFeatureType.TEST_RESULTS_LIST.getName(context)));
            }
        }

        // Reached when the component is absent or both checks fail. The user sees a message
        // dialog, and the caller still receives null.
        if (intent == null)
        {
            DialogHelper.showMessageDialogText(context, context.getString(R.string.wp_messagebody_unavailable_alert_title), context.getString(R.string.wp_deeplink_notsupported));
        }
        return intent;
    }
    //endregion

    //region Accessors

    @Override
    public Bitmap getFeatureBitmap()
    {
        return BaseFeatureType.TEST_RESULTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_testresults;
    }

    @Override
    public String getDisplayString(Context context)
    {
        // Starts empty so that an alert missing its name or date renders as an empty string rather
        // than a malformed message.
        String alertMessage = "";
        int count = getCount();
        if (!StringUtilities.isEmpty(getLabName()) && getLabDate() != null)
        {
            if (SessionUtil.shouldShowPatientName(getPatient()))
            {
                // The format arguments are the nickname, name, date object and count, in that
                // order. The non-_pt resource below drops only the nickname.
                alertMessage = context.getResources().getQuantityString(R.plurals.wp_alert_inpatientlabs_pt, count, getPatient().getNickname(), getLabName(), getLabDate(), count);
            }
            else
            {
                alertMessage = context.getResources().getQuantityString(R.plurals.wp_alert_inpatientlabs, count, getLabName(), getLabDate(), count);
            }
        }

        return alertMessage;
    }

    @Override
    public int getEncounterAlertCount()
    {
        return encounterAlertCount;
    }

    @Override
    public String getEncounterCSN()
    {
        return encounterCsn;
    }

    @Override
    public IWPFormattedDate getLabDate()
    {
        return labDateInfo;
    }

    @Override
    public String getLabId()
    {
        return labId;
    }

    @Override
    public String getLabName()
    {
        return labName;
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
