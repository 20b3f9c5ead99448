package org.melledex.myeisenhower;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (also the README's start command): the stand-in server, then the app from its
 * launcher activity; prints what each screen shows.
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
    public void signInOpensHome() throws Exception {
        Activity home = AppDriver.signIn();
        String screen = AppDriver.screen(home);
        assertTrue(screen, screen.contains("Jane"));
    }
}
