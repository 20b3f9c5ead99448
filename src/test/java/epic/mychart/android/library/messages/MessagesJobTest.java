/*
 * Covers the inbox, reading a message, writing a new one, replying and the care team, through
 * helpers the tests share. setUp signs in and keeps the home screen and the server. openMessages
 * launches the inbox and waits for a known subject, and next waits for the app's next screen to
 * show some text. send fills subject and body, presses the send menu item and waits for the
 * compose screen to finish. stored finds a saved message of patient p1 by its subject, so each
 * test can check the server store after acting on screen.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import stubs.server.StubServer;
import org.melledex.myeisenhower.AppDriver;

/** Messages, reached from home as the springboard opens them: inbox, read, compose and send, reply. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest {

    /**
     * The same server object as AppDriver.server, set in setUp before each test.
     */
    private StubServer server;
    /**
     * The home screen from sign-in; only the care team test starts from it.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        home = AppDriver.signIn();
        server = AppDriver.server;
    }


    /**
     * Waits for the "Appointment reminder" subject, so callers get an inbox whose list has loaded.
     */
    private MessagesActivity openMessages() throws Exception {
        MessagesActivity messages = AppDriver.launch(MessagesActivity.class,
                SpringboardFeatureItem.createIntent(RuntimeEnvironment.getApplication(), BaseFeatureType.MESSAGES_LIST));
        AppDriver.waitForText(messages, "Appointment reminder", 10000);
        return messages;
    }

    /** The screen the app opened next, once it shows the given text. */
    private static Activity next(String text) throws Exception {
        Activity activity = AppDriver.next(5000);
        // Allows up to 5 seconds for the screen to start and then up to 10 for its text.
        AppDriver.waitForText(activity, text, 10000);
        return activity;
    }

    /** Opens the inbox's message with the given subject and waits for its body. */
    private void openMessage(MessagesActivity messages, String subject, String body) throws InterruptedException {
        // Taps the row by its subject text; the screen text is the message shown if no such row is
        // found.
        assertTrue(AppDriver.screen(messages), AppDriver.tap(messages, subject));
        // The body shows inside the same MessagesActivity, so the wait polls its screen and not a
        // new activity.
        AppDriver.waitUntil(() -> AppDriver.screen(messages).contains(body));
    }

    /**
     * Requires a compose screen with these field ids; it returns the same activity so that callers
     * can check isFinishing.
     */
    private Activity send(Activity compose, String subject, String body) throws InterruptedException {
        ((EditText) compose.findViewById(R.id.wp_compose_subject)).setText(subject);
        ((EditText) compose.findViewById(R.id.wp_compose_body)).setText(body);
        shadowOf(compose).clickMenuItem(R.id.wp_compose_send);
        AppDriver.waitUntil(compose::isFinishing);
        return compose;
    }

    /**
     * Scans p1's stored messages for an exact subject match; the first match wins and null means
     * none, so callers that read fields straight away fail on a missing message.
     */
    private JsonObject stored(String subject) {
        for (JsonObject m : server.store().forPatient("messages", "p1")) {
            if (subject.equals(m.get("subject").getAsString())) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void inboxListsTheMessagesAndOneOpensToItsBody() throws Exception {
        MessagesActivity messages = openMessages();
        assertTrue(AppDriver.screen(messages), AppDriver.screen(messages).contains("Your lab results"));

        openMessage(messages, "Your lab results", "Your cholesterol results are in and look good.");

        assertTrue(AppDriver.screen(messages), AppDriver.screen(messages).contains("Your cholesterol results are in and look good."));
        // Opening the message marks M1 read in the server store, not only on screen.
        assertTrue(server.store().byId("messages", "M1").get("read").getAsBoolean());
    }

    @Test
    public void aNewMessageToAProviderIsSentAndListedAmongTheSentOnes() throws Exception {
        MessagesActivity messages = openMessages();
        // The new-message button opens compose, and next waits for the provider's name to show on
        // it.
        messages.findViewById(R.id.wp_message_new).performClick();
        Activity compose = next("Dr. Alice Grant");

        assertTrue(send(compose, "Refill question", "Can I get a 90 day supply?").isFinishing());

        JsonObject sent = stored("Refill question");
        // The stored message is in the sent folder and is addressed to PR1, the provider that
        // compose showed.
        assertEquals("sent", sent.get("folder").getAsString());
        assertEquals("PR1", sent.get("to").getAsString());
        MessagesActivity again = openMessages();
        // Switching to the Sent folder reloads the list, so the wait below polls until the new
        // subject appears.
        assertTrue(AppDriver.screen(again), AppDriver.tap(again, "Sent"));
        AppDriver.waitUntil(() -> AppDriver.screen(again).contains("Refill question"));
        assertTrue(AppDriver.screen(again), AppDriver.screen(again).contains("Refill question"));
    }

    @Test
    public void aReplyGoesToTheSenderOfTheMessage() throws Exception {
        MessagesActivity messages = openMessages();
        openMessage(messages, "Appointment reminder", "Please arrive 15 minutes early for your visit.");
        // The reply button sits on the open message's view in the same activity.
        messages.findViewById(R.id.wp_message_reply).performClick();
        Activity compose = next("Dr. Ben Ortiz");

        send(compose, "RE: Appointment reminder", "I will be there early.");

        JsonObject reply = stored("RE: Appointment reminder");
        // PR2, not PR1 as in the new-message test, shows the reply is addressed to the reminder's
        // sender.
        assertEquals("PR2", reply.get("to").getAsString());
        assertEquals("I will be there early.", reply.get("body").getAsString());
    }

    @Test
    public void aMessageWithoutABodyIsNotSent() throws Exception {
        MessagesActivity messages = openMessages();
        messages.findViewById(R.id.wp_message_new).performClick();
        Activity compose = next("Dr. Alice Grant");
        // The count before sending, compared with the count afterwards, shows whether anything was
        // stored.
        int before = server.store().forPatient("messages", "p1").size();

        ((EditText) compose.findViewById(R.id.wp_compose_subject)).setText("No body");
        // Only the subject is filled; the body stays empty.
        shadowOf(compose).clickMenuItem(R.id.wp_compose_send);
        // Waits for any toast to appear instead of for a fixed time.
        AppDriver.waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(compose.getString(R.string.wp_compose_missing_fields), ShadowToast.getTextOfLatestToast());
        // An unchanged count shows the server stored nothing.
        assertEquals(before, server.store().forPatient("messages", "p1").size());
    }

    @Test
    public void theCareTeamListsItsMembersAndAMemberIsMessagedFromTheirDetails() throws Exception {
        // home's care team card opens the whole care team
        assertTrue(AppDriver.screen(home), AppDriver.tap(home, "See your whole care team"));
        Activity careTeam = AppDriver.next(5000);
        String members = AppDriver.waitForText(careTeam, "Dr. Ben Ortiz", 10000);
        assertTrue(members, members.contains("Dr. Alice Grant") && members.contains("Family Medicine"));

        // findViewHolderForAdapterPosition returns null for a row that is not laid out; position 1
        // must be the member whose details are checked below.
        RecyclerView list = careTeam.findViewById(R.id.wp_careteam_providerlist_recyclerview);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppDriver.settle(500);
        // The member's details show in a dialog, so their view tree comes from the latest dialog's
        // window, not from the activity.
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppDriver.screen(details), AppDriver.screen(details).contains("Dr. Ben Ortiz") && AppDriver.screen(details).contains("Cardiology"));

        // The details' message button opens compose with that member already chosen as recipient.
        details.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton).performClick();
        send(next("Dr. Ben Ortiz"), "Heart medication", "Should I take it with food?");

        // The stored message is addressed to PR2, the member opened from the care team.
        assertEquals("PR2", stored("Heart medication").get("to").getAsString());
    }
}
