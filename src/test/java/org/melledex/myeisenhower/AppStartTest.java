package org.melledex.myeisenhower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.api.campaigns.WPAPICampaigns;
import epic.mychart.android.library.prelogin.PreferredProvidersActivity;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The start (also the README's start command): the stand-in server, then the app from its
 * launcher activity; prints what each screen shows. Then the jobs of the start: log in, a wrong
 * password, the home screen, switching to the proxy patient.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void splashLoadsTheOrganizationsAndOpensTheLoginScreen() throws Exception {
        Activity login = AppDriver.start();
        String screen = AppDriver.screen(login);
        System.out.println("== " + login.getClass().getSimpleName() + "\n" + screen);
        assertTrue(screen, screen.contains("Example Health"));
        // each field under its own label, then a worded "Log in" button
        View decor = login.getWindow().getDecorView();
        // top to bottom as a person reads them; the fields are looked up by id among seen views,
        // so a hidden copy of a field does not count.
        View[] column = {AppDriver.find(decor, "Username"), seen(login, R.id.wp_username),
                AppDriver.find(decor, "Password"), seen(login, R.id.wp_password), AppDriver.find(decor, "Log in")};
        for (int i = 0; i < column.length; i++) {
            assertNotNull(i + ":\n" + screen, column[i]);
            // each view's bottom must be at or above the next one's top, so none overlaps or sits
            // beside the one before.
            assertTrue(i + ":\n" + screen, i == 0 || top(column[i - 1]) + column[i - 1].getHeight() <= top(column[i]));
        }
        // filled in, the button is drawn in a colour one sees under its white word (not transparent)
        ((TextView) column[1]).setText("jdoe");
        ((TextView) column[3]).setText("secret1");
        Bitmap button = Bitmap.createBitmap(column[4].getWidth(), column[4].getHeight(), Bitmap.Config.ARGB_8888);
        column[4].draw(new Canvas(button));
        // the pixel at the left edge, halfway down, is clear of the word; 0xff is fully opaque.
        assertEquals(screen, 0xff, Color.alpha(button.getPixel(1, button.getHeight() / 2)));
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
        // null means no screen was started within about a second.
        assertNull("left the login screen", AppDriver.next(1000));
        assertTrue(AppDriver.screen(login).contains("Example Health"));
    }

    @Test
    public void homeShowsThePatientAndTheFeatures() throws Exception {
        Activity home = AppDriver.signIn();
        String screen = AppDriver.screen(home);
        View decor = home.getWindow().getDecorView();
        assertTrue(screen, screen.contains("Jane Doe"));
        // the patient bar: the patients side by side along the top, with their alerts' badges
        View me = AppDriver.find(decor, "Me");
        View sam = AppDriver.find(decor, "Sam Doe");
        assertTrue(screen, me != null && sam != null && top(me) == top(sam) && left(sam) >= left(me) + me.getWidth());
        // the badge is the line after the name in screen order.
        assertTrue(screen, screen.contains("Sam Doe\n1\n"));
        // below it the stay's card, the features the organization offers (tiles with their words) and the campaign
        assertNotNull(screen, AppDriver.find(decor, "Your Hospital Stay"));
        for (String feature : new String[] {"Test results", "Appointments", "Health summary"}) {
            View tile = AppDriver.find(decor, feature);
            // below the patient bar and at least 200 px wide, to be a tile rather than a bare
            // word.
            assertTrue(feature + ":\n" + screen, tile != null && top(tile) > top(me) + me.getHeight() && tile.getWidth() >= 200);
        }
        assertNotNull(screen, AppDriver.find(decor, "Get your flu shot"));
        // one patient's page: none drawn on top of it
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.wp_springboard_patient_frame)).getChildCount());
    }

    @Test
    public void homeShowsTheCampaignOnceAfterTheCampaignsAreReloaded() throws Exception {
        Activity signedIn = AppDriver.signIn();
        // home, left and come back to after the campaigns were told to refresh (as a campaign's action does)
        ActivityController<? extends Activity> home = Robolectric.buildActivity(signedIn.getClass(), signedIn.getIntent()).setup();
        AppDriver.settle(2000);
        assertEquals(AppDriver.screen(home.get()), 1, cards(home.get(), "Get your flu shot"));
        home.pause();
        // sent while home is paused, so the reload is picked up on resume; exactly one card after
        // it means the reload shows no second copy.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(WPAPICampaigns.PATIENT_CAMPAIGNS_REFRESH)
                .putExtra("patient_intent_index_key", Session.getCurrentPatientAccess().getPatientIndex()));
        AppDriver.settle(500);
        home.resume();
        AppDriver.settle(3000);
        assertEquals(AppDriver.screen(home.get()), 1, cards(home.get(), "Get your flu shot"));
    }

    /** How many views a person sees showing exactly this text. */
    private static int cards(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        AppDriver.findAll(activity.getWindow().getDecorView(), text, found);
        return found.size();
    }

    @Test
    @Config(shadows = ShadowDeviceResultActivity.class)
    public void choosingAnotherOrganization() throws Exception {
        Activity login = AppDriver.start();
        // the login screen pages through the organizations of the directory (and the app's own)
        ViewPager2 pager = login.findViewById(R.id.wp_org_pager);
        // without smooth scrolling the page changes at once.
        pager.setCurrentItem(1, false);
        AppDriver.settle(1000);
        String screen = AppDriver.screen(login);
        System.out.println("== second organization\n" + screen);
        assertTrue(screen, screen.contains("MyChart") && !screen.contains("Example Health"));
        // its last page adds an organization: "Your organizations" opens, on the directory's search
        pager.setCurrentItem(pager.getAdapter().getItemCount() - 1, false);
        AppDriver.settle(1000);
        assertTrue(AppDriver.screen(login), AppDriver.tap(login, "Add an organization"));
        Activity choice = AppDriver.next(5000);
        assertEquals(PreferredProvidersActivity.class, choice.getClass());
        Activity search = AppDriver.next(5000);
        screen = AppDriver.waitForText(search, "MyChart", 5000);
        System.out.println("== " + search.getTitle() + "\n" + screen);
        assertTrue(screen, screen.contains("Example Health Portal") && screen.contains("MyChart"));
        // the search narrows the list
        EditText field = AppDriver.views(search.getWindow().getDecorView(), EditText.class).get(0);
        field.setText("Example");
        // waitUntil does not fail on time-out; the assert after it does.
        AppDriver.waitUntil(() -> !AppDriver.screen(search).contains("MyChart"));
        screen = AppDriver.screen(search);
        assertTrue(screen, screen.contains("Example Health Portal") && !screen.contains("MyChart"));
        // the first organization picked: the list hands it to the login (as a device does: the result set before finish())
        assertTrue(screen, AppDriver.tap(search, "Example Health Portal"));
        // results are handed back by hand, list first, then login.
        shadowOf(choice).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        AppDriver.settle(1000);
        assertTrue(choice.isFinishing());
        shadowOf(login).receiveResult(choice.getIntent(), shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        AppDriver.settle(1000);
        screen = AppDriver.screen(login);
        assertTrue(screen, screen.contains("Example Health") && !screen.contains("Add an organization"));
    }

    /** As on a device: a result an activity sets after its finish() is not handed back. */
    @Implements(Activity.class)
    public static class ShadowDeviceResultActivity extends ShadowActivity {
        @Implementation
        @Override
        protected void setResult(int resultCode, Intent data) {
            if (!isFinishing()) {
                super.setResult(resultCode, data);
            }
        }
    }

    @Test
    public void switchingToTheProxyPatient() throws Exception {
        Activity home = AppDriver.signIn();
        assertTrue(AppDriver.screen(home), AppDriver.tap(home, "Sam Doe"));
        AppDriver.settle(3000);
        assertEquals("Sam Doe", Session.getCurrentPatientAccess().getName());
        String screen = AppDriver.screen(home);
        System.out.println("== proxy\n" + screen);
        // Sam's page: his name as the title, his (fewer) features
        assertTrue(screen, screen.endsWith("Sam Doe\n") && screen.contains("Test results") && !screen.contains("Health summary"));
    }

    /** The view of this id that a person sees on the screen, or null. */
    private static View seen(Activity activity, int id) {
        // only seen views, depth-first; the first with the id wins.
        for (View view : AppDriver.views(activity.getWindow().getDecorView(), View.class)) {
            if (view.getId() == id) {
                return view;
            }
        }
        return null;
    }

    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1];
    }

    private static int left(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0];
    }

    /**
     * unlike AppDriver.screen, this takes unseen and empty views too, so a dialog is read whatever
     * its size; an empty text adds an empty line.
     */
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
