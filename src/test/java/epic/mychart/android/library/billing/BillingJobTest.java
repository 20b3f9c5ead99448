package epic.mychart.android.library.billing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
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

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.utilities.SessionUtil;
import stubs.server.StubServer;

/** The billing jobs, signed in as jdoe against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobTest {

    private static StubServer server;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            java.lang.reflect.Field h = StubServer.class.getDeclaredField("http");
            h.setAccessible(true);
            com.sun.net.httpserver.HttpServer http = (com.sun.net.httpserver.HttpServer) h.get(server);
            java.lang.reflect.Method handle = StubServer.class.getDeclaredMethod("handle", com.sun.net.httpserver.HttpExchange.class);
            handle.setAccessible(true);
            http.removeContext("/");
            http.createContext("/", ex -> {
                try {
                    handle.invoke(server, ex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("REQ " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
            });
        }
        signIn(server, "jdoe", "secret1");
    }

    // region helpers (until the driver signs in)

    /** Loads the organizations from the stand-in directory and logs in through the app's login service. */
    static void signIn(StubServer server, String username, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(epic.mychart.android.library.R.string.wp_key_preferences_custom_phone_book), server.phonebookUrl())
                .putString(app.getString(epic.mychart.android.library.R.string.wp_key_preferences_custom_server), server.phonebookUrl())
                .commit();
        AtomicReference<List<IAuthenticationComponentAPI.IPhonebookEntry>> entries = new AtomicReference<>();
        AuthComponentLocator.getHostingApplication().loadPhonebookEntries(app, entries::set);
        for (int t = 0; t < 200 && entries.get() == null; t++) {
            settle(50);
        }
        assertNotNull("no organization loaded", entries.get());
        AtomicReference<Object> result = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LoginHelper.LoginEventCode code = LoginHelper.getLoginEventCode(intent);
                if (code == LoginHelper.LoginEventCode.LOGIN_SUCCESS || code == LoginHelper.LoginEventCode.LOGIN_ERROR) {
                    result.set(code + " " + LoginHelper.getLoginResultCode(intent));
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(LoginHelper.loginEventAction));
        // TEMPORARY (until login's expiry check reads an expiry): the check refuses an initialized library
        IApplicationComponentAPI real = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        java.lang.reflect.Field field = ComponentAPIProvider.class.getDeclaredField("apiMap");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.Map<ComponentAPIKey, Object> apis = (java.util.Map<ComponentAPIKey, Object>) field.get(ComponentAPIProvider.getInstance());
        apis.put(ComponentAPIKey.Application, Proxy.newProxyInstance(
                BillingJobTest.class.getClassLoader(), new Class<?>[]{IApplicationComponentAPI.class},
                (proxy, method, args) -> method.getName().equals("isInitialized") ? false : method.invoke(real, args)));
        // TEMPORARY (until Session.loginUser gets the organization's url, not WebServer.getDescription's display url)
        android.os.Parcel parcel = android.os.Parcel.obtain();
        ((epic.mychart.android.library.prelogin.WebServer) entries.get().get(0)).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        epic.mychart.android.library.prelogin.WebServer org = new epic.mychart.android.library.prelogin.WebServer(parcel) {
            @Override
            public String getDescription() {
                return getUrl();
            }
        };
        LoginHelper.loginWithPassword(OrganizationLogin.getInstance(app, org, null, null), username, password, false);
        for (int t = 0; t < 300 && result.get() == null; t++) {
            settle(50);
        }
        // TEMPORARY (until the stand-in's authenticate sends the timeouts in the ms the app reads): 30 and 20 minutes
        epic.mychart.android.library.idletimer.IdleTimeoutManager.setTimeout(30 * 60000L);
        epic.mychart.android.library.idletimer.IdleTimeoutManager.startTimer();
        epic.mychart.android.library.idletimer.IdleTimeoutManager.setIdleTimeoutListener(new epic.mychart.android.library.api.timer.WPAPIIdleTimer.IWPOnIdleTimeoutListener() {
            public void onIdleTimeout() { }
            public void onIdleTimeoutComplete() { }
        });
        epic.mychart.android.library.idletimer.IdleTimeoutManager.fireIdleTimeout();
        epic.mychart.android.library.idletimer.IdleTimeoutManager.clearIdleTimeoutListener();
        epic.mychart.android.library.idletimer.SessionIdleTimer.setConfiguredTimeout(20 * 60000L);
        apis.put(ComponentAPIKey.Application, real);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertTrue("not signed in: " + result.get(), SessionUtil.isLoggedIn());
    }

    static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(2000);
        return activity;
    }

    static String screen(Activity activity) {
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

    @Test
    public void accountsShowTheirBalances() throws Exception {
        {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + "/MyChart/api_2012/billing/billsandstatements").openConnection();
            c.setRequestProperty("Authorization", "MyChart " + epic.mychart.android.library.utilities.Session.getUser().getTicket());
            String xml = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            System.out.println("DBG xml " + xml);
            try {
                org.xmlpull.v1.XmlPullParser parser = epic.mychart.android.library.utilities.XmlUtils.createParser(xml);
                for (int event = parser.getEventType(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == org.xmlpull.v1.XmlPullParser.START_TAG && epic.mychart.android.library.utilities.XmlUtils.getTagName(parser).equalsIgnoreCase("BillsAndStatementsSummary")) {
                        BillingAccountsSummary item = new BillingAccountsSummary();
                        item.readFromXml(parser, "BillsAndStatementsSummary");
                        System.out.println("DBG parsed " + item.getBills().getList().size());
                        break;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            }
        }
        Intent intent = BillingUtils.getBillingIntent(RuntimeEnvironment.getApplication(), 0);
        assertNotNull(intent);
        Activity accounts = launch(BillingActivity.class, intent);
        android.widget.ListView list = accounts.findViewById(epic.mychart.android.library.R.id.BillingAccounts_AccountsHeaderList);
        System.out.println("DBG list " + list.getAdapter() + " " + (list.getAdapter() == null ? -1 : list.getAdapter().getCount()) + " children " + list.getChildCount() + " h " + list.getHeight() + " title " + accounts.getTitle()
            + " dialog " + ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
        String text = screen(accounts);
        System.out.println("== accounts\n" + text);
        assertTrue(text, text.contains("$125.40"));
    }
}
