package epic.mychart.android.library.messages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.AuthComponentLocator;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.SessionUtil;
import stubs.server.StubServer;

/**
 * The messages and care team tests' way in: a stand-in server, and jdoe signed in to it through
 * the app's own login (directory, organization, LoginHelper), as the login screen does.
 */
public final class JobSession {

    private JobSession() {
    }

    /** The one server of these tests (the app keeps its organization for the JVM), stopped when the JVM ends. */
    private static StubServer server;

    /** Starts the server once, points the directory setting at it and signs jdoe in unless signed in already. */
    public static StubServer signIn() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            StubServer started = server;
            Runtime.getRuntime().addShutdownHook(new Thread(started::stop));
        }
        if (SessionUtil.isLoggedIn() && String.valueOf(MyChartManager.getUrlForWebServices()).contains(":" + server.port() + "/")) {
            return server;
        }
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.wp_key_preferences_custom_phone_book), server.phonebookUrl())
                .putString(app.getString(R.string.wp_key_preferences_custom_server), server.phonebookUrl())
                .commit();
        AtomicReference<List<IAuthenticationComponentAPI.IPhonebookEntry>> entries = new AtomicReference<>();
        AuthComponentLocator.getHostingApplication().loadPhonebookEntries(app, entries::set);
        waitUntil(() -> entries.get() != null);
        IAuthenticationComponentAPI.IPhonebookEntry entry = null;
        for (IAuthenticationComponentAPI.IPhonebookEntry e : entries.get()) {
            if ("Example Health".equals(e.getName())) {
                entry = e;
            }
        }

        AtomicReference<Intent> done = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LoginHelper.LoginEventCode code = LoginHelper.getLoginEventCode(intent);
                if (code == LoginHelper.LoginEventCode.LOGIN_SUCCESS || code == LoginHelper.LoginEventCode.LOGIN_ERROR) {
                    done.set(intent);
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(LoginHelper.loginEventAction));
        try {
            LoginHelper.loginWithPassword(OrganizationLogin.getInstance(app, entry, null, null), "jdoe", "secret1", false);
            waitUntil(() -> done.get() != null);
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        if (done.get() == null || LoginHelper.getLoginEventCode(done.get()) != LoginHelper.LoginEventCode.LOGIN_SUCCESS) {
            throw new AssertionError("sign-in failed: " + (done.get() == null ? "no answer" : LoginHelper.getLoginResultCode(done.get())));
        }
        return server;
    }

    /** Runs the main looper until the condition holds or 10 s pass. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Starts an activity and waits until its screen shows the given text. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent, String text) throws InterruptedException {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        waitUntil(() -> screen(activity).contains(text));
        return activity;
    }

    /** The next activity the app started, opened and shown once it shows the given text. */
    @SuppressWarnings("unchecked")
    public static Activity next(String text) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started");
        }
        return open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent, text);
    }

    /** The visible text of an activity, one line a view. */
    public static String screen(Activity activity) {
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
}
