/*
 * Drives the whole app through its screens with AppDriver: each test signs in, taps To do on home,
 * and waits for the list before acting on visible text. Every tap is followed by AppDriver.settle,
 * a wait for text, or a wait for the next activity, so requests and UI updates can finish before
 * anything is checked. Results are checked on the screen text and in the server's store, which the
 * tests read by collection and id or by patient. Screens come back as text with line breaks
 * between views, so many checks look for an exact run of lines.
 */
package com.brivitra.patientengagement.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.brivitra.patientengagement.todo.shared.SegmentedControl;
import epic.mychart.android.library.R;

/**
 * The to-do jobs through the app's own classes, from the app's own sign-in: home, then To do as the
 * home opens it (ComponentActivity with the component's fragment), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoJobTest {

    @Test
    public void todaysTasksAreListed() throws Exception {
        // The list has already loaded; each task's name and the walk's description must appear.
        String screen = AppDriver.screen(openFromHome());
        assertTrue(screen, screen.contains("Walk 30 minutes") && screen.contains("A brisk walk counts.")
                && screen.contains("Check blood pressure") && screen.contains("Refill pill organizer"));
    }

    @Test
    public void markingATaskDoneAndUndoneIsKeptByTheServer() throws Exception {
        Activity activity = openFromHome();
        click(row(activity, "Walk 30 minutes"), "Done");
        assertTrue("the server did not keep the task done", AppDriver.server.store().byId("todo", "T1").get("done").getAsBoolean());
        click(row(activity, "Walk 30 minutes"), "Undo");
        assertFalse("the server did not keep the task undone", AppDriver.server.store().byId("todo", "T1").get("done").getAsBoolean());
    }

    @Test
    public void aTaskOfThePatientsOwnIsKeptByTheServerAndListed() throws Exception {
        Activity todo = openFromHome();
        // Create a task is reached through the More menu.
        assertTrue(AppDriver.tap(todo, "More"));
        AppDriver.settle(500);
        assertTrue(AppDriver.screen(todo), AppDriver.tap(todo, "Create a task"));
        AppDriver.settle(1000);
        ((android.widget.TextView) todo.findViewById(R.id.pctDetailEnterName)).setText("Stretch 10 minutes");
        ((android.widget.TextView) todo.findViewById(R.id.pctDetailEnterDescription)).setText("Before breakfast.");
        // The name and description are typed straight into the fields, and then the submit button
        // is clicked.
        todo.findViewById(R.id.wp_pctSubmitButton).performClick();
        AppDriver.settle(2000);
        // Every to-do entry the server holds for patient p1, as JSON text, so the exact name and
        // instructions pair can be searched for.
        String kept = AppDriver.server.store().forPatient("todo", "p1").toString();
        assertTrue(kept, kept.contains("\"name\":\"Stretch 10 minutes\",\"instructions\":\"Before breakfast.\""));
        // back on the list, and under "My tasks"
        String screen = AppDriver.screen(todo);
        // The new task shows with a 12:00 PM time line between its name and its description.
        assertTrue(screen, screen.contains("Stretch 10 minutes\n12:00 PM\nBefore breakfast."));
        AppDriver.tap(todo, "More");
        AppDriver.settle(500);
        assertTrue(AppDriver.tap(todo, "My tasks"));
        AppDriver.settle(2000);
        screen = AppDriver.screen(todo);
        // My tasks lists the patient's own task with its next due time and leaves out the assigned
        // walk.
        assertTrue(screen, screen.contains("Stretch 10 minutes") && screen.contains("Next due") && !screen.contains("Walk 30 minutes"));
    }

    @Test
    public void aReminderTimeIsKeptByTheServerAndShown() throws Exception {
        Activity todo = openFromHome();
        AppDriver.tap(todo, "More");
        AppDriver.settle(500);
        // The reminder settings also sit behind More.
        assertTrue(AppDriver.screen(todo), AppDriver.tap(todo, "Manage reminders"));
        AppDriver.settle(2000);
        String screen = AppDriver.screen(todo);
        // The two reminder groups as they start out: morning at 8:00 AM and evening at 6:00 PM,
        // each with one task.
        assertTrue(screen, screen.contains("Morning\nOne task at this time\n8:00 AM\nEvening\nOne task at this time\n6:00 PM"));
        // the morning reminders at 7:30 instead
        assertTrue(AppDriver.tap(todo, "Morning"));
        AppDriver.settle(500);
        // Tapping a group opens a time picker dialog, which is fetched as the latest dialog from
        // Robolectric's shadow.
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TimePicker time = AppDriver.views(picker.getWindow().getDecorView(), android.widget.TimePicker.class).get(0);
        time.setHour(7);
        time.setMinute(30);
        ((androidx.appcompat.app.AlertDialog) picker).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(1500);
        // The server keeps the time in seconds from midnight: 7 × 3600 + 30 × 60 = 25200 + 1800 =
        // 27000.
        assertEquals(27000, AppDriver.server.store().byId("reminderGroups", "RG1").get("personalizedSeconds").getAsInt());
        screen = AppDriver.screen(todo);
        assertTrue(screen, screen.contains("Morning\nOne task at this time\n7:30 AM"));
    }

    @Test
    public void progressShowsHowManyTasksAreDone() throws Exception {
        Activity todo = openFromHome();
        assertTrue(AppDriver.tap(todo, "Progress"));
        AppDriver.settle(2000);
        // what the server holds for the patient (other tests of this class may add or finish tasks)
        int done = 0;
        int total = 0;
        for (com.google.gson.JsonObject task : AppDriver.server.store().forPatient("todo", "p1")) {
            total++;
            done += task.get("done").getAsBoolean() ? 1 : 0;
        }
        String screen = AppDriver.screen(todo);
        // The range selector reads Week, Month, 3 months, and the done/total figure sits on its
        // own line above General tasks.
        assertTrue(screen, screen.contains("Week\nMonth\n3 months\n") && screen.contains("\n" + done + "/" + total + "\nGeneral tasks\n"));
    }

    @Test
    public void progressRangeCanBeChangedOnceLoaded() throws Exception {
        Activity todo = openFromHome();
        assertTrue(AppDriver.tap(todo, "Progress"));
        AppDriver.settle(2000);
        // a person touches "Month" in the range selector once the progress is shown
        View month = AppDriver.find(todo.getWindow().getDecorView(), "Month");
        assertNotNull(AppDriver.screen(todo), month);
        // A down event and an up event go through the view's own touch dispatch, which runs its
        // touch handling where performClick would skip it; both events use the same down time and
        // the point (1, 1).
        long now = SystemClock.uptimeMillis();
        month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppDriver.settle(500);
        SegmentedControl ranges = (SegmentedControl) month.getParent();
        // Selection 1 is the second segment, Month, after Week at 0.
        assertEquals(1, ranges.getSelection());
    }

    @Test
    public void aQuestionnaireTaskOpensItsQuestionnaire() throws Exception {
        Activity todo = openFromHome();
        // Tapping the task starts a new activity; Robolectric records the intent rather than
        // running the activity, so it is read back as the next started intent.
        assertTrue(AppDriver.screen(todo), AppDriver.tap(todo, "Answer the visit questionnaire"));
        AppDriver.settle(500);
        android.content.Intent opened = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen opened", opened);
        // the questionnaire screen, for the task's assigned questionnaire (with its series' answer) and the task
        assertEquals(epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("QNR1_1", opened.getStringExtra("svyQtn"));
        assertEquals("T4", opened.getStringExtra("taskID"));
        // it stays open and loads the questionnaire's page with the signed-in user's login token
        Activity questionnaire = AppDriver.launch(opened);
        assertFalse("the questionnaire screen closed\n" + AppDriver.logs(), questionnaire.isFinishing());
        android.webkit.WebView page = AppDriver.webView(questionnaire);
        String url = org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl();
        // String.valueOf keeps the message printable when no URL was loaded. The URL must point
        // under the server's own address and carry the questionnaire and the token.
        assertTrue(String.valueOf(url), url != null && url.startsWith(AppDriver.server.url() + "/MyChart/web/custommode")
                && url.contains("svyQtn=QNR1_1") && url.contains("token=LT"));
    }

    @Test
    public void healthRemindersAndAVisitsECheckInAreListedAndActedOn() throws Exception {
        Activity todo = openFromHome();
        // Waits up to 3 seconds for the health reminder to show and returns the screen text.
        String screen = AppDriver.waitForText(todo, "Colorectal Cancer Screening", 3000);
        // Blood Pressure Check is expected to be absent from the list.
        assertTrue(screen, screen.contains("Influenza Vaccine") && screen.contains("Lab Visit") && !screen.contains("Blood Pressure Check"));
        // the overdue reminder's "Mark as done" opens the form, whose completion the server keeps
        View label = AppDriver.find(row(todo, "Colorectal Cancer Screening"), "Mark as done");
        assertNotNull(screen, label);
        // the icon above the word
        ((android.view.ViewGroup) label.getParent()).getChildAt(0).performClick();
        // The form opens as the next activity, waited for up to 5 seconds.
        Activity complete = AppDriver.next(5000);
        assertNotNull("no form", complete);
        assertTrue(AppDriver.screen(complete), AppDriver.tap(complete, "Mark as complete"));
        // Waits until the form finishes itself after the completion is sent.
        AppDriver.waitUntil(complete::isFinishing);
        assertTrue(AppDriver.server.store().byId("healthAdvisories", "HA1").has("completedOn"));
        // The form's result code and intent are handed to the to-do screen as its activity result,
        // which Robolectric does not deliver on its own.
        org.robolectric.Shadows.shadowOf(todo).receiveResult(complete.getIntent(), org.robolectric.Shadows.shadowOf(complete).getResultCode(),
                org.robolectric.Shadows.shadowOf(complete).getResultIntent());
        // Once the result is handled, the reminder's row changes to Update pending review.
        screen = AppDriver.waitForText(todo, "Update pending review", 5000);
        assertTrue(screen, screen.contains("Update pending review"));
        // the visit's eCheck-In opens the visit's eCheck-in page
        click(row(todo, "Lab Visit"), "eCheck-In");
        Activity checkIn = AppDriver.next(5000);
        // The eCheck-In button opens the web check-in activity, whose WebView URL must carry the
        // login token and the visit's csn.
        assertTrue(String.valueOf(checkIn), checkIn instanceof epic.mychart.android.library.appointments.WebCheckInOnlineActivity);
        String url = org.robolectric.Shadows.shadowOf(AppDriver.webView(checkIn)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AppDriver.server.url() + "/MyChart/web/Echeckin?token=LT") && url.contains("csn=1005"));
    }

    /** Signs in and opens the to-do from home. */
    private static Activity openFromHome() throws Exception {
        // signIn returns the home activity.
        Activity home = AppDriver.signIn();
        assertTrue(AppDriver.screen(home), AppDriver.tap(home, "To do"));
        // To do opens a new activity, waited for up to 5 seconds.
        Activity todo = AppDriver.next(5000);
        // Waiting for the first task means every test starts with the list loaded.
        AppDriver.waitForText(todo, "Walk 30 minutes", 3000);
        return todo;
    }

    // region helpers

    /** The list row (the RecyclerView's child) that shows the given text. */
    private static View row(Activity activity, String text) {
        // Searches the whole window, starting from the decor view.
        View view = AppDriver.find(activity.getWindow().getDecorView(), text);
        assertNotNull("no row shows " + text + "\n" + AppDriver.screen(activity), view);
        // Climbs until the parent is the RecyclerView, so the result is the row itself; the text
        // must sit inside a RecyclerView row for the loop to stop.
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the row's button showing the word and lets the request run. */
    private static void click(View row, String word) throws InterruptedException {
        // The search covers only this row, so a button with the same word in another row is never
        // the one tapped.
        View button = AppDriver.find(row, word);
        assertNotNull("the row shows no " + word + "\n" + AppDriver.screen(row), button);
        button.performClick();
        // Allows 1.5 seconds for the request and the row's update.
        AppDriver.settle(1500);
    }

    // endregion
}
