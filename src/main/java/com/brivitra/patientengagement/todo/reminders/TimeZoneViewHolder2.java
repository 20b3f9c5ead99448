/*
 * Binds one time-zone row and passes taps back to TimeZoneSelectionFragment. The constructor
 * caches the row's views and colours the header and checkmark from the branded theme. bind sets
 * the header from the zone's user-selected and preferred flags, or from the adapter's "other"
 * header flag. It also fills the names and offset and shows a checkmark on the fragment's initial
 * zone. onClick forwards the zone last passed to bind, so bind must run before the row can be
 * tapped.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;

public class TimeZoneViewHolder2 extends  RecyclerView.ViewHolder implements View.OnClickListener {

    private TimeZoneSelectionFragment fragment;
    private TimeZoneInfo timeZone;
    private final TextView cityNameView;
    private final TextView standardNameView;
    private final TextView offsetView;
    private ImageView checkmarkView;
    private final View rowView;
    private final TextView headerView;

    public TimeZoneViewHolder2(View view, TimeZoneSelectionFragment fragment) {
        super(view);
        this.fragment = fragment;
        view.setOnClickListener(this);
        this.rowView = view;
        cityNameView = view.findViewById(R.id.wp_time_zone_city_name_textview);
        standardNameView = view.findViewById(R.id.wp_time_zone_standard_name_textview);
        offsetView = view.findViewById(R.id.wp_time_zone_offset_textview);
        checkmarkView = view.findViewById(R.id.wp_time_zone_checkmark_imageView);
        headerView = view.findViewById(R.id.wp_time_zone_row_header);

        // Theme colours are set once per holder, since the row's views are reused across binds.
        IPETheme theme = ContextProvider.getTheme();
        this.headerView.setTextColor(theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        this.headerView.setBackgroundColor(theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        this.checkmarkView.setColorFilter(theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.TINT_COLOR));
    }

    public void bind(TimeZoneInfo timeZone, boolean addHeader){
        // Visibility is reset on every bind because recycled rows may have hidden the header
        // earlier.
        headerView.setVisibility(View.VISIBLE);
        // The current zone's header wins even when that zone is also the preferred one.
        if(timeZone.isUserSelected() && timeZone.isPreferred()) {
            headerView.setText(R.string.wp_todo_timezonelist_header_current);
        }else if (timeZone.isUserSelected() && !timeZone.isPreferred()) {
            headerView.setText(R.string.wp_todo_timezonelist_header_current);
        }else if(!timeZone.isUserSelected() && timeZone.isPreferred()) {
            // If the patient context shows a changed patient, the header names that patient by
            // nickname through the formatted string.
            if (!fragment.getPatientContext().isPatientChanged()) {
                headerView.setText(R.string.wp_todo_timezonelist_header_selected);
            } else {
                headerView.setText(String.format(fragment.getContext().getString(R.string.wp_todo_timezonelist_header_selected_subject), fragment.getPatientContext().getPatient().getNickname()));
            }
        }else if(addHeader){
            headerView.setText(R.string.wp_todo_timezonelist_header_other);
        }else{
            headerView.setVisibility(View.GONE);
        }
        this.timeZone = timeZone;

        cityNameView.setText(timeZone.getCityName());

        String standardName = timeZone.getLongName();
        String gmtOffset = timeZone.getGmtOffsetName();
        offsetView.setText(gmtOffset);
        // Long name and offset text that match ignoring case, for example "GMT+01:00" twice, would
        // repeat, so the long name is hidden.
        if (standardName.equalsIgnoreCase(gmtOffset)) {
            standardNameView.setVisibility(View.GONE);
        } else {
            standardNameView.setVisibility(View.VISIBLE);
            standardNameView.setText(standardName);
        }

        //Show the checkmark only on the initially selected zone
        this.checkmarkView.setVisibility(View.GONE);
        // The checkmark follows getInitialZone, not the preferred flag, so it still appears on a
        // recycled row only when that row holds the initial zone.
        if(fragment.getInitialZone() != null && this.timeZone.equals(fragment.getInitialZone())){
            this.checkmarkView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // The row is disabled first so repeated taps before the fragment closes don't deliver the
        // selection again.
        rowView.setEnabled(false);
        fragment.onZoneSelected(timeZone);
    }
}
