/*
 * Holds one visit's display text from the feed JSON and derives a Date from its ISO date string,
 * using the MyChartRef component API looked up at call time. getYear builds on getDate and falls
 * back to the numeric Year field when no date can be produced. The two are tied, so changing how
 * getDate fails also changes what getYear returns.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

/**
 * Contains information about an upcoming or past visit
 */
public class VisitDisplayDetails {

    @SerializedName("ArrivalLocationDisplayText")
    private String _arrivalLocationDisplayText;

    @SerializedName("DateIso")
    private String _dateIso;

    @SerializedName("DayDisplayText")
    private String _dayDisplayText;

    @SerializedName("DepartmentDisplayText")
    private String _departmentDisplayText;

    @SerializedName("MonthDisplayText")
    private String _monthDisplayText;

    @SerializedName("ProviderDisplayText")
    private String _providerDisplayText;

    @SerializedName("Year")
    private int _year;

    @SerializedName("YearDisplayText")
    private String _yearDisplayText;

    @SerializedName("TimeDisplayText")
    private String _timeDisplayText;

    @SerializedName("WeekdayDisplayText")
    private String _weekdayDisplayText;

    public String getArrivalLocationDisplayText() {
        return _arrivalLocationDisplayText;
    }

    public Date getDate() {
        Date parsedDate = null;
        // The API is fetched on every call, so the result depends on whether the MyChartRef
        // component is registered when the date is needed; without it the method returns null even
        // for a valid DateIso.
        IMyChartRefComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef,
                IMyChartRefComponentAPI.class);
        if (componentAPI != null && !StringUtils.isBlank(_dateIso)) {
            parsedDate = componentAPI.parseMyChartRefDate(_dateIso);
        }
        return parsedDate;
    }

    public String getDayDisplayText() {
        return _dayDisplayText;
    }

    public String getDepartmentDisplayText() {
        return _departmentDisplayText;
    }

    public String getMonthDisplayText() {
        return _monthDisplayText;
    }

    public String getProviderDisplayText() {
        return _providerDisplayText;
    }

    public String getTimeDisplayText() {
        return _timeDisplayText;
    }

    public String getWeekdayDisplayText() {
        return _weekdayDisplayText;
    }

    public int getYear() {
        Date parsedDate = getDate();
        // Covers a blank DateIso, a missing component API and a parse that returns null; in each
        // case the payload's Year is used as is.
        if (parsedDate == null) {
            return _year;
        }
        // Calendar.getInstance uses the device's default time zone, so the year is read in local
        // time and can differ from the Year value for an instant near the turn of the year.
        Calendar cal = Calendar.getInstance();
        cal.setTime(parsedDate);
        return cal.get(Calendar.YEAR);
    }

    public String getYearDisplayText() {
        return _yearDisplayText;
    }
}
