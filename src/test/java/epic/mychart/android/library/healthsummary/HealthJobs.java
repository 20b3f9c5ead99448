package epic.mychart.android.library.healthsummary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.authentication.AuthComponentLocator;
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.PatientAccess;
import com.brivitra.patientengagement.authentication.login.utilities.AuthenticationService2;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.LoginOrganizations;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.Session;
import stubs.server.StubServer;

/**
 * The health jobs' test helper: a stand-in server, Jane signed in through the app's own login
 * service and session, activities started and settled, and the screen's text.
 */
public final class HealthJobs {

    private HealthJobs() {
    }

    /** Starts a server, points the directory setting at it and signs jdoe in as the app's login does. */
    public static StubServer signIn() throws Exception {
        StubServer server = StubServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // the library keeps the preferences of the first Application of the JVM (AppPreferences.init runs once)
        java.lang.reflect.Field field = epic.mychart.android.library.utilities.AppPreferences.class.getDeclaredField("defaultPreferences");
        field.setAccessible(true);
        kept = (android.content.SharedPreferences) field.get(null);
        keptValues.clear();
        if (kept != null) {
            for (int key : new int[] {R.string.wp_key_preferences_custom_phone_book, R.string.wp_key_preferences_custom_server}) {
                keptValues.put(app.getString(key), kept.getString(app.getString(key), null));
            }
        }
        for (android.content.SharedPreferences preferences : new android.content.SharedPreferences[] {
                PreferenceManager.getDefaultSharedPreferences(app), kept}) {
            if (preferences != null) {
                preferences.edit()
                        .putString(app.getString(R.string.wp_key_preferences_custom_phone_book), server.phonebookUrl())
                        .putString(app.getString(R.string.wp_key_preferences_custom_server), server.phonebookUrl())
                        .commit();
            }
        }
        final Object[] org = new Object[1];
        LoginOrganizations.loadOrganizationServer(app, new LoginOrganizations.ServerLoadListener() {
            @Override
            public void onServersLoaded(ServerListResult<WebServer> servers) {
                for (WebServer s : servers.getServers()) {
                    if (s.getUrl() != null && s.getUrl().startsWith(server.url())) {
                        org[0] = s;
                    }
                }
                if (org[0] == null) {
                    org[0] = new AssertionError("no organization of the stand-in server among " + servers.getServers().size());
                }
            }

            @Override
            public void onServersFailed(ServerResponse error) {
                org[0] = new AssertionError("the directory failed: " + error.getStatusCode(), error.getException());
            }
        });
        waitFor(org);
        WebServer webServer = (WebServer) org[0];
        final Object[] auth = new Object[1];
        IAuthenticationComponentAPI.LoginRequest request = new IAuthenticationComponentAPI.LoginRequest(webServer, "jdoe", "secret1",
                IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD, false, false);
        AuthenticationService2.getInstance().createLoginService(request, r -> auth[0] = r, e -> auth[0] = e).run();
        waitFor(auth);
        AuthenticateResponse response = (AuthenticateResponse) auth[0];
        IAuthenticationComponentHostingApplication host = AuthComponentLocator.getHostingApplication();
        host.onInitialLoginCompleted(app, response, webServer, request.getAuthType());
        if (!MyChartManager.getUrlForWebServices().startsWith("http")) {
            // Session.loginUser takes the server's url from WebServer.getDescription(), which now
            // drops the scheme (login code, helper 'start''s): the services' url keeps it here.
            MyChartManager.setServerUrl(webServer.getUrl());
            AuthenticationService.setInterconnectUrl();
        }
        List<PatientAccess> patients = new ArrayList<>();
        patients.add(new PatientAccess(response));
        response.setPatientAccesses(patients);
        host.onPatientsLoaded(patients);
        Session.setLocalUserIndex(app, 0);
        return server;
    }

    private static android.content.SharedPreferences kept;
    private static final java.util.Map<String, String> keptValues = new java.util.HashMap<>();

    /** Stops the server and gives the library's kept preferences back their values (other tests' server). */
    public static void stop(StubServer server) {
        server.stop();
        if (kept != null) {
            android.content.SharedPreferences.Editor editor = kept.edit();
            for (java.util.Map.Entry<String, String> e : keptValues.entrySet()) {
                if (e.getValue() == null) {
                    editor.remove(e.getKey());
                } else {
                    editor.putString(e.getKey(), e.getValue());
                }
            }
            editor.commit();
            kept = null;
        }
    }

    private static void waitFor(Object[] slot) throws InterruptedException {
        for (int t = 0; slot[0] == null && t < 15000; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        if (slot[0] instanceof com.brivitra.patientengagement.core.webservice.WebServiceFailedException) {
            com.brivitra.patientengagement.core.webservice.WebServiceFailedException e = (com.brivitra.patientengagement.core.webservice.WebServiceFailedException) slot[0];
            throw new AssertionError(e + " " + (e.getConnection() == null ? "" : e.getConnection().getURL()), e.getWrappedThrowable());
        }
        if (slot[0] instanceof Throwable) {
            throw new AssertionError((Throwable) slot[0]);
        }
        if (slot[0] == null || !(slot[0] instanceof WebServer || slot[0] instanceof AuthenticateResponse)) {
            throw new AssertionError("no answer: " + slot[0]);
        }
    }

    /** The app's warnings and errors logged so far (printed when a test fails to find its text). */
    public static String logs() {
        StringBuilder text = new StringBuilder();
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            if (item.type >= android.util.Log.WARN) {
                text.append(item.tag).append(": ").append(item.msg).append(' ')
                        .append(android.util.Log.getStackTraceString(item.throwable)).append('\n');
            }
        }
        text.append("toast: ").append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).append('\n');
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("dialog: ").append(screenOf(dialog.getWindow().getDecorView())).append('\n');
        }
        return text.toString();
    }

    /** The view tree (class, id, visibility, size), for a test that fails to find its text. */
    public static String tree(View view, String indent) {
        StringBuilder text = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                text.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                text.append(" #").append(view.getId());
            }
        }
        text.append(view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " GONE" : " INVISIBLE")
                .append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        if (view instanceof androidx.recyclerview.widget.RecyclerView && ((androidx.recyclerview.widget.RecyclerView) view).getAdapter() != null) {
            text.append(" items=").append(((androidx.recyclerview.widget.RecyclerView) view).getAdapter().getItemCount());
        }
        text.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(tree(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return text.toString();
    }

    /** Starts the activity of the intent and runs it until it settles. */
    public static Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(2000);
        return activity;
    }

    /** Runs the main looper (and the app's clock) for about the given time in ms. */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Waits until the screen shows the text (or the time is up) and returns the screen. */
    public static String waitForText(Activity activity, String text, long millis) throws InterruptedException {
        String screen = screen(activity);
        for (long t = 0; !screen.contains(text) && t < millis; t += 100) {
            settle(100);
            screen = screen(activity);
        }
        return screen;
    }

    /** Waits for the next activity the app starts, starts it and returns it, or null. */
    public static Activity next(long timeoutMillis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long t = 0; t < timeoutMillis; t += 50) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return launch(intent);
            }
            settle(50);
        }
        return null;
    }

    /** Taps the view showing exactly this text (or the nearest clickable view holding it); false if none. */
    public static boolean tap(Activity activity, String text) {
        return tap(activity, text, 0);
    }

    /** Taps the n-th (from 0) view showing exactly this text, or the nearest clickable view holding it. */
    public static boolean tap(Activity activity, String text, int n) {
        List<View> found = new ArrayList<>();
        findAll(activity.getWindow().getDecorView(), text, found);
        View view = found.size() > n ? found.get(n) : null;
        while (view != null && !view.hasOnClickListeners()) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                // a list row: the list's item click
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view != null && view.performClick();
    }

    /** Every visible view showing exactly this text, in screen order. */
    public static void findAll(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null && text.equals(((TextView) view).getText().toString())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The visible views of a class under a view. */
    public static <T extends View> List<T> views(View view, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(view)) {
            found.add(cls.cast(view));
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), cls));
            }
        }
        return found;
    }

    /** The first visible view showing exactly this text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible text of the activity's screen, one line a view. */
    public static String screen(Activity activity) {
        return screenOf(activity.getWindow().getDecorView());
    }

    /** The visible text under a view, one line a view. */
    public static String screenOf(View view) {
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
