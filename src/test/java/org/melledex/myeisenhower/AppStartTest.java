package org.melledex.myeisenhower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.prelogin.PreferredProvidersActivity;
import epic.mychart.android.library.utilities.Session;

/**
 * The start (also the README's start command): the stand-in server, then the app from its
 * launcher activity; prints what each screen shows. Then the jobs of the start: log in, a wrong
 * password, the home screen, switching to the proxy patient.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashLoadsTheOrganizationsAndOpensTheLoginScreen() throws Exception {
        Activity login = AppDriver.start();
        String screen = AppDriver.screen(login);
        System.out.println("== " + login.getClass().getSimpleName() + "\n" + screen);
        assertTrue(screen, screen.contains("Example Health"));
    }

    @Test
    public void signInOpensHomeForThePatient() throws Exception {
        Activity home = AppDriver.signIn();
        String screen = AppDriver.screen(home);
        System.out.println("== " + home.getClass().getSimpleName() + "\n" + screen);
        assertTrue(screen, screen.contains("Jane Doe"));
        assertEquals("Jane Doe", Session.getCurrentPatientAccess().getName());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnTheLoginScreen() throws Exception {
        Activity login = AppDriver.start();
        AppDriver.typeAndLogIn(login, "jdoe", "wrong");
        AppDriver.settle(3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no error shown", dialog);
        String error = text(dialog.getWindow().getDecorView());
        System.out.println("== error\n" + error);
        assertTrue(error, error.contains("could not log you in") || error.toLowerCase().contains("password"));
        assertNull("left the login screen", AppDriver.next(1000));
        assertTrue(AppDriver.screen(login).contains("Example Health"));
    }

    @Test
    public void homeShowsThePatientAndTheFeatures() throws Exception {
        Activity home = AppDriver.signIn();
        String screen = AppDriver.screen(home);
        assertTrue(screen, screen.contains("Jane Doe"));
        // the features the organization offers the patient, and the alerts' badges (a new message each)
        assertTrue(screen, screen.contains("Test results") && screen.contains("Appointments") && screen.contains("Health summary"));
        assertTrue(screen, screen.contains("Sam Doe\n1\n"));
    }

    @Test
    public void choosingAnotherOrganization() throws Exception {
        Activity login = AppDriver.start();
        // the login screen pages through the organizations of the directory (and the app's own)
        ViewPager2 pager = login.findViewById(R.id.wp_org_pager);
        pager.setCurrentItem(1, false);
        AppDriver.settle(1000);
        String screen = AppDriver.screen(login);
        System.out.println("== second organization\n" + screen);
        assertTrue(screen, screen.contains("MyChart") && !screen.contains("Example Health"));
        // its last page adds an organization: the organization choice opens
        pager.setCurrentItem(pager.getAdapter().getItemCount() - 1, false);
        AppDriver.settle(1000);
        login.findViewById(R.id.wp_add_org_button).performClick();
        Intent choice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreferredProvidersActivity.class.getName(), choice.getComponent().getClassName());
    }

    @Test
    public void switchingToTheProxyPatient() throws Exception {
        Activity home = AppDriver.signIn();
        View sam = AppDriver.find(home.getWindow().getDecorView(), "Sam Doe");
        assertNotNull(AppDriver.screen(home), sam);
        while (sam != null && !sam.hasOnClickListeners()) {
            sam = (View) sam.getParent();
        }
        sam.performClick();
        AppDriver.settle(3000);
        assertEquals("Sam Doe", Session.getCurrentPatientAccess().getName());
        String screen = AppDriver.screen(home);
        System.out.println("== proxy\n" + screen);
        // Sam's page: his name as the title, his (fewer) features
        assertTrue(screen, screen.endsWith("Sam Doe\n") && screen.contains("Test results") && !screen.contains("Health summary"));
    }

    private static String text(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
