/*
 * Shows one visit's date, time, provider, department and arrival location in a feed item, and
 * hides each row whose text is blank. setVisitDetails binds the child views on first use and
 * passes the date parts to the nested StackedDateView. It then fills or hides each row. The other
 * public setters use those same bound views, so setVisitDetails has to run before them. The time
 * color captured at binding is restored on every setVisitDetails call, which undoes any earlier
 * setTimeTextColor.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.VisitDisplayDetails;

public class FeedVisitDetailsControl extends LinearLayout {

    private TextView timeView;
    private StackedDateView dateStack;
    private LinearLayout timeContainer;
    private TextView departmentNameView;
    private TextView providerNameView;
    private TextView arrivalLocationView;
    private LinearLayout providerContainer;
    private LinearLayout departmentContainer;
    /**
     * Time text color as inflated from the layout. It is captured once in bindViews so each
     * setVisitDetails can restore it.
     */
    private int timeTextColor;

    public FeedVisitDetailsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedVisitDetailsControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up child views by id lazily rather than in the constructors, because children inflated
     * from XML are not yet added while the constructor runs.
     */
    private void bindViews() {
        departmentNameView = findViewById(R.id.wp_department_name);
        arrivalLocationView = findViewById(R.id.wp_department_subtext);
        providerNameView = findViewById(R.id.wp_provider_name);
        timeView = findViewById(R.id.wp_starts_at);
        timeTextColor = timeView.getCurrentTextColor();
        providerContainer = findViewById(R.id.wp_provider_container);
        departmentContainer = findViewById(R.id.wp_department_container);
        timeContainer = findViewById(R.id.wp_starts_at_container);
        dateStack = findViewById(R.id.wp_date_stack);
    }

    /**
     * Sets the item making this view
     * @param itemContent represent the item
     */
    public void setVisitDetails(VisitDisplayDetails itemContent) {
        // departmentNameView doubles as the bound flag: null means bindViews has not run yet.
        if (departmentNameView == null) {
            bindViews();
        }

        if (itemContent != null) {
            // Dates within a year of now show the weekday in the stack; dates a year or more away
            // show the year instead.
            dateStack.setVisitDetails(itemContent);

            // re-apply the branded and original text colors
            dateStack.setTextColor(
                    ContextProvider.getInstance().getOrganizationContext()
                    .getOrganization().getTheme()
                    .getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR)
            );
            // Both colors are reset here, so a color set earlier through
            // setVerticalDateStackTextColor or setTimeTextColor does not carry over to the next
            // item.
            setTimeTextColor(timeTextColor);

            // Time
            if (StringUtils.isBlank(itemContent.getTimeDisplayText())) {
                timeContainer.setVisibility(GONE);
            } else {
                timeContainer.setVisibility(VISIBLE);
                timeView.setText(itemContent.getTimeDisplayText());
            }

            // Provider
            if (StringUtils.isBlank(itemContent.getProviderDisplayText())) {
                providerContainer.setVisibility(GONE);
            } else {
                providerContainer.setVisibility(VISIBLE);
                providerNameView.setText(itemContent.getProviderDisplayText());
            }

            // Department
            if (StringUtils.isBlank(itemContent.getDepartmentDisplayText())) {
                departmentContainer.setVisibility(GONE);
            } else {
                departmentContainer.setVisibility(VISIBLE);
                departmentNameView.setText(itemContent.getDepartmentDisplayText());
            }

            // arrival location
            if (StringUtils.isBlank(itemContent.getArrivalLocationDisplayText())) {
                // Arrival location has no container of its own, so the text view itself is hidden
                // or shown.
                arrivalLocationView.setVisibility(GONE);
            } else {
                arrivalLocationView.setVisibility(VISIBLE);
                arrivalLocationView.setText(itemContent.getArrivalLocationDisplayText());
            }
        } else {
            // Null input blanks the date stack and hides all four rows, so no text from the
            // previous item stays visible.
            dateStack.clearText();
            timeContainer.setVisibility(GONE);
            providerContainer.setVisibility(GONE);
            departmentContainer.setVisibility(GONE);
            arrivalLocationView.setVisibility(GONE);
        }
    }

    /**
     * Redraws only the date stack with forceFullDate true, so the year replaces the weekday
     * whatever the date. Needs the views bound by a prior setVisitDetails.
     */
    public void setDateStackDetails(VisitDisplayDetails details) {
        dateStack.setVisitDetailsWithFlag(details, true);
    }

    /**
     * Needs timeView bound by a prior setVisitDetails. The next setVisitDetails replaces this
     * color with the captured one.
     */
    public void setTimeTextColor(int color) {
        timeView.setTextColor(color);
    }

    public void setVerticalDateStackTextColor(int color) {
        dateStack.setTextColor(color);
    }
}
