package epic.mychart.android.library.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.api.education.WPAPIEducation;

/**
 * Issues 15-17 and 21: the feature screens opened the way the app opens them (home menu intents /
 * the public WPAPI intents), showing the stand-in server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureScreensJobTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FeaturesDriver.signIn();
    }

    @After
    public void tearDown() {
        FeaturesDriver.stop();
    }

    private static Activity open(Intent intent) throws Exception {
        assertNotNull("no intent", intent);
        return FeaturesDriver.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    @Test
    public void educationListsThePatientsTitles() throws Exception {
        Activity screen = open(WPAPIEducation.makeEducationIntent(app));
        String text = FeaturesDriver.screen(screen);
        System.out.println("== education\n" + text);
        assertTrue(text, text.contains("Understanding Your Cholesterol") && text.contains("Living With High Blood Pressure"));
    }
}
