package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;
import epic.mychart.android.library.appointments.ViewModels.VisitModeViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

/**
 * View for showing the mode of a telehealth appointment as a label with an optional icon.
 */
public class TelehealthVisitModeBannerView extends FrameLayout implements AppointmentInfoBinding
{
    /**
     * The label that shows the visit mode
     */
    private TextView label;

    /**
     * Default constructor.
     *
     * @param context  The context used for creating the TelehealthVisitModeBannerView
     */
    @Keep
    public TelehealthVisitModeBannerView(@NonNull Context context) {
        super(context);
        initViews();
    }

    /**
     * Constructor taking an attribute set.
     *
     * @param context  The context used for creating the TelehealthVisitModeBannerView
     * @param attrs  The attribute set used.
     */
    public TelehealthVisitModeBannerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Constructor taking an attribute set and a default style attribute.
     *
     * @param context  The context used for creating the TelehealthVisitModeBannerView
     * @param attrs  The attribute set used.
     * @param defStyleAttr  The default style attributes used.
     */
    public TelehealthVisitModeBannerView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflates the layout and applies the theme's tint color as background.
     */
    private void initViews()
    {
        // Inflated without a parent and then added with explicit params: full width, height
        // wrapping the content.
        View rootView = inflate(getContext(), R.layout.wp_future_appointment_video_indicator_view, null);

        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        label = rootView.findViewById(R.id.wp_video_visit_indicator_label);

        IPETheme theme = ContextProvider.getTheme();

        if (theme != null)
        {
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    /**
     * Sets up the view when given a base view model. First, casts the base view model to a VisitModeViewModel.
     *
     * @param baseViewModel  The base view model.
     */
    @Override
    public void setViewModel(@Nullable AppointmentActionHandler baseViewModel)
    {
        if (!(baseViewModel instanceof VisitModeViewModel))
        {
            return;
        }

        VisitModeViewModel viewModel = (VisitModeViewModel)baseViewModel;
        // Stops observers from a previous ViewModel before binding the text and icon of the new
        // one.
        PEBindingManager.unregisterObserver(this);
        viewModel.text.bind(this, new IPEChangeEventListener<TelehealthVisitModeBannerView, DisplayText>()
        {
            @Override
            public void onChange(TelehealthVisitModeBannerView view, DisplayText oldVal, DisplayText displayText)
            {
                if (view.getContext() == null)
                {
                    return;
                }

                String text = null;

                if (displayText != null)
                {
                    text = displayText.getString(view.getContext());
                }

                view.label.setText(text);
            }
        });

        viewModel.iconResId.bind(this, new IPEChangeEventListener<TelehealthVisitModeBannerView, Integer>()
        {
            @Override
            public void onChange(TelehealthVisitModeBannerView view, Integer oldVal, Integer iconResId)
            {
                if (view.getContext() == null)
                {
                    return;
                }

                Drawable icon = null;

                // A resource id of 0 means no icon, so the drawable is cleared. A null Integer
                // would fail the unboxing here.
                if (iconResId != 0)
                {
                    // Get the resource of the drawable
                    Resources resource = view.getContext().getResources();
                    icon = resource.getDrawable(iconResId);

                    //Size of the drawable in pixels.
                    int width = 90;
                    // The bounds are raw pixels, not dp, so the icon is 90 x 90 px at every screen
                    // density. setCompoundDrawablesRelative needs bounds to be set, or nothing is
                    // drawn.
                    int height = 90;

                    // Set the bounds of the drawable
                    icon.setBounds(0, 0, width, height);

                    // Tinted white so it stays visible against the themed tint background set in
                    // initViews.
                    icon.setTint(getResources().getColor(R.color.wp_White));
                }

                view.label.setCompoundDrawablesRelative(icon,null,null,null);
            }
        });
    }
}
