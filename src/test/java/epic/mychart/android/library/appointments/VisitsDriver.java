package epic.mychart.android.library.appointments;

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
 * The visits jobs' small driver: a stand-in server of their own, a sign-in through the app's
 * own organization directory and login service (as the login screen does it), and the screen's text.
 */
public final class VisitsDriver {
    public static StubServer server;

    private VisitsDriver() {
    }

    /** Starts a fresh server, points the directory setting at it and signs jdoe in. */
    public static StubServer signIn() throws Exception {
        server = StubServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.wp_key_preferences_custom_phone_book), server.phonebookUrl())
                // a branded app reads the directory only when its custom server setting names an .xml file
                .putString(app.getString(R.string.wp_key_preferences_custom_server), server.phonebookUrl())
                .commit();
        // The app's preference store is kept in a static from the JVM's first test: point it too.
        java.lang.reflect.Field prefs = epic.mychart.android.library.utilities.AppPreferences.class.getDeclaredField("defaultPreferences");
        prefs.setAccessible(true);
        android.content.SharedPreferences kept = (android.content.SharedPreferences) prefs.get(null);
        if (kept != null) {
            kept.edit().putString(app.getString(R.string.wp_key_preferences_custom_phone_book), server.phonebookUrl())
                    .putString(app.getString(R.string.wp_key_preferences_custom_server), server.phonebookUrl()).commit();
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
        // Until the login's "initialized means expired" check is mended (helper 'start'), the
        // application component is set aside while the login task starts.
        java.lang.reflect.Field apis = com.brivitra.patientengagement.core.component.ComponentAPIProvider.class.getDeclaredField("apiMap");
        apis.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.Map<Object, Object> apiMap = (java.util.Map<Object, Object>) apis.get(com.brivitra.patientengagement.core.component.ComponentAPIProvider.getInstance());
        Object appApi = apiMap.remove(com.brivitra.patientengagement.core.component.ComponentAPIKey.Application);
        AuthenticationService.loginWithServer(new AuthenticationService.LoginHost() {
            public Context getContext() { return activity; }
            public Fragment getFragment() { return null; }
            public FragmentActivity getFragmentActivity() { return activity; }
            public void startActivityForResult(Intent intent, int code) { activity.startActivityForResult(intent, code); }
            public void onActivityResult(int requestCode, int resultCode, Intent data) { result.set(resultCode == Activity.RESULT_OK ? AuthenticationService.createResultIntent(AuthenticationService.LoginResult.Success) : data == null ? new Intent() : data); }
        }, "jdoe", "secret1", org.get(), 1);
        if (appApi != null) {
            apiMap.put(com.brivitra.patientengagement.core.component.ComponentAPIKey.Application, appApi);
        }
        for (int t = 0; t < 300 && result.get() == null; t++) {
            settle(50);
        }
        AuthenticationService.LoginResult login = result.get() == null ? null : AuthenticationService.getLoginResultFromIntent(result.get());
        if (login != AuthenticationService.LoginResult.Success) {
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

    /** The visible text of the activity's screen, one line a view, then that of a dialog it shows. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), text.append("[dialog]\n"));
        }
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
