/*
 * Turns the delegate's sections into one flat horizontal list of event cells, where positions run
 * through each section's events in order. getItemCount, getSectionAt and getEventAt each reread
 * delegate.getSections() on every call, so positions stay consistent only while the sections don't
 * change between calls. measureMaxHeight inflates and measures a throwaway cell for every event
 * and keeps the tallest height. onBindViewHolder passes that height to each holder along with the
 * organization theme from ContextProvider, which is null when no organization is set.
 */
package com.brivitra.patientengagement.happeningsoon.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineDelegate;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;
import com.brivitra.patientengagement.happeningsoon.views.TimelineEventViewHolder;

import java.util.ArrayList;

/**
 * Recycler view Adapter for ITimelineEvent objects in a timeline.
 */
class TimelineAdapter extends RecyclerView.Adapter<TimelineEventViewHolder> {

    /**
     * Tallest measured cell height in pixels. It stays 0 until measureMaxHeight runs, and it only
     * grows, because each measurement is compared against the current value and the field is never
     * reset.
     */
    private int maxItemHeight = 0;
    private ITimelineDelegate delegate;
    private IComponentHost host;
    private Context context;

    TimelineAdapter(ITimelineDelegate delegate, IComponentHost host, Context context) {
        this.delegate = delegate;
        this.host = host;
        this.context = context;
    }

    /**
     * Returns without measuring when the context, parent or sections are null, which leaves
     * maxItemHeight unchanged. It costs one inflate and one measure pass per event.
     */
    void measureMaxHeight(ViewGroup parent) {
        if (context == null || parent == null || delegate.getSections() == null) {
            return;
        }

        int eventHeight = 0;
        for (TimelineSection section : delegate.getSections()) {
            for (ITimelineEvent event : section.getEvents()) {
                eventHeight = measureEventHeight(event, context, parent, section);
                if (eventHeight > maxItemHeight) {
                    maxItemHeight = eventHeight;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(TimelineEventViewHolder holder, int position) {

        // Null only when position lies past the total event count, in which case the holder is
        // left unbound.
        TimelineSection section = getSectionAt(position);
        if (section == null) {
            return;
        }

        ITimelineEvent event = getEventAt(position);

        // The section header shows when the event equals the first event of any section, and the
        // date header also needs position > 0. For example, with sections of 2 and 3 events,
        // position 0 gets only the section header and position 2 gets both.
        Boolean showSectionHeader = isSectionFirstEvent(event);
        Boolean showDateHeader = showSectionHeader && position > 0;

        IPETheme theme = null;
        if (ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        }

        // Holders are recycled, so the listener is cleared for events that can't be selected.
        // Otherwise a reused cell would keep the click action of an event bound to it earlier.
        if (delegate.isEventSelectable(event)) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.bindEvent(event, host);
                }
            });
        } else {
            holder.itemView.setOnClickListener(null);
        }

        holder.bind(
                event,
                section.getVisible(),
                theme,
                showSectionHeader,
                showDateHeader,
                section.getTitle(),
                maxItemHeight
        );
    }

    @Override
    public int getItemCount() {

        // Sums every section's event count, and stays 0 when the delegate or its sections are
        // null.
        int count = 0;
        if (delegate != null && delegate.getSections() != null) {
            ArrayList<TimelineSection> sections = delegate.getSections();
            if (sections == null) {
                return 0;
            }
            for (TimelineSection section : sections) {
                count += section.getEvents().size();
            }
        }
        return count;
    }

    @Override
    public TimelineEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.timeline_event, parent, false);
        return new TimelineEventViewHolder(view);
    }

    private int measureEventHeight(ITimelineEvent event, Context context, ViewGroup parent, TimelineSection section) {

        LayoutInflater inflater = LayoutInflater.from(context);
        TimelineEventViewHolder viewHolder = new TimelineEventViewHolder(inflater.inflate(R.layout.timeline_event, parent, false));

        IPETheme theme = null;
        if (ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        }

        // Binds as the first cell of a section with the section header shown, so the measured
        // height includes that header.
        viewHolder.bind(
                event,
                section.getVisible(),
                theme,
                true,
                false,
                section.getTitle(),
                maxItemHeight
        );

        // The measured width is fixed to the event width in pixels (dpToPx). The height is left
        // unspecified so the view reports its natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec((int) UiUtil.dpToPx(context, TimelineEventViewHolder.getColumnWidth(context)), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // Measures at the exact column width with unbounded height, then reads back the resulting
        // natural height.
        viewHolder.itemView.measure(widthSpec, heightSpec);
        return viewHolder.itemView.getMeasuredHeight();
    }

    /**
     * Appends each section's events to a growing list until the list holds more than index items.
     * With sections of 2 and 3 events and index 3, the list reaches size 5 on the second section,
     * and element 3 (that section's second event) is returned. Past the end it returns null.
     */
    private ITimelineEvent getEventAt(int index) {
        if (delegate.getSections() == null) {
            return null;
        }
        ArrayList<ITimelineEvent> events = new ArrayList<>();
        for (TimelineSection section : delegate.getSections()) {
            events.addAll(section.getEvents());
            if (events.size() > index) {
                return events.get(index);
            }
        }
        return null;
    }

    /**
     * Keeps a running total of event counts, and the first section whose total exceeds index owns
     * it. With sizes 2 and 3 and index 2, the totals are 2 (not above 2) and then 5, so the second
     * section is returned.
     */
    private TimelineSection getSectionAt(int index) {
        if (delegate.getSections() == null) {
            return null;
        }

        int count = 0;
        for (TimelineSection section : delegate.getSections()) {
            count += section.getEvents().size();
            if (index < count) {
                return section;
            }
        }
        return null;
    }

    private boolean isSectionFirstEvent(ITimelineEvent event) {

        if (delegate.getSections() == null) {
            return false;
        }

        for (TimelineSection section : delegate.getSections()) {
            // Reads element 0 of every section, so each section must hold at least one event.
            // Events are matched with equals, not by identity.
            if (section.getEvents().get(0).equals(event)) {
                return true;
            }
        }
        return false;
    }
}
