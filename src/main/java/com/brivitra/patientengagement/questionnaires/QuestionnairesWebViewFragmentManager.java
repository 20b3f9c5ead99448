/*
 * Runs the questionnaire web view through its fragment lifecycle, keeping an optional encounter
 * context in the manager's saved state. saveEncounterContext must be called before the fragment is
 * created, so onFragmentCreate can restore the encounter and load the questionnaire tutorial.
 * Detach requests page-title data and starts the tutorial; refresh resets the ref component and
 * relaunches the now component; destroy stops the tutorial. Without an encounter context, every
 * encounter-specific step is skipped, and component APIs that are not registered are skipped too.
 */
package com.brivitra.patientengagement.questionnaires;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

public class QuestionnairesWebViewFragmentManager extends MyChartWebViewFragmentManager {

    /**
     * Saved-state key shared by saveEncounterContext and the lifecycle callbacks that read the
     * encounter back.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "QuestionnairesWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";

    /**
     * Set in onFragmentCreate, or lazily in onFragmentDetach. Stays null for non-encounter views.
     */
    private EncounterContext encounterContext;
    /**
     * Loaded only when an encounter was restored; otherwise it stays null and is still handed to
     * the tutorial start and stop calls.
     */
    private PETutorialUIModel tutorialUiModel;

    @Override
    public boolean allowsNavigation() {
        return false;
    }

    @Override
    public void onFragmentCreate(MyChartWebViewFragment fragment) {
        super.onFragmentCreate(fragment);

        // Requires both the key and a non-null value. A key saved with null leaves the fields
        // unset and loads no tutorial.
        if (getSavedState().containsKey(KEY_ENCOUNTER_CONTEXT) &&
            getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT) != null) {
            encounterContext = getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);
            tutorialUiModel = PETutorialController.loadTutorial(
                    fragment.getContext(), R.raw.questionnaires_tutorial, encounterContext);
        }
    }

    @Override
    public void onFragmentRefresh(MyChartWebViewFragment fragment) {
        super.onFragmentRefresh(fragment);
        Context context = fragment.getContext();
        // Read straight from saved state, so this does not depend on whether the field has been
        // filled yet.
        EncounterContext encounterContext = getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);

        // Both calls below need a context. Without one, nothing after the parent refresh runs.
        if (context == null) {
            return;
        }

        IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // A component lookup can return null when that component is not available, and its call is
        // then skipped.
        if (myChartRefAPI != null) {
            myChartRefAPI.resetMyChartRef(context);
        }

        // Only encounter-based questionnaire views relaunch the now component on refresh.
        if (encounterContext != null) {
            IMyChartNowComponentAPI myChartNowAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(
                        ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowAPI != null) {
                myChartNowAPI.launchMyChartNow(
                        context, encounterContext, "WB_QUESTIONNAIRES");
            }
        }
    }

    @Override
    public void onFragmentDestroy(MyChartWebViewFragment fragment) {
        super.onFragmentDestroy(fragment);
        // Receives null when onFragmentCreate loaded no tutorial.
        PETutorialController.stopTutorial(tutorialUiModel);
    }

    @Override
    public void onFragmentDetach(final MyChartWebViewFragment fragment) {
        super.onFragmentDetach(fragment);

        Context context = fragment.getContext();
        // Falls back to saved state when onFragmentCreate did not set the field, and caches the
        // result.
        if (encounterContext == null) {
            encounterContext = getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        // Checked after the fallback, so the field is filled even when this early return is taken.
        if (context == null) {
            return;
        }

        if (encounterContext != null) {
            IMyChartNowComponentAPI myChartNowAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(
                            ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowAPI != null) {
                // The title arrives asynchronously, so the fragment must be captured as final for
                // the listener.
                myChartNowAPI.requestMyChartNowData(
                        context, encounterContext, "WB_QUESTIONNAIRES",
                        new OnWebServiceCompleteListener<String>() {
                    @Override
                    public void onWebServiceComplete(String result) {
                        // Only setPageTitle if there is something to set it to.
                        if (!StringUtils.isBlank(result)) {
                            fragment.setPageTitle(result);
                        }
                    }
                });
            }

            // Then, start Tutorial.
            PETutorialController.startTutorial(tutorialUiModel, fragment);
        }
    }

    /**
     * Must run before the fragment's create callback for the encounter flow and tutorial to take
     * effect.
     */
    public void saveEncounterContext(EncounterContext encounterContext) {
        getSavedState().putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
    }
}
