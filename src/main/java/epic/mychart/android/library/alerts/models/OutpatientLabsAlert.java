/*
 * Turns an alert about new outpatient lab results into one that can be shown and opened. The
 * constructor pulls a lab name, a formatted date and a lab ID from the DummyAlert's info, and the
 * getters feed them to getDisplayString and createIntent. createIntent tries a single-result
 * detail screen first, then the test results component's list, and otherwise shows an error dialog
 * and returns null. The display text uses one of four plural strings, chosen by whether both name
 * and date are known and whether the patient's nickname is shown.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPOutpatientLabsAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

public class OutpatientLabsAlert extends BaseAlert implements IWPOutpatientLabsAlert {

    private String labName;
    private AlertFormattedDate labDate;
    private String labId;

    /**
     * Marshals a dummy alert into a OutpatientLabsAlert.
     *
     * @param dryAlert          A dummy alert to load data from
     * @param context The context
     */
    public OutpatientLabsAlert(Context context, DummyAlert dryAlert) {
        super(dryAlert);
        labName = dryAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
        // getDisplayString treats a null date as missing and falls back to the generic count-only
        // wording.
        labDate = AlertFormattedDate.createIfValid(context, dryAlert, true);
        String fullLabId = dryAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
        // An empty key leaves labId null.
        if(!StringUtilities.isEmpty(fullLabId)){
            // The lab ID is the first '^'-separated part of the key
            String[] splitFullLabId = fullLabId.split("\\^");
            // split takes a regex, so the caret is escaped; it also drops trailing empty parts, so
            // a key of only carets such as "^^" gives an empty array and labId stays null, while
            // "A1^B2" gives "A1".
            if(splitFullLabId.length > 0) {
                labId = splitFullLabId[0];
            }
        }
    }

    @Override
    protected boolean isSuppressed() {
        return false;
    }

    @Override
    public boolean isActionable() {
        return false;
    }

    @Override
    public boolean isDismissible() {
        return false;
    }


    @Override
    public Intent createIntent(Context context) {
        Intent result = null;
        // Only a single new result goes straight to its detail screen; with several, or if the
        // detail activity returns null, control falls to the list route.
        if(getCount() == 1) {
            result = TestResultDetailActivity.createIntent(context, getPatientIndex(), getLabId());
        }

        if(result == null) {
            final ITestResultsComponentAPI component = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (component != null) {
                final PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), getPatient());
                // The list opens only when a patient context exists for the current server, user
                // and this alert's patient and the component reports ACCESS_ALLOWED.
                if (patientContext != null && component.checkTestResultsVisibility(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                    final String title = BaseFeatureType.TEST_RESULTS_LIST.getName(context);
                    result = ComponentActivity.createIntent(context, component.getTestResultsFragment(patientContext, title));
                }
            }
            // The error dialog is shown here as a side effect and null is returned, so callers
            // must cope with a null intent.
            if(result == null) {
                String errorTitle = context.getString(R.string.wp_messagebody_unavailable_alert_title);
                String errorBody = context.getString(R.string.wp_deeplink_notsupported);
                DialogHelper.showMessageDialogText(context, errorTitle, errorBody);
            }
        }
        return result;
    }

    @Override
    public Bitmap getFeatureBitmap() {
        return BaseFeatureType.TEST_RESULTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_testresults;
    }

    @Override
    public String getDisplayString(Context context) {
        int cnt = getCount();
        // isBlank also counts a whitespace-only name as missing, and either missing value selects
        // the count-only wording.
        if (StringUtils.isBlank(getLabName()) || getLabDate() == null) {
            if (SessionUtil.shouldShowNickname(getPatient())) {
                return context.getResources().getQuantityString(R.plurals.wp_alert_labs_pt_2010, cnt,
                        getPatient().getNickname(), cnt);
            }
            return context.getResources().getQuantityString(R.plurals.wp_alert_labs_2010, cnt,
                    cnt);
        }

        if (SessionUtil.shouldShowNickname(getPatient())) {
            // The count is both the plural selector and the last format argument, after nickname,
            // lab name and date.
            return context.getResources().getQuantityString(R.plurals.wp_alert_labs_pt, cnt,
                    getPatient().getNickname(), getLabName(), getLabDate(), cnt);
        }
        return context.getResources().getQuantityString(R.plurals.wp_alert_labs, cnt,
                getLabName(), getLabDate(), cnt);
    }

    @Override
    public IWPFormattedDate getLabDate() {
        return labDate;
    }

    @Override
    public String getLabId() {
        return labId;
    }

    @Override
    public String getLabName() {
        return labName;
    }
}
