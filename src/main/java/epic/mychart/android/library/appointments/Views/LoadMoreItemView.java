/*
 * Shows a tappable, full-width, centered "load more" label and sends taps to an
 * OfferActionViewModel once one is set. The label is built in code with equal padding on all sides
 * and tinted with the theme color when a theme exists. The click listener sits on the whole frame
 * and reads the view model field at tap time, so setting the model later still takes effect.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.OfferActionViewModel;

/**
 * A <code>FrameLayout</code> for a tappable cell that indicates more items are available to load.
 */
public class LoadMoreItemView extends FrameLayout implements AppointmentItemView {
    /**
     * Null until setViewModel receives an OfferActionViewModel; other types leave the previous
     * value.
     */
    private OfferActionViewModel viewModel;

    @Keep
    public LoadMoreItemView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // The label is built in code rather than inflated from a layout.
        TextView labelView = new TextView(getContext());
        labelView.setText(getContext().getString(R.string.wp_generic_load_more_message));
        labelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        labelView.setTextAlignment(TEXT_ALIGNMENT_CENTER);

        // The dimension resource is rounded to whole pixels and used for all four sides.
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        labelView.setPadding(padding, padding, padding, padding);

        addView(labelView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The listener is on this frame, so a tap anywhere in the cell counts, not only on the
        // text.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a view model is set are ignored.
                if (viewModel == null) {
                    return;
                }
                viewModel.notifyAction();
            }
        });

        // Without a theme, the label keeps the TextView default color.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            labelView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    @Override
    public void setViewModel(DetailItemViewModel viewModel) {
        // A non-matching view model is ignored rather than clearing the stored one.
        if (!(viewModel instanceof OfferActionViewModel)) {
            return;
        }

        this.viewModel = (OfferActionViewModel) viewModel;
    }

    /**
     * Every constructor calls initView, so the label and click listener always exist.
     */
    public LoadMoreItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadMoreItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

}
