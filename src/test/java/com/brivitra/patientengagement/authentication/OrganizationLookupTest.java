/*
 * Drives OrganizationLogin.getInstance against the loopback server from AuthFakes, with the
 * organization ids on the login screen set through OrganizationLoginHelper. Each test registers
 * the fake components and a phonebook entry for ORG1 that points at the server. Teardown stops the
 * server, restores the component registry and empties the id list, which is static and would
 * otherwise carry into the next test.
 */
package com.brivitra.patientengagement.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Looking up an organization's login page: its login information is asked of its server, applied
 * and kept on the device; organizations not on the login screen are not looked up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrganizationLookupTest {

    private AuthFakes.Server server;
    private Application app;
    private IAuthenticationComponentAPI.IPhonebookEntry entry;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AuthFakes.Server();
        AuthFakes.registerComponents(app);
        entry = AuthFakes.phonebookEntry(server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AuthFakes.unregisterComponents();
        OrganizationLoginHelper.setOrganizationIds(Collections.<String>emptyList());
    }

    /**
     * Polls every 20 ms for up to 10 seconds until the callback has stored a result, idling the
     * main looper on each pass so that callbacks posted to it run. On timeout it returns quietly,
     * and the caller's assertNotNull is what fails.
     */
    private static void waitFor(AtomicReference<?> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void organizationOnTheLoginScreenIsLookedUpAppliedAndKept() throws Exception {
        // The server answers with this body, and the assertions read its values back through both
        // the returned organization and the cache.
        server.response = "{\"UsernameText\":\"MyChart ID\",\"PasswordText\":\"Passphrase\",\"PrimaryColor\":\"#112233\"}";
        // ORG1 is second in the list, so the entry is on the login screen and a lookup is
        // expected.
        OrganizationLoginHelper.setOrganizationIds(Arrays.asList("ORG0", "ORG1"));
        AtomicReference<OrganizationLogin> updated = new AtomicReference<>();

        OrganizationLogin.getInstance(app, entry, server.baseUrl(), updated::set);
        waitFor(updated);

        assertNotNull(updated.get());
        // The base url's path is /MyChart/api, and the request is expected at that path with
        // _2021/getLoginInformation appended directly to it, not added as a new segment.
        assertEquals("/MyChart/api_2021/getLoginInformation", server.path.get());
        // The header carries the value the phonebook entry gives for getWebsiteName.
        assertEquals("mychart-org1", server.websiteName.get());
        assertTrue(JsonParser.parseString(server.body.get()).getAsJsonObject().has("SupportedApplications"));
        assertEquals("MyChart ID", updated.get().getUsernameText(app));
        assertEquals(Color.parseColor("#112233"), updated.get().getPrimaryColor());
        assertTrue(updated.get().hasBrandingData());

        // Reading the cache by ORG1 and the server's base url shows that the answer was kept under
        // that pair.
        OrganizationLogin cached = OrganizationLoginHelper.getCachedOrganization(app, "ORG1", server.baseUrl());
        assertNotNull(cached);
        assertEquals("Passphrase", cached.getPasswordText(app));
    }

    @Test
    public void organizationIndexIsItsPlaceOnTheLoginScreen() {
        OrganizationLoginHelper.setOrganizationIds(Arrays.asList("ORG0", "ORG1"));
        // An empty base url and no callback are enough here, since only the entry's position in
        // the id list is checked: ORG1 is at index 1, so the result is 1.
        OrganizationLogin organization = OrganizationLogin.getInstance(app, entry, "", null);

        assertEquals(1, OrganizationLoginHelper.getOrgWebServerIndex(app, organization));
    }

    @Test
    public void organizationNotOnTheLoginScreenIsNotLookedUp() throws Exception {
        // ORG9 is the only id, so ORG1 is absent and the expected index is -1.
        OrganizationLoginHelper.setOrganizationIds(Collections.singletonList("ORG9"));

        OrganizationLogin organization = OrganizationLogin.getInstance(app, entry, server.baseUrl(), null);
        // The fixed pause and the looper idle give any background lookup time to reach the server,
        // so a path that is still null means no request was sent.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, OrganizationLoginHelper.getOrgWebServerIndex(app, organization));
        assertNull(server.path.get());
        // The cache holds nothing for ORG1 under a different server url.
        assertNull(OrganizationLoginHelper.getCachedOrganization(app, "ORG1", "other-server"));
    }
}
