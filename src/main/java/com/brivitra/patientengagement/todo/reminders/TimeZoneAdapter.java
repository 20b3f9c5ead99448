/*
 * Feeds TimeZoneSelectionFragment's list of zones, binding each row through TimeZoneViewHolder2.
 * The only logic of its own is choosing the single position that gets the "Other time zones"
 * header. It counts how many rows are flagged as user-selected (the current zone) or preferred
 * (the zone the screen opened with) and uses that count as the position. setItems swaps the list
 * as a whole and doesn't notify, so callers must call notifyDataSetChanged, as the fragment's
 * setZones does.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;

import java.util.ArrayList;

public class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneViewHolder2> {

    private TimeZoneSelectionFragment fragment;
    private ArrayList<TimeZoneInfo> items = new ArrayList<>();

    public TimeZoneAdapter(TimeZoneSelectionFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * True if any row is flagged user-selected, which applyZones sets on the zone matched to the
     * current time zone.
     */
    private boolean hasCurrentItem(){
        for(TimeZoneInfo info : items){
            if(info.isUserSelected())
                return true;
        }
        return false;
    }

    private boolean isSelectionCurrent(){
        return fragment.getInitialZone().equals(fragment.getCurrentZone());
    }

    /**
     * True if any row is flagged preferred, which applyZones sets on the zone equal to the initial
     * zone.
     */
    private boolean hasSelectedItem(){
        for(TimeZoneInfo info : items){
            if(info.isPreferred()) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<TimeZoneInfo> getItems() { return items; }

    @Override
    public void onBindViewHolder(TimeZoneViewHolder2 holder, int position) {
        TimeZoneInfo timeZone = items.get(position);
        boolean isCurrentSelect = isSelectionCurrent();

        //The position at which to show the "Other time zones" header, if any.
        int headerOtherPos;

        // The header index comes from the flagged rows. If initial and current zones are equal it
        // is 1 only when both flags exist, else 0. Otherwise each flag present adds one: preferred
        // and current rows give 2, just one of them gives 1, neither gives 0.
        if(isCurrentSelect){
            if(hasSelectedItem() && hasCurrentItem()){
                headerOtherPos = 1;
            }else{
                headerOtherPos = 0;
            }
        }else{
            headerOtherPos = hasSelectedItem() ? 1 : 0;
            if(hasCurrentItem()) headerOtherPos++;
        }



        // Flagged rows get their own header text in bind whatever this flag says, so it only
        // matters for the first unflagged row.
        holder.bind(timeZone, position == headerOtherPos);

    }

    @Override
    public TimeZoneViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wp_cpn_time_zone_selection_row, parent, false);
        return new TimeZoneViewHolder2(row, fragment);
    }

    public void setItems(ArrayList<TimeZoneInfo> items) { this.items = items; }

    @Override
    public int getItemCount() { return items.size(); }
}
