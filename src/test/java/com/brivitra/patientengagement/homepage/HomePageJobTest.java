package com.brivitra.patientengagement.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitra.patientengagement.homepage.menu.views.MenuRowView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.springboard.WPAPIHomepage;

/**
 * The home page component, for the user whose server supports it (rroe of the stand-in's
 * organization; jdoe keeps the springboard): from the launcher, sign in, and home is the
 * component's screen: the header (Robin Roe), the menu's quick links and the feed of the server's
 * items for Robin; a quick link opens its feature; "Menu" opens the menu page and its search.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageJobTest {

    @Test
    public void signingInOpensTheHomePageWithHeaderMenuAndFeed() throws Exception {
        // Starts from the launcher, as a person would.
        Activity login = AppDriver.start();
        // This user's server offers the home page component; the other test user keeps the
        // springboard.
        AppDriver.typeAndLogIn(login, "rroe", "secret2");
        // Waits up to 15 s for the next activity to start.
        Activity home = AppDriver.next(15000);
        assertNotNull("no screen after signing in", home);
        // The home page is hosted by the component activity, not the springboard.
        assertTrue(home.getClass().getName(), home.getClass().getName().endsWith(".ComponentActivity"));
        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIHomepage.accessResultForHomepage());
        // the feed: Robin's unread message and upcoming visit
        String screen = AppDriver.waitForText(home, "Office Visit with Dr. Ben Ortiz", 10000);
        // The logs are added to the failure message, since a missing feed item is often a failed
        // request.
        assertTrue(screen + AppDriver.logs(), screen.contains("Your heart check-up") && screen.contains("Your check-up results are normal.")
                && screen.contains("Office Visit with Dr. Ben Ortiz"));
        // the header: whose record (Robin Roe); the menu: the server's shortcuts for Robin and the whole menu
        screen = AppDriver.waitForText(home, "Appointments", 10000);
        // Each word must be followed by a line break. That matches text ending a line, not the
        // word inside a longer one.
        for (String word : new String[] {"Robin Roe", "Messages", "Test Results", "Medications", "Appointments", "Menu"}) {
            assertTrue(word + " not shown:\n" + screen, screen.contains(word + "\n"));
        }
        // a person taps the Messages quick link's circle, above its word
        View label = AppDriver.find(home.getWindow().getDecorView(), "Messages");
        // The click goes to the circle in the label's parent, not to the label itself.
        View circle = ((View) label.getParent()).findViewById(R.id.wp_quicklink_circle);
        // The && means the circle is clicked only if it is on screen.
        assertTrue(AppDriver.seen(circle) && circle.performClick());
        Activity messages = AppDriver.next(15000);
        assertNotNull("the quick link opened nothing" + AppDriver.logs(), messages);
        screen = AppDriver.waitForText(messages, "Your heart check-up", 10000);
        assertTrue(messages.getClass().getName() + "\n" + screen, screen.contains("Your heart check-up"));
    }

    /** The "Menu" quick link opens Robin's menu: its groups and rows, and its search; a row opens its feature. */
    @Test
    public void theMenuQuickLinkOpensTheMenuWithItsSearch() throws Exception {
        Activity menu = menu();
        String screen = AppDriver.screen(menu);
        for (String word : new String[] {"Menu", "Messages", "Billing", "Account Settings"}) {
            assertTrue(word + " not shown:\n" + screen, screen.contains(word + "\n"));
        }
        // The first EditText on the page is the menu search.
        EditText search = AppDriver.views(menu.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("Search the menu", search.getHint().toString());
        search.setText("mess");
        // Filtering is not applied at once, so the test waits for the rows to change before
        // asserting. Lower-case "mess" must match "Messages".
        AppDriver.waitUntil(() -> rows(menu).size() == 1);
        assertEquals(Collections.singletonList("Messages"), rows(menu));
        search.setText("xyz");
        // A query matching no title leaves no rows.
        AppDriver.waitUntil(() -> rows(menu).isEmpty());
        assertTrue(rows(menu).toString(), rows(menu).isEmpty());
        // An empty query brings back the whole menu.
        search.setText("");
        AppDriver.waitUntil(() -> rows(menu).contains("Billing"));
        // The tap runs only if "Billing" came back.
        assertTrue(rows(menu).toString(), rows(menu).contains("Billing") && AppDriver.tap(menu, "Messages"));
        Activity messages = AppDriver.next(15000);
        assertNotNull("the row opened nothing" + AppDriver.logs(), messages);
        screen = AppDriver.waitForText(messages, "Your heart check-up", 10000);
        assertTrue(messages.getClass().getName() + "\n" + screen, screen.contains("Your heart check-up"));
    }

    /** Menu, Account Settings, Personalize: Robin's "Your shortcuts" opens the home page's shortcut page. */
    @Test
    public void personalizeOpensTheShortcutPage() throws Exception {
        Activity menu = menu();
        assertTrue(AppDriver.tap(menu, "Account Settings"));
        Activity settings = AppDriver.next(15000);
        String screen = AppDriver.waitForText(settings, "Personalize", 10000);
        assertTrue(screen, AppDriver.tap(settings, "Personalize"));
        Activity personalize = AppDriver.next(15000);
        screen = AppDriver.waitForText(personalize, "Your shortcuts", 10000);
        assertTrue(screen, AppDriver.tap(personalize, "Your shortcuts"));
        Activity page = AppDriver.next(15000);
        assertNotNull("the shortcuts opened nothing" + AppDriver.logs(), page);
        // a WebView has no size under Robolectric: the page is judged by the url it loads
        WebView web = page.findViewById(R.id.wp_mychart_webview);
        assertNotNull(page.getClass().getName() + " shows no web page", web);
        // A WebView has no size here, so the test waits for a url to be loaded instead of for
        // text.
        AppDriver.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The url must point at the test server's shortcuts page with a token parameter.
        assertTrue(url, url.startsWith(AppDriver.server.url() + "/MyChart/web/changeshortcuts?token=LT"));
    }

    /** Signs in as rroe and taps the "Menu" quick link: the settled menu page. */
    private static Activity menu() throws Exception {
        Activity login = AppDriver.start();
        AppDriver.typeAndLogIn(login, "rroe", "secret2");
        Activity home = AppDriver.next(15000);
        // Waits for the quick links before looking up the "Menu" label.
        AppDriver.waitForText(home, "Menu", 10000);
        View label = AppDriver.find(home.getWindow().getDecorView(), "Menu");
        assertTrue(((View) label.getParent()).findViewById(R.id.wp_quicklink_circle).performClick());
        Activity menu = AppDriver.next(15000);
        assertNotNull("the Menu quick link opened nothing", menu);
        AppDriver.waitForText(menu, "Account Settings", 10000);
        return menu;
    }

    /** The titles of the menu rows a person sees. */
    private static List<String> rows(Activity menu) {
        List<String> titles = new ArrayList<>();
        for (MenuRowView row : AppDriver.views(menu.getWindow().getDecorView(), MenuRowView.class)) {
            // Only MenuRowView rows are counted, by their title text.
            titles.add(((TextView) row.findViewById(R.id.wp_menu_row_text)).getText().toString());
        }
        return titles;
    }
}
