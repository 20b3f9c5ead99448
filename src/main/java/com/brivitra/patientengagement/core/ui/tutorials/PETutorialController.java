package com.brivitra.patientengagement.core.ui.tutorials;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * The PETutorialController is responsible for the loading, parsing, starting, and stopping of tutorials.
 */
public class PETutorialController {
    /**
     * Only instance is read here, never assigned; while it stays null every static entry point
     * returns early or does nothing.
     */
    private static PETutorialController instance;

    /**
     * Non-null while a tutorial is registered for a host; syncHostVisibility reports exactly this
     * to the host.
     */
    private TutorialData tutorialData;

    private IPETutorialHost host;

    /**
     * The id of the currently displayed tutorial.
     */
    private String activeTutorialId;

    /**
     * Shows the tutorialFragment.
     * @param tutorialData the data to display
     * @param isForced Whether this is an appearance on startup or by button press
     */
    private void showTutorial(TutorialData tutorialData, boolean isForced) {
        // The host fragment is held weakly, so it may already be gone; then nothing is shown.
        PETutorialUIModel tutorialModel = tutorialData.getModel();
        Fragment targetFragment = tutorialData.getFragment();
        if (tutorialModel == null || targetFragment == null)
            return;
        FragmentManager fragmentManager = targetFragment.getFragmentManager();
        if (fragmentManager == null)
            return;
        // Showing only happens if at least one step would display, so an empty dialog never opens.
        if (!hasVisibleStep(tutorialModel, targetFragment.getView())) {
            return;
        }

        // Set before the dialog exists so a second schedule for the same id is rejected in
        // scheduleTutorial.
        activeTutorialId = tutorialModel.getTutorialId();
        DialogFragment tutorialFragment = PETutorialFragment.newInstance(tutorialModel, isForced);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // A null back-stack name; the dialog is tagged with the tutorial id so it can be found by
        // that id.
        ft.addToBackStack(null);
        tutorialFragment.show(ft, tutorialModel.getTutorialId());
    }

    /**
     * Determines whether or not this tutorialModel should appear
     * @param tutorialModel Tutorial to check
     * @return True if the tutorial should be available to the user
     */
    private boolean shouldShowTutorial(PETutorialUIModel tutorialModel) {
        // Both the host's per-id history and its current state must allow it; either one alone
        // blocks an unforced tutorial.
        return !host.isTutorialShown(tutorialModel.getTutorialId()) &&
                isHostTutorialAllowed();
    }


    /**
     * Marks the tutorial as shown if a tutorial is active and the user closed it.
     * @param tutorialModel the data for the tutorial that was shown
     * @param isForced true if the user closed the tutorial
     */
    static void recordTutorialShown(PETutorialUIModel tutorialModel, boolean isForced) {
        PETutorialController controller = getInstance();
        if (controller != null) {
            // Only a forced close by the user marks the id as shown; callers that pass false
            // (switching or stopping tutorials) never record it, so that tutorial can appear
            // again.
            if (tutorialModel != null && controller.hasActiveTutorial() && isForced) {
                controller.host.markTutorialShown(tutorialModel.getTutorialId());
            }
        }
    }

    /**
     * @return the variables used to substitute values in description strings in tutorials
     */
    static HashMap<String, CharSequence> getTemplateVariables() {
        PETutorialController controller = getInstance();
        if (controller != null) {
            if (controller.host != null) {
                return controller.host.getTemplateVariables();
            }
        }
        // Null means no host variables; applyVariableMap treats null as nothing to substitute.
        return null;
    }

    /**
     * Retrieves the single instance of the tutorial controller.
     *
     * @return PETutorialController instance, or null if there is none
     */
    private static PETutorialController getInstance() {
        return instance;
    }

    /**
     * Determines if there is at least one element in the tutorial that is present
     * @param tutorialModel the tutorial to check the steps of
     * @param view the current fragment's view to check for the presence of elements to be highlighted in the tutorial
     * @return true if at least one step of the tutorial can be shown, else false.
     */
    private boolean hasVisibleStep(PETutorialUIModel tutorialModel, View view) {
        if (tutorialModel == null)
            return false;

        List<PETutorialStepUIModel> candidates = tutorialModel.getTutorialSteps();

        // A null view fails this check too, so a fragment without a view shows no tutorial.
        if (!(view instanceof ViewGroup)) {
            return false;
        }

        // Steps are resolved against the activity's view tree, which needs an AppCompatActivity
        // context.
        Activity activity = view.getContext() instanceof Activity ? (Activity) view.getContext() : null;
        if (!(activity instanceof AppCompatActivity)) {
            return false;
        }
        for (int i = 0; i < candidates.size(); i++) {
            if (isStepVisible(candidates.get(i), (AppCompatActivity) activity, tutorialModel.getPatientContext())) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return if we are currently showing a tutorial
     */
    private boolean hasActiveTutorial() {
        // Blank and null ids both count as no active tutorial.
        return !StringUtils.isBlank(activeTutorialId);
    }

    /**
     * @param step the step to check visibility of
     * @return if the step has the required components to be shown
     */
    static boolean isStepVisible(PETutorialStepUIModel step, AppCompatActivity activity, PatientContext patientContext) {
        if (step == null) {
            return false;
        }

        // See if we have a view that is even shown
        View v = activity.findViewById(step.getViewResourceId(activity));
        // Stays empty (0x0) when the view is missing or not VISIBLE, which makes targetView null
        // below.
        Rect vBounds = new Rect();
        if (v != null && v.getVisibility() == View.VISIBLE) {
            v.getDrawingRect(vBounds);
        }

        // A VISIBLE view that has not been laid out yet has zero size and is treated as absent.
        View targetView = (vBounds.width() > 0 && vBounds.height() > 0) // the final bounds are defined.
                ? v
                : null;

        // A step whose view id is not a resource is shown without a highlighted view
        boolean isShowable = targetView != null || !step.isViewPresent(activity);

        CharSequence description = step.getDescription(activity, patientContext);
        // A step also needs non-blank text, so a missing string resource hides it.
        return isShowable

                && !StringUtils.isBlank(description);
    }

    /**
     * Reads the given json tutorial file and outputs a usable tutorial
     *
     * @param context The Context to load the tutorial from
     * @param id      The id of the json file
     * @param patientContext Correct patient context to use for nickname substitution
     * @return A UIObject representing the tutorial
     */
    public static PETutorialUIModel loadTutorial(Context context, int id, PatientContext patientContext) {
        return loadTutorialWithVariables(context, id, patientContext, null);
    }

    /**
     * Reads the given json tutorial file and outputs a usable tutorial with templated variables substitied
     * @param context The context to load the tutorial from
     * @param id The id of the json file
     * @param patientContext Correct patient context to use for nickname substitution
     * @param variables The variables to template in descriptions in the tutorial steps.
     * @return A TutorialUIModel object representing the tutorial
     */
    public static PETutorialUIModel loadTutorialWithVariables(Context context, int id, PatientContext patientContext, HashMap<String, CharSequence> variables){
        if (context == null) {
            return null;
        }
        Resources resources = context.getResources();
        // The reader is never closed here.
        InputStream inputStream = resources.openRawResource(id);
        return parseTutorial(context, inputStream, patientContext, variables);
    }

    /**
     * Parses the tutorial json file and substitute the template variables.
     *
     * @param context The context to load the tutorial from
     * @param inputStream The InputStream of the json file
     * @param patientContext Patient context to use for nickname substitution
     * @param templateVariables The template variables
     * @return A TutorialUIModel object representing the tutorial
     */
    private static PETutorialUIModel parseTutorial(Context context, InputStream inputStream, PatientContext patientContext,
                                                   HashMap<String, CharSequence> templateVariables) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                inputStream, StandardCharsets.UTF_8));

        // Returns null for an empty resource; callers must handle a null model.
        PETutorialUIModel model = GsonUtil.createGson().fromJson(reader, PETutorialUIModel.class);

        if (model != null) {
            // Step variables are set only when provided; steps keep any earlier variables
            // otherwise.
            model.setPatientContext(patientContext);
            // Can be null if not passed in
            if (templateVariables != null) {
                // Set the template variables for later substitution time.
                for (PETutorialStepUIModel step : model.getTutorialSteps()) {
                    step.setVariables(templateVariables);
                }

            }
        }
        return model;
    }

    /**
     * Informs the host UI that there is a tutorial overlaying it
     */
    public static void syncHostVisibility() {
        PETutorialController controller = getInstance();
        if (controller == null) {
            return;
        }
        // Assumes host is non-null whenever the instance exists.
        controller.host.setTutorialVisible(controller.tutorialData != null);
    }

    /**
     * This will start the given tutorialModels using the given fragment as a host.
     * If another tutorialModel was already started, that will be stopped first.
     *
     * @param newTutorialModel tutorialModel to start
     * @param hostFragment     The host fragment the Tutorial Fragment will be shown on
     */
    public static void startTutorial(PETutorialUIModel newTutorialModel, Fragment hostFragment) {
        PETutorialController controller = getInstance();
        if (controller == null) {
            return;
        }

        // record whatever tutorial is currently running before moving to the next one.
        if (controller.hasActiveTutorial()) {
            // The previous tutorial is passed with isForced false, so switching away never marks
            // it shown.
            recordTutorialShown(controller.tutorialData != null ? controller.tutorialData.getModel() : null, false);
        }

        controller.tutorialData = new TutorialData(newTutorialModel, hostFragment);
        // Unforced: it only appears if unseen and the host allows it.
        controller.scheduleTutorial(controller.tutorialData, false);
        syncHostVisibility();
    }

    /**
     * @return if the host is currently in a state which allows a tutorial to start
     */
    private boolean isHostTutorialAllowed() {
        return host.canShowTutorial();
    }


    /**
     * Records the tutorial that is now visible
     * @param tutorialId The ID of the tutorial in question
     */
    static void setActiveTutorialId(String tutorialId) {
        PETutorialController controller = getInstance();
        // A null id is ignored instead of clearing the active id.
        if (controller != null && tutorialId != null) {
            controller.activeTutorialId = tutorialId;
        }
    }

    /**
     * Shows the tutorial on the main thread.
     * @param data tutorial to show
     * @param isForced whether the tutorial is shown regardless of the host's state
     */
    private void scheduleTutorial(final TutorialData data, final boolean isForced) {
        if (data == null) {
            return;
        }

        final PETutorialUIModel tutorial = data.getModel();
        // Skips a tutorial whose id is already active, so the same dialog is not stacked twice.
        if (tutorial == null || StringUtils.equalsNullSafe(activeTutorialId, tutorial.getTutorialId())) {
            return;
        }
        // invisible and hasn't been shown
        if (isForced || shouldShowTutorial(tutorial)) {
            // Posted to the main looper because fragment transactions must run on the UI thread;
            // the checks in showTutorial run again at post time.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showTutorial(data, isForced);
                }
            });
        }
    }

    /**
     * The currently visible tutorial is no longer visible
     * @param tutorialId The ID of the tutorial in question
     */
    static void clearActiveTutorialId(String tutorialId) {
        PETutorialController controller = getInstance();
        if (controller != null && tutorialId != null) {
            // Only the matching id clears it, so a late stop from an older dialog does not clear a
            // newer one.
            if (controller.activeTutorialId != null && controller.activeTutorialId.equals(tutorialId)) {
                controller.activeTutorialId = null;
            }
        }
    }

    /**
     * Stops the controller from automatically starting the given tutorials in this host
     *
     * @param newTutorialModel the tutorial that we are leaving
     */
    public static void stopTutorial(PETutorialUIModel newTutorialModel) {
        PETutorialController controller = getInstance();
        if (controller == null)
            return;

        if (newTutorialModel == null || controller.tutorialData == null)
            return;

        // Stopping a tutorial other than the current one only re-syncs host visibility.
        if (newTutorialModel.getTutorialId().equals(controller.tutorialData.getModel().getTutorialId())) {
            recordTutorialShown(controller.tutorialData.model, false);
            controller.tutorialData = null;
        }
        syncHostVisibility();
    }

    /**
     * A wrapper holding the current tutorial and the fragment that triggered it.
     */
    private static class TutorialData {
        private final PETutorialUIModel model;
        private final WeakReference<Fragment> fragmentRef;

        TutorialData(PETutorialUIModel model, Fragment fragment) {
            this.model = model;
            // Weak so a pending tutorial does not keep a destroyed fragment alive.
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * @return the tutorial to present
         */
        public PETutorialUIModel getModel() {
            return model;
        }

        /**
         * @return the fragment that originally triggered this tutorial
         */
        public Fragment getFragment() {
            return fragmentRef.get();
        }
    }
}
