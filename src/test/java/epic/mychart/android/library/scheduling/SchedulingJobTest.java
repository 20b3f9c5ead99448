/*
 * Runs the scheduling, date strip, video waiting room and arrival check-in flows end to end. Each
 * test signs in through AppDriver, drives screens by their visible text, and checks both the UI
 * and the records in the test server's store. The local helpers wrap the waiting and tapping:
 * waitUntil polls a condition between looper runs, pick taps a row in the latest dialog, tapDate
 * sends a touch pair to the date strip, and circled finds the chosen date. startsIn rewrites a
 * stored appointment's date before upcoming reads it back through the app's own service and XML
 * parser, so the two must be called in that order.
 */
package epic.mychart.android.library.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.Geofence;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.location.AppointmentArrivalStore;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.location.services.AppointmentArrivalService;
import epic.mychart.android.library.pushnotifications.NotificationActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;
import epic.mychart.android.library.utilities.XmlUtils;

/** Scheduling, arrival and video visit jobs, reached from home against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingJobTest {

    /**
     * Checks the condition before each 100 ms settle and gives up silently after 150 rounds, about
     * 15 s of looper time. Callers that need the outcome follow it with their own assertion.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            AppDriver.settle(100);
        }
    }

    /** Taps the row of the open picker that shows the given text. */
    private static void pick(String text) throws InterruptedException {
        // The settle before the tap lets the picker dialog open, and the one after lets the choice
        // reach the screen. On failure the message lists the dialog's visible text.
        AppDriver.settle(500);
        assertTrue(text + " not in\n" + AppDriver.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()),
                AppDriver.tap(ShadowDialog.getLatestDialog(), text));
        AppDriver.settle(500);
    }

    @Test
    public void anAppointmentIsBookedByReasonProviderAndSlotAndTheServerListsIt() throws Exception {
        AppDriver.signIn();
        ScheduleStartActivity start = AppDriver.launch(ScheduleStartActivity.class,
                SpringboardFeatureItem.createIntent(RuntimeEnvironment.getApplication(), BaseFeatureType.SCHEDULE_APPOINTMENT));
        waitUntil(() -> AppDriver.screen(start).contains("Dr. Alice Grant"));
        // Tapping the current reason opens the reason picker; the same pattern with the provider's
        // name further down opens the provider picker.
        assertTrue(AppDriver.tap(start, "Follow-up visit"));
        pick("New problem");
        waitUntil(() -> AppDriver.screen(start).contains("Dr. Alice Grant"));
        assertTrue(AppDriver.tap(start, "Dr. Alice Grant"));
        pick("Dr. Ben Ortiz");
        assertTrue(AppDriver.tap(start, "Find available times"));

        // Each tap that moves on starts a new activity. AppDriver.next launches it from the queued
        // intent, or returns null after 5 s.
        Activity slots = AppDriver.next(5000);
        waitUntil(() -> AppDriver.screen(slots).contains("Springfield Heart Center"));
        assertTrue(AppDriver.screen(slots), AppDriver.tap(slots, "Dr. Ben Ortiz"));
        Activity review = AppDriver.next(5000);
        waitUntil(() -> AppDriver.screen(review).contains("Please arrive 15 minutes early."));
        assertTrue(AppDriver.screen(review), AppDriver.screen(review).contains("40 Oak Ave\nSpringfield, IL 62701"));

        // this reason needs comments: scheduling without them only says so
        int before = AppDriver.server.store().forPatient("appointments", "p1").size();
        assertTrue(AppDriver.tap(review, "Schedule appointment"));
        AppDriver.settle(1000);
        // Without comments, the booking is refused with this toast, and the server's appointment
        // count for p1 must not change.
        assertEquals(review.getString(R.string.wp_slotreview_commentsrequired), ShadowToast.getTextOfLatestToast());
        assertEquals(before, AppDriver.server.store().forPatient("appointments", "p1").size());

        ((EditText) review.findViewById(R.id.SlotReview_Comments)).setText("Short of breath on stairs");
        // With text in the comments field, the same tap books the slot. The wait ends once the
        // store's list for p1 grows past the count taken earlier.
        assertTrue(AppDriver.tap(review, "Schedule appointment"));
        waitUntil(() -> AppDriver.server.store().forPatient("appointments", "p1").size() > before);
        List<JsonObject> appointments = AppDriver.server.store().forPatient("appointments", "p1");
        // The new booking is taken as the last entry in the store's list for p1, and its provider
        // and comments must match what was picked and typed.
        JsonObject booked = appointments.get(appointments.size() - 1);
        assertEquals("PR2", booked.get("provider").getAsString());
        assertEquals("Short of breath on stairs", booked.get("comments").getAsString());
        // a CSN the arrival code can read (it parses it as a number), and the department's place to arrive at
        assertTrue(booked.toString(), booked.get("id").getAsString().matches("\\d+") && booked.has("lat"));
        // Reads the future appointments list straight over HTTP from the server and checks that
        // the new id appears as a CSN element in the XML.
        try (InputStream in = new URL(AppDriver.server.url() + "/MyChart/api/0/futureAppointments").openStream()) {
            String list = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(list, list.contains("<CSN>" + booked.get("id").getAsString() + "</CSN>"));
        }
    }

    /** The position of the date the strip shows chosen (its day number circled), or -1. */
    private static int circled(RecyclerView dates) {
        // Only children that are laid out are scanned, so a chosen date scrolled off the strip
        // also yields -1. A day-number view with any background counts as circled.
        for (int i = 0; i < dates.getChildCount(); i++) {
            if (dates.getChildAt(i).findViewById(R.id.wp_slotdate_horizontal_dateinmonth).getBackground() != null) {
                return dates.getChildAdapterPosition(dates.getChildAt(i));
            }
        }
        return -1;
    }

    /** Taps the strip's date at the given position, as a finger does (the strip reads touches, not clicks). */
    private static void tapDate(RecyclerView dates, int position) throws InterruptedException {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
        // position must be on screen. A down and an up event 50 ms apart at the cell's centre make
        // a tap, and the 2 s settle lets the slots for the new date load.
        View cell = dates.findViewHolderForAdapterPosition(position).itemView;
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        dates.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dates.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.settle(2000);
    }

    @Test
    public void theChosenDateStaysChosenWhenTheScreenTurns() throws Exception {
        AppDriver.signIn();
        ScheduleStartActivity start = AppDriver.launch(ScheduleStartActivity.class,
                SpringboardFeatureItem.createIntent(RuntimeEnvironment.getApplication(), BaseFeatureType.SCHEDULE_APPOINTMENT));
        // the reason and provider it opens with (the last ones used)
        waitUntil(() -> AppDriver.screen(start).contains("Dr. "));
        assertTrue(AppDriver.tap(start, "Find available times"));
        // The slots activity is built through a controller, not AppDriver.next, so the test can
        // recreate it later. Its intent is the one the start screen queued.
        ActivityController<SlotsViewActivity> slots = Robolectric.buildActivity(SlotsViewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        waitUntil(() -> AppDriver.screen(slots.get()).contains("2:00 PM"));

        // a later weekday (the stand-in has times on weekdays) than the one the screen opened on
        RecyclerView dates = slots.get().findViewById(R.id.SlotsView_dateRecycle);
        // Starts one past the circled date and skips Saturday and Sunday cells. For example, if 4
        // is circled and positions 5 and 6 show Sat and Sun, the loop stops at 7. If nothing is
        // circled, the search starts at 0.
        int chosen = circled(dates) + 1;
        while (((TextView) dates.findViewHolderForAdapterPosition(chosen).itemView
                .findViewById(R.id.wp_slotdatehorizonta_dayofweek)).getText().toString().matches("Sat|Sun")) {
            chosen++;
        }
        tapDate(dates, chosen);
        assertEquals(chosen, circled(dates));

        // the screen turns: the activity is made again from the dates it kept and the date saved in its state
        slots.get().recreate();
        // After recreate, slots.get() returns the new instance, and the settle lets its dates and
        // times lay out.
        AppDriver.settle(2000);
        String turned = AppDriver.screen(slots.get());
        assertTrue(turned, turned.contains("2:00 PM"));
        // The strip is looked up again because the earlier RecyclerView belonged to the destroyed
        // instance.
        assertEquals(turned, chosen, circled(slots.get().findViewById(R.id.SlotsView_dateRecycle)));
    }

    /** Moves a seeded appointment to start the given minutes from now (the stand-in's dates are by day). */
    private static void startsIn(String id, int minutes) {
        // Overwrites the stored appointment's date in place with local time, to the second and
        // with no zone. For example, 10 minutes from 09:05:30.7 gives a time part of 09:15:30.
        AppDriver.server.store().byId("appointments", id).addProperty("date",
                LocalDateTime.now().plusMinutes(minutes).withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
    }

    /** The upcoming appointment with the given id as the app reads it from the server's list. */
    private static Appointment upcoming(String id) throws Exception {
        // The service answers through a callback that runs as the looper turns. An error stores an
        // empty string so the wait ends at once, and the lookup below then fails, showing the raw
        // text it got.
        AtomicReference<String> xml = new AtomicReference<>();
        AppointmentService.getFutureAppointmentsSummary(0, new AppointmentService.StringResultCallback() {
            @Override
            public void onSuccess(String result) {
                xml.set(result);
            }

            @Override
            public void onError(ServerResponse error) {
                xml.set("");
            }
        });
        waitUntil(() -> xml.get() != null);
        AppointmentListResponse list = new AppointmentListResponse();
        // Parses the reply with the response's root element name, then matches the id against each
        // parsed appointment's CSN.
        list.readFromXml(XmlUtils.createParser(xml.get()), "GetFutureAppointmentsResponse");
        for (Appointment appointment : list.getAppointments()) {
            if (id.equals(appointment.getCsn())) {
                return appointment;
            }
        }
        throw new AssertionError("not listed: " + id + " in " + xml.get());
    }

    @Test
    public void theVideoVisitWaitingRoomOpensWithoutTheNativeVideoLibrary() throws Exception {
        AppDriver.signIn();
        // Moves visit 1002 to ten minutes from now before it is read from the list, so the
        // appointment handed to the waiting room carries the new time.
        startsIn("1002", 10);
        Appointment visit = upcoming("1002");
        // the native video library failed to load (caught): no built-in video on this device
        assertFalse(MyChartManager.isVideoSupported());

        Activity room = AppDriver.launch(TelehealthWaitingRoomActivity.class,
                TelehealthWaitingRoomActivity.createIntent(RuntimeEnvironment.getApplication(), visit));
        JsonObject stored = AppDriver.server.store().byId("appointments", "1002");
        // The test waits for the waiting room's work to give the server's record of 1002 a
        // videoStatus field before checking its value.
        waitUntil(() -> stored.has("videoStatus"));

        assertFalse(room.isFinishing());
        assertEquals("3", stored.get("videoStatus").getAsString());
        // A WebView has no size under Robolectric, so the page is judged by the last URL the
        // shadow recorded, and the CSN query must name this visit.
        String page = shadowOf((WebView) room.findViewById(R.id.WP_WaitRoom_WebView)).getLastLoadedUrl();
        assertTrue(page, page != null && page.contains("/MyChart/web/extensibility/VIDEOWAITINGROOM?CSN=1002"));
    }

    /** What Play services sends when the device enters the appointment's geofence at the given location. */
    private static Intent geofenceEntered(MonitoredForArrivalAppointment appointment, Location where) {
        // The geofence is marshalled to bytes and put in a one-entry list, together with the enter
        // transition and the triggering location, under the extra keys below. setPackage limits
        // the broadcast to this app's package.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) appointment.createGeofence()).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        return new Intent("epic.mychart.android.library.location.geolocationTriggered")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", where);
    }

    @Test
    public void arrivingAtTheClinicInTheAppointmentsWindowChecksThePatientIn() throws Exception {
        PostLoginMyChartActivity home = (PostLoginMyChartActivity) AppDriver.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // arrival is turned on: location allowed and on
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Permissions and an enabled GPS provider are set up first, then the arrival flags are
        // switched on through ArrivalFeatureUtil before home is asked to check locations.
        ArrivalFeatureUtil.onOnboardingStarted();
        ArrivalFeatureUtil.setArrivalMonitoringEnabled(true);
        ArrivalFeatureUtil.enableArrivalMonitoring();

        // home (as it shows again): visit 1005 starts in 15 minutes, in its arrival window: the arrival service watches it
        home.checkAppointmentLocation();
        // checkAppointmentLocation only queues a service start. The test takes that intent, checks
        // that it names AppointmentArrivalService, and runs the service's create and startCommand
        // itself.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent watch = shadowOf(app).getNextStartedService();
        assertEquals(AppointmentArrivalService.class.getName(), watch.getComponent().getClassName());
        Robolectric.buildService(AppointmentArrivalService.class, watch).create().startCommand(0, 1);

        // the device reaches the clinic; Play services reports the geofence entered
        Location clinic = new Location(LocationManager.GPS_PROVIDER);
        // The simulated fix carries the current time and goes to the shadow LocationManager, so
        // getLastKnownLocation hands it back as the triggering location below.
        clinic.setLatitude(39.7818);
        clinic.setLongitude(-89.6502);
        clinic.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(clinic);
        // Only the first appointment in the arrival store is used, and the broadcast is delivered
        // during the settle that follows.
        app.sendBroadcast(geofenceEntered(AppointmentArrivalStore.getInstance().getAppointments(app).get(0),
                locations.getLastKnownLocation(LocationManager.GPS_PROVIDER)));
        AppDriver.settle(1000);

        // the app is in the background: a notification asks to check in; tapping it brings the app forward
        Intent tap = null;
        // Keeps the content intent of the last active notification whose id is 199; tap stays null
        // if none matches.
        for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            tap = posted.getId() == 199 ? shadowOf(posted.getNotification().contentIntent).getSavedIntent() : tap;
        }
        // (the process lifecycle starts here: its provider, which a merged manifest declares, is not in this one)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        AppDriver.launch(NotificationActivity.class, tap);
        // Clearing the started activities queued by the notification launch lets AppDriver.next
        // return the screen opened by the second checkAppointmentLocation call.
        shadowOf(app).clearNextStartedActivities();
        home.checkAppointmentLocation();
        Activity checkIn = AppDriver.next(5000);
        waitUntil(() -> AppDriver.screen(checkIn).contains(checkIn.getString(R.string.wp_appointment_arrival_notification_title)));

        // The stored appointment is looked up before the wait, and its arrived flag is checked
        // after the success text shows.
        checkIn.findViewById(R.id.wp_positive_button).performClick();
        JsonObject visit = AppDriver.server.store().byId("appointments", "1005");
        waitUntil(() -> AppDriver.screen(checkIn).contains("Please have a seat."));
        // The screen is checked again after the wait because waitUntil does not fail when its time
        // runs out.
        assertTrue(AppDriver.screen(checkIn), AppDriver.screen(checkIn).contains("Please have a seat."));
        assertTrue(visit.has("arrived") && visit.get("arrived").getAsBoolean());
    }
}
