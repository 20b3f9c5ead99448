/*
 * Signs in through the library's public login call the way a host app with no launcher screens
 * would, against a local StubServer whose address is stored as the custom server preference. The
 * private login helper stands in for a host screen. It hands the library a listener that supplies
 * the activity, routes activity starts through it, and records the login result. The test then
 * blocks until that result arrives. A wrong password is tried first, then the right one, so the
 * same host activity sees a failure and then a success.
 */
package epic.mychart.android.library.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import stubs.server.StubServer;

/**
 * The README's host-app example: a host app (no launcher screens) points the library at its
 * organization's server and signs in with WPAPIAuthentication.login.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppLoginJobTest {

    /** Runs WPAPIAuthentication.login as a host screen would; returns the result's data (null for RESULT_OK). */
    private static Intent login(FragmentActivity host, String password) throws Exception {
        // Holder that the listener callback fills and the wait below reads; the anonymous class
        // can only capture an effectively final reference.
        AtomicReference<Intent> result = new AtomicReference<>();
        WPAPIAuthentication.login(new WPAPIAuthentication.IWPOnLoginListener() {
            @Override
            public Context getContext() {
                return host;
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                host.startActivityForResult(intent, requestCode);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Success is turned into a marker intent whose action is "ok", so a RESULT_OK with
                // null data still makes the stored value non-null and ends the wait.
                result.set(resultCode == Activity.RESULT_OK ? new Intent("ok") : data);
            }

            @Override
            public Fragment getFragment() {
                return null;
            }

            @Override
            public FragmentActivity getFragmentActivity() {
                return host;
            }
        }, "jdoe", password, 1);
        // Blocks until the listener has stored a result; the value itself is read only after this.
        AppDriver.waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void hostAppSignsInAsJdoeAndAWrongPasswordFails() throws Exception {
        // The server's url plus StubServer.API becomes the custom server value; commit writes it
        // before the call returns, ahead of any login.
        StubServer server = AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // the host app's setting (README): the custom server names its organization's server
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.wp_key_preferences_custom_server), server.url() + StubServer.API).commit();
        // setup drives the activity through its lifecycle so it can start activities for a result.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // The failure leaves the user logged out, so the next call signs in from a clean state.
        Intent wrong = login(host, "wrong");
        assertEquals(WPAPIAuthentication.WPLoginResult.FAILED, WPAPIAuthentication.getLoginResult(wrong));
        assertTrue(!WPAPIUserManager.isLoggedIn());

        // The action is "ok" only when the login ended with RESULT_OK.
        assertEquals("ok", login(host, "secret1").getAction());
        assertTrue(WPAPIUserManager.isLoggedIn());
        assertEquals("Jane Doe", WPAPIPatientManager.getCurrentPatient().getName());
    }
}
