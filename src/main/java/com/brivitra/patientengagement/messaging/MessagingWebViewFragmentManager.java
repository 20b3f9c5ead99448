/*
 * Adds lifecycle hooks to the encounter messaging web view and keeps its EncounterContext in the
 * base class's saved-state bundle, so the context survives re-creation. On create it loads a
 * messages tutorial, on detach it starts the tutorial, and on destroy it stops it. When the
 * fragment stops, it resets MyChartRef and, when an encounter context is present, launches
 * MyChartNow. create, or setEncounterContext, must run before the fragment is created, because
 * onFragmentCreate reads the context only from saved state.
 */
package com.brivitra.patientengagement.messaging;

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

public class MessagingWebViewFragmentManager extends MyChartWebViewFragmentManager {
    // Key of the EncounterContext in the saved state.
    private static final String KEY_ENCOUNTER_CONTEXT = "InpatientConversationWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";

    /**
     * Stays null unless onFragmentCreate found an encounter context in saved state.
     */
    private PETutorialUIModel tutorialUiModel;
    /**
     * setEncounterContext does not fill this field; onFragmentCreate and onFragmentDetach copy it
     * from saved state.
     */
    private EncounterContext encounterContext;

    public static MessagingWebViewFragmentManager create(EncounterContext encounterContext) {
        MessagingWebViewFragmentManager fragmentManager = new MessagingWebViewFragmentManager();
        fragmentManager.setEncounterContext(encounterContext);
        return fragmentManager;
    }

    @Override
    public void onFragmentCreate(MyChartWebViewFragment fragment) {
        super.onFragmentCreate(fragment);
        // Without a saved encounter context, neither field is set here and no tutorial is loaded.
        if (getSavedState().containsKey(KEY_ENCOUNTER_CONTEXT) && getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT) != null) {
            encounterContext = (EncounterContext) getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);
            tutorialUiModel = PETutorialController.loadTutorial(fragment.getContext(), R.raw.messages_tutorial, encounterContext);
        }
    }

    @Override
    public void onFragmentStop(MyChartWebViewFragment fragment) {
        super.onFragmentStop(fragment);
        Context context = fragment.getContext();
        // Read from saved state rather than from the field, so it reflects the value stored by
        // setEncounterContext even if the field was never filled.
        EncounterContext encounterContext = (EncounterContext) getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);
        if (context == null) {
            return;
        }
        // Each component API may be absent from ComponentAPIProvider, so each one is null-checked
        // before use.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            myChartRefComponentAPI.resetMyChartRef(context);
        }
        if (encounterContext != null) {
            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowComponentAPI != null) {
                myChartNowComponentAPI.launchMyChartNow(context, encounterContext, "WB_MESSAGES");
            }
        }

    }

    @Override
    public void onFragmentDestroy(MyChartWebViewFragment fragment) {
        super.onFragmentDestroy(fragment);
        // tutorialUiModel is still null here when no encounter context was saved by the time the
        // fragment was created.
        PETutorialController.stopTutorial(tutorialUiModel);
    }

    @Override
    public void onFragmentDetach(MyChartWebViewFragment fragment) {
        super.onFragmentDetach(fragment);
        Context context = fragment.getContext();
        // Falls back to saved state when onFragmentCreate did not set the field.
        if (encounterContext == null) {
            encounterContext = (EncounterContext) getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        if (context == null) {
            return;
        }
        // The tutorial starts only when both a live context and an encounter context are
        // available.
        if (encounterContext != null) {
            PETutorialController.startTutorial(tutorialUiModel, fragment);
        }
    }

    public void setEncounterContext(EncounterContext encounterContext) {
        // Stores the context only in saved state, from which the lifecycle hooks later read it.
        getSavedState().putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
    }

    @Override
    public boolean allowsNavigation() {
        return false;
    }
}
