/*
 * Shows the prompt text for an inactive offer, setting the label's background to the theme's
 * warning color when a theme is available. setViewModel accepts only an InactiveOfferViewModel and
 * passes its prompt text to SessionUtil.setTextOrHide.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.InactiveOfferViewModel;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A <code>FrameLayout</code> for offer items that are inactive
 */
public class InactiveOfferView extends FrameLayout implements AppointmentItemView {
    /**
     * Found inside the inflated layout and used both for theming and for the prompt text.
     */
    private TextView promptLabel;

    @Keep
    public InactiveOfferView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // Inflate with this as root returns this view, so the lookup on promptContainer searches
        // this view's children.
        View promptContainer = FrameLayout.inflate(getContext(), R.layout.wp_appointment_inactive_offer_view, this);
        promptLabel = promptContainer.findViewById(R.id.wp_inactive_offer_prompt_label);

        IPETheme theme = ContextProvider.getTheme();
        // Without a theme, the label keeps the background defined in its layout.
        if (theme != null) {
            promptLabel.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }
    }

    @Override
    public void setViewModel(DetailItemViewModel viewModel) {
        // Any other view model type leaves the label as it was.
        if(!(viewModel instanceof InactiveOfferViewModel)) {
            return;
        }

        InactiveOfferViewModel model = (InactiveOfferViewModel) viewModel;
        SessionUtil.setTextOrHide(promptLabel, model.getPromptText(getContext()));
    }

    /**
     * Every constructor calls initView, so the label exists before setViewModel runs.
     */
    public InactiveOfferView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public InactiveOfferView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }
}
