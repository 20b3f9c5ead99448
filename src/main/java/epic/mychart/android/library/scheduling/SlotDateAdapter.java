/*
 * Feeds a horizontal strip of dates to a RecyclerView, each cell showing the day number, weekday,
 * an availability indicator or a progress view, and a selection circle. onBindViewHolder picks
 * drawables and colors from the date's status, whether it falls on a weekend, and whether it is
 * the selected position, tinting the circle with the theme's tint color when a theme exists.
 * getMonthOffset turns a month index into a day offset measured from the first date in the list,
 * caching that date's month on first use. The list is held by reference, and setSelectedPosition
 * only stores the position, so callers refresh cells themselves.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SlotDateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<SlotDate> slotDates;
    private int selectedPosition = -1;
    /**
     * -1 means not yet computed; once set from the first date's month (0 for January) it is kept
     * for the adapter's life.
     */
    private int firstMonth = -1;

    public SlotDateAdapter(Context context, List<SlotDate> slotDates)
    {
        this.context = context;
        this.slotDates = slotDates;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        SlotDateViewHolder slotDateViewHolder = (SlotDateViewHolder) holder;
        Date date = slotDates.get(position).getDate();
        slotDateViewHolder.dateInMonth.setText(DateUtil.formatWithPattern(date, "d"));
        slotDateViewHolder.dayOfWeek.setText(DateUtil.formatWithPattern(date, "E"));
        updateLoadingState(slotDateViewHolder, slotDates.get(position));
        boolean isWeekend = DateUtil.isWeekend(date);
        String dateDescription = DateUtil.formatDateWithTimeZone(context,
                date, DateUtil.DateFormatType.DAY_WITH_RELATIVE_DATE, TimeZone.getDefault());
        // Zero ids mean no drawable; dateCircleId stays 0 for unselected cells.
        int indicatorId = 0;
        int textColorId = 0;
        int dateTextColorId = 0;
        int dateCircleId = 0;
        // Unavailable dates get an empty circle; every other status, Loading and Unknown included,
        // takes the else branch with the available-style indicator.
        if (slotDates.get(position).getStatus() == SlotDate.SlotStatus.Unavailable) {
            if (isWeekend) {
                // weekend
                indicatorId = R.drawable.wp_slot_circle_empty_wknd;
                textColorId = R.color.wp_schedule_weekend_date;
            } else {
                // weekdays
                indicatorId = R.drawable.wp_slot_circle_empty;
                textColorId = R.color.wp_schedule_unselected_date;
            }
            dateTextColorId = textColorId;
            // A selected unavailable date gets an outlined circle whose 2-pixel stroke is
            // recolored to the theme tint; the cast expects the drawable to inflate as a
            // GradientDrawable.
            if (position == selectedPosition) {
                dateCircleId = R.drawable.wp_slot_circle_selected_empty;
                slotDateViewHolder.dateInMonth.setBackgroundResource(dateCircleId);
                IPETheme theme = ContextProvider.getTheme();
                if (theme != null) {
                    int color = theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
                    GradientDrawable circle = (GradientDrawable) slotDateViewHolder.dateInMonth.getBackground();
                    circle.setStroke(2, color);
                }
                // The indicator reuses the selection circle, so a selected cell shows the circle
                // in both views.
                indicatorId = dateCircleId;
            }
        } else {
            if (isWeekend) {
                // weekend
                indicatorId = R.drawable.wp_slot_circle_available_wknd;
                textColorId = R.color.wp_schedule_weekend_date;
            } else {
                // weekdays
                indicatorId = R.drawable.wp_slot_circle_available;
                textColorId = R.color.wp_schedule_unselected_date;
            }
            dateTextColorId = textColorId;
            // Unknown keeps the available colors but shows no indicator, as for a date whose load
            // was cancelled.
            if (slotDates.get(position).getStatus() == SlotDate.SlotStatus.Unknown) {
                indicatorId = 0;
            }
            // A selected date that is not unavailable gets a filled circle set to the theme tint
            // and the selected date color, while the weekday keeps textColorId.
            if (position == selectedPosition) {
                dateCircleId = R.drawable.wp_slot_circle_selected;
                dateTextColorId = R.color.wp_schedule_selected_date;
                slotDateViewHolder.dateInMonth.setBackgroundResource(dateCircleId);
                IPETheme theme = ContextProvider.getTheme();
                if (theme != null) {
                    int color = theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
                    GradientDrawable circle = (GradientDrawable) slotDateViewHolder.dateInMonth.getBackground();
                    circle.setColor(color);
                }
                indicatorId = dateCircleId;
            }
        }
        // Only unavailable dates have their spoken description wrapped in the no-time string,
        // which takes the relative date as its argument.
        dateDescription = slotDates.get(position).getStatus() == SlotDate.SlotStatus.Unavailable ?
                context.getResources().getString(R.string.wp_no_time_label, dateDescription) : dateDescription;
        slotDateViewHolder.container.setContentDescription(dateDescription);
        slotDateViewHolder.dayOfWeek.setTextColor(ContextCompat.getColor(context, textColorId));
        slotDateViewHolder.dateInMonth.setTextColor(ContextCompat.getColor(context, dateTextColorId));
        // Set again here so an unselected cell, with id 0, loses any circle left from a previous
        // bind.
        slotDateViewHolder.dateInMonth.setBackgroundResource(dateCircleId);
        slotDateViewHolder.indicator.setBackgroundResource(indicatorId);

    }

    public SlotDate getSlotDate(int position)
    {
        return slotDates.get(position);
    }

    public int getMonthOffset(int position)
    {
        // An empty list has no first date, so 0 is returned before slotDates.get(0) could throw.
        if (slotDates.isEmpty()) {
            return 0;
        }

        Calendar calendar = Calendar.getInstance();
        // On the first call initFirstMonth moves the calendar to the first date, so its year comes
        // from that date; on later calls the calendar holds the current time.
        if (firstMonth < 0) {
            initFirstMonth(calendar);
        }

        return getOffsetForMonth(position, calendar);
    }

    private int getOffsetForMonth(int position, Calendar calendar)
    {
        if (slotDates.isEmpty()) {
            return 0;
        }

        int offset = 0;
        int year;
        // position is a month index here, not a list position: months at or after firstMonth use
        // the calendar's year and earlier months the next year, e.g. with a strip starting in
        // November (10), month 0 maps to January 1 of the following year.
        if (firstMonth <= position) {
            year = calendar.get(Calendar.YEAR);
            calendar.set(year, position, 1);
        } else {
            year = calendar.get(Calendar.YEAR) + 1;
            calendar.set(year, position, 1);
        }
        Calendar firstDate = Calendar.getInstance();
        firstDate.setTime(slotDates.get(0).getDate());
        Date firstOfMonth = calendar.getTime();
        Date date = firstDate.getTime();
        offset = DateUtil.countDaysBetweenCapped(calendar.getTime(), firstDate.getTime(), Integer.MAX_VALUE) - 1;
        // A month whose first day falls before the first date yields 0.
        offset = (firstOfMonth.compareTo(date) >= 0) ? offset : 0;
        return offset;
    }

    private void initFirstMonth(Calendar calendar)
    {
        calendar.setTime(slotDates.get(0).getDate());
        int monthOfYear = calendar.get(Calendar.MONTH);
        firstMonth = monthOfYear;
    }

    @Override
    public SlotDateViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wp_sch_slot_date_horizontal, parent, false);
        return new SlotDateViewHolder(view);
    }

    public void setSelectedPosition(int position)
    {
        selectedPosition = position;
    }

    public void updateLoadingState(SlotDateViewHolder holder, SlotDate date)
    {
        // Show or hide the progress view based on the SlotDate status.
        switch (date.getStatus())
        {
            case Loading:
                holder.indicator.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.VISIBLE);
                break;
            default:
                holder.indicator.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount()
    {
        return slotDates.size();
    }

    /**
     * Holds the five views of the inflated row, looked up once per created holder.
     */
    private class SlotDateViewHolder extends RecyclerView.ViewHolder {
        TextView dateInMonth;
        TextView dayOfWeek;
        FrameLayout container;
        View indicator;
        View progressView;

        public SlotDateViewHolder(View itemView)
        {
            super(itemView);
            container = itemView.findViewById(R.id.wp_slotdatehorizontal_container);
            progressView = itemView.findViewById(R.id.wp_slotdatehorizontal_progressView);
            dayOfWeek = itemView.findViewById(R.id.wp_slotdatehorizonta_dayofweek);
            dateInMonth = itemView.findViewById(R.id.wp_slotdate_horizontal_dateinmonth);
            indicator = itemView.findViewById(R.id.wp_slotdate_horizontal_indicator);
        }
    }

}
