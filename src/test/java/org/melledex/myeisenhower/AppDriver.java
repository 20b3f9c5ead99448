package org.melledex.myeisenhower;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.time.Duration;

import epic.mychart.android.library.prelogin.EulaActivity;
import epic.mychart.android.library.prelogin.SplashActivity;
import stubs.server.StubServer;

/**
 * Drives the app under Robolectric as a person would: starts the stand-in server, points the
 * app's organization directory setting at it, starts activities, lets the main looper and the
 * app's background requests run, and reads what the screen shows. {@link #signIn()} starts the app
 * and signs in as jdoe / secret1, returning the settled home activity (the other job tests start
 * there); {@link #start()} returns the login screen.
 */
public final class AppDriver {
    public static StubServer server;

    private AppDriver() {
    }

    /** Starts the stand-in server once and points the app's directory setting at it. */
    public static StubServer startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.wp_key_preferences_custom_phone_book), server.phonebookUrl())
                // a branded app reads the directory only when its custom server setting names an .xml file
                .putString(app.getString(R.string.wp_key_preferences_custom_server), server.phonebookUrl())
                .commit();
        return server;
    }

    /** Starts the given activity and runs it until it settles. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(2000);
        return activity;
    }

    /** Runs the main looper (and with it the app's clock) for about the given time in ms. */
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return null;
    }

    /** The home activity's classes: the library's springboard or the home page component's activity. */
    public static boolean isHome(Activity activity) {
        String name = activity.getClass().getName();
        return name.endsWith("springboard.MainActivity") || name.endsWith(".ComponentActivity") || name.contains(".homepage.");
    }

    /** Starts the app from its launcher and returns the login screen the splash opens. */
    public static Activity start() throws Exception {
        startServer();
        Activity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity login = next(15000);
        if (login == null) {
            throw new AssertionError("the splash opened no screen:\n" + screen(splash));
        }
        // the login screen asks for the licence agreement first (once per install): accept it
        Intent eula = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (eula != null && eula.getComponent().getClassName().equals(EulaActivity.class.getName())) {
            Activity eulaActivity = next(1000);
            eulaActivity.findViewById(R.id.EULA_Accept).performClick();
            shadowOf(login).receiveResult(eula, Activity.RESULT_OK, null);
            settle(1000);
        }
        return login;
    }

    /** Types the username and password into the login screen and taps "log in". */
    public static void typeAndLogIn(Activity login, String username, String password) throws Exception {
        ((TextView) login.findViewById(R.id.wp_username)).setText(username);
        ((TextView) login.findViewById(R.id.wp_password)).setText(password);
        login.findViewById(R.id.wp_login_button).performClick();
        settle(1000);
    }

    /**
     * Signs in as a person would: server started, splash, login screen, jdoe / secret1, the screens
     * the server asks for after that (terms), and returns the settled home activity.
     */
    public static Activity signIn() throws Exception {
        Activity login = start();
        typeAndLogIn(login, "jdoe", "secret1");
        Activity current = login;
        for (int i = 0; i < 6; i++) {
            Activity opened = next(15000);
            if (opened == null) {
                throw new AssertionError("no home screen after " + current.getClass().getName() + ":\n" + screen(current));
            }
            current = opened;
            System.out.println("== " + current.getClass().getName() + "\n" + screen(current));
            if (isHome(current)) {
                settle(3000);
                return current;
            }
        }
        throw new AssertionError("no home screen; last " + current.getClass().getName());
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
