/*
 * Shows one visit-guide link row whose label text comes from a VisitGuideLinkViewModel. The click
 * listener is attached once in initViews and reads the viewModel field at click time. Taps before
 * a model is bound are ignored, and later taps notify the last bound model. The icon tint and the
 * warning background color are applied only when a theme exists.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitGuideLinkViewModel;

/**
 * A view that shows details about a visit guide link
 */
public class VisitGuideItemView extends FrameLayout implements AppointmentItemView {
    private VisitGuideLinkViewModel viewModel;

    private TextView label;

    @Keep
    public VisitGuideItemView(Context context) {
        super(context);
        initViews();
    }

    public VisitGuideItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VisitGuideItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Initializes all of the views.
     */
    private void initViews(){
        // Inflated without a root and added with default params. The cast requires the layout's
        // root element to be a LinearLayout.
        LinearLayout layout = (LinearLayout)inflate(getContext(), R.layout.wp_apt_pvg_list_cell, null);
        addView(layout);
        label = layout.findViewById(R.id.wp_visit_guide_view_main_label);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(viewModel == null){
                    return;
                }
                viewModel.notifyClicked();
            }
        });

        IPETheme theme = ContextProvider.getTheme();
        if(theme != null) {
            // The icon is tinted only inside the theme check, so without a theme both the icon and
            // the background keep their layout defaults.
            ImageView icon = layout.findViewById(R.id.wp_pvg_cell_icon);
            UiUtil.tintDrawableWithTheme(getContext(), icon.getDrawable());

            layout.setBackgroundColor(theme.getBrandedColor(getContext(),
                    IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }
    }

    @Override
    public void setViewModel(DetailItemViewModel viewModel) {
        // A model of another type is ignored, leaving the previous model and label text unchanged.
        if(!(viewModel instanceof VisitGuideLinkViewModel)){
            return;
        }

        this.viewModel = (VisitGuideLinkViewModel) viewModel;

        label.setText(this.viewModel.getLabel(getContext()));
    }
}
