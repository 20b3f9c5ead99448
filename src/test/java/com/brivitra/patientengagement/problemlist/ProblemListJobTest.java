package com.brivitra.patientengagement.problemlist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.melledex.myeisenhower.AppDriver;

/** The problem list of a hospital stay, opened from the stay's card on home. */
@RunWith(RobolectricTestRunner.class)
public class ProblemListJobTest {

    @Test
    public void problemListShowsTheEncountersProblems() throws Exception {
        Activity home = AppDriver.signIn();
        assertTrue("no Problems on home:\n" + AppDriver.screen(home), AppDriver.tap(home, "Problems"));
        Activity list = AppDriver.next(5000);
        assertNotNull("no problem list", list);
        // The problems arrive from the server after the screen opens, so this waits up to 10000 ms
        // for them.
        String screen = AppDriver.waitForText(list, "Dehydration", 10000);
        // The app's logs are added to the failure message.
        assertTrue(screen + AppDriver.logs(), screen.contains("Community acquired pneumonia") && screen.contains("Dehydration"));
        // neither problem has education, so no education icon shows under them
        assertTrue(AppDriver.views(list.getWindow().getDecorView(), com.brivitra.patientengagement.core.ui.InlineEducationView.class).isEmpty());
    }
}
