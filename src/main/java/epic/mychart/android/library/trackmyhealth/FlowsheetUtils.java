package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.googlefit.GoogleFitInfo;
import epic.mychart.android.library.googlefit.GoogleFitJobScheduler;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the track my health screens: parsing, reading colours, the saved graph range,
 * the readings cached for a flowsheet, and the Google Fit prompts.
 */
final class FlowsheetUtils {

    /**
     * The key is prefixed with the class name so that it cannot clash with other preference keys.
     */
    private static final String KEY_RANGE_POSITION = "epic.mychart.android.library.trackmyhealth.FlowsheetUtils#KEY_RANGE_POSITION";
    /**
     * Fragment request codes must fit in the lower 16 bits. 12345 is below 65536.
     */
    private static final int REQUEST_CODE_ADD_READINGS = 12345;

    private FlowsheetUtils() { }

    //region Parsing

    /**
     * Parses an int, giving -1 for null or non-numeric text.
     */
    static int parseIntOrNegative(String text) {
        // A null text fails to parse and gives -1, and so does an out-of-range value such as
        // "2147483648". A real "-1" also gives -1, so -1 marks failure only where valid values are
        // not negative.
        try {
            return Integer.parseInt(StringUtilities.trimOrEmpty(text));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Parses a double, giving -1 for null or non-numeric text.
     */
    static double parseDoubleOrNegative(String text) {
        // Double.parseDouble also accepts "NaN", "Infinity" and suffixes such as "2d", and these
        // come back as values, not -1.
        try {
            return Double.parseDouble(StringUtilities.trimOrEmpty(text));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * True when the text is a number (as typed in a reading field).
     */
    static boolean isNumeric(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        // NaN and infinities are rejected because parseDouble accepts them. Forms such as "1e3"
        // and "2d" still count as numbers.
        try {
            double value = Double.parseDouble(text.trim());
            return !Double.isNaN(value) && !Double.isInfinite(value);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    //endregion

    //region Colours

    /**
     * True when the value lies outside the row's warning range.
     */
    static boolean isAbnormal(double value, FlowsheetRow row) {
        if (row == null) {
            return false;
        }
        // Both bounds are strict. With a warning maximum of 140, the value 140 is normal and 140.1
        // is abnormal. A null row is never abnormal.
        return (row.hasWarningMaxValue() && value > row.getWarningMaxValue())
                || (row.hasWarningMinValue() && value < row.getWarningMinValue());
    }

    static int getNormalTextColor(Context context) {
        return AndroidCompat.getColorCompat(context, R.color.wp_tmh_reading_normal);
    }

    static int getBlackColor(Context context) {
        return Color.BLACK;
    }

    /**
     * The colour of a reading's text: the abnormal colour when abnormal, else the normal one.
     */
    static int getReadingTextColor(Context context, boolean abnormal) {
        return abnormal ? AndroidCompat.getColorCompat(context, R.color.wp_tmh_reading_abnormal) : getNormalTextColor(context);
    }

    /**
     * The colour of a shown reading for its state (abnormal or not).
     */
    static int getStateColor(Context context, boolean abnormal) {
        // The state colour is always the same as the reading text colour.
        return getReadingTextColor(context, abnormal);
    }

    //endregion

    //region Graph range

    /**
     * The graph range the patient chose last, as a tab position in the given layout direction;
     * a week when none was chosen.
     */
    static int getSavedRangePosition(boolean isRightToLeft) {
        // Positions depend on layout direction, so the week default is computed for the current
        // direction. A saved position is returned as stored, even if the direction has changed
        // since.
        return AppPreferences.getInt(KEY_RANGE_POSITION, DayWeekMonthYear.WEEK.getPosition(isRightToLeft));
    }

    static void saveRangePosition(int position) {
        AppPreferences.putInt(KEY_RANGE_POSITION, position);
    }

    //endregion

    //region Cached readings

    private static boolean isSameReadingTime(Flowsheet flowsheet, Date readingDate, Date date) {
        // A missing time never matches, so readings without a time are never part of
        // getReadingsAt.
        if (readingDate == null || date == null) {
            return false;
        }
        // Day-entry flowsheets match on the calendar day. All others match on the minute, so
        // seconds are ignored.
        return flowsheet.isDayEntry() ? DateUtil.isSameDay(readingDate, date) : DateUtil.isSameMinute(readingDate, date);
    }

    /**
     * The loaded readings of the flowsheet taken at the given time (the same day for day-entry
     * flowsheets, the same minute otherwise), by row id.
     */
    static Map<String, FlowsheetReading> getReadingsAt(Flowsheet flowsheet, Date date) {
        // The map is empty when the session holds no readings for the episode. It is keyed by row
        // id, so when one row has two readings at the same time, the later one in the list wins.
        Map<String, FlowsheetReading> readings = new HashMap<>();
        List<FlowsheetReading> total = Session.getFlowsheetReadings(flowsheet.getEpisodeId());
        if (total == null) {
            return readings;
        }
        for (FlowsheetReading reading : total) {
            if (isSameReadingTime(flowsheet, reading.getInstantTaken(), date)) {
                readings.put(reading.getRowId(), reading);
            }
        }
        return readings;
    }

    /**
     * True when every loaded reading at the given time can still be edited.
     */
    static boolean areReadingsEditable(Flowsheet flowsheet, Date date) {
        // With no readings at that time the loop never runs, and the answer is true.
        for (FlowsheetReading reading : getReadingsAt(flowsheet, date).values()) {
            if (!reading.isEditable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The time of the last loaded reading of the row with the given id, or null.
     */
    static Date getDateForKey(Flowsheet flowsheet, String rowId) {
        // The result is null when the session's last-reading map has no entry for the row.
        return Session.getLastReadings(flowsheet.getEpisodeId()).get(rowId);
    }

    /**
     * The time offered first when picking the time of a reading of the row: the time of the row's
     * last reading, or now.
     */
    static Date getDefaultReadingTime(Flowsheet flowsheet, String rowId) {
        Date lastReading = getDateForKey(flowsheet, rowId);
        return lastReading != null ? lastReading : new Date();
    }

    /**
     * Opens the reading entry for the given date, with the readings already taken then; they are
     * shown read-only when they can no longer be edited.
     */
    static void startAddReadingActivity(Fragment fragment, Flowsheet flowsheet, Date date) {
        Map<String, FlowsheetReading> readings = getReadingsAt(flowsheet, date);
        // A time with no readings is always open for entry. Read-only applies only when readings
        // exist and at least one is locked.
        boolean readOnly = !readings.isEmpty() && !areReadingsEditable(flowsheet, date);
        Intent intent = AddFlowsheetReadingsActivity.createIntentWithReadings(fragment.getContext(), flowsheet, date,
                new HashMap<>(readings), readOnly);
        fragment.startActivityForResult(intent, REQUEST_CODE_ADD_READINGS);
    }

    //endregion

    //region Google Fit

    private static boolean isSyncing(GoogleFitJobScheduler scheduler, GoogleFitInfo googleFitInfo) {
        // Every part must hold for syncing: the info is present, linked and authorized, and the
        // scheduler belongs to the current account. Any missing part means not syncing.
        return googleFitInfo != null && googleFitInfo.getLinkInformation() != null
                && googleFitInfo.getLinkInformation().isLinked() && googleFitInfo.getLinkInformation().isAuthorized()
                && scheduler != null && scheduler.matchesCurrentAccount();
    }

    /**
     * The text of the Google Fit button of a flowsheet: managing the connection when this
     * device syncs for the patient, connecting otherwise.
     */
    static int getGoogleFitMessageId(GoogleFitJobScheduler scheduler, GoogleFitInfo googleFitInfo) {
        return isSyncing(scheduler, googleFitInfo) ? R.string.wp_google_fit_manage_connection : R.string.wp_google_fit_connect;
    }

    /**
     * When this device syncs for the patient and the flowsheet has Google Fit rows the sync does not
     * cover yet, asks whether to sync them too; the answer goes to the callback.
     */
    static void promptNewGoogleFitRows(Context context, GoogleFitJobScheduler scheduler, GoogleFitInfo googleFitInfo,
                                       HashMap<Integer, String> rowNames, final SyncPromptCallback callback) {
        // When nothing is prompted, the callback receives neither answer.
        if (!isSyncing(scheduler, googleFitInfo) || googleFitInfo.getRowIndexes() == null) {
            return;
        }
        int[] enabledRows = scheduler.getEnabledRows();
        int[] disabledRows = scheduler.getDisabledRows();
        List<String> newRowNames = new ArrayList<>();
        for (int rowType : googleFitInfo.getRowIndexes()) {
            // A row counts as new only when the scheduler lists it neither as enabled nor as
            // disabled. Rows already disabled are not offered again.
            if (!contains(enabledRows, rowType) && !contains(disabledRows, rowType)) {
                String name = rowNames == null ? null : rowNames.get(rowType);
                // Rows with no name are left out. If every new row is nameless, no dialog is
                // shown.
                if (!StringUtils.isBlank(name)) {
                    newRowNames.add(name);
                }
            }
        }
        if (newRowNames.isEmpty()) {
            return;
        }
        // New rows named "Steps" and "Weight" appear in the message as "Steps, Weight".
        String message = context.getString(R.string.wp_google_fit_new_rows_message, StringUtilities.join(newRowNames, ", "));
        DialogHelper.createConfirmDialogText(context, context.getString(R.string.wp_google_fit_new_rows_title), message,
                context.getString(R.string.wp_google_fit_new_rows_positive_button),
                context.getString(R.string.wp_google_fit_new_rows_negative_button), new DialogHelper.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        callback.onAccepted();
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        callback.onDeclined();
                    }

                    // Dismissing the dialog without choosing calls neither callback method.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
    }

    private static boolean contains(int[] rows, int row) {
        // A null array counts as empty.
        if (rows == null) {
            return false;
        }
        for (int value : rows) {
            if (value == row) {
                return true;
            }
        }
        return false;
    }

    //endregion
}
