package org.melledex.myeisenhower;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.FakeAndroidKeyStore;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.prelogin.EulaActivity;
import epic.mychart.android.library.prelogin.LoginOrganizations;
import epic.mychart.android.library.prelogin.PreferredProvidersActivity;
import epic.mychart.android.library.prelogin.SplashActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AppPreferences;
import stubs.server.StubServer;

/**
 * Drives the app under Robolectric as a person would: starts the stand-in server, points the
 * app's organization directory setting at it, starts activities, lets the main looper and the
 * app's background requests run, and reads what the screen shows. {@link #signIn()} starts the app
 * and signs in as jdoe / secret1, returning the settled home activity (the other job tests start
 * there); {@link #start()} returns the login screen.
 */
public final class AppDriver {
    /**
     * one server for the whole JVM: each test gets a fresh Application, but this static field
     * keeps the server between tests, so only the first call starts it.
     */
    public static StubServer server;

    private AppDriver() {
    }

    /**
     * Starts the stand-in server (once a JVM; stopped when the JVM ends), points the app's
     * directory setting at it and gives the app the device keystore it keeps its keys in.
     */
    public static StubServer startServer() throws Exception {
        FakeAndroidKeyStore.install();
        if (server == null) {
            server = StubServer.start(0);
            // the server outlives every test, so it is stopped by a shutdown hook rather than
            // after a test.
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        Application app = RuntimeEnvironment.getApplication();
        // the library keeps the settings store of the JVM's first Application (AppPreferences.init runs once): set both
        Field kept = AppPreferences.class.getDeclaredField("defaultPreferences");
        kept.setAccessible(true);
        // the kept store is null until the library's init has run, and it may belong to an earlier
        // test's Application; both get the same two values.
        for (SharedPreferences preferences : new SharedPreferences[] {
                PreferenceManager.getDefaultSharedPreferences(app), (SharedPreferences) kept.get(null)}) {
            if (preferences != null) {
                // commit() writes at once, so the settings are in place before the app reads them;
                // apply() would write later.
                preferences.edit()
                        .putString(app.getString(R.string.wp_key_preferences_custom_phone_book), server.phonebookUrl())
                        // a branded app reads the directory only when its custom server setting names an .xml file
                        .putString(app.getString(R.string.wp_key_preferences_custom_server), server.phonebookUrl())
                        .commit();
            }
        }
        return server;
    }

    /** Starts the given activity and runs it until it settles. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        // setup() runs the activity through create, start and resume and makes it visible; the
        // settle then lets its first requests answer.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(2000);
        return activity;
    }

    /** Starts the activity the intent names and runs it until it settles. */
    public static Activity launch(Intent intent) throws Exception {
        // the intent must name a component: an implicit intent has none and fails here, as does a
        // class that is not an Activity.
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Runs the main looper (and with it the app's clock) for about the given time in ms. */
    public static void settle(long millis) throws InterruptedException {
        // each step idles 50 ms of looper time, then sleeps 10 ms so the app's background threads
        // can post their answers. Steps round up: settle(2000) is 40 steps, about 400 ms real;
        // settle(120) is 3 steps, 150 ms.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Waits for the next activity the app starts, starts it and returns it, or null. */
    public static Activity next(long timeoutMillis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long t = 0; t < timeoutMillis; t += 50) {
            // getNextStartedActivity takes the intent off the queue, so a screen returned here is
            // not seen again. A timeout of 0 returns null without looking.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return launch(intent);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return null;
    }

    /** The home activity's classes: the library's springboard or the home page component's activity. */
    public static boolean isHome(Activity activity) {
        String name = activity.getClass().getName();
        // matched by name only, so any class in a package containing ".homepage." counts as home.
        return name.endsWith("springboard.MainActivity") || name.endsWith(".ComponentActivity") || name.contains(".homepage.");
    }

    /** Starts the app from its launcher and returns the login screen the splash opens. */
    public static Activity start() throws Exception {
        startServer();
        // the login page is the one the directory's UseNewLoginPage chose when an earlier start read
        // the directory (MyChartManager.init reads the stored choice as the app starts): as after such a start
        organizations();
        Object authentication = com.brivitra.patientengagement.core.component.ComponentAPIProvider.getInstance().getComponentAPI(
                com.brivitra.patientengagement.core.component.ComponentAPIKey.Authentication,
                com.brivitra.patientengagement.authentication.AuthenticationComponentAPI.class);
        Field choice = authentication.getClass().getDeclaredField("_useNewLoginPage");
        choice.setAccessible(true);
        choice.set(authentication, epic.mychart.android.library.customobjects.MyChartManager.getMyChartManager()
                .shouldUseNewLogin(RuntimeEnvironment.getApplication()));
        Activity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // null here means the splash started nothing within 15 s.
        Activity login = next(15000);
        if (login == null) {
            throw new AssertionError("the splash opened no screen:\n" + screen(splash));
        }
        // the login screen asks for the licence agreement first (once per install): accept it
        Intent eula = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (eula != null && eula.getComponent().getClassName().equals(EulaActivity.class.getName())) {
            Activity eulaActivity = next(1000);
            eulaActivity.findViewById(R.id.EULA_Accept).performClick();
            // Robolectric does not hand an activity's result back to its caller: receiveResult
            // delivers it, matched by the intent that started it.
            shadowOf(login).receiveResult(eula, Activity.RESULT_OK, null);
            settle(1000);
        }
        return login;
    }

    /**
     * Types the username and password into the login screen's fields and taps its "Log in" button,
     * as a person sees them (fails when a field or the worded button is not seen).
     */
    public static void typeAndLogIn(Activity login, String username, String password) throws Exception {
        TextView user = null;
        TextView secret = null;
        for (TextView field : views(login.getWindow().getDecorView(), TextView.class)) {
            // the first field seen with each id wins; views() leaves out hidden and unsized ones.
            user = user == null && field.getId() == R.id.wp_username ? field : user;
            secret = secret == null && field.getId() == R.id.wp_password ? field : secret;
        }
        if (user == null || secret == null) {
            throw new AssertionError("no username and password fields seen:\n" + screen(login));
        }
        user.setText(username);
        secret.setText(password);
        // the button is found by its resource text, so it must show exactly that text.
        if (!tap(login, login.getString(R.string.wp_login_button))) {
            throw new AssertionError("no \"" + login.getString(R.string.wp_login_button) + "\" button seen:\n" + screen(login));
        }
        settle(1000);
    }

    /**
     * Signs in as a person would: server started, splash, login screen, jdoe / secret1, the screens
     * the server asks for after that (terms), and returns the settled home activity.
     */
    public static Activity signIn() throws Exception {
        Activity login = start();
        typeAndLogIn(login, "jdoe", "secret1");
        return home(login);
    }

    /**
     * Runs the screens the app opens after the given one (a login's, say) until home, and returns
     * home settled.
     */
    public static Activity home(Activity from) throws Exception {
        Activity current = from;
        // at most six screens after the first, each given up to 15 s.
        for (int i = 0; i < 6; i++) {
            Activity opened = next(15000);
            if (opened == null) {
                throw new AssertionError("no home screen after " + current.getClass().getName() + ":\n" + screen(current) + logs());
            }
            current = opened;
            System.out.println("== " + current.getClass().getName() + "\n" + screen(current));
            if (isHome(current)) {
                settle(3000);
                // what home opened meanwhile on its own (a stay's welcome, say) is not the test's next screen
                shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
                return current;
            }
        }
        throw new AssertionError("no home screen; last " + current.getClass().getName());
    }

    /**
     * Starts the app on the classic login (the directory's UseNewLoginPage off): the first time the
     * person has no organizations yet, so the login opens their list, which opens the search; picks
     * "Example Health" there and returns the login showing it.
     */
    public static Activity classicLogin() throws Exception {
        // set on the shared server before start(), which reads the directory through
        // organizations().
        startServer().useNewLoginPage = false;
        Activity login = start();
        // still queued, since start() only peeked at it; built by hand below to keep the
        // controller that closes the list.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PreferredProvidersActivity> organizations = Robolectric.buildActivity(PreferredProvidersActivity.class, chooser).setup();
        Activity search = next(5000);
        if (!tap(search, "Example Health")) {
            throw new AssertionError("no Example Health to pick:\n" + screen(search));
        }
        // the chosen organization goes to the list, which hands it to the login and closes
        shadowOf(organizations.get()).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // read before the list is destroyed; the result stays on the shadow.
        ShadowActivity chosen = shadowOf(organizations.get());
        organizations.pause().stop().destroy();
        shadowOf(login).receiveResult(chooser, chosen.getResultCode(), chosen.getResultIntent());
        settle(2000);
        return login;
    }

    /**
     * Sets the passcode in account settings as a host app opens it (the password check answers with
     * the password jdoe typed), typing it twice; returns the passcode screen.
     */
    public static Activity setPasscode(String digits) throws Exception {
        Activity settings = launch(AccountSettingsActivity.class,
                AccountSettingsActivity.createPasscodeImmediateIntent(RuntimeEnvironment.getApplication()));
        Intent verify = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // the password check is answered at once with OK and the password, in place of a screen.
        shadowOf(settings).receiveResult(verify, Activity.RESULT_OK, AccountSettingsActivity.createPasswordResultIntent("secret1"));
        Activity passcode = next(5000);
        // the code is typed twice, to set and to confirm; each character must be a key a person
        // sees.
        for (int round = 0; round < 2; round++) {
            for (char digit : digits.toCharArray()) {
                if (!tap(passcode, String.valueOf(digit))) {
                    throw new AssertionError("no key " + digit + ":\n" + screen(passcode));
                }
            }
            settle(500);
        }
        settle(2000);
        return passcode;
    }

    /**
     * The organizations of the directory, as the splash screen loads them (empty when it fails).
     */
    public static ArrayList<WebServer> organizations() throws Exception {
        startServer();
        // null until one of the callbacks has run; a failure stores an empty list so the wait
        // below ends.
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
        waitUntil(() -> servers.get() != null);
        // null when neither callback ran within about 20 s.
        return servers.get();
    }

    /** Runs the main looper until the condition holds or about 20 s pass. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // the condition is checked before each 50 ms step and nothing fails on time-out: 400
        // steps, about 20 s of looper time; the caller checks the result.
        for (long t = 0; !condition.getAsBoolean() && t < 20000; t += 50) {
            settle(50);
        }
    }

    /** Runs the main looper until the screen shows the text (or the time in ms is up); returns the screen. */
    public static String waitForText(Activity activity, String text, long millis) throws InterruptedException {
        String screen = screen(activity);
        // the last screen is returned even when the text never showed; 100 ms steps.
        for (long t = 0; !screen.contains(text) && t < millis; t += 100) {
            settle(100);
            screen = screen(activity);
        }
        return screen;
    }

    /** Taps the n-th (from 0) view showing exactly this text, or the nearest clickable view (or list row) holding it. */
    public static boolean tap(Activity activity, String text, int n) {
        return tap(activity.getWindow().getDecorView(), text, n);
    }

    /** Taps the first view showing exactly this text; false if none. */
    public static boolean tap(Activity activity, String text) {
        return tap(activity, text, 0);
    }

    /** Taps, as {@link #tap(Activity, String)} does, the first view showing this text in a window (a dialog's, say). */
    public static boolean tap(Dialog dialog, String text) {
        return tap(dialog.getWindow().getDecorView(), text, 0);
    }

    private static boolean tap(View root, String text, int n) {
        List<View> found = new ArrayList<>();
        findAll(root, text, found);
        // an n past the last match finds nothing and taps nothing.
        View view = found.size() > n ? found.get(n) : null;
        // a view without a click listener passes the tap to its parent; a list row is clicked
        // through its AdapterView at its position, since rows usually have no listener of their
        // own.
        while (view != null && !view.hasOnClickListeners()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        // false when no view on the way up to the root takes clicks.
        return view != null && view.performClick();
    }

    /** The first view a person sees under a view showing exactly this text, or null. */
    public static View find(View view, String text) {
        List<View> found = new ArrayList<>();
        findAll(view, text, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Whether a person sees the view: shown, laid out with a width and a height, and inside its
     * parent (below or above it only where the parent scrolls, as a person scrolls to it).
     */
    public static boolean seen(View view) {
        // a view with no width or height is never seen, and so neither is anything under it (a
        // WebView under Robolectric, say).
        if (!view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        // every parent up to the root must show the child: its box, moved by translation and the
        // parent's scroll, overlaps the parent's on each axis, unless the parent can scroll that
        // way. With top 900 and a parent 800 high not scrolled, the child is unseen unless the
        // parent scrolls vertically.
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            float left = child.getLeft() + child.getTranslationX() - parent.getScrollX();
            float top = child.getTop() + child.getTranslationY() - parent.getScrollY();
            boolean across = left < parent.getWidth() && left + child.getWidth() > 0
                    || parent.canScrollHorizontally(1) || parent.canScrollHorizontally(-1);
            boolean down = top < parent.getHeight() && top + child.getHeight() > 0
                    || parent.canScrollVertically(1) || parent.canScrollVertically(-1);
            if (parent.getWidth() <= 0 || parent.getHeight() <= 0 || !across || !down) {
                return false;
            }
        }
        return true;
    }

    /**
     * matches the whole text, depth-first with a parent before its children, so found is in screen
     * order; unseen subtrees are not entered.
     */
    static void findAll(View view, String text, List<View> found) {
        if (!seen(view)) {
            return;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The views of a class that a person sees under a view, in screen order. */
    public static <T extends View> List<T> views(View view, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (!seen(view)) {
            return found;
        }
        if (cls.isInstance(view)) {
            found.add(cls.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), cls));
            }
        }
        return found;
    }

    /**
     * The screen's web page: a WebView has no size under Robolectric, so what a person sees of the
     * screen ({@link #screen}, {@link #find}) skips it; a page is judged by the url it loads.
     */
    public static WebView webView(Activity activity) {
        // breadth-first and without seen(), so a zero-size WebView is still found; the shallowest
        // one wins.
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof WebView) {
                return (WebView) view;
            }
            for (int k = 0; view instanceof ViewGroup && k < ((ViewGroup) view).getChildCount(); k++) {
                views.add(((ViewGroup) view).getChildAt(k));
            }
        }
        return null;
    }

    /** The app's warnings and errors logged so far, the latest toast and dialog (for a failing test's message). */
    public static String logs() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // WARN and above takes in ERROR and ASSERT as well.
            if (item.type >= Log.WARN) {
                text.append(item.tag).append(": ").append(item.msg).append(' ')
                        .append(Log.getStackTraceString(item.throwable)).append('\n');
            }
        }
        // with no toast shown this prints "null".
        text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        // only a dialog still showing; a dismissed one would mislead.
        if (dialog != null && dialog.isShowing()) {
            text.append("dialog: ").append(screen(dialog.getWindow().getDecorView())).append('\n');
        }
        return text.toString();
    }

    /** The text a person sees on the activity's screen, one line a view. */
    public static String screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    /** The text a person sees under a view (a dialog's window, say), one line a view. */
    public static String screen(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // one line for each seen TextView with text; empty texts add no line.
        if (!seen(view)) {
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
