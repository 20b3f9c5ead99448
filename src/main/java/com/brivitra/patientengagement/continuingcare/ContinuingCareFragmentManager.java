/*
 * Drives the lifecycle of the continuing-care web view fragment. The encounter lives in the base
 * manager's saved-state bundle under KEY_ENCOUNTER_CONTEXT: create writes it, and the hooks read
 * it back. onFragmentCreate loads the tutorial, onFragmentDetach starts it, and onFragmentDestroy
 * stops it. onFragmentRefresh resets MyChartRef and launches MyChartNow through whichever of those
 * components are registered.
 */
package com.brivitra.patientengagement.continuingcare;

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

public class ContinuingCareFragmentManager extends MyChartWebViewFragmentManager{
    /**
     * setEncounterContext writes under this key and every hook reads from it, so the string must
     * stay identical in both places.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "ContinuingCareWebViewFragmentManager"+".KEY_ENCOUNTER_CONTEXT";
    /**
     * A cached copy that setEncounterContext does not update. Only onFragmentCreate and
     * onFragmentDetach fill it, from the saved state.
     */
    private EncounterContext encounterContext;
    /**
     * Null until onFragmentCreate finds an encounter. stopTutorial and startTutorial receive it
     * whether or not it was loaded.
     */
    private PETutorialUIModel tutorialModel;

    public ContinuingCareFragmentManager() {
        super();
    }

    /**
     * Callers should use this factory rather than the bare constructor, so the encounter reaches
     * the saved state that the hooks read.
     */
    public static ContinuingCareFragmentManager create(EncounterContext contextData){
        ContinuingCareFragmentManager componentFragmentManager = new ContinuingCareFragmentManager();
        componentFragmentManager.setEncounterContext(contextData);
        return componentFragmentManager;
    }

    @Override
    public void onFragmentCreate(MyChartWebViewFragment webFragment) {
        super.onFragmentCreate(webFragment);
        // Without a stored encounter, both encounterContext and tutorialModel stay null.
        if (!getSavedState().containsKey(KEY_ENCOUNTER_CONTEXT)
                || getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT) == null) {
            return; // Needs arguments to function
        }
        encounterContext = getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);

        tutorialModel = PETutorialController.loadTutorial(
                webFragment.getContext(),
                R.raw.continuingcare_tutorial,
                encounterContext);
    }

    @Override
    public void onFragmentRefresh(MyChartWebViewFragment webFragment) {
        super.onFragmentRefresh(webFragment);
        Context applicationContext = webFragment.getContext();
        // Read fresh from the saved state rather than from the field, so this method works even if
        // onFragmentCreate returned early.
        EncounterContext context = getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);

        // Both component calls below need a Context, so without one neither the reset nor the
        // launch happens.
        if (applicationContext == null) {
            return;
        }

        //Reset myChartRef
        IMyChartRefComponentAPI myChartRefAPI =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // getComponentAPI returns null when no API is registered under the key or the registered
        // API has another type, so each component is optional.
        if (myChartRefAPI != null) {
            myChartRefAPI.resetMyChartRef(applicationContext);
        }

        //Pure native flow
        if (context != null) {
            IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow,
                IMyChartNowComponentAPI.class);
            if (componentAPI != null) {
                // Only runs when an encounter is stored. "WB_CONTINUINGCARE" is passed as the
                // launch identifier.
                componentAPI.launchMyChartNow(applicationContext, context, "WB_CONTINUINGCARE");
            }
        }
    }

    @Override
    public void onFragmentDestroy(MyChartWebViewFragment webFragment) {
        super.onFragmentDestroy(webFragment);
        PETutorialController.stopTutorial(tutorialModel);
    }

    @Override
    public void onFragmentDetach(MyChartWebViewFragment webFragment) {
        super.onFragmentDetach(webFragment);
        Context applicationContext = webFragment.getContext();
        // Falls back to the saved state when onFragmentCreate did not set the field.
        if (encounterContext == null) {
            encounterContext = getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }

        if (applicationContext == null) {
            return;
        }

        if (encounterContext != null) {
            // Runs only with both a Context and an encounter. tutorialModel can still be null here
            // if the encounter was found only during detach.
            PETutorialController.startTutorial(tutorialModel, webFragment);
        }
    }

    //region nav configuration
    @Override
    public boolean allowsNavigation() {
        // Reports that navigation is not allowed from this screen.
        return false;
    }

    //endregion
    public void setEncounterContext(EncounterContext encounterContext){
        // Writes only to the bundle and does not change the encounterContext field.
        getSavedState().putParcelable(KEY_ENCOUNTER_CONTEXT,encounterContext);
    }

}
