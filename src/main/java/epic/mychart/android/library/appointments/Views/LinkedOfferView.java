/*
 * Displays a wait-list offer linked to an already scheduled appointment: a prompt with the offer
 * date, two appointment info views for the offered and the scheduled appointment, and accept and
 * decline buttons that forward to a WaitListViewModel2. Both setViewModel overloads store the
 * model and call setViewModelInternal, which sets the prompt, rebinds the two info views and then
 * builds accessibility descriptions from their current contents. The inflated root is read by
 * accessibility as one node whose combined description replaces the hidden info views.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.WaitListOfferTextsModel;
import epic.mychart.android.library.appointments.ViewModels.WaitListViewModel2;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Implements both binding interfaces, each with its own setViewModel overload that accepts only a
 * WaitListViewModel2.
 */
public class LinkedOfferView extends FrameLayout implements AppointmentInfoBinding, AppointmentItemView {
    private TextView offerPromptLabel;

    private LinearLayout appointmentInfoLayout;

    private WaitListAppointmentInfoView scheduledAppointmentInfoView;
    private WaitListAppointmentInfoView offeredAppointmentInfoView;

    private Button acceptButton;
    private Button declineButton;

    /**
     * Null until a WaitListViewModel2 is set; both buttons ignore taps until then.
     */
    private WaitListViewModel2 offerViewModel = null;

    @Keep
    public LinkedOfferView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflated with a null root and added explicitly, so it becomes child 0, which
        // setupAccessibility later reads with getChildAt(0).
        View rootView = FrameLayout.inflate(getContext(), R.layout.wp_linked_offer_view, null);
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        appointmentInfoLayout = rootView.findViewById(R.id.wp_appointment_info_linear_layout);
        offerPromptLabel = rootView.findViewById(R.id.wp_wait_list_offer_prompt_label);
        scheduledAppointmentInfoView = rootView.findViewById(R.id.wp_scheduled_appointment_info_view);
        offeredAppointmentInfoView = rootView.findViewById(R.id.wp_offered_appointment_info_view);
        acceptButton = rootView.findViewById(R.id.wp_accept_offer_text_view_button);
        declineButton = rootView.findViewById(R.id.wp_decline_offer_text_view_button);

        // The root is one accessibility node, and both info views and their descendants are hidden
        // so only the combined description set in setupAccessibility is read.
        rootView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        scheduledAppointmentInfoView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        offeredAppointmentInfoView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before a view model is bound does nothing.
                if (offerViewModel == null) {
                    return;
                }
                offerViewModel.accept();
            }
        });

        declineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (offerViewModel == null) {
                    return;
                }
                offerViewModel.decline();
            }
        });

        // Only the on-screen order changes and the fields still refer to the same views; with
        // children A, B, C the order becomes B, C, A.
        if (!Session.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage)) {
            // Without the 2019 home page feature, the first appointment info view is moved to the end.
            View offerInfoView = appointmentInfoLayout.getChildAt(0);
            appointmentInfoLayout.removeViewAt(0);
            appointmentInfoLayout.addView(offerInfoView);
        }

        // Without a theme, the prompt keeps its layout background.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            offerPromptLabel.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }
    }

    /**
     * The prompt text is set once from the current value rather than bound; the two info views are
     * bound so they follow later changes.
     */
    private void setViewModelInternal(WaitListViewModel2 viewModel) {
        SessionUtil.setTextOrHide(offerPromptLabel, viewModel.getOfferDateSpanned(getContext()));
        // Clears this view's earlier registrations before new ones are added.
        PEBindingManager.unregisterObserver(this);
        viewModel.offerAppointmentState.bindTo(this, new IPEChangeEventListener<LinkedOfferView, WaitListOfferTextsModel>() {
            @Override
            public void onChange(LinkedOfferView view, WaitListOfferTextsModel oldModel, WaitListOfferTextsModel newModel) {
                // A null model hides the offered info view; the scheduled view follows the same
                // rule below.
                if (newModel == null) {
                    view.offeredAppointmentInfoView.setVisibility(GONE);
                } else {
                    view.offeredAppointmentInfoView.setVisibility(VISIBLE);
                    view.offeredAppointmentInfoView.setViewModel(newModel);
                }
            }

        });
        viewModel.autoAppointmentState.bindTo(this,new IPEChangeEventListener<LinkedOfferView, WaitListOfferTextsModel>() {
            @Override
            public void onChange(LinkedOfferView view, WaitListOfferTextsModel oldModel, WaitListOfferTextsModel newModel) {
                if (newModel == null) {
                    view.scheduledAppointmentInfoView.setVisibility(GONE);
                } else {
                    view.scheduledAppointmentInfoView.setVisibility(VISIBLE);
                    view.scheduledAppointmentInfoView.setViewModel(newModel);
                }
            }
        });
        // Runs after both bindings are registered and reads whatever the info views hold at that
        // point.
        setupAccessibility(viewModel.getOfferDateText(getContext()));
    }

    /**
     * Builds spoken text from the info views' getters, joining month text and day text with no
     * separator between them.
     */
    private void setupAccessibility(String offerExpirationDateToSpeak) {
        String offeredLabelToSpeak = getContext().getString(R.string.wp_appointment_acc_fast_pass_new_offer,
                offeredAppointmentInfoView.getVisitName(),
                offeredAppointmentInfoView.getDateView().getMonthText() + offeredAppointmentInfoView.getDateView().getDayText(),
                offeredAppointmentInfoView.getTime(),
                offeredAppointmentInfoView.getProviderName(),
                offeredAppointmentInfoView.getDepartmentName(),
                offeredAppointmentInfoView.getDepartmentAddress());

        String scheduledLabelToSpeak =  getContext().getString(R.string.wp_appointment_acc_linked_fast_pass_offer,
                scheduledAppointmentInfoView.getVisitName(),
                scheduledAppointmentInfoView.getDateView().getMonthText() + scheduledAppointmentInfoView.getDateView().getDayText(),
                scheduledAppointmentInfoView.getTime(),
                scheduledAppointmentInfoView.getProviderName(),
                scheduledAppointmentInfoView.getDepartmentName(),
                scheduledAppointmentInfoView.getDepartmentAddress());

       // The root's description is the offered text, then the scheduled text, then the expiration
       // date, concatenated directly.
       getChildAt(0).setContentDescription(offeredLabelToSpeak + scheduledLabelToSpeak + offerExpirationDateToSpeak);

       // Decline is described with the scheduled appointment's details and accept with the offered
       // appointment's details.
       declineButton
                .setContentDescription(getContext().getString(R.string.wp_appointment_acc_linked_fast_pass_offer_keep_button,
                        scheduledAppointmentInfoView.getDateView().getMonthText() + scheduledAppointmentInfoView.getDateView().getDayText(),
                        scheduledAppointmentInfoView.getTime(),
                        scheduledAppointmentInfoView.getProviderName(),
                        scheduledAppointmentInfoView.getDepartmentName(),
                        scheduledAppointmentInfoView.getDepartmentAddress()));

       acceptButton.setContentDescription(getContext().getString(R.string.wp_appointment_acc_shared_fast_pass_offer_accept_button,
               offeredAppointmentInfoView.getDateView().getMonthText() + offeredAppointmentInfoView.getDateView().getDayText(),
               offeredAppointmentInfoView.getTime(),
               offeredAppointmentInfoView.getProviderName(),
               offeredAppointmentInfoView.getDepartmentName(),
               offeredAppointmentInfoView.getDepartmentAddress()));
    }

    @Override
    public void setViewModel(DetailItemViewModel viewModel) {
        // Other view model types leave the stored model and bindings as they were.
        if (!(viewModel instanceof WaitListViewModel2)) {
            return;
        }

        offerViewModel = (WaitListViewModel2) viewModel;
        setViewModelInternal((WaitListViewModel2) viewModel);
    }

    public LinkedOfferView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LinkedOfferView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Same effect as the DetailItemViewModel overload, for callers using the
     * AppointmentInfoBinding interface.
     */
    @Override
    public void setViewModel(AppointmentActionHandler viewModel) {
        if (!(viewModel instanceof WaitListViewModel2)) {
            return;
        }
        offerViewModel = (WaitListViewModel2) viewModel;
        setViewModelInternal(offerViewModel);

    }

}
