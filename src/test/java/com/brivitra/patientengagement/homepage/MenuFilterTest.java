/*
 * Checks that home page menus keep only items this app can open. filterMenuItems is tested
 * directly, and MenusLiveModel is run against a loopback HttpServer that answers every path with
 * the current body. homePageUser registers a fake organization and user whose feature checks all
 * return true, with the server as web service URL. waitFor pumps the main looper until the model
 * reports SUCCESS or FAILURE. Further tests cover replies lacking menus or shortcuts, and an
 * organization without the home page, where no request is made.
 */
package com.brivitra.patientengagement.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;
import com.brivitra.patientengagement.testsupport.TestSession;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The home page menu holds only the features this app can open, and is asked of the server only
 * when the organization offers the home page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MenuFilterTest {

    /**
     * Under patient key "PAT1" one group holds three items: one lists the Android application, one
     * only the web application, and one has no Applications. The shortcuts for the same key list
     * the Android item and the web-only item.
     */
    private static final String MENUS = "{\"Menus\":[{\"Key\":\"PAT1\",\"Value\":[{\"Id\":\"G1\",\"Name\":\"Your record\",\"Items\":["
            + "{\"Id\":\"messages\",\"Name\":\"Messages\",\"Applications\":[\"MYCHART ANDROID\"]},"
            + "{\"Id\":\"webonly\",\"Name\":\"Web only\",\"Applications\":[\"MYCHART WEB\"]},"
            + "{\"Id\":\"nolist\",\"Name\":\"No applications\"}]}]}],"
            + "\"Shortcuts\":[{\"Key\":\"PAT1\",\"Value\":[{\"Id\":\"messages\",\"Applications\":[\"MYCHART ANDROID\"]},"
            + "{\"Id\":\"webonly\",\"Applications\":[\"MYCHART WEB\"]}]}]}";

    private HttpServer server;
    private final AtomicReference<String> requestPath = new AtomicReference<>();
    /**
     * Held in an AtomicReference so a test can swap the reply before the model asks; the handler
     * reads it on the server thread.
     */
    private final AtomicReference<String> body = new AtomicReference<>(MENUS);
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back in homePageUser.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requestPath.set(exchange.getRequestURI().getPath());
            try (InputStream in = exchange.getRequestBody()) {
                // The request body is drained and ignored; only the path is kept.
                in.readAllBytes();
            }
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        ContextProvider.getInstance().clear();
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("equals")) return proxy == args[0];
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (answers.containsKey(method.getName())) return answers.get(method.getName());
            Class<?> r = method.getReturnType();
            // The (Object) casts keep each branch a reference, so false and 0 come back boxed and
            // any other return type gets null.
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : null;
        });
    }

    /** A signed-in user of an organization that offers the home page, served by the test server. */
    private UserContext homePageUser() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/MyChart/api";
        Map<String, Object> org = new java.util.HashMap<>();
        org.put("getIdentifier", "ORG1");
        org.put("getWebsiteName", "mychart-org1");
        // Both feature checks answer true for any argument, so the organization offers every
        // feature, the home page included.
        org.put("supportsFeature", true);
        org.put("isFeatureAvailable", true);
        Map<String, Object> user = new java.util.HashMap<>();
        user.put("getIdentifier", "USER1");
        user.put("getWebServiceUrl", base);
        user.put("getToken", "token-1");
        user.put("getLocale", "en-US");
        user.put("getDeviceId", "device-1");
        IPEOrganization organization = fake(IPEOrganization.class, org);
        IPEUser person = fake(IPEUser.class, user);
        ContextProvider provider = ContextProvider.getInstance();
        // Clearing first drops any session left by an earlier test.
        provider.clear();
        provider.setOrganization(organization);
        provider.setUsers(organization, Collections.singletonList(person));
        return provider.getUserContext(organization, person);
    }

    /**
     * Returns on SUCCESS or FAILURE, or silently after 10 seconds; idling the main looper lets the
     * model's posted updates run.
     */
    private static void waitFor(MenusLiveModel model) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (model.getLoadingStatus() != MenusLiveModel.LoadingStatus.SUCCESS
                && model.getLoadingStatus() != MenusLiveModel.LoadingStatus.FAILURE
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void onlyItemsThisAppCanOpenAreKept() {
        // "a" lists the Android name in lower case, "b" lists only the web name, and "c" has no
        // list.
        MenuItem[] items = TestSession.GSON.fromJson("[{\"Id\":\"a\",\"Applications\":[\"mychart android\"]},"
                + "{\"Id\":\"b\",\"Applications\":[\"MYCHART WEB\"]},{\"Id\":\"c\"}]", MenuItem[].class);

        MenuItem[] kept = MenuGroup.filterMenuItems(Arrays.asList("MYCHART", "MYCHART ANDROID"), items);

        // Only "a" is kept, so matching ignores case and an item without Applications is dropped.
        assertEquals(1, kept.length);
        assertEquals("a", kept[0].getId());
    }

    @Test
    public void menusComeFromTheServerFilteredToThisApp() throws Exception {
        UserContext user = homePageUser();
        MenusLiveModel model = new MenusLiveModel();

        // The first call starts the request; its value is read again only after the model has
        // settled.
        Map<String, MenuGroup[]> menus = model.getMenus(app, user).getValue();
        waitFor(model);
        menus = model.getMenus(app, user).getValue();

        // The request goes to the user's base URL plus a version suffix and the menus method path.
        assertEquals("/MyChart/api_2019/homepage/getmenus", requestPath.get());
        assertEquals(MenusLiveModel.LoadingStatus.SUCCESS, model.getLoadingStatus());
        // Of the two shortcuts only the one listing the Android application survives, giving 1.
        assertEquals(1, model.getQuickLinks("PAT1").length);
        MenuGroup[] groups = menus.get("PAT1");
        assertEquals("messages", groups[0].getMenuItems()[0].getId());
        for (MenuGroup group : groups) {
            for (MenuItem item : group.getMenuItems()) {
                // The web-only item and the item with no list must be gone from every group.
                assertFalse(item.getId().equals("webonly") || item.getId().equals("nolist"));
            }
        }
    }

    @Test
    public void responseWithoutMenusOrWithoutShortcutsIsStillPublished() throws Exception {
        UserContext user = homePageUser();
        // Cuts the reply before the shortcuts and closes the object, leaving only menus.
        body.set(MENUS.substring(0, MENUS.indexOf(",\"Shortcuts\"")) + "}");
        MenusLiveModel noShortcuts = new MenusLiveModel();
        noShortcuts.getMenus(app, user);
        waitFor(noShortcuts);

        assertEquals(MenusLiveModel.LoadingStatus.SUCCESS, noShortcuts.getLoadingStatus());
        assertEquals("messages", noShortcuts.getMenus(app, user).getValue().get("PAT1")[0].getMenuItems()[0].getId());
        // With no shortcuts the quick-link map is empty rather than null.
        assertTrue(noShortcuts.getQuickLinkMenus(app, user).getValue().isEmpty());

        // Keeps only the shortcuts part; MENUS ends with the closing brace, so the result is valid
        // JSON.
        body.set("{" + MENUS.substring(MENUS.indexOf("\"Shortcuts\"")));
        MenusLiveModel noMenus = new MenusLiveModel();
        noMenus.getMenus(app, user);
        waitFor(noMenus);

        assertTrue(noMenus.getMenus(app, user).getValue().isEmpty());
        assertEquals(1, noMenus.getQuickLinks("PAT1").length);
    }

    @Test
    public void organizationWithoutTheHomePageGetsNoMenus() {
        // This context offers only the TO_DO feature, so the home page is unavailable.
        UserContext user = TestSession.patientContext(TestSession.features(SupportedFeature.TO_DO));
        MenusLiveModel model = new MenusLiveModel();

        Map<String, MenuGroup[]> menus = model.getMenus(app, user).getValue();

        assertTrue(menus.isEmpty());
        // The server was never called, which shows the model skips the request.
        assertNull(requestPath.get());
        // FAILURE is already set when getMenus returns, so no waitFor is needed.
        assertEquals(MenusLiveModel.LoadingStatus.FAILURE, model.getLoadingStatus());
    }
}
