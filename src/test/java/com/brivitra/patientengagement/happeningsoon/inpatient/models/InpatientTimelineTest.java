/*
 * Builds inpatient timelines from JSON text with the shared Gson instance, then checks how
 * buildSections files events into titled day sections and how single events word their time labels
 * and spans. Event times come from the at helper and are relative to the current local day, so the
 * day sections hold whenever the tests run. The part-of-day tests use fixed dates because only the
 * time of day matters there. One test drives InpatientTimelineDelegate with a session read from a
 * Parcel, and the last builds MedAdminAdapter by reflection and binds one header row.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.InpatientTimelineDelegate;
import com.brivitra.patientengagement.happeningsoon.inpatient.fragments.MedAdminAdapter;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;
import com.brivitra.patientengagement.testsupport.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The happening-soon timeline: events put in the sections yesterday, earlier today, later today
 * and tomorrow in time order, and events known only by part of the day labelled with it.
 */
@RunWith(RobolectricTestRunner.class)
public class InpatientTimelineTest {

    /**
     * Robolectric's application context is used both to build sections and to read the expected
     * strings and plurals, so the expectations follow the same resources as the code.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Local ISO time of the given day (from today) and time of day. */
    private static String at(int days, int hour, int minute, int second) {
        // Starts from now in the default time zone. Days are added before the clock is set, so
        // month and year rollover is left to Calendar: at(1, 9, 0, 0) on the last day of a month
        // gives the 1st of the next month at 09:00:00.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // Milliseconds keep their current value, but the pattern drops them. The pattern also
        // writes no zone, so the string is local time, and Locale.US fixes the formatting
        // conventions whatever the default locale is.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(calendar.getTime());
    }

    /**
     * Writes one event object. The EndISOTime key is left out entirely when end is null, and
     * Precision and Type are written as quoted strings, so precision 3 becomes "3".
     */
    private static String event(String id, String start, String end, int precision) {
        return "{\"EventId\":\"" + id + "\",\"DisplayName\":\"Event " + id + "\",\"StartISOTime\":\"" + start + "\""
                + (end == null ? "" : ",\"EndISOTime\":\"" + end + "\"") + ",\"Precision\":\"" + precision + "\",\"Type\":\"1\"}";
    }

    /**
     * Wraps the given event objects in an Events array, so calling it with no arguments parses an
     * empty list.
     */
    private static InpatientTimeline timeline(String... events) {
        return TestSession.GSON.fromJson("{\"Events\":[" + String.join(",", events) + "]}", InpatientTimeline.class);
    }

    private static InpatientEvent parseEvent(String json) {
        return TestSession.GSON.fromJson(json, InpatientEvent.class);
    }

    /**
     * Each event is cast to InpatientEvent, so a section holding any other type fails here with a
     * ClassCastException rather than an assertion.
     */
    private static List<String> ids(TimelineSection section) {
        List<String> ids = new ArrayList<>();
        for (Object event : section.getEvents()) {
            ids.add(((InpatientEvent) event).getEventId());
        }
        return ids;
    }

    @Test
    public void eventsAreSectionedByDayInTimeOrderAndOtherDaysAreLeftOut() {
        // The events are given out of order and across four days. GONE is two days ahead and
        // belongs to no section, T1 at 09:00 and T2 at 18:00 are both tomorrow, EARLIER starts at
        // midnight today with no end, and LATER runs from 23:59:00 to 23:59:59.
        InpatientTimeline timeline = timeline(
                event("T2", at(1, 18, 0, 0), null, 1),
                event("GONE", at(2, 9, 0, 0), null, 1),
                event("Y", at(-1, 10, 0, 0), at(-1, 11, 0, 0), 1),
                event("T1", at(1, 9, 0, 0), null, 1),
                event("LATER", at(0, 23, 59, 0), at(0, 23, 59, 59), 1),
                event("EARLIER", at(0, 0, 0, 0), null, 1));

        List<TimelineSection> sections = timeline.buildSections(context);

        // There are four sections in fixed order; GONE's absence is what keeps the count at four.
        assertEquals(4, sections.size());
        assertEquals(context.getString(R.string.wp_happening_soon_section_name_yesterday), sections.get(0).getTitle());
        assertEquals(List.of("Y"), ids(sections.get(0)));
        assertEquals(context.getString(R.string.wp_happening_soon_section_name_earlier_today), sections.get(1).getTitle());
        assertEquals(List.of("EARLIER"), ids(sections.get(1)));
        assertEquals(context.getString(R.string.wp_happening_soon_section_name_later_today), sections.get(2).getTitle());
        assertEquals(List.of("LATER"), ids(sections.get(2)));
        assertEquals(context.getString(R.string.wp_happening_soon_section_name_tomorrow), sections.get(3).getTitle());
        // T1 comes first although it was given after T2, so the tomorrow section is sorted by
        // start time, not by input order.
        assertEquals(List.of("T1", "T2"), ids(sections.get(3)));
    }

    @Test
    public void eventKnownOnlyByItsStartInstantIsSortedAmongTheOthers() {
        // This is noon tomorrow in local time. Seconds and milliseconds keep their current values,
        // which cannot move it past 09:00 or 18:00.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DATE, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        // NOON carries only StartInstant, as milliseconds inside /Date(...)/, and has no
        // StartISOTime, so the sort must read the instant to place NOON between T1 and T2.
        InpatientTimeline timeline = timeline(
                event("T2", at(1, 18, 0, 0), null, 1),
                "{\"EventId\":\"NOON\",\"DisplayName\":\"Event NOON\",\"StartInstant\":\"/Date(" + noon.getTimeInMillis() + ")/\",\"Precision\":\"1\",\"Type\":\"1\"}",
                event("T1", at(1, 9, 0, 0), null, 1));

        List<TimelineSection> sections = timeline.buildSections(context);

        // All three events are tomorrow, giving a single section.
        assertEquals(1, sections.size());
        assertEquals(List.of("T1", "NOON", "T2"), ids(sections.get(0)));
    }

    @Test
    public void loadingWithoutAHospitalEncounterEndsInFailure() {
        // Sets up the patient session that the delegate runs under.
        TestSession.patientContext(TestSession.features());
        // The four strings are written in sequence and then rewound to position 0, so
        // BedsideContext.CREATOR reads them back from the start; without the rewind it would read
        // past the written data.
        Parcel parcel = Parcel.obtain();
        for (String id : new String[] {"ORG1", "USER1", "PAT1", "ENC1"}) {
            parcel.writeString(id);
        }
        parcel.setDataPosition(0);
        // A one-element array is used because the lambda can only capture an effectively final
        // variable, yet it has to record that the failure callback ran.
        boolean[] failed = {false};

        // The first callback fails the test if it runs at all; only the second may be called.
        new InpatientTimelineDelegate(BedsideContext.CREATOR.createFromParcel(parcel))
                .handleAction(() -> fail("loaded without an encounter"), () -> failed[0] = true, context);

        assertTrue("the timeline is left loading", failed[0]);
    }

    @Test
    public void todaysEventThatHasNotEndedIsLaterTodayEvenIfItStartedEarlier() {
        // STAY started at midnight, which is already past, but it ends at 23:59:59 today.
        InpatientTimeline timeline = timeline(event("STAY", at(0, 0, 0, 0), at(0, 23, 59, 59), 1));

        List<TimelineSection> sections = timeline.buildSections(context);

        // EARLIER in the first test starts at the same midnight with no end and lands in earlier
        // today, so STAY's later end is what moves it into later today.
        assertEquals(1, sections.size());
        assertEquals(context.getString(R.string.wp_happening_soon_section_name_later_today), sections.get(0).getTitle());
        assertFalse(sections.get(0).getVisible());
    }

    @Test
    public void eventKnownByPartOfDayIsLabelledWithThatPart() {
        // With precision 3 the time of day picks the label. On the same date, the boundary sits
        // between 04:59, still night, and 05:00, already morning.
        assertEquals(context.getString(R.string.wp_happening_soon_time_of_day_morning),
                parseEvent(event("A", "2026-03-10T05:00:00", null, 3)).getTimeLabel(context));
        assertEquals(context.getString(R.string.wp_happening_soon_time_of_day_night),
                parseEvent(event("B", "2026-03-10T04:59:00", null, 3)).getTimeLabel(context));
    }

    @Test
    public void partOfDaySpanIsCountedInMinutesUpToNinetyAndInRoundedHoursAbove() {
        // 08:00 to 09:00 is 60 minutes, which is within ninety, so the minutes plural is expected
        // with 60.
        InpatientEvent hour = parseEvent(event("A", "2026-03-10T08:00:00", "2026-03-10T09:00:00", 3));
        // 22:00 to 00:31 the next day is 151 minutes, which is past ninety, so it is counted in
        // hours: 151 / 60 is about 2.52, rounded to 3.
        InpatientEvent night = parseEvent(event("B", "2026-03-10T22:00:00", "2026-03-11T00:31:00", 3));

        // getQuantityString takes the count twice: once to choose the plural form and once as the
        // format argument.
        assertEquals(context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_morning_minutes, 60, 60),
                hour.getDetailText(context));
        assertEquals(context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_night_hours, 3, 3),
                night.getDetailText(context));
    }

    @Test
    public void linkedMedicationsHeaderNamesItsOwnGroupAfterAGroupWithoutLinkType() throws Exception {
        // There are two linked groups: the first has OrderLinkType 0 and one medication, the
        // second has type 2 and two medications.
        InpatientMedAdminEventDetails details = TestSession.GSON.fromJson("{\"LinkedMedications\":["
                + "{\"OrderLinkType\":\"0\",\"Medications\":[{\"Name\":\"Heparin\"}]},"
                + "{\"OrderLinkType\":\"2\",\"Medications\":[{\"Name\":\"Ondansetron\"},{\"Name\":\"Promethazine\"}]}]}",
                InpatientMedAdminEventDetails.class);
        // The first declared constructor is reached by reflection and made accessible. It is
        // called with seven arguments, of which only details and context are non-null.
        java.lang.reflect.Constructor<?> constructor = MedAdminAdapter.class.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        MedAdminAdapter adapter = (MedAdminAdapter) constructor.newInstance(null, details, context, null, null, null, null);

        // rows: event header, Heparin, the second group's header, its two medications
        RecyclerView.ViewHolder header = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(2));
        // Following the row layout in the comment above, position 2 is the second group's header.
        // Its view type is read first, so the matching holder is created before binding.
        adapter.onBindViewHolder(header, 2);

        // The type 2 group's header is expected to read the linked-or string even though the group
        // before it has no link type.
        assertEquals(context.getString(R.string.wp_happening_soon_medications_linked_or),
                ((TextView) header.itemView.findViewById(R.id.event_details_med_admin_section_header_text)).getText().toString());
    }
}
