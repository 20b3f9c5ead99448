package org.melledex.myeisenhower;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.prelogin.SplashActivity;

/**
 * The start (also the README's start command): the stand-in server, then the app from its
 * launcher activity; prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startServer();
    }

    @Test
    public void splashLoadsTheOrganizationsAndOpensTheLoginScreen() throws Exception {
        Activity splash = AppDriver.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        System.out.println("== " + splash.getClass().getSimpleName() + "\n" + AppDriver.screen(splash));
        Activity login = AppDriver.next(15000);
        assertNotNull("the splash opened no screen", login);
        String screen = AppDriver.screen(login);
        System.out.println("== " + login.getClass().getSimpleName() + "\n" + screen);
        assertTrue(screen, screen.contains("Example Health"));
    }
}
