/*
 * Shows one message from a message view model in a centered, padded label with a white background,
 * built in code.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.MessageItemViewModel;

/**
 * Displays a string message in a minimal way.
 */
public class GenericMessageItemView extends FrameLayout implements AppointmentItemView {
    private TextView messageLabel;

    private void init() {
        // The label is created here rather than inflated, with full width, wrap-content height,
        // centered text and the secondary subhead text style.
        messageLabel = new TextView(getContext());
        ViewGroup.LayoutParams labelParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageLabel.setLayoutParams(labelParams);
        messageLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        messageLabel.setBackgroundColor(Color.WHITE);
        messageLabel.setTextAppearance(getContext(), R.style.WP_Text_Subhead_Secondary);
        // The general padding dimension, rounded to whole pixels, is applied on all four sides.
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        messageLabel.setPadding(padding,padding,padding,padding);
        addView(messageLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Keep
    public GenericMessageItemView(Context context) {
        super(context);
        init();
    }

    @Override
    public void setViewModel(final DetailItemViewModel viewModel) {
        // Any other model type returns early and leaves the previous message on screen.
        if (!(viewModel instanceof MessageItemViewModel)) return;

        MessageItemViewModel messageViewModel = (MessageItemViewModel)viewModel;

        // The text is read once per call, and no observer is attached, so later model changes show
        // only after another setViewModel call.
        messageLabel.setText(messageViewModel.getText(getContext()));
    }

    public GenericMessageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GenericMessageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
