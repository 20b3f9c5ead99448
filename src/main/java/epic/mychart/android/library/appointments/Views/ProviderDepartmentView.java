/*
 * Shows the provider and department card of an appointment's details: names, address, arrival and
 * parking text with a show-more toggle, phone and map buttons, and a provider photo. initViews
 * inflates the layout and caches its children. setViewModel stores an
 * AppointmentDetailsViewModel2, clears earlier observers for this view and binds each model
 * property to one child. The model's visible flag is shared state. onLayout sets it from whether
 * the arrival text is cut off, and tapping the text or the show-more button clears it. Its
 * listener drives the button's visibility and the label's line limit. Button clicks call back into
 * the stored model.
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
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;
import epic.mychart.android.library.appointments.ViewModels.AppointmentDetailsViewModel2;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderImageRequest;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.utilities.SessionUtil;

public class ProviderDepartmentView extends FrameLayout implements AppointmentInfoBinding {

    @Keep
    public ProviderDepartmentView(Context context) {
        super(context);
        this.initViews();
    }

    public ProviderDepartmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    public ProviderDepartmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews();
    }

    /**
     * Child views cached by initViews; the bound listeners write to them directly.
     */
    private FrameLayout rootLayout;
    private CardView cardView;
    private TextView providerNameLabel;
    private TextView providerTypeLabel;
    private TextView departmentNameLabel;
    private TextView arrivalLocationLabel;
    private TextView addressLabel;
    private TextView arrivalInstructionsLabel;
    private Button showMoreButton;
    private TextView phoneLabel;
    private ProviderImageView providerImageView;
    private VerticalIconTextButton callButton;
    private VerticalIconTextButton mapButton;
    /**
     * Kept so that onLayout, collapseInstructions and the click handlers can reach the bound
     * model. It stays null until an AppointmentDetailsViewModel2 is bound, and each of those uses
     * checks for null.
     */
    private AppointmentDetailsViewModel2 viewModel;

    private void initViews() {
        inflate(getContext(), R.layout.wp_provider_department_view, this);
        this.rootLayout = findViewById(R.id.wp_root);
        this.cardView = findViewById(R.id.wp_card_view);
        this.providerNameLabel = findViewById(R.id.wp_provider_name_label);
        this.providerTypeLabel = findViewById(R.id.wp_provider_type_label);
        this.departmentNameLabel = findViewById(R.id.wp_department_name_label);
        this.arrivalLocationLabel = findViewById(R.id.wp_arrival_location_label);
        this.addressLabel = findViewById(R.id.wp_department_address_label);
        this.arrivalInstructionsLabel = findViewById(R.id.wp_arrival_instructions_label);
        this.showMoreButton = findViewById(R.id.wp_arrival_instructions_showmorebutton);
        this.phoneLabel = findViewById(R.id.wp_department_phone_label);
        this.providerImageView = findViewById(R.id.wp_provider_image_view);
        this.callButton = findViewById(R.id.wp_call_button);
        this.mapButton = findViewById(R.id.wp_map_button);
    }

    /**
     * Clearing visible makes its listener hide show-more and lift the line limit, so the full
     * arrival text appears. Before a model is bound this does nothing.
     */
    private void collapseInstructions() {
        if (viewModel != null) {
            this.viewModel.visible.setValue(false);
        }
    }

    /**
     * Sets the card's elevation to zero, so it draws with no raised shadow.
     */
    public void clearCardElevation() {
        this.cardView.setElevation(0.0f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Checked only on layout change, once the label has been measured and ellipsizing can be
        // known. Skipped while no model is bound yet.
        if (changed && viewModel != null) {
            // True only when the label has non-blank text and UiUtil reports it ellipsized. For
            // example, text cut off at the current line limit gives true; a blank label gives
            // false even if ellipsized.
            boolean visible = !StringUtils.isBlank(arrivalInstructionsLabel.getText()) && UiUtil.isEllipsized(arrivalInstructionsLabel);
            // Feeds the visible listener, so the show-more button and the four-line clamp follow
            // the measured result.
            this.viewModel.visible.setValue(visible);
        }
    }

    /**
     * Zeroes the padding of the inflated wp_root frame, not of this FrameLayout.
     */
    public void removePadding() {
        this.rootLayout.setPadding(0, 0, 0, 0);
    }

    @Override
    public void setViewModel(AppointmentActionHandler actionhandler) {
        // Any other handler type is ignored, and the earlier model and bindings are left as they
        // were.
        if (actionhandler instanceof AppointmentDetailsViewModel2) {
            AppointmentDetailsViewModel2 viewModel = (AppointmentDetailsViewModel2) actionhandler;
            // Stored before any bind, so listeners that read view.viewModel, such as the provider
            // image one, find it set.
            this.viewModel = viewModel;

            // Drops observers left by an earlier model before the new ones below are added, so a
            // reused view does not follow two models.
            PEBindingManager.unregisterObserver(this);

            viewModel.providerName.bind(this, new IPEChangeEventListener<ProviderDepartmentView, DisplayText>() {
                @Override
                public void onChange(@NonNull ProviderDepartmentView view, @Nullable DisplayText oldValue, @Nullable DisplayText newValue) {
                    // The listeners use the outer view's context and fields, which here are the
                    // same view passed in as view. A null DisplayText passes null on to
                    // setTextOrHide.
                    String text = newValue == null ? null : newValue.getString(getContext());
                    SessionUtil.setTextOrHide(providerNameLabel, text);
                }
            });

            // admittingNote feeds the provider type label, not a label of its own name.
            viewModel.admittingNote.bind(this, new IPEChangeEventListener<ProviderDepartmentView, DisplayText>() {
                @Override
                public void onChange(@NonNull ProviderDepartmentView view, @Nullable DisplayText oldValue, @Nullable DisplayText newValue) {
                    String text = newValue == null ? null : newValue.getString(getContext());
                    SessionUtil.setTextOrHide(providerTypeLabel, text);
                }
            });

            viewModel.departmentName.bind(this, new IPEChangeEventListener<ProviderDepartmentView, DisplayText>() {
                @Override
                public void onChange(@NonNull ProviderDepartmentView view, @Nullable DisplayText oldValue, @Nullable DisplayText newValue) {
                    String text = newValue == null ? null : newValue.getString(getContext());
                    SessionUtil.setTextOrHide(departmentNameLabel, text);
                }
            });
            // address fills the arrival location label, while directionsAddress below fills the
            // address label.
            viewModel.address.bind(this, new IPEChangeEventListener<ProviderDepartmentView, DisplayText>() {
                @Override
                public void onChange(@NonNull ProviderDepartmentView view, @Nullable DisplayText oldValue, @Nullable DisplayText newValue) {
                    String text = newValue == null ? null : newValue.getString(getContext());
                    SessionUtil.setTextOrHide(arrivalLocationLabel, text);
                }
            });

            viewModel.directionsAddress.bind(this, new IPEChangeEventListener<ProviderDepartmentView, DisplayText>() {
                @Override
                public void onChange(@NonNull ProviderDepartmentView view, @Nullable DisplayText oldValue, @Nullable DisplayText newValue) {
                    String text = (newValue == null) ? null : newValue.getString(getContext());
                    SessionUtil.setTextOrHide(addressLabel, text);
                }
            });
            // Each change rewrites the label text and re-attaches both click listeners and the
            // button styling; every listener only collapses the instructions.
            viewModel.parking.bind(this, new IPEChangeEventListener<ProviderDepartmentView, DisplayText>() {
                @Override
                public void onChange(@NonNull ProviderDepartmentView view, @Nullable DisplayText oldValue, @Nullable DisplayText newValue) {
                    String parking = (newValue == null) ? null : newValue.getString(getContext());
                    SessionUtil.setTextOrHide(arrivalInstructionsLabel, parking);
                    // Tapping the instruction text itself collapses it, just as the show-more
                    // button does.
                    arrivalInstructionsLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.collapseInstructions();
                        }
                    });

                    showMoreButton.setText(R.string.wp_generic_show_more);
                    // The link color is read through the ContextProvider singleton's organization
                    // theme each time parking changes.
                    IPETheme theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
                    showMoreButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR));
                    showMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.collapseInstructions();
                        }
                    });
                }
            });

            // true shows show-more and clamps the label to 4 lines; false hides the button and
            // removes the limit. newValue is unboxed, so the property must not hold null.
            viewModel.visible.bind(this, new IPEChangeEventListener<ProviderDepartmentView, Boolean>() {
                @Override
                public void onChange(@NonNull ProviderDepartmentView view, @Nullable Boolean oldValue, @NonNull Boolean newValue) {
                    showMoreButton.setVisibility(newValue ? View.VISIBLE : View.GONE);
                    arrivalInstructionsLabel.setMaxLines(newValue ? 4 : Integer.MAX_VALUE);
                }
            });

            viewModel.phoneNumber.bind(this, new IPEChangeEventListener<ProviderDepartmentView, DisplayText>() {
                @Override
                public void onChange(@NonNull ProviderDepartmentView view, @Nullable DisplayText oldValue, @Nullable DisplayText newValue) {
                    String text = (newValue == null) ? null : newValue.getString(getContext());
                    SessionUtil.setTextOrHide(phoneLabel, text);
                }
            });
            // With no icon, the call button is hidden, its click handler is removed and the phone
            // label's accessibility is left to the system. With an icon, the button appears with
            // that icon model and the phone label is marked not important, leaving the button,
            // described by callAccessibilityText, as the spoken element.
            viewModel.callButton.bind(this, new IPEChangeEventListener<ProviderDepartmentView, ListItemIcon>() {
                @Override
                public void onChange(@NonNull ProviderDepartmentView view, @Nullable ListItemIcon oldValue, @Nullable ListItemIcon newValue) {
                    if (newValue == null) {
                        callButton.setOnClickListener(null);
                        callButton.setVisibility(GONE);
                        phoneLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                    } else {
                        callButton.setVisibility(VISIBLE);
                        callButton.setViewModel(newValue);
                        phoneLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                        callButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reads the stored model at click time, so whichever model is
                                // bound last handles the call.
                                if (view.viewModel != null) {
                                    view.viewModel.callPhone(view.getContext());
                                }
                            }
                        });
                    }
                }
            });
            // A null value sets a null content description on the call button.
            viewModel.callAccessibilityText.bind(this, new IPEChangeEventListener<ProviderDepartmentView, DisplayText>() {
                @Override
                public void onChange(@NonNull ProviderDepartmentView view, @Nullable DisplayText oldValue, @Nullable DisplayText newValue) {
                    String callAccessibilityText = (newValue == null) ? null : newValue.getString(getContext());
                    callButton.setContentDescription(callAccessibilityText);
                }
            });
            // Same pattern as the call button, except that with no icon the address label is
            // marked important for accessibility (YES) rather than AUTO.
            viewModel.directionsButton.bind(this, new IPEChangeEventListener<ProviderDepartmentView, ListItemIcon>() {
                @Override
                public void onChange(@NonNull ProviderDepartmentView view, @Nullable ListItemIcon oldValue, @Nullable ListItemIcon newValue) {
                    if (newValue == null) {
                        mapButton.setVisibility(GONE);
                        mapButton.setOnClickListener(null);
                        addressLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
                    } else {
                        mapButton.setVisibility(VISIBLE);
                        mapButton.setViewModel(newValue);
                        addressLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                        mapButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (view.viewModel != null) {
                                    view.viewModel.openDirections(view.getContext());
                                }
                            }
                        });
                    }
                }
            });
            viewModel.directionsAccessibilityText.bind(this, new IPEChangeEventListener<ProviderDepartmentView, DisplayText>() {
                @Override
                public void onChange(@NonNull ProviderDepartmentView view, @Nullable DisplayText oldValue, @Nullable DisplayText newValue) {
                    String mapAccessibilityText = (newValue == null) ? null : newValue.getString(getContext());
                    mapButton.setContentDescription(mapAccessibilityText);
                }
            });
            // No request hides the photo; otherwise it is shown and loaded with the provider name
            // as its description.
            viewModel.providerImage.bind(this, new IPEChangeEventListener<ProviderDepartmentView, ProviderImageRequest>() {
                @Override
                public void onChange(@NonNull ProviderDepartmentView view, @Nullable ProviderImageRequest oldValue, @Nullable ProviderImageRequest newValue) {
                    if (newValue == null) {
                        providerImageView.setVisibility(GONE);
                    } else {
                        providerImageView.setVisibility(VISIBLE);

                        // The name is read once from providerName's current value when the image
                        // request changes. A later name change does not update the description,
                        // and a missing name becomes an empty string.
                        DisplayText name = view.viewModel == null ? null : view.viewModel.providerName.getValue();
                        String contentDescription = name == null ? null : name.getString(getContext());
                        providerImageView.loadImage(newValue, contentDescription == null ? "" : contentDescription);
                    }
                }
            });
        }
    }
}
