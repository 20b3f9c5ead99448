package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.VisitDisplayDetails;

import java.util.Calendar;
import java.util.Date;

/**
 * Three stacked text rows showing a date. Row order and which row is large depend on the locale
 * and on whether the date is a year or more away.
 */
public class StackedDateView extends LinearLayout {

     enum DateTextStyle {LARGE, NORMAL}

    public TextView topEntryView;
    private TextView middleEntryView;
    private TextView bottomEntryView;
    private int textColor;

    public StackedDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StackedDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void bindViews() {
        topEntryView = findViewById(R.id.wp_top_entry);
        middleEntryView = findViewById(R.id.wp_middle_entry);
        bottomEntryView = findViewById(R.id.wp_bottom_entry);
        // The default color is the organization tint. applyStyle resets every row to textColor
        // after changing its appearance.
        textColor = ContextProvider.getInstance().getOrganizationContext().getOrganization()
                .getTheme()
                .getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
    }

    @SuppressWarnings("deprecation")
    private void applyStyle(TextView view, DateTextStyle style) {
        switch (style) {
            case LARGE:
                view.setTextAppearance(getContext(), R.style.WP_Text_Title1);
                // The explicit 34sp overrides the size set by the Title1 appearance.
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
                break;
            case NORMAL:
                view.setTextAppearance(getContext(), R.style.WP_Text_Body);
                break;
        }
        // setTextAppearance resets color, so the color is applied again afterwards.
        view.setTextColor(textColor);
    }

    /**
     * Determine if there are more than 1 year(s) apart between date1 and date2
     * @param date1 is the date to be compared with
     * @param date2 is another date value to be compared
     * @param forceFullDate is used to determine if the day/year date of the two dates are ignored.
     *                      If false, we will consider the div day amount not the exact day/year.
     *                      Otherwise, just return true
     * @return true if more than a year. false otherwise.
     */
    public static boolean isMoreThanYearApart(Date date1, Date date2, boolean forceFullDate) {
        // The check runs before the dates are read, so a forced call never reads either date.
        if (forceFullDate) {
            return true;
        }

        long millsDiff = Math.abs(date1.getTime() - date2.getTime());
        // Whole days, rounded down. For example, 364.9 days gives 364 and returns false. Leap
        // years are not counted, so exactly 365 days counts as a year.
        long daysDiff = millsDiff / DateUtils.DAY_IN_MILLIS;

        if (daysDiff < 365) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Determine if the date value is more than 1 year from today.
     *
     * @param date value to compare form today
     * @param forceFullDate is used to determine if the day/year date of two dates are ignored.
     *                      If false, we will consider the div day amount instead
     *                      Otherwise, just return true
     *
     * @return true if more than a year. false otherwise.
     */
    public static boolean isMoreThanYearFromNow(Date date, boolean forceFullDate) {
        if (forceFullDate) {
            return true;
        }

        // A null date is treated as near, so the weekday layout is used unless forced.
        if (date == null) {
            return false;
        }
        // Abs is used, so past and future dates are treated the same.
        return isMoreThanYearApart(date, Calendar.getInstance().getTime(), forceFullDate);
    }

    /**
     * Gets the visit details in string form and set the date text to each part of date.
     * If the date is at least a year from today, the year is shown along with month and day.
     * Otherwise, the weekday is shown along with month and day.
     *
     * @param itemContent - holds the text representation of the day to be shown in the view.
     */
    public void setVisitDetails(VisitDisplayDetails itemContent) {
        setVisitDetailsWithFlag(itemContent, false);
    }

    /**
     * itemContent must be non-null. Views are bound inside setDateText.
     */
    public void setVisitDetailsWithFlag(VisitDisplayDetails itemContent, boolean forceFullDate) {
        setDateText(
                itemContent.getWeekdayDisplayText(),
                itemContent.getMonthDisplayText(),
                itemContent.getDayDisplayText(),
                itemContent.getYearDisplayText(),
                itemContent.getDate(),
                forceFullDate
        );
    }

    /**
     * Sets the top, middle and bottom text of the control
     * @param weekdayText is the weekday, such as Tuesday or Friday
     * @param monthText is the month of the year
     * @param dayText is the day of the month. ie.11, 12
     * @param yearText is the year of the date value. ie. 2010, 2000
     * @param date is a date value passed in for compare
     * @param forceFullDate if true, the year is always shown instead of the weekday
     */
    public void setDateText(String weekdayText, String monthText, String dayText, String yearText,
                             Date date, boolean forceFullDate) {
        if (topEntryView == null) {
            bindViews();
        }

        // In both branches the large day is the middle row for the default locale. For far dates
        // in other locales it moves to the top.
        if (isMoreThanYearFromNow(date, forceFullDate)) {
            if (LocaleUtil.shouldUseDefaultLocale()) {
                setTopText(monthText, DateTextStyle.NORMAL);
                setMiddleText(dayText, DateTextStyle.LARGE);
                setBottomText(yearText, DateTextStyle.NORMAL);
            } else {
                setTopText(dayText, DateTextStyle.LARGE);
                setMiddleText(monthText, DateTextStyle.NORMAL);
                setBottomText(yearText, DateTextStyle.NORMAL);
            }
        } else {
            if (LocaleUtil.shouldUseDefaultLocale()) {
                setTopText(monthText, DateTextStyle.NORMAL);
                setMiddleText(dayText, DateTextStyle.LARGE);
                setBottomText(weekdayText, DateTextStyle.NORMAL);
            } else {
                setTopText(weekdayText, DateTextStyle.NORMAL);
                setMiddleText(dayText, DateTextStyle.LARGE);
                setBottomText(monthText, DateTextStyle.NORMAL);
            }
        }
    }

    /**
     * Binds views when needed so clearing works even before any date has been set.
     */
    public void clearText() {
        if (topEntryView == null) {
            bindViews();
        }
        topEntryView.setText("");
        middleEntryView.setText("");
        bottomEntryView.setText("");
    }

    void setBottomText(String text, DateTextStyle style) {
        bottomEntryView.setText(text);
        applyStyle(bottomEntryView, style);
    }

    void setMiddleText(String text, DateTextStyle style) {
        middleEntryView.setText(text);
        applyStyle(middleEntryView, style);
    }

    void setTopText(String text, DateTextStyle style) {
        topEntryView.setText(text);
        applyStyle(topEntryView, style);
    }

    /**
     * Needs bound views first. It also stores the color so later applyStyle calls keep it.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        topEntryView.setTextColor(textColor);
        middleEntryView.setTextColor(textColor);
        bottomEntryView.setTextColor(textColor);
    }
}
