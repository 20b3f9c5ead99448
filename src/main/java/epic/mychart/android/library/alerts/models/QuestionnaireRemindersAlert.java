/*
 * Alert for pending questionnaires, suppressed unless mobile-optimized web is available. The
 * constructor keeps the encounterCsn value from the alert info. createIntent uses it to try the
 * encounter's questionnaires first, then the patient's general questionnaires, both through the
 * questionnaires component. If the component is missing or neither route is allowed, an error
 * dialog is shown and null is returned. The display text is a plural string that includes the
 * patient's nickname when SessionUtil says to show it.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPQuestionnaireRemindersAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.webapp.WebLoginTokens;

public class QuestionnaireRemindersAlert extends BaseAlert implements IWPQuestionnaireRemindersAlert {

    /**
     * An empty value skips the encounter route in createIntent.
     */
    private final String encounterCsn;

    public QuestionnaireRemindersAlert(DummyAlert dryAlert) {
        super(dryAlert);
        encounterCsn = dryAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NOW_ENCOUNTER_CSN);
    }

    @Override
    protected boolean isSuppressed() {
        return !WebLoginTokens.isMobileOptimizedWebAvailable();
    }

    @Override
    public boolean isActionable() {
        return false;
    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    @Override
    public Intent createIntent(final Context context) {
        Intent result = null;
        // The component may be absent; the lookup then returns null and control goes straight to
        // the error dialog.
        final IQuestionnairesComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);

        if (api != null) {
            if (!StringUtilities.isEmpty(encounterCsn)) {
                // The bedside context ties server, user, patient and encounter together. If it
                // comes back null, the encounter route is dropped.
                final BedsideContext bedsideContext = ContextProvider.getInstance().buildBedsideContext(Session.getServer(), Session.getUser(), getPatient(), encounterCsn);
                if (bedsideContext != null) {
                    // Only ACCESS_ALLOWED opens the encounter questionnaires; any other access
                    // result leaves result null for the fallback.
                    if (api.checkQuestionnairesEncounterAccess(bedsideContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                        result = ComponentActivity.createIntent(context, api.getEncounterQuestionnairesFragment(bedsideContext, context, ""));
                    }
                }
            }
            // The fallback runs when there was no encounter value and also when the encounter
            // route had no context or was refused.
            if (result == null) {
                final PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), getPatient());
                if (patientContext != null) {
                    // The general list needs its own setup access check against the patient
                    // context.
                    if (api.checkQuestionnairesSetupAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                        result = ComponentActivity.createIntent(context, api.getQuestionnairesFragment(patientContext, context));
                    }
                }
            }
        }
        // The dialog is shown as a side effect before null is returned, so callers must handle a
        // null intent.
        if(result == null) {
            final String errorTitle = context.getString(R.string.wp_messagebody_unavailable_alert_title);
            final String errorBody = context.getString(R.string.wp_deeplink_notsupported);
            DialogHelper.showMessageDialogText(context, errorTitle, errorBody);
        }

        return result;
    }

    @Override
    public Bitmap getFeatureBitmap() {
        return BaseFeatureType.QUESTIONNAIRES.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_questionnaires;
    }

    @Override
    public String getDisplayString(final Context context) {
        int cnt = getCount();
        // The count picks the plural form and is also the last format argument, placed after the
        // nickname when the nickname is shown.
        if (SessionUtil.shouldShowNickname(getPatient())) {
            return context.getResources().getQuantityString(R.plurals.wp_alert_questionnaire_pt, cnt,
                    getPatient().getNickname(), cnt);
        }
        return context.getResources().getQuantityString(R.plurals.wp_alert_questionnaire, cnt, cnt);
    }
}
