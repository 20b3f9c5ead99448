package epic.mychart.android.library.accountsettings;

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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.LoginOrganizations;
import epic.mychart.android.library.prelogin.WebServer;
import stubs.server.StubServer;

/**
 * The settings jobs' own test helpers: one stand-in server for the test JVM, signing in as a
 * person does on the login screen (jdoe / secret1), running the main looper and reading screens.
 */
public final class SignedIn {
    public static StubServer server;

    private SignedIn() {
    }

    /** Starts the stand-in server (once) and points the app's directory setting at it. */
    public static StubServer startServer() throws Exception {
        FakeAndroidKeyStore.install();
        if (server == null) {
            server = StubServer.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop()));
        }
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.wp_key_preferences_custom_phone_book), server.phonebookUrl())
                // a branded app reads the directory only when its custom server setting names an .xml file
                .putString(app.getString(R.string.wp_key_preferences_custom_server), server.phonebookUrl())
                .commit();
        return server;
    }

    /** The organizations of the directory, as the splash screen loads them. */
    public static ArrayList<WebServer> organizations() throws Exception {
        AtomicReference<ArrayList<WebServer>> servers = new AtomicReference<>();
        LoginOrganizations.loadOrganizationServer(RuntimeEnvironment.getApplication(), new LoginOrganizations.ServerLoadListener() {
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
        return servers.get();
    }

    /**
     * Signs in (jdoe) with the given password through the login screen's own service
     * (AuthenticationService, as LoginActivity calls it); returns the login result.
     */
    public static AuthenticationService.LoginResult signIn(String password) throws Exception {
        startServer();
        WebServer org = organizations().get(0);
        return login(host -> AuthenticationService.loginWithServer(host, "jdoe", password, org, 1));
    }

    /** Signs in with the passcode set on this device (AuthenticationService, as the login screen's keypad does). */
    public static AuthenticationService.LoginResult signInWithPasscode(String passcode) throws Exception {
        startServer();
        organizations();
        return login(host -> AuthenticationService.loginWithPasscode(host, passcode, 1));
    }

    /** Runs a login of AuthenticationService with a host screen; returns its result. */
    public static AuthenticationService.LoginResult login(java.util.function.Consumer<AuthenticationService.LoginHost> start) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicReference<AuthenticationService.LoginResult> result = new AtomicReference<>();
        start.accept(new AuthenticationService.LoginHost() {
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
        });
        for (int t = 0; t < 400 && result.get() == null; t++) {
            settle(50);
        }
        return result.get();
    }

    /** Opens account settings (as home's menu does) and waits for its rows. */
    public static Activity accountSettings() throws Exception {
        Activity settings = launch(epic.mychart.android.library.accountsettings.AccountSettingsActivity.class,
                AccountSettingsActivity.createIntent(RuntimeEnvironment.getApplication()));
        settle(3000);
        return settings;
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(1500);
        return activity;
    }

    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Waits for the next activity the app starts, starts it and returns it, or null. */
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
        return screen(activity.getWindow().getDecorView());
    }

    /** The visible text under a view (a dialog's window, say). */
    public static String screen(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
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
