package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.LoginOrganizations;
import stubs.server.StubServer;

/**
 * The track-my-health jobs through the app's own screens and web services, signed in as jdoe
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMyHealthJobTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void flowsheetsFromTheServerAreListed() throws Exception {
        signIn();
        Activity activity = launch(TrackMyHealthActivity.createIntent(RuntimeEnvironment.getApplication()), TrackMyHealthActivity.class);
        String screen = screen(activity);
        assertTrue(screen, screen.contains("Blood Pressure") && screen.contains("Weight"));
    }

    // region helpers

    /** Signs in as jdoe / secret1 through the login screen's own service (as LoginActivity calls it). */
    private static void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.wp_key_preferences_custom_phone_book), server.phonebookUrl())
                .putString(app.getString(R.string.wp_key_preferences_custom_server), server.phonebookUrl())
                .commit();
        AtomicReference<ArrayList<WebServer>> servers = new AtomicReference<>();
        LoginOrganizations.loadOrganizationServer(app, new LoginOrganizations.ServerLoadListener() {
            @Override
            public void onServersLoaded(ServerListResult<WebServer> result) {
                servers.set(new ArrayList<>(result.getServers()));
            }

            @Override
            public void onServersFailed(ServerResponse details) {
                servers.set(new ArrayList<>());
            }
        });
        for (int t = 0; t < 300 && servers.get() == null; t++) {
            settle(50);
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicReference<AuthenticationService.LoginResult> result = new AtomicReference<>();
        AuthenticationService.loginWithServer(new AuthenticationService.LoginHost() {
            @Override
            public android.content.Context getContext() {
                return activity;
            }

            @Override
            public Fragment getFragment() {
                return null;
            }

            @Override
            public FragmentActivity getFragmentActivity() {
                return activity;
            }

            @Override
            public void startActivityForResult(Intent intent, int code) {
                activity.startActivityForResult(intent, code);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                result.set(resultCode == Activity.RESULT_OK ? AuthenticationService.LoginResult.Success
                        : AuthenticationService.getLoginResultFromIntent(data));
            }
        }, "jdoe", "secret1", servers.get().get(0), 1);
        for (int t = 0; t < 400 && result.get() == null; t++) {
            settle(50);
        }
        assertEquals(AuthenticationService.LoginResult.Success, result.get());
    }

    private static <T extends Activity> T launch(Intent intent, Class<T> cls) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(3000);
        return activity;
    }

    private static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    // endregion
}
