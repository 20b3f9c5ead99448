package com.brivitra.patientengagement.requests;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;

/**
 * WebViewFragmentManager for the requests web view that updates Tutorial-related data along the fragment's lifecycle.
 */
public class RequestsWebViewFragmentManager extends MyChartWebViewFragmentManager {

    private static final String KEY_ENCOUNTER_CONTEXT = "RequestsWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";

    private EncounterContext encounterContext;
    private PETutorialUIModel tutorialUiModel;

    /**
     * Factory that stores the encounter before the manager is handed to a fragment.
     */
    public static RequestsWebViewFragmentManager create(EncounterContext encounterContext) {
        RequestsWebViewFragmentManager manager = new RequestsWebViewFragmentManager();
        manager.saveEncounterContext(encounterContext);
        return manager;
    }

    /**
     * Called when the fragment is created; loads the tutorial for the saved encounter.
     *
     * @param fragment the fragment that has been created.
     */
    @Override
    public void onFragmentCreate(MyChartWebViewFragment fragment) {
        super.onFragmentCreate(fragment);

        // The tutorial is loaded only when a non-null encounter was saved.
        if (getSavedState().containsKey(KEY_ENCOUNTER_CONTEXT) &&
                getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT) != null) {
            encounterContext = getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);
            tutorialUiModel = PETutorialController.loadTutorial(
                    fragment.getContext(), R.raw.requests_tutorial, encounterContext);
        }
    }

    /**
     * Called when the fragment is destroyed; stops the tutorial.
     *
     * @param fragment The fragment that has been destroyed.
     */
    @Override
    public void onFragmentDestroy(MyChartWebViewFragment fragment) {
        super.onFragmentDestroy(fragment);
        // Runs even when no tutorial was loaded, in which case the model is null.
        PETutorialController.stopTutorial(tutorialUiModel);
    }

    /**
     * Called when the fragment is detached; starts the tutorial, if any.
     *
     * @param fragment The fragment that has been detached.
     */
    @Override
    public void onFragmentDetach(final MyChartWebViewFragment fragment) {
        super.onFragmentDetach(fragment);

        // With no context the tutorial is not started.
        if (fragment.getContext() == null) {
            return;
        }

        if (encounterContext == null) {
            // The restored encounter is assigned to the field but is not used later in this
            // method.
            encounterContext = getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }

        PETutorialController.startTutorial(tutorialUiModel, fragment);
    }

    public void saveEncounterContext(EncounterContext encounterContext) {
        getSavedState().putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
    }
}
