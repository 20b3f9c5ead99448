/*
 * Robolectric tests that run logins against the AuthFakes server and check what each kind sends:
 * the path, the JSON body and the request count the server records. They also check how answers
 * come back, through the AuthenticateResponse, through login-event broadcasts caught by
 * loginReceiver, and through activities started on the application. setUp gives every test a new
 * server, registered components and a receiver, and tearDown undoes them in reverse, also clearing
 * the shared ContextProvider. Logins finish on other threads and on the main looper, so each test
 * polls with waitUntil before asserting.
 */
package com.brivitra.patientengagement.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.activities.TwoFactorAuthenticationActivity;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.AuthenticationService2;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The authenticate request each kind of login sends, and how the answer is read: success, a
 * wrong password, and a login that needs a two-factor code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginTest {

    private AuthFakes.Server server;
    private Application app;
    private IAuthenticationComponentAPI.IPhonebookEntry entry;
    /**
     * Collects every broadcast with the login-event action. LocalBroadcastManager delivers these
     * on the main looper, so they arrive only while waitUntil idles it.
     */
    private final List<Intent> loginEvents = new ArrayList<>();
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loginEvents.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AuthFakes.Server();
        AuthFakes.registerComponents(app);
        // The entry points at the server's base URL, so every login request reaches it.
        entry = AuthFakes.phonebookEntry(server.baseUrl());
        // The receiver is registered before any login starts, so no event is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(loginReceiver, new IntentFilter(LoginHelper.loginEventAction));
    }

    @After
    public void tearDown() throws Exception {
        // A login left waiting on the two-factor screen is cancelled, so that it ends before the next test logs in.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("twoFactorFinished").putExtra("twoFactorUserCanceled", true));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(loginReceiver);
        server.stop();
        AuthFakes.unregisterComponents();
        // ContextProvider is a shared singleton, and one test sets an organization and a user in
        // it, so it is cleared for the next test.
        ContextProvider.getInstance().clear();
    }

    /**
     * Polls every 20 ms for at most 10 seconds, idling the main looper on each pass so posted
     * callbacks and broadcasts run. For example, a condition that turns true on the third check
     * returns after about 60 ms. A timeout returns silently, so callers assert afterwards.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AuthenticateResponse authenticate(LoginRequest request) throws InterruptedException {
        AtomicReference<AuthenticateResponse> result = new AtomicReference<>();
        // Errors go to an empty handler, so a failed login leaves result null. waitUntil then runs
        // its full 10 seconds and returns null.
        AuthenticationService2.getInstance().createLoginService(request, result::set, error -> { }).run();
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    private JsonObject requestBody() {
        // Parses the body of the last request the server recorded.
        return JsonParser.parseString(server.body.get()).getAsJsonObject();
    }

    /**
     * Only LOGIN_ERROR events with exactly this result code count.
     */
    private boolean hasLoginError(LoginHelper.LoginResultCode code) {
        for (Intent event : loginEvents) {
            if (LoginHelper.getLoginEventCode(event) == LoginHelper.LoginEventCode.LOGIN_ERROR
                    && LoginHelper.getLoginResultCode(event) == code) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void passwordLoginSendsThePasswordToAuthenticate() throws Exception {
        // The final true is the remember flag, checked below as RememberMe.
        authenticate(new LoginRequest(entry, "alice", "secret", LoginRequest.AuthType.PASSWORD, true));

        assertEquals("/MyChart/api/authenticate", server.path.get());
        JsonObject body = requestBody();
        assertEquals("alice", body.get("Username").getAsString());
        assertEquals("secret", body.get("Password").getAsString());
        assertEquals("en-US", body.get("Language").getAsString());
        assertEquals("9.1", body.get("AppVersion").getAsString());
        assertEquals("mychart-org1", body.get("WebsiteName").getAsString());
        assertTrue(body.get("RememberMe").getAsBoolean());
        // The website name is expected in the body and also in what the server records separately.
        assertEquals("mychart-org1", server.websiteName.get());
    }

    @Test
    public void tokenLoginWithoutUsernameUsesThe2021TokenService() throws Exception {
        // With an empty username a token goes to the api_2021 token path. With a username, as in
        // the next test, it goes to api_2016. The body carries Token and no Password.
        authenticate(new LoginRequest(entry, "", "tok-1", LoginRequest.AuthType.TOKEN, false));

        assertEquals("/MyChart/api_2021/token/authenticate", server.path.get());
        assertEquals("tok-1", requestBody().get("Token").getAsString());
        assertFalse(requestBody().has("Password"));
    }

    @Test
    public void tokenLoginWithUsernameUsesThe2016TokenService() throws Exception {
        authenticate(new LoginRequest(entry, "alice", "tok-1", LoginRequest.AuthType.TOKEN, false));

        assertEquals("/MyChart/api_2016/token/authenticate", server.path.get());
    }

    @Test
    public void deviceLoginSendsTheDeviceTokenToTheDeviceService() throws Exception {
        authenticate(new LoginRequest(entry, "alice", "device-token", LoginRequest.AuthType.DEVICE_TOKEN, false));

        assertEquals("/MyChart/api_2015/auth/device/authenticate", server.path.get());
        assertEquals("device-token", requestBody().get("AuthenticationToken").getAsString());
    }

    @Test
    public void successfulAnswerIsReadAsSuccess() throws Exception {
        // TwoFactorStatus 2 reads as NotRequired, and status Success maps to
        // LoginResultCode.SUCCESS.
        server.response = "{\"Status\":\"Success\",\"AccountID\":\"ACC1\",\"Name\":\"Alice Smith\",\"TwoFactorStatus\":2}";

        AuthenticateResponse response = authenticate(new LoginRequest(entry, "alice", "secret", LoginRequest.AuthType.PASSWORD, false));

        assertEquals(AuthenticateResponse.LoginStatus.Success, response.getStatus());
        assertEquals("ACC1", response.getAccountID());
        assertEquals("Alice Smith", response.getName());
        assertEquals(AuthenticateResponse.TwoFactorAuthenticationStatus.NotRequired, response.getTwoFactorStatus());
        assertEquals(LoginHelper.LoginResultCode.SUCCESS, LoginHelper.LoginResultCode.getCodeForStatus(response.getStatus()));
    }

    @Test
    public void redirectToHomeAnswerIsFollowedToTheHomeUrl() throws Exception {
        // The HomeURL points back at the same server, so following it makes a second request. That
        // request goes to the base path plus /home/authenticate and sends the password again.
        server.response = "{\"Status\":\"RedirectToHome\",\"HomeURL\":\"" + server.baseUrl() + "/home/authenticate\"}";

        AuthenticateResponse response = authenticate(new LoginRequest(entry, "alice", "secret", LoginRequest.AuthType.PASSWORD, false));

        assertNotNull(response);
        assertEquals(2, server.requests.get());
        assertEquals("/MyChart/api/home/authenticate", server.path.get());
        assertEquals("secret", requestBody().get("Password").getAsString());
    }

    @Test
    public void answerWithoutStatusIsReadAsServerError() throws Exception {
        // A JSON object with no Status is read as LoginServerError rather than failing.
        server.response = "{}";

        AuthenticateResponse response = authenticate(new LoginRequest(entry, "alice", "secret", LoginRequest.AuthType.PASSWORD, false));

        assertEquals(AuthenticateResponse.LoginStatus.LoginServerError, response.getStatus());
    }

    @Test
    public void wrongPasswordIsReportedAsAUsernamePasswordFailure() throws Exception {
        server.response = "{\"Status\":\"Failed\"}";
        // loginWithPassword reports its outcome only by broadcast, so the test waits for the
        // matching error event.
        OrganizationLogin organization = OrganizationLogin.getInstance(app, entry, null, null);

        LoginHelper.loginWithPassword(organization, "alice", "wrong", false);
        waitUntil(() -> hasLoginError(LoginHelper.LoginResultCode.USERNAME_PASSWORD_FAILED));

        assertTrue(hasLoginError(LoginHelper.LoginResultCode.USERNAME_PASSWORD_FAILED));
        assertEquals("wrong", requestBody().get("Password").getAsString());
        // The last event carries the organization id from the entry.
        assertEquals("ORG1", LoginHelper.getOrgIdFromIntent(loginEvents.get(loginEvents.size() - 1)));
    }

    @Test
    public void loginThatNeedsACodeOpensTheTwoFactorScreen() throws Exception {
        // The two-factor login runs with one organization and one user set in ContextProvider,
        // each answering getIdentifier with a fixed id.
        IPEOrganization organization = AuthFakes.fake(IPEOrganization.class, AuthFakes.answers("getIdentifier", "ORG1"));
        IPEUser user = AuthFakes.fake(IPEUser.class, AuthFakes.answers("getIdentifier", "USER1"));
        ContextProvider.getInstance().clear();
        ContextProvider.getInstance().setOrganization(organization);
        ContextProvider.getInstance().setUsers(organization, Collections.singletonList(user));
        // TwoFactorStatus 1 asks for a code. The destinations "1,2" are expected to become two
        // delivery methods in the started activity's extras.
        server.response = "{\"Status\":\"Success\",\"TwoFactorStatus\":1,\"TwoFactorAllowedDestinations\":\"1,2\","
                + "\"MaskedEmail\":\"a***@example.org\",\"MaskedPhone\":\"***-1234\"}";
        OrganizationLogin organizationLogin = OrganizationLogin.getInstance(app, entry, null, null);

        LoginHelper.loginWithPassword(organizationLogin, "alice", "secret", false);
        AtomicReference<Intent> started = new AtomicReference<>();
        // Each call to getNextStartedActivity takes one queued intent, so the first non-null one
        // is kept.
        waitUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                started.set(next);
            }
            return started.get() != null;
        });

        assertNotNull(started.get());
        assertEquals(TwoFactorAuthenticationActivity.class.getName(), started.get().getComponent().getClassName());
        assertEquals("a***@example.org", started.get().getStringExtra("maskedEmail"));
        assertEquals(2, ((List<?>) started.get().getSerializableExtra("twoFactorDeliveryMethods")).size());
        // Needing a code is not reported as a failure, and the login stays waiting, which is why
        // tearDown broadcasts a cancel.
        assertFalse(hasLoginError(LoginHelper.LoginResultCode.TWO_FACTOR_FAILED));
        // the screen opens and offers to send the code by email
        android.app.Activity twoFactor = Robolectric.buildActivity(TwoFactorAuthenticationActivity.class, started.get()).setup().get();
        assertEquals("Email", twoFactor.findViewById(R.id.wp_send_code_email_button).getContentDescription());
    }

    @Test
    public void phoneLinkIsRecognizedAndNamedByItsNumber() {
        // tel: counts as a phone link, and getPhoneNumber strips the scheme from tel: and sms:
        // alike.
        assertTrue(LoginHelper.isPhoneUrl("tel:5551234"));
        assertEquals("5551234", LoginHelper.getPhoneNumber("tel:5551234"));
        assertEquals("5551234", LoginHelper.getPhoneNumber("sms:5551234"));
    }

    @Test
    public void secondLoginWhileTheFirstIsRunningIsRefusedAndNotSent() throws Exception {
        server.response = "{\"Status\":\"Failed\"}";
        OrganizationLogin organization = OrganizationLogin.getInstance(app, entry, null, null);

        LoginHelper.loginWithPassword(organization, "alice", "first", false);
        // The second call comes while the first is still in flight, and it is expected to end as a
        // GENERIC_ERROR event.
        LoginHelper.loginWithPassword(organization, "alice", "second", false);
        waitUntil(() -> hasLoginError(LoginHelper.LoginResultCode.USERNAME_PASSWORD_FAILED));
        // After the first error the test waits up to one more second, so that a late second
        // request would be counted before the assertions.
        long settled = System.currentTimeMillis() + 1000;
        waitUntil(() -> server.requests.get() > 1 || System.currentTimeMillis() > settled);

        assertTrue(hasLoginError(LoginHelper.LoginResultCode.GENERIC_ERROR));
        // Exactly one request reached the server, and it carried the first password.
        assertEquals(1, server.requests.get());
        assertEquals("first", requestBody().get("Password").getAsString());
    }
}
