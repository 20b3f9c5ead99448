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
import org.robolectric.shadows.ShadowToast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import stubs.server.StubServer;

/** Messages, reached from home as the springboard opens them: inbox, read, compose and send, reply. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = JobSession.signIn();
    }


    private MessagesActivity openMessages() throws InterruptedException {
        return JobSession.open(MessagesActivity.class,
                SpringboardFeatureItem.createIntent(RuntimeEnvironment.getApplication(), BaseFeatureType.MESSAGES_LIST),
                "Appointment reminder");
    }

    /** Opens the inbox's message with the given subject and waits for its body. */
    private void openMessage(MessagesActivity messages, int position, String body) throws InterruptedException {
        RecyclerView list = messages.findViewById(R.id.wp_Messages);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        JobSession.waitUntil(() -> JobSession.screen(messages).contains(body));
    }

    private Activity send(Activity compose, String subject, String body) throws InterruptedException {
        ((EditText) compose.findViewById(R.id.wp_compose_subject)).setText(subject);
        ((EditText) compose.findViewById(R.id.wp_compose_body)).setText(body);
        shadowOf(compose).clickMenuItem(R.id.wp_compose_send);
        JobSession.waitUntil(compose::isFinishing);
        return compose;
    }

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
        assertTrue(JobSession.screen(messages), JobSession.screen(messages).contains("Your lab results"));

        openMessage(messages, 0, "Your cholesterol results are in and look good.");

        assertTrue(JobSession.screen(messages), JobSession.screen(messages).contains("Your cholesterol results are in and look good."));
        assertTrue(server.store().byId("messages", "M1").get("read").getAsBoolean());
    }

    @Test
    public void aNewMessageToAProviderIsSentAndListedAmongTheSentOnes() throws Exception {
        MessagesActivity messages = openMessages();
        messages.findViewById(R.id.wp_message_new).performClick();
        Activity compose = JobSession.next("Dr. Alice Grant");

        assertTrue(send(compose, "Refill question", "Can I get a 90 day supply?").isFinishing());

        JsonObject sent = stored("Refill question");
        assertEquals("sent", sent.get("folder").getAsString());
        assertEquals("PR1", sent.get("to").getAsString());
        MessagesActivity again = openMessages();
        ((MessageTabbarFragment) again.getSupportFragmentManager().findFragmentById(R.id.wp_message_fragment_container))
                .onItemClick(MessageService.MessageFolder.SENT.getValue());
        JobSession.waitUntil(() -> JobSession.screen(again).contains("Refill question"));
        assertTrue(JobSession.screen(again), JobSession.screen(again).contains("Refill question"));
    }

    @Test
    public void aReplyGoesToTheSenderOfTheMessage() throws Exception {
        MessagesActivity messages = openMessages();
        openMessage(messages, 1, "Please arrive 15 minutes early for your visit.");
        messages.findViewById(R.id.wp_message_reply).performClick();
        Activity compose = JobSession.next("Dr. Ben Ortiz");

        send(compose, "RE: Appointment reminder", "I will be there early.");

        JsonObject reply = stored("RE: Appointment reminder");
        assertEquals("PR2", reply.get("to").getAsString());
        assertEquals("I will be there early.", reply.get("body").getAsString());
    }

    @Test
    public void aMessageWithoutABodyIsNotSent() throws Exception {
        MessagesActivity messages = openMessages();
        messages.findViewById(R.id.wp_message_new).performClick();
        Activity compose = JobSession.next("Dr. Alice Grant");
        int before = server.store().forPatient("messages", "p1").size();

        ((EditText) compose.findViewById(R.id.wp_compose_subject)).setText("No body");
        shadowOf(compose).clickMenuItem(R.id.wp_compose_send);
        JobSession.waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(compose.getString(R.string.wp_compose_missing_fields), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.store().forPatient("messages", "p1").size());
    }
}
