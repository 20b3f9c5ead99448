/*
 * Lays out an offered wait-list appointment: a header, a date view, and labels for time, visit
 * type, provider, department and address, all filled from a WaitListOfferTextsModel. initViews
 * inflates the layout into this LinearLayout, caches each child and colors the header with the
 * theme's tint when a theme exists. setViewModel writes each text through setTextOrHide. The
 * getters read back the text the labels hold at that moment, so they reflect the last model bound.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.WaitListOfferTextsModel;
import epic.mychart.android.library.itemlist.models.FormattedDate;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A view for displaying information about an offered wait list appointment.
 */
public class WaitListAppointmentInfoView extends LinearLayout {
    private TextView headerLabel;
    private DateView dateView;
    private TextView timeLabel;
    private TextView visitTypeLabel;
    private TextView providerLabel;
    private TextView departmentLabel;
    private TextView departmentAddressLabel;

    @Keep
    public WaitListAppointmentInfoView(Context context) {
        super(context);
        initViews();
    }

    public WaitListAppointmentInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WaitListAppointmentInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    private void initViews(){
        // Passing this as the root attaches the layout directly to this view.
        View layout = inflate(getContext(), R.layout.wp_wait_list_appointment_info_view, this);

        headerLabel = layout.findViewById(R.id.wp_offer_info_header);
        dateView = layout.findViewById(R.id.wp_offer_date_view);
        timeLabel = layout.findViewById(R.id.wp_offer_info_time_label);
        visitTypeLabel = layout.findViewById(R.id.wp_offer_info_visit_type_label);
        providerLabel = layout.findViewById(R.id.wp_offer_info_provider_label);
        departmentLabel = layout.findViewById(R.id.wp_offer_info_department_label);
        departmentAddressLabel = layout.findViewById(R.id.wp_offer_info_department_address_label);

        IPETheme theme = ContextProvider.getTheme();
        if(theme != null){
            headerLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    /**
     * Returns the DateView itself, so callers work on the same instance that setViewModel fills.
     */
    public DateView getDateView(){
        return dateView;
    }

    public String getDepartmentAddress(){
        // Returns the label's current text. Before setViewModel runs, this is whatever the
        // inflated layout holds.
        return departmentAddressLabel.getText().toString();
    }

    public String getDepartmentName(){
        return departmentLabel.getText().toString();
    }

    public String getProviderName(){
        return providerLabel.getText().toString();
    }

    public String getTime(){
        return timeLabel.getText().toString();
    }

    public String getVisitName(){
        return visitTypeLabel.getText().toString();
    }

    /**
     * The model must not be null, because its getters are called without a check.
     */
    public void setViewModel(WaitListOfferTextsModel viewModel){
        Context context = getContext();

        SessionUtil.setTextOrHide(headerLabel, viewModel.getTitle(context));

        FormattedDate date = viewModel.getDateText();
        // A missing date makes the DateView INVISIBLE, keeping its space, without resetting what
        // it showed before.
        if(date!=null) {
            dateView.setVisibility(VISIBLE);
            dateView.setViewModel(date);
        } else {
            dateView.setVisibility(INVISIBLE);
        }

        SessionUtil.setTextOrHide(timeLabel, viewModel.getTimeText(context));
        // visitTypeLabel is filled from getLocation, so getVisitName returns that location text.
        SessionUtil.setTextOrHide(visitTypeLabel, viewModel.getLocation(context));
        SessionUtil.setTextOrHide(providerLabel, viewModel.getProviderName(context));
        SessionUtil.setTextOrHide(departmentLabel, viewModel.getDepartmentName(context));
        SessionUtil.setTextOrHide(departmentAddressLabel, viewModel.getDepartmentAddress(context));
    }
}
