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


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.utilities.SessionUtil;
import stubs.server.StubServer;

/** The billing jobs, signed in as jdoe against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobTest {

    static StubServer server;

    @Before
    public void setUp() throws Exception {
        signIn(startServer(), "jdoe", "secret1");
    }

    // region helpers (until the driver signs in)

    /** The stand-in server, started once for the test JVM. */
    public static StubServer startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        return server;
    }

    /** Loads the organizations from the stand-in directory and logs in through the app's login service. */
    public static void signIn(StubServer server, String username, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertTrue("not signed in: " + result.get(), SessionUtil.isLoggedIn());
    }

    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(2000);
        return activity;
    }

    /** The next activity the app started, started and settled. */
    @SuppressWarnings("unchecked")
    public static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen opened", intent);
        return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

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

    // endregion

    /** Billing as the home screen opens it for Jane. */
    static Activity openAccounts() throws Exception {
        Intent intent = BillingUtils.getBillingIntent(RuntimeEnvironment.getApplication(), 0);
        assertNotNull("no billing for Jane", intent);
        return launch(BillingActivity.class, intent);
    }

    @Test
    public void accountsShowTheirBalances() throws Exception {
        String text = screen(openAccounts());
        assertTrue(text, text.contains("$125.40") && text.contains("Example Health"));
    }

    @Test
    public void anAccountOpensItsDetails() throws Exception {
        Activity accounts = openAccounts();
        android.widget.ListView list = accounts.findViewById(epic.mychart.android.library.R.id.BillingAccounts_AccountsHeaderList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity details = next();
        String text = screen(details);
        assertTrue(text, details instanceof BillingDetailsActivity && text.contains("Jane Doe") && text.contains("$125.40"));
    }

    /** Accounts, then the first account's details. */
    static Activity openDetails() throws Exception {
        Activity accounts = openAccounts();
        android.widget.ListView list = accounts.findViewById(epic.mychart.android.library.R.id.BillingAccounts_AccountsHeaderList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return next();
    }

    @Test
    public void recentPaymentsListThePayments() throws Exception {
        Activity details = openDetails();
        details.findViewById(epic.mychart.android.library.R.id.wp_billingaccountdetails_pastpaymentbuttonframe).performClick();
        Activity payments = next();
        String text = screen(payments);
        assertTrue(text, payments instanceof RecentPaymentsActivity && text.contains("$60.00") && text.contains("Visa ending 1111"));
    }

    /**
     * The account's statements, and the first one asked of the PDF statement screen. (Robolectric on
     * Java 17 can't close the ParcelFileDescriptor the PDF viewer opens, so the viewer itself isn't started.)
     */
    @Test
    public void statementsOpenInThePdfViewer() throws Exception {
        Activity details = openDetails();
        details.findViewById(epic.mychart.android.library.R.id.wp_billingaccountdetails_statementbuttonframe).performClick();
        Activity statements = next();
        String text = screen(statements);
        assertTrue(text, text.contains("$125.40") && text.contains("$60.00"));
        android.widget.ListView list = statements.findViewById(epic.mychart.android.library.R.id.RecentStatments_HeaderList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent pdf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Statement statement = pdf.getParcelableExtra(pdf.getExtras().keySet().iterator().next());
        assertTrue(pdf.getComponent().getClassName().endsWith("BillingStatementPdfActivity") && "ST1".equals(statement.getBillNumber()));
    }

    private static android.webkit.WebView findWebView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The web bill payment page asks whether the wallet can pay: the stand-in wallet is not ready, so the page hears not supported. */
    @Test
    public void payWithWalletAnswersNotReady() throws Exception {
        Activity accounts = openAccounts();
        android.widget.ListView list = accounts.findViewById(epic.mychart.android.library.R.id.BillingAccounts_AccountsHeaderList);
        BillSummary bill = (BillSummary) list.getAdapter().getItem(0);
        Activity pay = launch(WebBillPaymentActivity.class, WebBillPaymentActivity.newBillPaymentIntent(accounts, bill));
        android.webkit.WebView web = findWebView(pay.getWindow().getDecorView());
        ((epic.mychart.android.library.webapp.WebViewBridge) shadowOf(web).getJavascriptInterface("Android")).checkDigitalWalletSupport();
        settle(1000);
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script, script.contains("digitalWallet: 2, isSupported: false"));
    }

    /** Paperless sign-up from the accounts screen: the server keeps Jane signed up. */
    @Test
    public void paperlessSignUpIsKeptByTheServer() throws Exception {
        Activity accounts = openAccounts();
        accounts.findViewById(epic.mychart.android.library.R.id.BillingAccounts_PaperlessSignup).performClick();
        Activity signup = next();
        ((android.widget.CheckBox) signup.findViewById(epic.mychart.android.library.R.id.PaperlessBilling_TermsAndConditions)).setChecked(true);
        signup.findViewById(epic.mychart.android.library.R.id.PaperlessSignup_SignupButton).performClick();
        settle(2000);
        java.lang.reflect.Method billing = stubs.server.Store.class.getDeclaredMethod("object", String.class);
        billing.setAccessible(true);
        com.google.gson.JsonObject jane = ((com.google.gson.JsonObject) billing.invoke(server.store(), "billing")).getAsJsonObject("p1");
        assertTrue(screen(signup), jane.get("paperless").getAsBoolean());
    }
}
