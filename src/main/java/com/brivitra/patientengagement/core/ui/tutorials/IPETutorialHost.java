package com.brivitra.patientengagement.core.ui.tutorials;

import java.util.HashMap;

/**
 * Used as a means to provide necessary information to the tutorial framework.
 */
public interface IPETutorialHost {
    /**
     * Returns whether or not a tutorial may be shown to the user.
     * @return True if a tutorial should appear for this fragment, false if it should not appear.
     */
    boolean canShowTutorial();

    /**
     * A tutorial id is used to determine whether a tutorial has been shown before.
     * After the user closes a tutorial, {@link #markTutorialShown(String)} will be called.
     * @param tutorialId The id of the tutorial which has been shown
     * @return True if the tutorial with this id has been shown previously, false if it hasn't.
     */
    boolean isTutorialShown(String tutorialId);

    /**
     * Will be called when the user closes a tutorial.
     * @param tutorialId The id of the tutorial which was shown.
     */
    void markTutorialShown(String tutorialId);

    /**
     * Template variables are used to substitute variables in the description of steps.
     * For example, if the description of a step contains "%%VALUE" and the returned HashMap<String, CharSequence> contains a value for "%%VALUE", then "%%VALUE" will be substituted with the HashMap value.
     * @return HashMap containing templated variables with keys/values.
     */
    HashMap<String, CharSequence> getTemplateVariables();

    /**
     * Notify the host whether a tutorial is visible.
     * @param isTutorialVisible Whether or not a tutorial is currently visible.
     */
    void setTutorialVisible(boolean isTutorialVisible);
}
