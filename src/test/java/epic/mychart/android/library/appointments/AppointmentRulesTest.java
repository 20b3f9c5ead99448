/*
 * Checks appointment and scheduling rules by feeding XML to the app's own parsers rather than by
 * driving screens. Most tests build appointment elements with appt, wrap them in a
 * future-appointments response, and read that response through AppointmentListResponse in parse.
 * They then assert on the Appointment objects that come back. Other tests read a past visit's
 * details into PastAppointment, round-trip parsed objects through a Parcel, fill a
 * FutureAppointmentsSection, or build a strip of SlotDate days for SlotDateAdapter. Each test
 * parses its own XML and depends on no other.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.ViewModels.FutureAppointmentsSection;
import epic.mychart.android.library.appointments.ViewModels.OfferActionViewModel;
import epic.mychart.android.library.scheduling.Slot;
import epic.mychart.android.library.scheduling.SlotDate;
import epic.mychart.android.library.scheduling.SlotDateAdapter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

/** The appointment and scheduling rules, through the app's own parser, sections and comparator. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentRulesTest {

    /** One appointment element in the shape the server stand-in sends (XmlServices.appointment). */
    private static String appt(String id, String extra) {
        // Every element shares one date, a 30-minute length, provider P1 and department D1. The id
        // fills both CSN and DAT, and extra goes just before the closing tag, so each test adds
        // only the fields it is about.
        return "<Appointment><CSN>" + id + "</CSN><DAT>" + id + "</DAT><Date>2030-05-01T09:30:00</Date>"
                + "<IsTimeNull>false</IsTimeNull><DurationMinutes>30</DurationMinutes>"
                + "<PrimaryProvider><ID>P1</ID><Name>Dr. Lee</Name></PrimaryProvider>"
                + "<PrimaryDepartment><ID>D1</ID><Name>Clinic</Name></PrimaryDepartment>" + extra + "</Appointment>";
    }

    private static List<Appointment> parse(String... appointments) throws Exception {
        XmlPullParser p = XmlUtils.createParser("<GetFutureAppointmentsResponse><Appointments>"
                + String.join("", appointments) + "</Appointments></GetFutureAppointmentsResponse>");
        // Moves the parser onto the response's start tag, where readFromXml begins. The elements
        // are joined in order, so list index i is the i-th appt passed in.
        p.nextTag();
        AppointmentListResponse response = new AppointmentListResponse();
        response.readFromXml(p, "GetFutureAppointmentsResponse");
        return response.getAppointments();
    }

    @Test
    public void parsesEachAppointmentOfTheServersList() throws Exception {
        List<Appointment> list = parse(appt("A1", "<IsTelemedicine>false</IsTelemedicine>"),
                appt("A2", "<IsTelemedicine>true</IsTelemedicine>"));
        assertEquals(2, list.size());
        assertEquals("A1", list.get(0).getCsn());
        assertEquals(Integer.valueOf(30), list.get(0).getDurationMinutes());
        // Only the second element says true, so the flag is read per appointment and not shared.
        assertTrue(list.get(1).isTelemedicine() && !list.get(0).isTelemedicine());
    }

    @Test
    public void pastOrUpcomingFollowsTheVisitCategory() throws Exception {
        // The two elements differ only in VisitCategory, so that field alone decides isPast.
        List<Appointment> list = parse(appt("P", "<VisitCategory>3</VisitCategory>"),
                appt("U", "<VisitCategory>1</VisitCategory>"));
        assertTrue(list.get(0).isPast());
        assertFalse(list.get(1).isPast());
    }

    @Test
    public void anAppointmentListElementKeepsTheWaitListThatFollowsIt() throws Exception {
        // Here the appointments sit under AppointmentList instead of Appointments, with a
        // WaitListEntries element after it. Both lists must still fill with one entry each, so
        // reading the first list must leave the reader able to reach the wait list.
        XmlPullParser p = XmlUtils.createParser("<GetFutureAppointmentsResponse><AppointmentList>" + appt("L1", "")
                + "</AppointmentList><WaitListEntries><WaitListEntry></WaitListEntry></WaitListEntries></GetFutureAppointmentsResponse>");
        p.nextTag();
        AppointmentListResponse response = new AppointmentListResponse();
        response.readFromXml(p, "GetFutureAppointmentsResponse");
        assertEquals(1, response.getAppointments().size());
        assertEquals(1, response.getWaitListEntries().size());
    }

    @Test
    public void surgeryDetailsAndArrivalSurviveAParcelAndCountProcedures() throws Exception {
        String cases = "<Cases><SurgicalCase><CSN>S1</CSN><DateISO>2030-05-01</DateISO><TimeOfDay>Morning</TimeOfDay>"
                + "<Procedures><Procedure><Name>Knee repair</Name></Procedure></Procedures></SurgicalCase>"
                + "<SurgicalCase><CSN>S2</CSN><Procedures></Procedures></SurgicalCase></Cases>";
        // ArrivalStatus 2 is what makes the appointment count as checked in below. The two
        // surgical cases are read into getSurgicalCases in document order.
        Appointment appointment = parse(appt("S", "<ArrivalStatus>2</ArrivalStatus>" + cases)).get(0);
        // a later case with no procedures leaves the count at the first case's one
        assertEquals(1, appointment.getProcedureCount());

        Parcel parcel = Parcel.obtain();
        appointment.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so rewinding to zero lets CREATOR
        // read from the start. Checking isCheckedIn after the round trip shows the arrival status
        // is written and read back.
        parcel.setDataPosition(0);
        assertTrue(Appointment.CREATOR.createFromParcel(parcel).isCheckedIn());
        parcel.recycle();

        // The first surgical case goes through a fresh Parcel on its own, so its time of day,
        // procedures and date are checked apart from the appointment.
        parcel = Parcel.obtain();
        appointment.getSurgicalCases().get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SurgicalCase restored = SurgicalCase.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("Morning", restored.getTimeOfDay());
        assertEquals("Knee repair", restored.getProcedures().get(0).getName());
        assertNotNull(restored.getDate());
        // The date read from DateISO must come back equal to the one before the parcel, not merely
        // present.
        assertEquals(appointment.getSurgicalCases().get(0).getDate(), restored.getDate());
    }

    @Test
    public void upcomingSectionShowsThreeInServerOrderAndHoldsTheRestBehindShowMore() throws Exception {
        List<Appointment> upcoming = parse(appt("1", ""), appt("2", ""), appt("3", ""), appt("4", ""), appt("5", ""));
        FutureAppointmentsSection section = new FutureAppointmentsSection();
        // The five parsed appointments go in as the second list; every other list is empty, so
        // nothing else adds items.
        section.setWaitList(new ArrayList<Appointment>(), upcoming, new ArrayList<>(), new ArrayList<>(), new ArrayList<Appointment>());
        // Four items means the first three appointments plus one trailing show-more action (3 + 1
        // = 4).
        assertEquals(4, section.entries.getItems().size());
        assertTrue(section.entries.getLast() instanceof OfferActionViewModel);
    }

    @Test
    public void directCancelNeedsTheServerFlagAndTheCancelAccess() throws Exception {
        List<Appointment> list = parse(appt("C", "<CancelDirectAllowed>true</CancelDirectAllowed>"),
                appt("N", "<CancelDirectAllowed>false</CancelDirectAllowed>"));
        // no one is signed in here, so the patient lacks APPTDIRCANCEL and neither can be cancelled directly
        assertFalse(list.get(0).canCancelDirect());
        assertFalse(list.get(1).canCancelDirect());
    }

    @Test
    public void aPastVisitsDetailsKeepThatACancelRequestWasSent() throws Exception {
        // read the way AppointmentService.getPastAppointmentDetails reads the server's answer
        PastAppointment past = new PastAppointment();
        // The visit's fields sit directly in the response element with no Appointment wrapper, so
        // readFromXml is given the response element's name.
        past.readFromXml(XmlUtils.createParser("<GetPastAppointmentDetailsResponse><CSN>V1</CSN>"
                + "<CancelRequestSent>true</CancelRequestSent></GetPastAppointmentDetailsResponse>"),
                "GetPastAppointmentDetailsResponse");
        assertTrue(past.isCancelRequestSent());
    }

    @Test
    public void arrivalTimeIsShownOnlyWhenSetAndTheTimeIsKnown() throws Exception {
        String arrival = "<ShowOnlyArrivalTime>true</ShowOnlyArrivalTime><ArrivalDateTime>2030-05-01T09:15:00Z</ArrivalDateTime>";
        // These are three cases: both fields with a known time; the same plus IsTimeTBD true; and
        // the flag with no ArrivalDateTime. Only the first has everything, so only it displays the
        // arrival time.
        List<Appointment> list = parse(appt("K", arrival), appt("T", arrival + "<IsTimeTBD>true</IsTimeTBD>"),
                appt("N", "<ShowOnlyArrivalTime>true</ShowOnlyArrivalTime>"));
        assertTrue(list.get(0).isArrivalTimeDisplayed());
        assertFalse(list.get(1).isArrivalTimeDisplayed());
        assertFalse(list.get(2).isArrivalTimeDisplayed());
    }

    @Test
    public void aSlotDayIsAvailableOnlyWithSlotsAndTheMonthJumpLandsOnItsFirstDay() throws Exception {
        SlotDate day = new SlotDate(new Date());
        // One slot is parsed through the generic list reader and its items fill the day. A day
        // with at least one slot is Available, and an empty list turns it Unavailable.
        day.setSlots(XmlUtils.parseList(XmlUtils.createParser("<Slots><Slot><Date>2030-05-01</Date><Time>09:00:00</Time>"
                + "<Length>30</Length></Slot></Slots>"), "Slot", "Slots", Slot.class).getItems());
        assertEquals(SlotDate.SlotStatus.Available, day.getStatus());
        day.setSlots(new ArrayList<Slot>());
        assertEquals(SlotDate.SlotStatus.Unavailable, day.getStatus());

        // the date strip starts on November 20: January is the next year's, 42 days on; November itself is the start
        Calendar first = Calendar.getInstance();
        // From November 20, eleven days reach December 1, and December's 31 more reach January 1.
        // So January's first day sits at index 11 + 31 = 42 of the strip.
        first.set(first.get(Calendar.YEAR), Calendar.NOVEMBER, 20, 0, 0, 0);
        List<SlotDate> strip = new ArrayList<>();
        // Ninety days from November 20 run past the year end, so January falls inside the strip.
        for (int i = 0; i < 90; i++) {
            strip.add(new SlotDate(DateUtil.addDays(first.getTime(), i)));
        }
        // getMonthOffset gives the strip index of the month's first day, which is 0 for the month
        // the strip starts in.
        SlotDateAdapter adapter = new SlotDateAdapter(RuntimeEnvironment.getApplication(), strip);
        assertEquals(42, adapter.getMonthOffset(Calendar.JANUARY));
        assertEquals(0, adapter.getMonthOffset(Calendar.NOVEMBER));
    }

}
