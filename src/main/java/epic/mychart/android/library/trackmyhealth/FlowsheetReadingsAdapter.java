/*
 * Backs a RecyclerView with one list in which header elements and readings sit side by side, so
 * each adapter position indexes that list directly with no offset. getItemViewType picks the
 * layout by the element's class, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder casts the holder by the same test, so these three must agree. Each reading
 * holder gets the adapter itself as its click listener. A click then checks the session's cached
 * readings through FlowsheetUtils before opening the entry screen.
 */
package epic.mychart.android.library.trackmyhealth;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.SectionHeaderHolder;

import java.util.Date;
import java.util.List;

/**
 * The readings of one flowsheet row, newest first, under a header for each month; a
 * FlowsheetReadingSectionHeader element becomes a header row. Tapping a reading that can still be
 * edited opens the entry screen at its time.
 */
class FlowsheetReadingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FlowsheetReadingViewHolder.OnReadingClickListener {

    /**
     * These view-type codes are private to this adapter and only need to differ from each other.
     */
    private static final int TYPE_READING = 1;
    private static final int TYPE_SECTION_HEADER = 2;

    private final Fragment fragment;
    private final Flowsheet flowsheet;
    private final FlowsheetRowWithReadings row;
    /**
     * The caller's list is kept as given, not copied, and includes the header elements.
     */
    private final List<FlowsheetReading> readings;

    FlowsheetReadingsAdapter(Fragment fragment, Flowsheet flowsheet, FlowsheetRowWithReadings row, List<FlowsheetReading> readings) {
        this.fragment = fragment;
        this.flowsheet = flowsheet;
        this.row = row;
        this.readings = readings;
    }

    @Override
    public int getItemViewType(int position) {
        return readings.get(position) instanceof FlowsheetReadingSectionHeader ? TYPE_SECTION_HEADER : TYPE_READING;
    }

    @Override
    public int getItemCount() {
        return readings.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SECTION_HEADER) {
            View sectionHeader = layoutInflater.inflate(R.layout.wp_section_header_view_holder, parent, false);
            return new SectionHeaderHolder(sectionHeader);
        }
        View readingCell = layoutInflater.inflate(R.layout.wp_tmh_flowsheet_reading_cell, parent, false);
        return new FlowsheetReadingViewHolder(readingCell);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FlowsheetReading reading = readings.get(position);
        if (reading instanceof FlowsheetReadingSectionHeader) {
            ((SectionHeaderHolder) holder).setHeaderText(
                    ((FlowsheetReadingSectionHeader) reading).getSectionTitle(holder.itemView.getContext()));
        } else {
            ((FlowsheetReadingViewHolder) holder).bind(flowsheet, row, reading, this);
        }
    }

    @Override
    public void onReadingClick(Flowsheet flowsheet, FlowsheetRowWithReadings row, FlowsheetReading reading) {
        Date date = reading.getInstantTaken();
        // The tap does nothing when the reading has no time, the fragment is detached, or any
        // cached reading at that time can no longer be edited. The isAdded check runs before
        // startAddReadingActivity uses the fragment's context.
        if (date != null && fragment.isAdded() && FlowsheetUtils.areReadingsEditable(flowsheet, date)) {
            FlowsheetUtils.startAddReadingActivity(fragment, flowsheet, date);
        }
    }
}
