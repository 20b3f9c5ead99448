/*
 * Marks a month boundary among flowsheet readings by extending FlowsheetReading with a fixed date,
 * which getSectionTitle turns into a heading; a null date gives an empty title.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;

/**
 * A section header among flowsheet readings, titled by month
 */
class FlowsheetReadingSectionHeader extends FlowsheetReading {

    private final Date sectionDate;

    public FlowsheetReadingSectionHeader(Date date) {
        super();
        sectionDate = date;
    }

    public String getSectionTitle(Context context) {
        if (sectionDate == null) {
            return "";
        }
        Date today = new Date();
        // The current month gets a fixed localized label, and any other month is formatted as
        // month and year.
        if (DateUtil.isSameMonth(sectionDate, today)) {
            return context.getString(R.string.wp_flowsheet_row_detail_this_month);
        } else {
            return DateUtil.formatDate(context, sectionDate, DateUtil.DateFormatType.MONTH_YEAR);
        }
    }
}
