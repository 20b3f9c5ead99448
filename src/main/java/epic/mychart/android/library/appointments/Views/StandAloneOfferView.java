/*
 * Displays one wait-list offer: a prompt line with the offer date, a block describing the offered
 * appointment, and accept and decline buttons. initViews inflates the layout once, wires both
 * buttons to forward clicks to whichever WaitListEntryViewModel is current, and tints the prompt
 * with the theme's warning background. setViewModel stores the ViewModel, fills the prompt and the
 * info block, and then builds spoken descriptions from the values the info view now holds.
 * Accessibility text can therefore be built only after the info view has been populated.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.WaitListEntryViewModel;
import epic.mychart.android.library.appointments.ViewModels.WaitListOfferTextsModel;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A View showing a Fast Pass offer with buttons to accept or decline it.
 */
public class StandAloneOfferView extends FrameLayout implements AppointmentItemView
{
    /*
     * The view model that supplies data to be displayed by this class.
     */
    private WaitListEntryViewModel viewModel;

    /**
     * Shows the long-form offer date; it gets the theme's warning background color when a theme is
     * available.
     */
    private TextView promptLabel;

    /**
     * Details of the offered appointment; setupAccessibility reads its text back to build the
     * spoken descriptions, while its own descendants are hidden from accessibility.
     */
    private WaitListAppointmentInfoView offerInfoView;

    private Button acceptButton;

    private Button declineButton;

    @Keep
    public StandAloneOfferView(@NonNull Context context)
    {
        super(context);

        initViews();
    }

    public StandAloneOfferView(@NonNull Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    public StandAloneOfferView(@NonNull Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViews();
    }

    private void initViews()
    {
        // The layout is inflated with a null parent and then added explicitly, so it becomes this
        // FrameLayout's only child, which setupAccessibility later reaches through getChildAt(0).
        View rootView = inflate(getContext(), R.layout.wp_standalone_offer_view, null);

        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        promptLabel = rootView.findViewById(R.id.wp_wait_list_offer_prompt_label);
        offerInfoView = rootView.findViewById(R.id.wp_offered_appointment_info_view);
        acceptButton = rootView.findViewById(R.id.wp_accept_offer_text_view_button);
        declineButton = rootView.findViewById(R.id.wp_decline_offer_text_view_button);

        // The root becomes the focus that carries the combined description, and the info view's
        // children are hidden so a screen reader does not read the same details twice.
        rootView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        offerInfoView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        acceptButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The field is read at click time, so a tap acts on the most recently set
                // ViewModel, and a tap before any matching setViewModel call does nothing.
                if (viewModel == null)
                {
                    return;
                }

                viewModel.onAcceptClicked();
            }
        });

        declineButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (viewModel == null)
                {
                    return;
                }

                viewModel.onDeclineClicked();
            }
        });

        // When no theme is available, the prompt keeps the background from the layout.
        IPETheme theme = ContextProvider.getTheme();

        if (theme != null)
        {
            promptLabel.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }
    }

    /**
     * Values come from offerInfoView rather than from the ViewModel, so this must run after
     * setViewModel has filled the info view. If that view was hidden because the item was null,
     * this reads whatever it last held.
     */
    private void setupAccessibility(@NonNull String offerDateLong)
    {
        StringBuilder builder = new StringBuilder();

        // Month and day texts are joined with no separator into one argument, and the same
        // combined date is passed to all three descriptions.
        builder.append(getContext().getString(R.string.wp_appointment_acc_fast_pass_new_offer,
                                              offerInfoView.getVisitName(),
                                              offerInfoView.getDateView().getMonthText() + offerInfoView.getDateView().getDayText(),
                                              offerInfoView.getTime(),
                                              offerInfoView.getProviderName(),
                                              offerInfoView.getDepartmentName(),
                                              offerInfoView.getDepartmentAddress()));
        // The offer date is appended directly after the formatted sentence, with no space or
        // punctuation added.
        builder.append(offerDateLong);

        // Sets the description on the inflated rootView, the only child added in initViews.
        getChildAt(0).setContentDescription(builder);

        declineButton.setContentDescription(getContext().getString(R.string.wp_appointment_acc_standalone_fast_pass_offer_decline_button,
                                                                   offerInfoView.getDateView().getMonthText() + offerInfoView.getDateView().getDayText(),
                                                                   offerInfoView.getTime(),
                                                                   offerInfoView.getProviderName(),
                                                                   offerInfoView.getDepartmentName(),
                                                                   offerInfoView.getDepartmentAddress()));
        acceptButton.setContentDescription(getContext().getString(R.string.wp_appointment_acc_shared_fast_pass_offer_accept_button,
                                                                  offerInfoView.getDateView().getMonthText() + offerInfoView.getDateView().getDayText(),
                                                                  offerInfoView.getTime(),
                                                                  offerInfoView.getProviderName(),
                                                                  offerInfoView.getDepartmentName(),
                                                                  offerInfoView.getDepartmentAddress()));
    }

    @Override
    public void setViewModel(DetailItemViewModel detailItemViewModel)
    {
        // Non-matching types, including null, keep the previous ViewModel and leave the displayed
        // content unchanged.
        if (!(detailItemViewModel instanceof WaitListEntryViewModel))
        {
            return;
        }

        WaitListEntryViewModel viewModel = (WaitListEntryViewModel)detailItemViewModel;
        this.viewModel = viewModel;

        // Two date formats are used: formatOfferDateLong fills the visible prompt, while
        // formatOfferDate feeds the accessibility description at the end of the method.
        CharSequence formatDate = viewModel.formatOfferDateLong(getContext());
        SessionUtil.setTextAndVisibility(promptLabel, formatDate);

        WaitListOfferTextsModel offerTextsModel = viewModel.getAppointmentItem();

        // Without an appointment item the info block is hidden, so details from an earlier offer
        // are not shown.
        if (offerTextsModel == null)
        {
            offerInfoView.setVisibility(GONE);
        }
        else
        {
            offerInfoView.setVisibility(VISIBLE);
            offerInfoView.setViewModel(offerTextsModel);
        }

        // This runs last so that offerInfoView already reflects this ViewModel when its text is
        // read back.
        setupAccessibility(viewModel.formatOfferDate(getContext()));
    }
}
