/*
 * Groups inpatient events into timeline sections relative to the current time: yesterday, earlier
 * today, later today and tomorrow. buildSections takes each event's start and end from its ISO
 * time strings, falls back to the stored instants, and puts the event in one bucket. It then sorts
 * each non-empty bucket by start with sortByTime and wraps it in a TimelineSection with a
 * localized name. Sections always come out in that fixed order, and an empty bucket yields no
 * section.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class InpatientTimeline
{
    @SerializedName("Events")
    private ArrayList<InpatientEvent> events;

    /**
     * Sorts the given list in place, ascending by start time. Equal starts compare as 0, and
     * Collections.sort is stable, so those events keep their bucket order.
     */
    private void sortByTime(ArrayList<InpatientEvent> events)
    {
        Collections.sort(events, new Comparator<InpatientEvent>()
        {
            @Override
            public int compare(InpatientEvent event1, InpatientEvent event2)
            {
                Date startDate1 = DateUtil.parseIsoDate(event1.getStartIsoTime());
                Date startDate2 = DateUtil.parseIsoDate(event2.getStartIsoTime());

                // Each event whose ISO time fails to parse falls back to its own start instant,
                // the same start time buildSections used to place it.
                if (startDate1 == null)
                {
                    startDate1 = event1.getStartInstant();
                }
                if (startDate2 == null)
                {
                    startDate2 = event2.getStartInstant();
                }

                // Events in these lists always have a start date in buildSections, so neither
                // side is null here.
                return startDate1.compareTo(startDate2);
            }

            @Override
            public boolean equals(Object o)
            {
                return false;
            }
        });
    }

    /**
     * Returns an empty list when context is null, since the section names come from string
     * resources.
     */
    public ArrayList<TimelineSection> buildSections(Context context)
    {
        if (context == null)
        {
            return new ArrayList<>();
        }

        ArrayList<InpatientEvent> yesterday = new ArrayList<>();
        ArrayList<InpatientEvent> earlierToday = new ArrayList<>();
        ArrayList<InpatientEvent> laterToday = new ArrayList<>();
        ArrayList<InpatientEvent> tomorrow = new ArrayList<>();

        // Captured once, so every event in this pass is judged against the same instant.
        Date now = new Date();

        for(InpatientEvent event : this.events) {
            // canonical time is the ISO time
            Date startDate = DateUtil.parseIsoDate(event.getStartIsoTime());

            if (startDate == null) {
                // fall back on the start instant
                startDate = event.getStartInstant();
            }

            // An event with neither a parseable ISO start nor a start instant can't be placed and
            // is left out of every section.
            if (startDate == null) {
                continue;
            }

            Date endDate = DateUtil.parseIsoDate(event.getEndIsoTime());

            if (endDate == null) {
                endDate = event.getEndInstant();
            }

            // With no end time the event is treated as instantaneous, so today's split rests on
            // its start alone.
            if (endDate == null) {
                endDate = startDate;
            }

            // Buckets are chosen by start date only, so an event starting yesterday stays in
            // yesterday even if it ends today. Events that start outside yesterday to tomorrow
            // match no branch and are dropped.
            if (DateUtil.isYesterday(startDate)) {
                yesterday.add(event);
            }
            else if (DateUtil.isToday(startDate)) {
                // A today event moves to earlier today only once its end has passed. At 14:00, an
                // event running 13:00 to 15:00 is still later today, while one ending at 13:30 is
                // earlier today.
                if (endDate.before(now)) {
                    earlierToday.add(event);
                }
                else {
                    laterToday.add(event);
                }
            }
            else if (DateUtil.isTomorrow(startDate)) {
                tomorrow.add(event);
            }
        }

        //Now we build our sections.
        ArrayList<TimelineSection> sections = new ArrayList<>();

        if (yesterday.size() > 0) {
            sortByTime(yesterday);
            String name = context.getString(R.string.wp_happening_soon_section_name_yesterday);
            // The third argument is true for the two past sections and false for later today and
            // tomorrow.
            TimelineSection section = new TimelineSection(yesterday, name, true);
            sections.add(section);
        }

        if (earlierToday.size() > 0) {
            sortByTime(earlierToday);
            String name = context.getString(R.string.wp_happening_soon_section_name_earlier_today);
            TimelineSection section = new TimelineSection(earlierToday, name, true);
            sections.add(section);
        }

        if (laterToday.size() > 0) {
            sortByTime(laterToday);
            String name = context.getString(R.string.wp_happening_soon_section_name_later_today);
            TimelineSection section = new TimelineSection(laterToday, name, false);
            sections.add(section);
        }

        if (tomorrow.size() > 0) {
            sortByTime(tomorrow);
            String name = context.getString(R.string.wp_happening_soon_section_name_tomorrow);
            TimelineSection section = new TimelineSection(tomorrow, name, false);
            sections.add(section);
        }

        return sections;
    }
}
