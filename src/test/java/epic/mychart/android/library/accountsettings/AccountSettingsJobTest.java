/*
 * Runs the account settings screens through AppDriver under Robolectric against AppDriver.server,
 * whose Store the tests read and change. Each test signs in and launches AccountSettingsActivity,
 * then waits for or taps visible text and picks up the next started activity with next(). It calls
 * settle() before asserting so pending work finishes. The device-list test sets a failure flag in
 * the Store, clears it, and triggers a reload with a local broadcast. The personalize test sets up
 * a camera and permissions, writes the photo itself where the camera intent says, and checks both
 * the Store and home after signing in again.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.PatientImageDrawable;
import epic.mychart.android.library.utilities.SessionUtil;
import stubs.server.Store;
import org.melledex.myeisenhower.AppDriver;

/**
 * Account settings: the screen with the user's rows (its device list loaded again after a failure), and the notification preferences read from and saved to the server;
 * personalize: the nickname and photo the server keeps and home shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsJobTest {

    @Test
    public void notificationPreferencesAreReadFromAndSavedToTheServer() throws Exception {
        // Each test signs in first; the screens below need a session.
        AppDriver.signIn();
        Activity settings = AppDriver.launch(AccountSettingsActivity.class, AccountSettingsActivity.createIntent(RuntimeEnvironment.getApplication()));
        // The email row appears only once the screen has loaded, so the test waits up to 5000 ms
        // for it.
        String screen = AppDriver.waitForText(settings, "jane.doe@example.org", 5000);
        System.out.println("== settings\n" + screen);
        assertTrue(screen, screen.contains("jane.doe@example.org"));
        assertTrue(screen, screen.contains(settings.getString(R.string.wp_personalize_title)));
        // Applied to every screen the test reaches.
        assertButtonsHaveWords(settings);

        // Tapping the contact-info row should start the notification preferences activity, which
        // next() returns.
        assertTrue(screen, AppDriver.tap(settings, settings.getString(R.string.wp_settings_update_contact)));
        Activity preferences = AppDriver.next(5000);
        screen = AppDriver.screen(preferences);
        System.out.println("== " + preferences.getClass().getName() + "\n" + screen);
        assertTrue(screen, screen.contains(preferences.getString(R.string.wp_notificationpreferences_email)));
        assertTrue(screen, screen.contains(preferences.getString(R.string.wp_notificationpreferences_phone)));
        assertButtonsHaveWords(preferences);
        // Relies on layout order: the first EditText is email and the second is phone.
        List<EditText> fields = AppDriver.views(preferences.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("jane@example.net");
        fields.get(1).setText("608-555-0100");
        assertTrue(screen, AppDriver.tap(preferences, preferences.getString(R.string.wp_settings_save)));
        // Lets the save request finish before the Store is read.
        AppDriver.settle(3000);
        Store store = AppDriver.server.store();
        // Patient p1's server record now holds the new email, so the save reached the server.
        assertEquals("jane@example.net", store.patient("p1").get("email").getAsString());
    }

    @Test
    public void aFailedDeviceListLoadsAgainWhenTheContactInfoChanges() throws Exception {
        AppDriver.signIn();
        // The failDeviceList flag on the user record is how this test makes loading fail; while it
        // is set, the email row never appears.
        AppDriver.server.store().user("jdoe").addProperty("failDeviceList", true);
        Activity settings;
        try {
            settings = AppDriver.launch(AccountSettingsActivity.class, AccountSettingsActivity.createIntent(RuntimeEnvironment.getApplication()));
            AppDriver.settle(2000);
            assertFalse(AppDriver.screen(settings), AppDriver.screen(settings).contains("jane.doe@example.org"));
        } finally {
            // Removed in finally so the reload triggered below finds the server answering
            // normally.
            AppDriver.server.store().user("jdoe").remove("failDeviceList");
        }
        // The failure should leave a dialog open; without one, getLatestDialog() would be null and
        // this line would throw.
        ShadowDialog.getLatestDialog().dismiss();
        // The action string must match exactly what AccountSettingsActivity listens for, and it
        // goes through LocalBroadcastManager on the same activity.
        LocalBroadcastManager.getInstance(settings).sendBroadcast(new Intent("epic.mychart.android.library.accountsettings.AccountSettingsActivity#contactPreferencesUpdated"));
        // The email appearing after the broadcast shows the failed list was loaded again.
        String screen = AppDriver.waitForText(settings, "jane.doe@example.org", 5000);
        assertTrue(screen, screen.contains("jane.doe@example.org"));
    }

    /** Every button a person sees on the screen (switches too) says what it does. */
    private static void assertButtonsHaveWords(Activity activity) {
        // Collects every Button under the decor view; Android switches and check boxes extend
        // Button, so they are included.
        List<Button> buttons = AppDriver.views(activity.getWindow().getDecorView(), Button.class);
        for (Button button : buttons) {
            // An empty label fails, naming the activity in the message.
            assertTrue("a button without a word on " + activity.getClass().getSimpleName(), button.getText().length() > 0);
        }
    }

    @Test
    public void personalizeSetsTheNicknameAndPhotoTheServerKeepsAndHomeShows() throws Exception {
        AppDriver.signIn();
        // the phone has a camera and storage, and the person lets the app use them
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Camera, camera info for id 0 and permissions are set up before launch so the screen sees
        // them from the start.
        Activity settings = AppDriver.launch(AccountSettingsActivity.class, AccountSettingsActivity.createIntent(RuntimeEnvironment.getApplication()));
        AppDriver.waitForText(settings, settings.getString(R.string.wp_personalize_title), 5000);
        assertTrue(AppDriver.tap(settings, settings.getString(R.string.wp_personalize_title)));
        Activity personalize = AppDriver.next(5000);
        String page = AppDriver.screen(personalize);
        System.out.println("== " + personalize.getClass().getName() + "\n" + page);
        // Both patients' names must appear on the personalize page.
        assertTrue(page, page.contains("Jane Doe") && page.contains("Sam Doe"));
        assertButtonsHaveWords(personalize);

        // Jane's card (the first): a nickname, and a photo taken with the camera (which writes where the app asks)
        AppDriver.views(personalize.getWindow().getDecorView(), EditText.class).get(0).setText("Janie");
        // The add-photo button opens a dialog of photo sources.
        assertTrue(page, AppDriver.tap(personalize, personalize.getString(R.string.wp_personalize_add_photo_button)));
        AppDriver.settle(500);
        // The latest dialog is cast to the AndroidX AlertDialog, so it must be that class.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the first option (index 0), taken here to be the camera.
        options.performItemClick(options.getChildAt(0), 0, 0);
        AppDriver.settle(500);
        // The camera intent is captured, not run; its EXTRA_OUTPUT says where the picture must be
        // written.
        ShadowActivity.IntentForResult camera = shadowOf(personalize).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // The first path segment of the output URI is stripped and the rest resolved under the
        // app's external files dir; for example, /images/p.jpg becomes p.jpg. A 16x16 blue JPEG is
        // written there before the result arrives.
        try (OutputStream out = new FileOutputStream(new File(personalize.getExternalFilesDir(null), output.getPath().replaceFirst("^/[^/]+/", "")))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A camera writing to EXTRA_OUTPUT returns no data, so an empty Intent goes back with
        // RESULT_OK.
        shadowOf(personalize).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        AppDriver.settle(1000);
        // Saves through the menu item by its id, not a visible label.
        shadowOf(personalize).clickMenuItem(R.id.wp_menu_personalize_save);
        AppDriver.settle(3000);
        Store store = AppDriver.server.store();
        assertEquals("Janie", store.patient("p1").get("nickname").getAsString());
        // Only the presence of a photo entry is checked, not its bytes.
        assertTrue(store.patient("p1").has("photo"));

        // signed in again, home shows them as the server gives them
        SessionUtil.logout(settings, true, false);
        AppDriver.settle(2000);
        Activity home = AppDriver.signIn();
        String screen = AppDriver.screen(home);
        assertTrue(screen, screen.contains("Janie"));
        boolean photoShown = false;
        for (ImageView avatar : AppDriver.views(home.getWindow().getDecorView(), ImageView.class)) {
            // The |= keeps any earlier hit. An avatar counts only when it holds a
            // PatientImageDrawable with a non-null image, so a placeholder drawable does not.
            photoShown |= avatar.getDrawable() instanceof PatientImageDrawable && ((PatientImageDrawable) avatar.getDrawable()).getImage() != null;
        }
        assertTrue("home shows no photo", photoShown);
    }
}
