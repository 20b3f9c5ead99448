package epic.mychart.android.library.alerts;

import android.content.Context;

import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.Date;
import java.util.TimeZone;

/**
 * The class containing all info relevant to alert messages' formatted date strings.
 *
 */
public class AlertFormattedDate implements IWPFormattedDate {
    private boolean today;
    private String formattedTime;
    private String formattedDate;

    private AlertFormattedDate() {

    }

    /**
     * @return The {@link AlertFormattedDate} for the alert, or null if the alert has no date information.
     */
    public static AlertFormattedDate create(Context context, DummyAlert model) {
        return createIfValid(context, model, false);
    }

    /**
     * @param useTimeOnly When true, dates that fall on today keep the full format instead of switching to only the time.
     * @return an {@link AlertFormattedDate} if the alert information is not empty and holds either a formatted date
     * or an ISO date; otherwise null.
     */
    public static AlertFormattedDate createIfValid(Context context, DummyAlert model, boolean useTimeOnly) {
        // With no key-value data there is no date to show, so callers get null rather than an
        // empty object.
        if (model.getAlertInfo().isEmpty()) {
            return null;
        } else if (!StringUtilities.isEmpty(model.getAlertInfo().getValue(AlertInfo.AlertInfoKey.APP_FORMATTED_DATE))
                || !StringUtilities.isEmpty(model.getAlertInfo().getValue(AlertInfo.AlertInfoKey.DATETIME_ISO))) {
            return new AlertFormattedDate(context, model, useTimeOnly);
        } else {
            return null;
        }
    }

    /**
     * @param formattedDate The formatted date.
     *
     * @return The AlertFormattedDate made from the given formatted date.
     */
    public static AlertFormattedDate fromFormattedDate(String formattedDate) {
        AlertFormattedDate alertFormattedDate = new AlertFormattedDate();
        alertFormattedDate.formattedDate = formattedDate;
        return alertFormattedDate;
    }

    @Override
    public String getFormattedDate() {
        return formattedDate;
    }

    @Override
    public String getFormattedTime() {
        return formattedTime;
    }

    @Override
    public boolean isToday() {
        return today;
    }

    @Override
    public String toString() {
        return getFormattedDate();
    }

    private AlertFormattedDate(Context context, DummyAlert model, boolean useTimeOnly) {
        // A date already formatted by the app takes precedence over parsing DATETIME_ISO.
        if (!StringUtilities.isEmpty(model.getAlertInfo().getValue(AlertInfo.AlertInfoKey.APP_FORMATTED_DATE))) {
            formattedDate = model.getAlertInfo().getValue(AlertInfo.AlertInfoKey.APP_FORMATTED_DATE);
        } else if (model.getCount() == 1 || model.getCount() == -1) {
            String dateStr = model.getAlertInfo().getValue(AlertInfo.AlertInfoKey.DATETIME_ISO);

            // The returned date should be the date format if there is no time.
            TimeZone toTimeZone = null;
            boolean hasTime = true;
            // A full ISO 8601 value keeps its own time zone; the fallback formats have no time, so
            // hasTime is cleared.
            Date date = DateUtil.parseDate(dateStr, DateUtil.DateFormatType.ISO_8601);
            if (date != null) {
                toTimeZone = DateUtil.parseTimeZone(dateStr);
            } else {
                hasTime = false;
                date = DateUtil.parseDate(dateStr, DateUtil.DateFormatType.SERVER_DATE);
            }

            if (date == null) {
                // hasTime stays false even if this time-only format parses, so such a value is
                // never shown as time alone.
                date = DateUtil.parseDate(dateStr, DateUtil.DateFormatType.SERVER_TIME);
            }

            DateUtil.DateFormatType dateType;
            if (model.getAlertType() == AlertType.TELEMEDICINE) {
                // Telemedicine dates are shown in the device zone, overriding the zone parsed from
                // the string.
                toTimeZone = TimeZone.getDefault();
            }
            dateType = DateUtil.DateFormatType.FULL;
            // If every parse failed, date is null here and is passed on unchanged to isToday and
            // the formatters.
            if (DateUtil.isToday(date, toTimeZone)) {
                // Today's dates with a time normally show only the time; useTimeOnly keeps the
                // full format instead.
                if (hasTime && !useTimeOnly) {
                    dateType = DateUtil.DateFormatType.TIME;
                }
                today = true;
            } else {
                today = false;
            }

            formattedDate = DateUtil.formatDateWithTimeZone(context, date, dateType, toTimeZone);
            // formattedTime is always filled in this branch, even when formattedDate already holds
            // only the time.
            formattedTime = DateUtil.formatDateWithTimeZone(context, date, DateUtil.DateFormatType.TIME, toTimeZone);
        }
    }
}
