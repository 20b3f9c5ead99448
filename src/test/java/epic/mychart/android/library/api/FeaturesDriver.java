package epic.mychart.android.library.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.LoginOrganizations;
import epic.mychart.android.library.prelogin.WebServer;
import stubs.server.StubServer;

/**
 * The feature jobs' small driver (issues 17 and 19): a stand-in server of their own, a sign-in through the app's
 * own organization directory and login service (as the login screen does it), and the screen's text.
 */
public final class FeaturesDriver {
    public static StubServer server;

    private FeaturesDriver() {
    }

    /** Starts a fresh server, points the directory setting at it and signs jdoe in. */
    public static StubServer signIn() throws Exception {
        server = StubServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // the library keeps the settings store of the first Application of the JVM (AppPreferences is
        // initialized once): write the directory settings there too
        java.lang.reflect.Field kept = epic.mychart.android.library.utilities.AppPreferences.class.getDeclaredField("defaultPreferences");
        kept.setAccessible(true);
        for (android.content.SharedPreferences prefs : new android.content.SharedPreferences[]{
                PreferenceManager.getDefaultSharedPreferences(app), (android.content.SharedPreferences) kept.get(null)}) {
            if (prefs == null) {
                continue;
            }
            prefs.edit()
                    .putString(app.getString(R.string.wp_key_preferences_custom_phone_book), server.phonebookUrl())
                    // a branded app reads the directory only when its custom server setting names an .xml file
                    .putString(app.getString(R.string.wp_key_preferences_custom_server), server.phonebookUrl())
                    .commit();
        }
        AtomicReference<WebServer> org = new AtomicReference<>();
        LoginOrganizations.loadOrganizationServer(app, new LoginOrganizations.ServerLoadListener() {
            @Override
            public void onServersLoaded(ServerListResult<WebServer> servers) {
                org.set(servers.getItems().get(0));
            }

            @Override
            public void onServersFailed(ServerResponse serverResponse) {
                throw new AssertionError("no organization directory: " + serverResponse);
            }
        });
        for (int t = 0; t < 300 && org.get() == null; t++) {
            settle(50);
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicReference<Intent> result = new AtomicReference<>();
        AuthenticationService.loginWithServer(new AuthenticationService.LoginHost() {
            public Context getContext() { return activity; }
            public Fragment getFragment() { return null; }
            public FragmentActivity getFragmentActivity() { return activity; }
            public void startActivityForResult(Intent intent, int code) { activity.startActivityForResult(intent, code); }
            public void onActivityResult(int requestCode, int resultCode, Intent data) { result.set(resultCode == android.app.Activity.RESULT_OK ? new Intent().putExtra("ok", true) : data == null ? new Intent() : data); }
        }, "jdoe", "secret1", org.get(), 1);
        for (int t = 0; t < 300 && result.get() == null; t++) {
            settle(50);
        }
        AuthenticationService.LoginResult login = result.get() == null ? null : AuthenticationService.getLoginResultFromIntent(result.get());
        // the login service answers a finished login with RESULT_OK and no data
        if (login != AuthenticationService.LoginResult.Success && !(result.get() != null && result.get().getBooleanExtra("ok", false))) {
            throw new AssertionError("sign-in failed: " + login);
        }
        return server;
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Starts the given activity and runs it until it settles. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(2000);
        return activity;
    }

    /** Runs the main looper for about the given time in ms, letting background requests finish. */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The next activity the app started (launched and settled), or null. */
    public static Activity next(long timeoutMillis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long t = 0; t < timeoutMillis; t += 50) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                return launch(cls, intent);
            }
            settle(50);
        }
        return null;
    }

    /** The visible text of the activity's screen, one line a view. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            if (value != null && value.length() > 0) {
                text.append(value).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
