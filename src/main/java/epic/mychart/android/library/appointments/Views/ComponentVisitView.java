/*
 * Renders one component visit: a title, time and duration labels, an icon that opens the location,
 * a calendar button, provider and department details, and a details area the user can expand or
 * collapse. setViewModel binds each observable of a VisitItemViewModel to the matching child view.
 * The details toggle drives collapseDetails and expandDetails, which change the container's height
 * and keep detailsExpanded and the button text in step. Accessibility state overrides this: while
 * the system accessibility service is enabled, the details are kept open and the toggle is hidden.
 * The view listens for accessibility changes only while attached to a window.
 */
package epic.mychart.android.library.appointments.Views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentDetailsViewModel2;
import epic.mychart.android.library.appointments.ViewModels.VisitItemViewModel;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * View that displays a single component visit
 */
public class ComponentVisitView extends LinearLayout implements AccessibilityManager.AccessibilityStateChangeListener {
    /**
     * Current model. It is null until setViewModel runs, so click handlers and visibility helpers
     * check it before use.
     */
    private VisitItemViewModel viewModel;

    private LinearLayout contentContainer;
    private TextView visitTitleLabel;
    private TextView primaryTimeLabel;
    private TextView secondaryTimeLabel;
    private TextView durationLabel;
    private ImageView earlyArrivalImageView;
    private LinearLayout detailsContainer;
    private LinearLayout toggleDetailsButtonContainer;
    private TextView toggleDetailsButton;
    private VerticalIconTextButton calendarButton;
    private epic.mychart.android.library.appointments.Views.ProviderDepartmentView providerDepartmentView;

    /**
     * Starts true because the details container begins fully shown. It changes only when a
     * collapse or expand finishes, so during an animation it still reports the old state.
     */
    private boolean detailsExpanded = true;

    @Keep
    public ComponentVisitView(Context context) {
        super(context);
        initView();
    }

    public ComponentVisitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ComponentVisitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Gets the AccessibilityManager, or null if it is not available.
     */
    private AccessibilityManager getAccessibilityManager() {
        Object service = getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (service instanceof AccessibilityManager) {
            return (AccessibilityManager) service;
        }

        return null;
    }

    /**
     * Measures the details container's natural height at the current width, so an expand animation
     * knows its end value. The width spec is the content container's width minus its horizontal
     * padding, resolved against the child's own width param. For example, a 400 px container with
     * 16 px padding on each side and a MATCH_PARENT child gives an exact 368 px width. Height is
     * left unspecified, so the result is the full content height regardless of the current height
     * param, even when that param is zero.
     */
    private int getExpandedHeightDetailsContainer() {
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(contentContainer.getWidth(), MeasureSpec.EXACTLY);

        // Guards the getLayoutParams().width read below, and the height writes made by the
        // animations, against missing params.
        if (detailsContainer.getLayoutParams() == null) {
            detailsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        widthMeasureSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec,
                contentContainer.getPaddingLeft() + contentContainer.getPaddingRight(), detailsContainer.getLayoutParams().width);
        detailsContainer.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        return detailsContainer.getMeasuredHeight();
    }

    private void initView() {
        LinearLayout.inflate(getContext(), R.layout.wp_component_visit_view, this);

        contentContainer = findViewById(R.id.wp_content_container_parent);
        visitTitleLabel = findViewById(R.id.wp_visit_title_label);
        primaryTimeLabel = findViewById(R.id.wp_primary_time_label);
        secondaryTimeLabel = findViewById(R.id.wp_secondary_time_label);
        durationLabel = findViewById(R.id.wp_duration_label);
        earlyArrivalImageView = findViewById(R.id.wp_early_arrival_reason_button_image_view);
        detailsContainer = findViewById(R.id.wp_details_container);
        toggleDetailsButtonContainer = findViewById(R.id.wp_toggle_details_button_container);
        toggleDetailsButton = findViewById(R.id.wp_toggle_details_button);
        calendarButton = findViewById(R.id.wp_calendar_button);
        providerDepartmentView = findViewById(R.id.wp_provider_department_view);

        // Tints the location icon. When a theme is available, the toggle text also takes the
        // theme's tint colour; without a theme, the layout's colour stays.
        UiUtil.tintDrawableWithTheme(getContext(), earlyArrivalImageView.getDrawable());
        IPETheme iPETheme = ContextProvider.getTheme();
        if (iPETheme != null) {
            toggleDetailsButton.setTextColor(iPETheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        // Eliminate padding
        providerDepartmentView.clearCardElevation();
        providerDepartmentView.removePadding();

        // The click handlers are set once here but act on whatever model is current, and they do
        // nothing before setViewModel has run.
        earlyArrivalImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewModel != null){
                    viewModel.openLocation(getContext());
                }
            }
        });

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewModel != null) {
                    viewModel.select();
                }
            }
        });

        // Toggles between the two states using detailsExpanded, always with animation. With
        // accessibility on, the toggle is hidden, and either path leaves the details open.
        toggleDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (detailsExpanded) {
                    collapseDetails(true);
                } else {
                    expandDetails(true);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on the system accessibility manager while attached so details are forced
        // open whenever accessibility turns on.
        AccessibilityManager accessibilityManager = getAccessibilityManager();
        if (accessibilityManager != null) {
            accessibilityManager.addAccessibilityStateChangeListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the superclass detach, so the system manager stops calling back into
        // a view leaving the window. Attach and detach keep the registration paired.
        AccessibilityManager accessibilityManager = getAccessibilityManager();
        if (accessibilityManager != null) {
            accessibilityManager.removeAccessibilityStateChangeListener(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Whether accessibility is enabled.
     */
    private boolean isAccessibilityEnabled() {
        AccessibilityManager accessibilityManager = getAccessibilityManager();
        if (accessibilityManager == null) {
            return false;
        } else {
            return accessibilityManager.isEnabled();
        }
    }

    /**
     * Shows the toggle only when hasDetails holds true; null and false both hide it. Only the
     * toggle is affected, not the details container.
     */
    private void updateDetailsVisibility() {
        if (viewModel != null && viewModel.hasDetails.getValue() != null && viewModel.hasDetails.getValue()) {
            toggleDetailsButtonContainer.setVisibility(VISIBLE);
        } else {
            toggleDetailsButtonContainer.setVisibility(GONE);
        }
    }

    /**
     * Used when accessibility is on. The details are forced open without animation and the toggle
     * is removed, leaving no control that could collapse them.
     */
    private void hideDetails() {
        expandDetails(false);
        toggleDetailsButtonContainer.setVisibility(GONE);
    }

    @Override
    public void onAccessibilityStateChanged(boolean b) {
        if (b) {
            hideDetails();
        } else {
            updateDetailsVisibility();
        }
    }

    /**
     * Collapses the details to zero height; under accessibility it expands them instead and
     * returns. Animated collapses run for 250 ms from the current height down to 0 and set
     * detailsExpanded and the button text only on the final frame. The immediate path does all
     * three at once. In both paths the container keeps its visibility and is hidden by its zero
     * height alone.
     */
    public void collapseDetails(boolean animated) {
        if (isAccessibilityEnabled()){
            expandDetails(false);
            return;
        } else if (animated) {
            ValueAnimator animator = ValueAnimator.ofInt(detailsContainer.getHeight(), 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int value = (int) valueAnimator.getAnimatedValue();
                    detailsContainer.getLayoutParams().height = value;
                    detailsContainer.requestLayout();

                    if (value == 0) {
                        detailsExpanded = false;
                        toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_more_details));
                    }
                }
            });
            animator.setDuration(250L);
            animator.start();
        } else {
            detailsContainer.getLayoutParams().height = 0;
            detailsContainer.requestLayout();
            detailsExpanded = false;
            toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_more_details));
        }
    }

    /**
     * Opens the details, and under accessibility the animation is always skipped. The animated
     * path measures the target height first, then grows the height param from 0 over 250 ms,
     * making the container visible on each frame.
     */
    public void expandDetails(boolean animated) {
        // if accesibility is enabled, always set this to false
        if (isAccessibilityEnabled()) {
            animated = false;
        }

        if (animated) {
            final int height = getExpandedHeightDetailsContainer();
            ValueAnimator animator = ValueAnimator.ofInt(0, height);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int value = (int) valueAnimator.getAnimatedValue();
                    detailsContainer.getLayoutParams().height = value;
                    detailsContainer.setVisibility(VISIBLE);
                    detailsContainer.requestLayout();

                    // On the final frame the height param switches back to WRAP_CONTENT, so later
                    // content changes can resize the container instead of it staying fixed at the
                    // measured height. If the measured height was 0, every frame matches.
                    if (value == height) {
                        detailsExpanded = true;
                        toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_hide_details));
                        detailsContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
            });
            animator.setDuration(250L);
            animator.start();
        } else {
            // The immediate path is the only one that checks hasDetails: the container is made
            // visible only when hasDetails is exactly TRUE. detailsExpanded and the label are set
            // regardless, so a later true hasDetails shows the container.
            detailsContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (viewModel != null && Boolean.TRUE.equals(viewModel.hasDetails.getValue())) {
                detailsContainer.setVisibility(VISIBLE);
            }
            detailsContainer.requestLayout();
            detailsExpanded = true;
            toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_hide_details));
        }
    }

    /**
     * Stores the model and binds each of its observables to one child; it must run before the
     * click handlers or details helpers can act. The final step applies the current accessibility
     * state, either forcing the details open or setting the toggle from hasDetails.
     */
    public void setViewModel(VisitItemViewModel viewModel) {
        this.viewModel = viewModel;

        PEBindingManager.unregisterObserver(this);
        viewModel.title.bind(this, new IPEChangeEventListener<ComponentVisitView, DisplayText>() {
            @Override
            public void onChange(ComponentVisitView visitView, DisplayText oldValue, DisplayText newValue) {
                // Text properties are resolved with the view's context. A null value is passed on
                // as null text, leaving setTextOrHide to decide the label's state.
                SessionUtil.setTextOrHide(visitView.visitTitleLabel, newValue == null ? null : newValue.getString(visitView.getContext()));
            }
        });
        viewModel.subtitle.bind(this, new IPEChangeEventListener<ComponentVisitView, DisplayText>() {
            @Override
            public void onChange(ComponentVisitView visitView, DisplayText oldValue, DisplayText newValue) {
                SessionUtil.setTextOrHide(visitView.primaryTimeLabel, newValue == null ? null : newValue.getString(visitView.getContext()));
            }
        });
        viewModel.accessibilityLabel.bind(this, new IPEChangeEventListener<ComponentVisitView, DisplayText>() {
            @Override
            public void onChange(ComponentVisitView visitView, DisplayText oldValue, DisplayText newValue) {
                // The accessibility label goes only into the primary time label's content
                // description, not its visible text.
                visitView.primaryTimeLabel.setContentDescription(newValue == null ? null : newValue.getString(visitView.getContext()));
            }
        });
        viewModel.detailText.bind(this, new IPEChangeEventListener<ComponentVisitView, DisplayText>() {
            @Override
            public void onChange(ComponentVisitView visitView, DisplayText oldValue, DisplayText newValue) {
                SessionUtil.setTextOrHide(visitView.secondaryTimeLabel, newValue == null ? null : newValue.getString(visitView.getContext()));
            }
        });
        viewModel.footerText.bind(this, new IPEChangeEventListener<ComponentVisitView, DisplayText>() {
            @Override
            public void onChange(ComponentVisitView visitView, DisplayText oldValue, DisplayText newValue) {
                SessionUtil.setTextOrHide(visitView.durationLabel, newValue == null ? null : newValue.getString(visitView.getContext()));
            }
        });
        viewModel.detailsViewModel.bind(this, new IPEChangeEventListener<ComponentVisitView, AppointmentDetailsViewModel2>() {
            @Override
            public void onChange(ComponentVisitView visitView, AppointmentDetailsViewModel2 oldValue, AppointmentDetailsViewModel2 newValue) {
                // A null details model leaves the provider view showing whatever it last had.
                if (newValue != null) {
                    visitView.providerDepartmentView.setViewModel(newValue);
                }
            }
        });
        viewModel.hasLocation.bind(this, new IPEChangeEventListener<ComponentVisitView, Boolean>() {
            @Override
            public void onChange(ComponentVisitView visitView, Boolean oldValue, Boolean newValue) {
                // A null hasLocation counts as false and hides the location icon.
                boolean hasLocation = newValue == null ? false : newValue;
                visitView.earlyArrivalImageView.setVisibility(!hasLocation ? GONE : VISIBLE);
            }
        });
        viewModel.hasDetails.bind(this, new IPEChangeEventListener<ComponentVisitView, Boolean>() {
            @Override
            public void onChange(ComponentVisitView visitView, Boolean oldValue, Boolean newValue) {
                // When there are details, the toggle stays hidden under accessibility and the
                // container follows detailsExpanded. When there are none, both the toggle and the
                // container are hidden, whatever the expanded state.
                if (newValue == null || !newValue) {
                    visitView.toggleDetailsButtonContainer.setVisibility(GONE);
                    visitView.detailsContainer.setVisibility(GONE);
                } else {
                    visitView.toggleDetailsButtonContainer.setVisibility(isAccessibilityEnabled() ? GONE : VISIBLE);
                    visitView.detailsContainer.setVisibility(visitView.detailsExpanded ? VISIBLE : GONE);
                }
            }
        });
        viewModel.calendarAction.bind(this, new IPEChangeEventListener<ComponentVisitView, ListItemIcon>() {
            @Override
            public void onChange(ComponentVisitView visitView, ListItemIcon oldValue, ListItemIcon newValue) {
                // A null action hides the calendar button; otherwise the icon model is handed to
                // it.
                if (newValue == null) {
                    visitView.calendarButton.setVisibility(GONE);
                } else {
                    visitView.calendarButton.setVisibility(VISIBLE);
                    visitView.calendarButton.setViewModel(newValue);
                }
            }
        });

        if (isAccessibilityEnabled()) {
            hideDetails();
        } else {
            updateDetailsVisibility();
        }
    }
}
