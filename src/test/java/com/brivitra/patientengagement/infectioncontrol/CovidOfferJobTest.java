package com.brivitra.patientengagement.infectioncontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.RobolectricTestRunner;

/**
 * The COVID-19 tile shows the status, which offers quick access before login (a readable Skip on the
 * offer's header, a word on each button); Skip leaves the offer for the status again, whose vaccine
 * row opens the doses.
 */
@RunWith(RobolectricTestRunner.class)
public class CovidOfferJobTest {

    @Test
    public void theTileLeadsThroughTheOfferToTheStatusAndItsVaccineDetails() throws Exception {
        Activity home = AppDriver.signIn();
        assertTrue(AppDriver.screen(home), AppDriver.tap(home, "COVID-19"));
        Activity status = AppDriver.next(5000);
        String text = AppDriver.waitForText(status, "Learn more", 5000);
        assertTrue(text, text.contains("Quick access to your COVID-19 status") && text.contains("Fully vaccinated (2 of 2 doses)"));
        assertTrue(text, AppDriver.tap(status, "Learn more"));
        // Gives the offer time to replace the status content.
        AppDriver.settle(1000);
        text = AppDriver.screen(status);
        // While the offer is shown, the vaccination line is not.
        assertTrue(text, text.contains("Skip") && text.contains("Next") && !text.contains("Fully vaccinated (2 of 2 doses)"));
        // Skip is drawn in another colour than the header behind it
        TextView skip = (TextView) AppDriver.find(status.getWindow().getDecorView(), "Skip");
        assertNotNull(text, skip);
        View header = (View) skip.getParent();
        // The header's background must be a plain colour for the two colours to be compared.
        assertTrue(header.getBackground() instanceof ColorDrawable);
        assertNotEquals(((ColorDrawable) header.getBackground()).getColor(), skip.getCurrentTextColor());
        // Every clickable text view must carry a word.
        for (TextView view : AppDriver.views(status.getWindow().getDecorView(), TextView.class)) {
            if (view.hasOnClickListeners()) {
                assertTrue(view + " has no word\n" + text, view.getText().length() > 0);
            }
        }
        assertTrue(text, AppDriver.tap(status, "Skip"));
        // back on the status, the offer seen: no banner
        text = AppDriver.waitForText(status, "Fully vaccinated (2 of 2 doses)", 5000);
        // Skip returns to the status rather than closing the activity. With the offer seen, the
        // banner is gone.
        assertFalse(text, status.isFinishing() || text.contains("Learn more"));
        assertTrue(text, AppDriver.tap(status, "Fully vaccinated (2 of 2 doses)"));
        AppDriver.settle(500);
        text = AppDriver.screen(status);
        assertTrue(text, text.contains("Dose 2 given") && text.contains("Example Pharma") && text.contains("Example Health Clinic"));
    }
}
