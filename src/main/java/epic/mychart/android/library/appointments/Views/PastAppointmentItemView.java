package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentCellViewModel;
import epic.mychart.android.library.itemlist.models.FormattedDate;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.shared.Views.HorizontalIconTextButton;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A FrameLayout which displays a past appointment's summary
 */
public class PastAppointmentItemView extends FrameLayout implements AppointmentItemView {

    @SuppressWarnings("unused")
    public PastAppointmentItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @SuppressWarnings("unused")
    public PastAppointmentItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @SuppressWarnings("unused")
    @Keep
    public PastAppointmentItemView(@NonNull Context context) {
        super(context);
        initViews();
    }

    private AppointmentCellViewModel viewModel;

    private TextView visitNameLabel;
    private View unreadView;
    private TextView dischargeDateLabel;
    private TextView providerExternalLabel;
    private TextView departmentLabel;
    private LinearLayout iconLayout;
    private DateView dateView;
    private LinearLayout clickableLayout;
    private HorizontalIconTextButton notesButton;
    private HorizontalIconTextButton avsButton;
    private View buttonSpacer;

    /**
     * Inflates straight into this frame, so every findViewById below searches the inflated
     * hierarchy; called from every constructor before any model is bound.
     */
    private void initViews() {
        View view = inflate(getContext(), R.layout.wp_apt_item_simple_past, this);

        dateView = view.findViewById(R.id.wp_past_appointment_date_view);
        visitNameLabel =  view.findViewById(R.id.wp_appointment_visit_name_label);
        unreadView = view.findViewById(R.id.wp_unread_accessibility_view);
        providerExternalLabel =  view.findViewById(R.id.wp_provider_external_label);
        departmentLabel =  view.findViewById(R.id.wp_department_label);

        iconLayout =  view.findViewById(R.id.wp_appointment_icon_linear_layout);
        clickableLayout = view.findViewById(R.id.wp_past_appointment_clickable_view);
        dischargeDateLabel = view.findViewById(R.id.wp_appointment_discharge_date_label);
        notesButton = view.findViewById(R.id.wp_past_appointment_notes_icon_text_button);
        avsButton = view.findViewById(R.id.wp_past_appointment_avs_icon_text_button);
        buttonSpacer = view.findViewById(R.id.wp_button_spacer_middle);

        IPETheme theme = ContextProvider.getTheme();
        // With no theme available the frame keeps its default background rather than failing.
        if(theme != null){
            this.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * Clears old icons first because rows are rebound; without it each bind would stack another
     * icon. The external-data icon is shown only when canCancel() is true.
     */
    private void updateIcons(final AppointmentCellViewModel viewModel) {
        iconLayout.removeAllViews();
        if (viewModel.canCancel()) {
            addIconView(R.drawable.wp_external_data, R.dimen.wp_external_image_medium_size);
        }
    }

    private void addIconView(int imageId, @DimenRes int sizeId) {
        ImageView imageView = new ImageView(getContext());
        // Dimension resources come back in pixels as floats; rounding gives whole pixels, e.g.
        // 23.6 becomes 24.
        int imageSize = Math.round(getContext().getResources().getDimension(sizeId));
        // Weight 0 keeps the icon at its fixed square size instead of stretching in the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize, 0);
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));

        imageView.setLayoutParams(params);
        imageView.setImageResource(imageId);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setClickable(true);
        imageView.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_label));

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time, so the click goes to whichever model is bound
                // now, not the one present when the icon was made.
                if (viewModel == null) {
                    return;
                }
                viewModel.openDetails();
            }
        });

        iconLayout.addView(imageView);
    }

    @Override
    public void setViewModel(DetailItemViewModel viewModel) {
        // Models of any other type are ignored and the view keeps its previous content.
        if (!(viewModel instanceof AppointmentCellViewModel))
            return;
        this.viewModel = (AppointmentCellViewModel) viewModel;
        // Drops observers from an earlier bind before new ones are registered, so a reused view is
        // not updated by a stale model.
        PEBindingManager.unregisterObserver(this);

        final Context context = getContext();
        FormattedDate dateTime = this.viewModel.getDateTime();
        if (dateTime == null) {
            // INVISIBLE rather than GONE keeps the date column's space so rows without a date stay
            // aligned.
            dateView.setVisibility(INVISIBLE);
        } else {
            dateView.setVisibility(VISIBLE);
            dateView.setViewModel(dateTime);
        }
        SessionUtil.setTextOrHide(visitNameLabel, this.viewModel.getTitleText(context));
        SessionUtil.setTextOrHide(dischargeDateLabel, this.viewModel.getSubtitleText(context));
        String providerText = this.viewModel.getProviderText(context);
        SessionUtil.setTextOrHide(providerExternalLabel, providerText);
        String departmentLabelText = this.viewModel.getDepartmentText(context);
        SessionUtil.setTextOrHide(departmentLabel, departmentLabelText);
        updateIcons(this.viewModel);

        // The checked-in value drives the unread styling: true makes the labels bold with primary
        // colour, false or null gives normal weight with secondary colour.
        this.viewModel.getCheckedIn().bind(this, new IPEChangeEventListener<PastAppointmentItemView, Boolean>() {
            @Override
            public void onChange(@NonNull PastAppointmentItemView view, @Nullable Boolean oldValue, @Nullable Boolean newValue) {
                int activeTextColor = UiUtil.resolveColor(context, android.R.attr.textColorPrimary);
                int inactiveTextColor = UiUtil.resolveColor(context, android.R.attr.textColorSecondary);
                // A null value counts as read.
                boolean isUnread = newValue != null && newValue;
                view.notesButton.setUnread(isUnread);
                view.avsButton.setUnread(isUnread);
                if (isUnread) {
                    unreadView.setVisibility(VISIBLE);
                    view.visitNameLabel.setTypeface(null, Typeface.BOLD);
                    view.dischargeDateLabel.setTextColor(activeTextColor);
                    view.dischargeDateLabel.setTypeface(null, Typeface.BOLD);
                    view.providerExternalLabel.setTextColor(activeTextColor);
                    view.providerExternalLabel.setTypeface(null, Typeface.BOLD);
                    view.departmentLabel.setTextColor(activeTextColor);
                    view.departmentLabel.setTypeface(null, Typeface.BOLD);
                } else {
                    unreadView.setVisibility(INVISIBLE);
                    view.visitNameLabel.setTypeface(null, Typeface.NORMAL);
                    view.dischargeDateLabel.setTextColor(inactiveTextColor);
                    view.dischargeDateLabel.setTypeface(null, Typeface.NORMAL);
                    view.providerExternalLabel.setTextColor(inactiveTextColor);
                    view.providerExternalLabel.setTypeface(null, Typeface.NORMAL);
                    view.departmentLabel.setTextColor(inactiveTextColor);
                    view.departmentLabel.setTypeface(null, Typeface.NORMAL);
                }
            }
        });

        if (this.viewModel.canReschedule()) {
            clickableLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PastAppointmentItemView.this.viewModel == null) {
                        return;
                    }
                    PastAppointmentItemView.this.viewModel.openDetails();
                }
            });

            // Built after the observer is registered and reads unreadView's current visibility, so
            // it depends on the observer having already applied the current value on registration.
            String dateTimeAccessibilityString = this.viewModel.getAccessibilitySummary().getString(context);
            if (unreadView.getVisibility() == View.VISIBLE) {
                // Puts the unread description ahead of the summary so screen readers announce the
                // unread state first.
                dateTimeAccessibilityString = unreadView.getContentDescription() + "\n" + dateTimeAccessibilityString;
            }
            clickableLayout.setContentDescription(dateTimeAccessibilityString);

            // Buttons and the spacer are shown only when canReschedule() is true; otherwise the
            // else branch hides all three.
            if (this.viewModel.hasAvs()) {
                avsButton.setVisibility(View.VISIBLE);
                buttonSpacer.setVisibility(View.VISIBLE);
                avsButton.setViewModel(this.viewModel.getAvsIndicator());
                avsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PastAppointmentItemView.this.viewModel != null) {
                            // The after-visit summary button opens the same target as tapping the
                            // row.
                            PastAppointmentItemView.this.viewModel.openDetails();
                        }
                    }
                });
            } else {
                avsButton.setVisibility(View.GONE);
                buttonSpacer.setVisibility(View.GONE);
            }
            if (this.viewModel.hasNotes()) {
                notesButton.setVisibility(View.VISIBLE);
                notesButton.setViewModel(this.viewModel.getNotesIndicator());
                notesButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PastAppointmentItemView.this.viewModel != null) {
                            PastAppointmentItemView.this.viewModel.openDetails();
                        }
                    }
                });
            } else {
                notesButton.setVisibility(View.GONE);
                // The spacer goes when either button is missing, so it only shows when both are
                // visible.
                buttonSpacer.setVisibility(View.GONE);
            }
        } else {
            // Clears any listener from an earlier bind so a recycled row does not stay clickable.
            clickableLayout.setOnClickListener(null);
            notesButton.setVisibility(View.GONE);
            avsButton.setVisibility(View.GONE);
            buttonSpacer.setVisibility(View.GONE);
        }
    }
}
