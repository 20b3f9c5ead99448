/*
 * Base detail row that shows a title, a detail line and one accessory on the right: an action
 * button, a loading spinner or a done image. setViewModel binds the row to four observable values
 * of the view model. The state value picks the accessory, and the button value supplies the
 * button's content and can show or hide it while the state is DISPLAYING_BUTTON. Subclasses
 * override onActionClick to act on a tap, and currentAccessory records what is showing so that
 * repeated updates don't attach the button listener again.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.BaseAppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.FutureDetailItemViewModel;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;

/** Shows a title, detail, and button with activity while performing the button task */
public class FutureDetailItemView extends FrameLayout implements FutureDetailBinding{
    private TextView headerLabel;
    private TextView detailLabel;
    private VerticalIconTextButton actionButton;
    private ImageView actionCompleteImage;
    private ProgressBar loadingIndicator;
    private RelativeLayout accessoryContainer;
    /**
     * The visible accessory: the button, the spinner or the done image, or null when the container
     * is hidden.
     */
    private View currentAccessory;

    /**
     * Read by showButton and by the button observer to check whether a button exists and which
     * state is current.
     */
    private FutureDetailItemViewModel viewModel;

    private void initViews() {
        FutureDetailItemView.inflate(getContext(), R.layout.wp_future_appointment_detail_item_view, this);

        headerLabel = findViewById(R.id.wp_header_label);
        detailLabel = findViewById(R.id.wp_detail_label);

        actionCompleteImage = findViewById(R.id.wp_action_complete_image_view);
        actionButton = findViewById(R.id.wp_icon_text_button);

        loadingIndicator = findViewById(R.id.wp_loading_indicator);
        accessoryContainer = findViewById(R.id.wp_accessory_view_container);
    }

    /**
     * The button's listener is removed as well as hidden, so no tap handler stays attached once
     * the action is done.
     */
    private void showActionComplete() {
        accessoryContainer.setVisibility(VISIBLE);

        actionButton.setVisibility(GONE);
        actionButton.setOnClickListener(null);
        loadingIndicator.setVisibility(GONE);
        actionCompleteImage.setVisibility(VISIBLE);

        currentAccessory = actionCompleteImage;
    }

    private void showLoading() {
        accessoryContainer.setVisibility(VISIBLE);

        actionButton.setVisibility(GONE);
        actionButton.setOnClickListener(null);
        actionCompleteImage.setVisibility(GONE);
        loadingIndicator.setVisibility(VISIBLE);

        currentAccessory = loadingIndicator;
    }

    /**
     * Shows the button only when the model has a button value. With no model or a null button, the
     * whole accessory container is GONE and currentAccessory becomes null.
     */
    private void showButton() {
        boolean hasButton = false;
        if (viewModel != null) {
            hasButton = viewModel.getButton().getValue() != null;
        }

        accessoryContainer.setVisibility(hasButton ? VISIBLE : GONE);

        actionCompleteImage.setVisibility(GONE);
        loadingIndicator.setVisibility(GONE);

        if (hasButton) {
            actionButton.setVisibility(VISIBLE);
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClick();
                }
            });
            currentAccessory = actionButton;
        } else {
            actionButton.setVisibility(GONE);
            actionButton.setOnClickListener(null);
            currentAccessory = null;
        }
    }

    /**
     * Empty hook, run on each button tap; subclasses override it to start their action.
     */
    protected void onActionClick() {}

    @Keep
    public FutureDetailItemView(Context context) {
        super(context);
        initViews();
    }

    @Override
    public void setViewModel(BaseAppointmentViewModel viewModel) {
        // Other model types are ignored and leave the existing binding in place.
        if (viewModel instanceof FutureDetailItemViewModel) {
            setViewModel(((FutureDetailItemViewModel)viewModel));
        }
    }

    /**
     * Needs a non-null model, because its observables are read straight away. Earlier bindings on
     * this view are dropped first, so a reused row follows only the new model.
     */
    public void setViewModel(FutureDetailItemViewModel viewModel) {
        this.viewModel = viewModel;
        PEBindingManager.unregisterObserver(this);

        //Attach observers to update the view
        viewModel.getTitleText().bindTo(this, new IPEChangeEventListener<FutureDetailItemView, DisplayText>() {
            @Override
            public void onChange(FutureDetailItemView view, DisplayText oldValue, DisplayText newValue) {
                view.headerLabel.setText(newValue == null ? null : newValue.getString(view.getContext()));
            }
        });

        viewModel.getDetailText().bindTo(this, new IPEChangeEventListener<FutureDetailItemView, DisplayText>() {
            @Override
            public void onChange(FutureDetailItemView view, DisplayText oldValue, DisplayText newValue) {
                view.detailLabel.setText(newValue == null ? null : newValue.getString(getContext()));
            }
        });

        viewModel.getState().bindTo(this, new IPEChangeEventListener<FutureDetailItemView, FutureDetailItemViewModel.State>() {
            @Override
            public void onChange(FutureDetailItemView view, FutureDetailItemViewModel.State oldValue, FutureDetailItemViewModel.State newValue) {
                // A null state is shown as loading.
                if (newValue == null) {
                    view.showLoading();
                    return;
                }
                // Any state not listed here leaves the accessory as it is.
                switch (newValue) {
                    case DISPLAYING_BUTTON:
                        view.showButton();
                        break;
                    case LOADING:
                        view.showLoading();
                        break;
                    case ACTION_COMPLETE:
                        view.showActionComplete();
                        break;
                }
            }
        });

        viewModel.getButton().bindTo(this, new IPEChangeEventListener<FutureDetailItemView, ListItemIcon>() {
            @Override
            public void onChange(FutureDetailItemView view, ListItemIcon oldValue, ListItemIcon newValue) {
                // The button's content is updated even while it is hidden, so it is current when
                // the state later turns to DISPLAYING_BUTTON and showButton runs.
                view.actionButton.setViewModel(newValue);

                //Don't update the view if we aren't displaying the button
                if (view.viewModel == null || view.viewModel.getState().getValue() != FutureDetailItemViewModel.State.DISPLAYING_BUTTON) {
                    // In any other state the state observer owns the accessory, so only the
                    // content above is updated.
                    return;
                }

                if (newValue == null) {
                    view.accessoryContainer.setVisibility(GONE);
                    view.actionButton.setVisibility(GONE);
                    view.currentAccessory = null;
                } else {
                    view.accessoryContainer.setVisibility(VISIBLE);

                    // Skips attaching the listener again when the button is already the shown
                    // accessory. A new button value then only refreshes its content.
                    if (view.currentAccessory != view.actionButton) {
                        view.actionButton.setVisibility(VISIBLE);
                        view.actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onActionClick();
                            }
                        });
                        view.currentAccessory = view.actionButton;
                    }
                }
            }
        });
    }

    public FutureDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FutureDetailItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
}
