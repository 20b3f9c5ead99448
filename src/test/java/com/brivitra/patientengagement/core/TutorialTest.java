/*
 * Builds a PETutorialProgressBar with no attribute set, sizes it to three dots and selects the
 * first. It then repeats both calls, as a restarted tutorial would. Child 0 must still be
 * selected, so repeating setSize and setSelection with the same values must leave the first dot
 * marked.
 */
package com.brivitra.patientengagement.core;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brivitra.patientengagement.core.ui.tutorials.PETutorialProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The tutorial overlay: its step dots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TutorialTest {

    @Test
    public void restartingTheTutorialMarksTheFirstDotAgain() {
        PETutorialProgressBar progressBar = new PETutorialProgressBar(RuntimeEnvironment.getApplication(), null);
        progressBar.setSize(3);
        progressBar.setSelection(0);

        // The tutorial starts over, e.g. when its screen is shown again.
        progressBar.setSize(3);
        progressBar.setSelection(0);

        assertTrue(progressBar.getChildAt(0).isSelected());
    }
}
