/*
 * Shows a date as three text fields in month-day-year, day-month-year or year-month-day order. The
 * order is fixed once, at construction, by choosing which layout to inflate from the locale and
 * the medium date pattern. initViews inflates that layout into this view, keeps the three fields
 * and tints them with the theme's tint color when a theme exists. setViewModel fills the fields
 * from a FormattedDate, and the getters read the text back.
 */
package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.itemlist.models.FormattedDate;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * A view that displays a {@link FormattedDate}.
 */

public class DateView extends LinearLayout {

    //region Fields

    private TextView monthView;
    private TextView dayView;
    private TextView yearView;
    //endregion

    //region Constructors
    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    //endregion

    //region Initialization

    /**
     * Initializes the views
     */
    private void initViews() {
        // Inflating with this view as the root attaches the chosen layout directly, so the field
        // lookups below search that inflated content.
        View dateView = LinearLayout.inflate(getContext(), getDateOrder(), this);
        monthView = dateView.findViewById(R.id.wp_date_view_month);
        yearView = dateView.findViewById(R.id.wp_date_view_year);
        dayView = dateView.findViewById(R.id.wp_date_view_day);
        dayView.setVisibility(VISIBLE);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            int color = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            monthView.setTextColor(color);
            dayView.setTextColor(color);
            yearView.setTextColor(color);
        }
    }

    /**
     * Returns the layout id of the dateView that should be used.
     * @return the layout id of the dateView that should be used.
     */
    private int getDateOrder() {
        // Day-first locales skip the pattern check and always use the day-month-year layout.
        if (LocaleUtil.isDayFirstLocale()) {
            return R.layout.wp_general_card_date_dmy;
        }

        // Month-day-year is the fallback when the format is not a SimpleDateFormat, its pattern is
        // blank, or the pattern starts with anything other than d or y.
        int layout = R.layout.wp_general_card_date_mdy;
        DateFormat format = DateUtil.getDateFormat(DateUtil.DateFormatStringType.MEDIUM_DATE);
        if (format instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat) format).toPattern();
            if (!StringUtils.isBlank(pattern)) {
                // Only the first pattern letter decides, ignoring case. A pattern such as "y MMM
                // d" starts with y and picks year-month-day, while "MMM d, y" starts with m and
                // keeps the default.
                switch(pattern.substring(0, 1).toLowerCase()) {
                    case "d":
                        layout = R.layout.wp_general_card_date_dmy;
                        break;
                    case "y":
                        layout = R.layout.wp_general_card_date_ymd;
                        break;
                }
            }
        }
        return layout;
    }
    //endregion

    //region Getters and Setters

    /**
     * Returns the text of the day.
     */
    public String getDayText() {
        return dayView.getText().toString();
    }

    /**
     * Returns the text of the month.
     */
    public String getMonthText() {
        return monthView.getText().toString();
    }

    /**
     * Sets the view model for this view
     */
    public void setViewModel(FormattedDate vm) {
        // The month field shows the full date and has the month-day text as its content
        // description. The day field shows the time and the year field shows the short date.
        monthView.setText(vm.getFullDate());
        monthView.setContentDescription(vm.getMonthDay());
        dayView.setText(vm.getTime());
        yearView.setText(vm.getShortDate());
    }

    //endregion
}
