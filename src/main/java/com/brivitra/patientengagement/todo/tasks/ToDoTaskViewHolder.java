package com.brivitra.patientengagement.todo.tasks;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.MutableInt;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.CellConfig;
import com.brivitra.patientengagement.todo.models.DatedItem;
import com.brivitra.patientengagement.todo.models.FlowsheetRow;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.Medication;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.List;

/**
 * Viewholder that holds items for a task. The cell can format itself for a
 * variety of different task types.
 */
public class ToDoTaskViewHolder extends ToDoCellViewHolder<Object> implements View.OnClickListener {

    /**
     * Id of the root view, captured once so onClick can tell a tap on the whole cell from a tap on
     * one of the action buttons.
     */
    private final int itemViewId;
    /**
     * The views below are looked up per cell type in the constructor, and any view a layout lacks
     * stays null. That is why many helpers null-check before use and some bind routines only suit
     * certain cell types.
     */
    private ImageView backgroundImage;
    private TextView unitText;
    private TextView progressText;
    private TextView mainText;
    private TextView secondText;
    private TextView thirdText;
    private TextView fourthText;
    private TextView fifthText;
    private TextView headerText;
    private TextView footerText;
    private TextView futureTaskText;
    private ImageView secondTextImage;
    private ImageView thirdTextImage;
    private Button firstActionButton;
    private Button secondActionButton;
    private TextView firstActionLabel;
    private TextView secondActionLabel;
    private ImageView watermarkImageView;

    /**
     * Status strip views are bound only for the completed-status and progress-completed cell
     * types. statusContainer is also bound for future and meds-bucket cells, and bindMedsBucket
     * and bindMedsGroup look up statusImage and statusText themselves.
     */
    private ImageView statusImage;
    private ProgressBar statusImageSpinner;
    private View statusContainer;
    private TextView statusText;

    /**
     * Receives click callbacks. If it is null, onClick returns before doing anything.
     */
    private ToDoActionListener actionListener;
    /**
     * Passed to the title, name and permission utilities. bind() also reads its organization for
     * flowsheet clicks, so it must be non-null for flowsheet task instances.
     */
    private PatientContext patientContext;
    /**
     * The same view as itemView. bind() keeps it so it can detach the click listener and attach it
     * again for each row.
     */
    private View cellView;

    // region Constructor

    public ToDoTaskViewHolder(View itemView, ToDoRecycleAdapter.ToDoViewCellTypes viewType, ToDoActionListener actionListener, PatientContext patientContext) {
        super(itemView);
        itemViewId = itemView.getId();
        cellView = itemView;
        // Each case binds only the views its layout inflates. CELL_ACTION_TWO gets both buttons
        // and labels, CELL_ACTION_ONE and CELL_STATUS_COMPLETED only the second pair, and
        // CELL_HEADER only the header text. A binding routine that dereferences a field its cell
        // type never set would fail.
        switch (viewType) {
            case CELL_ACTION_NONE:
                bindTextViews(itemView);
                backgroundImage = itemView.findViewById(R.id.wp_task_appointment_background);
                break;
            case CELL_ACTION_ONE:
                backgroundImage = itemView.findViewById(R.id.wp_task_appointment_background);
                bindTextViews(itemView);
                // One-action cells use the second button slot, so firstActionButton and
                // firstActionLabel stay null, and styleButton and hideView skip them.
                bindActionButtons(itemView, false, true);
                break;
            case CELL_ACTION_TWO:
                bindTextViews(itemView);
                bindActionButtons(itemView, true, true);
                break;
            case CELL_ACTION_PROGRESS:
                bindTextViews(itemView);
                bindProgressViews(itemView);
                break;
            case CELL_FUTURE:
                // Future cells reuse the statusContainer field for their own container view.
                statusContainer = itemView.findViewById(R.id.futureTasksContainer);
                futureTaskText = itemView.findViewById(R.id.futureTaskText);
                break;
            case CELL_HEADER:
                headerText = itemView.findViewById(R.id.wp_header_text);
                break;
            case CELL_FOOTER:
                footerText = itemView.findViewById(R.id.wp_footer_text);
                break;
            case CELL_STATUS_COMPLETED:
                backgroundImage = itemView.findViewById(R.id.wp_task_appointment_background);
                statusImage = itemView.findViewById(R.id.statusImage);
                statusImageSpinner = itemView.findViewById(R.id.statusImageSpinner);
                statusText = itemView.findViewById(R.id.statusText);
                statusContainer = itemView.findViewById(R.id.statusViewContainer);
                bindTextViews(itemView);
                bindActionButtons(itemView, false, true);
                break;
            case CELL_ACTION_PROGRESS_COMPLETED:
                statusImage = itemView.findViewById(R.id.statusImage);
                statusImageSpinner = itemView.findViewById(R.id.statusImageSpinner);
                statusText = itemView.findViewById(R.id.statusText);
                statusContainer = itemView.findViewById(R.id.statusViewContainer);
                bindTextViews(itemView);
                bindProgressViews(itemView);
                break;
            case CELL_MEDS_BUCKET:
                statusContainer = itemView.findViewById(R.id.statusViewContainer);
                bindTextViews(itemView);
                break;
        }
        // The listener and context are stored after the views; no view lookup depends on them.
        this.actionListener = actionListener;
        this.patientContext = patientContext;
    }

    // endregion

    // region Binding

    /**
     * Sets text for flowsheet threshold accessibility
     * @param value The current value for the flowsheet
     * @param limit The threshold for the flowsheet
     * @return The localized accessibility text
     */
    private String accessibilityThresholdText (String value, String limit) {
        // A missing or empty value, or an empty limit, is replaced by a localized placeholder so
        // screen readers never announce a blank slot.
        String nilText = itemView.getContext().getString(R.string.wp_todo_task_flowsheet_nil_threshold_accessibility);
        // Fills the localized threshold template with the value first and the limit second. A null
        // or empty value, or an empty limit, is replaced by the nil placeholder, so value null
        // with limit "50" gives the template with the placeholder and 50.
        return String.format(itemView.getContext().getString(R.string.wp_todo_task_flowsheet_threshold_accessibility),
                (value == null || value.isEmpty()) ? nilText : value,
                limit.isEmpty() ? nilText : limit);
    }

    /**
     * Returns a spannable thats formatted for displaying progress text
     * @param value the value of the progress text. Example: 21
     * @param limit the limit of the progress text. Example: 50
     * @return the value to set into the progress text view
     */
    private Spannable buildProgressSpannable(String value, String limit) {
        // Sanity check input
        value = (value == null) ? "" : value;
        // Null inputs become empty strings so the concatenation and value.length() below work on
        // any input.
        limit = (limit == null) ? "" : limit;

        // Set spannable to the value followed by a space and then the limit
        SpannableString spannable = new SpannableString(StringUtils.toRatio(value + " ", " " + limit));

        // Add text appearance span between the space
        spannable.setSpan(new TextAppearanceSpan(itemView.getContext(), R.style.WP_Text_Title3), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Title3 covers the whole text, then Subhead is layered from value.length() to the end, so
        // only the first value.length() characters keep just Title3. With value "21", indices 0
        // and 1 keep Title3 alone and the rest gets Subhead too.
        spannable.setSpan(new TextAppearanceSpan(itemView.getContext(), R.style.WP_Text_Subhead), value.length(), spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Generalized task status function.  Handles visibility of views, image, backgrounds color assignment, and a few tasks status bar assignments
     * @param imageResource image resource to put into image view
     * @param imageTintResource image tint color to tint image view
     * @param text text to populate status text view with
     * @param textColor text color to tint status text view with
     * @param backgroundColor background color of cell
     * @param showSpinner show/hide spinner over the status image
     */
    private void setStatus(int imageResource, int imageTintResource, String text, int textColor, int backgroundColor, boolean showSpinner) {

        // Show the status container
        if (statusContainer != null) {
            // Any status update makes the strip visible; callers hide individual parts instead of
            // the container.
            statusContainer.setVisibility(View.VISIBLE);
        }

        // Color the cell background
        if (backgroundColor != 0) {
            // A zero resource id leaves the current background; otherwise the color resource is
            // resolved and painted over the whole cell.
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(backgroundColor));
        }

        // Set the status image
        if (statusImage != null && imageResource != 0) {
            // With a tint, the drawable is fetched, tinted and set. With a zero tint, the resource
            // is set directly and keeps its own colors.
            if (imageTintResource != 0) {
                Drawable drawable = itemView.getContext().getDrawable(imageResource);
                UiUtil.tintDrawable(drawable, itemView.getContext().getResources().getColor(imageTintResource));
                statusImage.setImageDrawable(drawable);
            } else {
                statusImage.setImageResource(imageResource);
            }

            // Only the done and not-done icons set a content description. Other icons keep the
            // description left by whichever row last used this recycled holder.
            if (imageResource == R.drawable.wp_icon_completed_task) {
                statusImage.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_done));
            } else if (imageResource == R.drawable.wp_icon_not_done) {
                statusImage.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_not_done));
            }
            // Image and spinner never show together: the spinner flag hides the image and shows
            // the spinner below.
            statusImage.setVisibility(showSpinner ? View.GONE : View.VISIBLE);
        }

        // Show the spinner if told to after image is shown
        if (statusImageSpinner != null) {
            statusImageSpinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
        }

        // Set the status text if given one
        if (statusText != null && !StringUtils.isBlank(text)) {
            statusText.setText(text);
            if (textColor != 0) {
                statusText.setTextColor(itemView.getContext().getResources().getColor(textColor));
            }
            statusText.setVisibility(View.VISIBLE);
        } else {
            hideView(statusText);
        }
    }

    /**
     * Each requested button is found and gets this holder as its click listener. The labels are
     * only looked up, so taps on them do not reach onClick.
     */
    private void bindActionButtons(View itemView, boolean hasFirstAction, boolean hasSecondAction) {
        if (hasFirstAction) {
            firstActionButton = itemView.findViewById(R.id.firstActionButton);
            enableClick(firstActionButton);
            firstActionLabel = itemView.findViewById(R.id.firstActionLabel);
        }
        if (hasSecondAction) {
            secondActionButton = itemView.findViewById(R.id.secondActionButton);
            enableClick(secondActionButton);
            secondActionLabel = itemView.findViewById(R.id.secondActionLabel);
        }
    }

    /**
     * Only the progress cell types call this, so the progress and unit views stay null elsewhere,
     * which bindFlowsheet checks for.
     */
    private void bindProgressViews(View itemView) {
        progressText = itemView.findViewById(R.id.progressText);
        unitText = itemView.findViewById(R.id.unitText);
    }

    /**
     * Looks up the text lines, the two time icons and the watermark. Any the layout lacks stay
     * null; setTimeIcon and setWatermark allow for that, but the text-line setters dereference
     * their views directly.
     */
    private void bindTextViews(View itemView) {
        mainText = itemView.findViewById(R.id.mainText);
        secondText = itemView.findViewById(R.id.secondText);
        thirdText = itemView.findViewById(R.id.thirdText);
        fourthText = itemView.findViewById(R.id.fourthText);
        fifthText = itemView.findViewById(R.id.fifthText);
        secondTextImage = itemView.findViewById(R.id.secondTextImage);
        thirdTextImage = itemView.findViewById(R.id.thirdTextImage);
        watermarkImageView = itemView.findViewById(R.id.watermarkImageView);
    }

    /**
     * Education, questionnaire, appointment and link task types make the whole cell tappable in
     * bind(). Flowsheets are handled by a separate, organization-dependent check there.
     */
    private boolean isActionableDocType(Task.TaskDocType type) {
        if (type == Task.TaskDocType.EDUCATION) {
            return true;
        } else if (type == Task.TaskDocType.QUESTIONNAIRE) {
            return true;
        } else if (type == Task.TaskDocType.APPOINTMENT) {
            return true;
        } else if (type == Task.TaskDocType.LINK) {
            return true;
        }

        return false;
    }

    private void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Passing false gives the light item background; every binder calls it with false, so the grey
     * option is not reached from the shown callers.
     */
    private void setCellBackground(boolean grey /*false for default white*/) {
        if (grey) {
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_VeryLightGrey));
        } else {
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_coloritembackground_light));
        }
    }

    /**
     * Null-safe, so it can be called for buttons a cell type never bound.
     */
    private void enableClick(View view) {
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Binds action buttons for tasks when the action button for completing the task is available.
     *
     * @param taskInstance the task to bind for.
     * @param canPerformTaskActions true if the task can be completed at this time,  false if the task is
     *                              awaiting completed elsewhere
     */
    private void bindActions(TaskInstance taskInstance, boolean canPerformTaskActions) {
        // Figure if the action bar is enabled
        if (taskInstance.canConfirm() && canPerformTaskActions) {
            // Show first action
            styleButton(firstActionButton, TaskInstance.getConfirmIcon(taskInstance.getTaskDocType()), itemView.getContext().getString(R.string.wp_todo_task_done), TaskInstance.getPositiveButtonColor(taskInstance.getTaskStatus()));
            // styleButton already skips a null button, but the content description is set here
            // directly, so cells without a first button need this check. The description wraps the
            // item title in the confirm-task string.
            if (firstActionButton != null) {
                firstActionButton.setContentDescription(
                        itemView.getContext().getString(R.string.wp_generic_confirm_task,
                                ToDoUtils.getItemTitle(taskInstance, itemView.getContext(), patientContext)));
            }
        } else {
            // Hide first action
            hideView(firstActionButton);
        }

        // The second button appears only when cancelling is allowed and the task can be acted on
        // here. Its icon comes from actionability, status and doc type, and its text is Undo for
        // resolved tasks and Not done otherwise.
        if (taskInstance.canShowCancel() && canPerformTaskActions) {
            // Show second action
            styleButton(secondActionButton, TaskInstance.getActionIcon(taskInstance.isActionableForPatient(), taskInstance.getTaskStatus(), taskInstance.getTaskDocType()),
                    itemView.getContext().getString(taskInstance.isResolved() ? R.string.wp_todo_task_undo : R.string.wp_todo_task_not_done), TaskInstance.getUndoIconColor(taskInstance.getTaskStatus()));
            if (secondActionButton != null) {
                secondActionButton.setContentDescription(
                        itemView.getContext().getString(R.string.wp_generic_cancel_task,
                                ToDoUtils.getItemTitle(taskInstance, itemView.getContext(), patientContext)));
            }
        } else {
            // Hide second action
            hideView(secondActionButton);
        }

        // Hides labels, not needed
        hideView(firstActionLabel);
        // Task buttons carry their own text, so the labels are hidden. Only health advisory cells
        // show them, and a recycled holder may still show them from such a row.
        hideView(secondActionLabel);
    }

    private void styleButton(Button button, int resId, String text, int colorId) {
        if (button != null) {
            IPETheme theme = ContextProvider.getTheme();
            // A zero colorId picks the theme's branded tint color when a theme exists; any other
            // id is resolved as a color resource.
            int color = (colorId == 0 && theme != null) ? theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.TINT_COLOR) : itemView.getContext().getResources().getColor(colorId);
            // A zero icon id keeps the button's existing background. The text can be null, as the
            // health advisory buttons pass, which leaves the button without text under its
            // separate label.
            if (resId != 0) {
                Drawable drawable = itemView.getContext().getDrawable(resId);
                button.setBackground(ToDoUtils.DrawableTintUtils.tintDrawable(drawable, color));
            }
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }

    // region Appointment

    private void bindAppointment(Appointment appointment) {
        /*--- Style ---*/
        setCellBackground(false /*grey*/);
        // Both arguments zero clear the watermark, because appointments draw their tinted artwork
        // into backgroundImage instead.
        setWatermark(0, 0);

        /*--- Bind text data ---*/
        mainText.setText(ToDoUtils.getItemTitle(appointment, itemView.getContext(), patientContext));
        mainText.setVisibility(View.VISIBLE);

        // Only plain appointments get a prefixed time. TBD times and surgeries show the TBD text,
        // and arrival-only appointments show the join template for telemedicine and the arrival
        // template otherwise. Everything else uses the start-time template. Appointments that are
        // not plain show the raw time with zone.
        CharSequence time = ToDoUtils.AppointmentUtils.getAppointmentTimeWithZone(itemView.getContext(), appointment);
        if (ToDoUtils.AppointmentUtils.isPlainAppointment(appointment)) {
            if (appointment.isTimeTBD() || appointment.isSurgery()) {
                time = itemView.getContext().getString(R.string.wp_futureappointment_time_tbd);
            } else if (appointment.isShowOnlyArrivalTime()) {
                if (appointment.isTelemedicine()) {
                    time = itemView.getContext().getString(R.string.wp_futureappointment_show_join_time, time);
                } else {
                    time = itemView.getContext().getString(R.string.wp_futureappointment_show_arrival_time, time);
                }
            } else {
                time = itemView.getContext().getString(R.string.wp_futureappointment_show_start_time, time);
            }
        }
        setSecondLine(time, false /*makeOverdue*/, false /*hmIcon*/, false /*darkText*/);

        setThirdLine(ToDoUtils.AppointmentUtils.getAppointmentProviderName(patientContext, appointment),
                false /*makeOverdue*/, false /*darkText*/);

        // Starts with the light tint; only the COMPLETED branch below swaps in the green tint
        // before the drawable is applied after the switch.
        Drawable watermarkDrawable = itemView.getContext().getDrawable(R.drawable.wp_companion_appointment_background);
        Drawable tintedDrawable = ToDoUtils.DrawableTintUtils.tintDrawable(watermarkDrawable, itemView.getContext().getResources().getColor(R.color.wp_todo_watermark_lighttintcolor));

        /*--- Bind button data ---*/
        switch (appointment.getCheckInStatus()) {
            // Check-in that has not started and check-in in progress both offer the eCheck-in
            // button in the second slot.
            case NOT_STARTED:
            case IN_PROGRESS:
                // Show checkin button
                if (appointment.hasQuestionnaires()) {
                    // Both cases use the same label and color; only the icon changes, to the
                    // questionnaire icon when the appointment has questionnaires.
                    styleButton(secondActionButton, R.drawable.wp_icon_questionnaire, itemView.getContext().getString(R.string.wp_todo_appointment_echeckin), R.color.wp_button_positive);
                } else {
                    styleButton(secondActionButton, R.drawable.wp_icon_check_in_online, itemView.getContext().getString(R.string.wp_todo_appointment_echeckin), R.color.wp_button_positive);
                }
                if (secondActionButton != null) {
                    secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_appointment_echeckin));
                }
                break;
            case COMPLETED:
                // Only show status
                hideView(secondActionButton);
                // A completed check-in hides the button, tints the artwork green and shows the
                // completed icon with a clear tint, no text and the completed background color.
                tintedDrawable = ToDoUtils.DrawableTintUtils.tintDrawable(watermarkDrawable, itemView.getContext().getResources().getColor(R.color.wp_todo_appointment_greentintcolor));
                setStatus(R.drawable.wp_icon_completed_task, R.color.wp_Clear, "",
                        R.color.wp_button_positive, R.color.wp_todo_completed_task_color, false /*spinner*/);
                break;

            // Any other check-in status shows neither button nor status icon.
            default:
                // Hide everything
                hideView(statusImage);
                hideView(statusImageSpinner);
                hideView(secondActionButton);
                break;
        }

        // backgroundImage is dereferenced without a check, so appointments must use a cell type
        // whose constructor branch binds it: no action, one action or completed status.
        backgroundImage.setImageDrawable(tintedDrawable);
        backgroundImage.setVisibility(View.VISIBLE);

        // Appointment cells never show the labels; hiding them clears any left by a recycled
        // health advisory row.
        hideView(firstActionLabel);
        hideView(secondActionLabel);
    }

    // endregion

    // region Footer

    private void bindFooter(DateHeaderItem scheduledHeader) {

        // The footer color follows the current time of day, as the header's does.
        footerText.setText(scheduledHeader.getTitle());
        footerText.setTextColor(ToDoThemeUtil.getHeaderTextColor(itemView.getContext(),
                ToDoThemeUtil.getTimeOfDay()));
    }

    // endregion

    // region Future Tasks

    private void bindFutureTask(DatedItem item) {
        // The label comes from the dated item and depends on the context for localization.
        futureTaskText.setText(item.getLabel(itemView.getContext()));
        setCellBackground(false /*grey*/);
    }

    // endregion

    // region Header

    private void bindHeader(DateItem header) {
        // Background and header text color both follow the current time of day, so the same date
        // header can look different by hour.
        itemView.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(itemView.getContext(),
                ToDoThemeUtil.getTimeOfDay()));
        headerText.setText(DateItem.formatDate(itemView.getContext(), header.getDate()));
        headerText.setTextColor(ToDoThemeUtil.getHeaderTextColor(itemView.getContext(),
                ToDoThemeUtil.getTimeOfDay()));

    }

    // endregion

    // region Health Maintenance

    /**
     * Binds a health maintenance topic. The schedule button and the mark as complete
     * button share the two action button slots.
     */
    private void bindHealthAdvisory(HealthAdvisory item) {
        /*--- Style ---*/
        setCellBackground(false /*grey*/);
        // A pending update or a scheduled appointment counts as handled and gets the green
        // watermark; everything else gets the light one.
        if (item.getStatus() == HealthAdvisory.Status.PENDING ||
                item.isScheduled()) {
            setWatermark(R.color.wp_todo_watermark_greentintcolor, R.drawable.health_advisory_task_watermark);
        } else {
            setWatermark(R.color.wp_todo_watermark_lighttintcolor, R.drawable.health_advisory_task_watermark);
        }

        /*--- Bind text data ---*/
        // Main text -- title
        mainText.setText(ToDoUtils.getItemTitle(item, itemView.getContext(), patientContext));

        // Status text
        String statusText = "";
        // Scheduled wins over pending, and pending wins over the due-type statuses. Any other
        // status leaves the text empty, which makes setSecondLine hide the line.
        if (item.isScheduled()) {
            statusText = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_scheduled_appointment_for, DateUtil.formatDate(item.getSchedAppointmentDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
        } else if (item.getStatus() == HealthAdvisory.Status.PENDING) {
            statusText = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_pending_update);
        } else if (item.getStatus() ==  HealthAdvisory.Status.DUE_SOON ||
                item.getStatus() == HealthAdvisory.Status.DUE ||
                item.getStatus() == HealthAdvisory.Status.OVERDUE ||
                item.getStatus() == HealthAdvisory.Status.POSTPONED) {
            StringBuilder statusBuilder = new StringBuilder();
            StringBuilder statusLabel = new StringBuilder();
            // The utility fills four output holders starting from the unknown color; only the text
            // in statusBuilder is read here.
            MutableInt statusColor = new MutableInt(R.color.wp_HealthAdvisory_Unknown);
            StringBuilder statusIconName = new StringBuilder();
            ToDoUtils.buildHealthAdvisoryStatus(item, itemView.getContext(), statusBuilder, statusLabel, statusColor, statusIconName);
            statusText = statusBuilder.toString();
        }

        // The line turns red when the advisory is overdue or due soon, or when the postponed date
        // (or the due date if there is none) has passed, and no submitted update exists. Example:
        // status DUE, due yesterday, no update information, not scheduled shows red text with the
        // advisory icon. darkText is checked first in setSecondLine, so scheduled items stay dark
        // even then.
        setSecondLine(statusText, (item.getStatus() == HealthAdvisory.Status.OVERDUE ||
                        DateUtil.isPastDue(item.getPostponedDate() != null ? item.getPostponedDate() : item.getDueDate()) ||
                        item.getStatus() == HealthAdvisory.Status.DUE_SOON) &&
                        (item.getUpdateInformation() == null || !item.getUpdateInformation().isSubmitted()),
                true /*hmIcon*/,
                item.isScheduled() /*darkText*/
               );

        // Last done
        String lastDoneDate = "";
        // Pending advisories read the last submitted date from their update information, so that
        // object must exist for pending items.
        if ( item.getStatus() == HealthAdvisory.Status.PENDING)  {
            lastDoneDate = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_last_submitted, DateUtil.formatDate(item.getUpdateInformation().getLastSubmittedDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
        } else {
            lastDoneDate = ToDoUtils.getLastDoneText(item, itemView.getContext());
        }

        // A null last-done text becomes "", which hides the third line.
        setThirdLine((lastDoneDate != null) ? lastDoneDate : "", false /*makeOverdue*/, false /*darkText*/);

        // If item is pending or scheduled, show the completed status
        if (item.getStatus() == HealthAdvisory.Status.PENDING || item.isScheduled()) {
            // Pending and scheduled advisories show the generic completed status, with its icon,
            // text and colors, in the strip.
            int resourceId = TaskInstance.getStatusIcon(Task.TaskDocType.GENERIC, Task.TaskStatus.COMPLETED);
            setStatus(resourceId, R.color.wp_Clear,
                    TaskInstance.getDescriptionText(itemView.getContext(), Task.TaskDocType.GENERIC, Task.TaskStatus.COMPLETED),
                    TaskInstance.getTextColor(Task.TaskStatus.COMPLETED), TaskInstance.getStatusColor(Task.TaskStatus.COMPLETED), false /*spinner*/);
        }

        /*--- Bind button data ---*/
        boolean isSchedButtonActive = false;
        // Scheduling takes the second slot with an icon-only button and a colored label beneath
        // it.
        if (item.canReschedule(patientContext)) {

            // Schedule logic
            isSchedButtonActive = true;

            styleButton(secondActionButton,  R.drawable.wp_icon_hm_schedule_appointment, null, R.color.wp_button_hm_appointment);

            // The label and button are used without null checks, so advisories need a cell type
            // that binds the second button pair.
            secondActionLabel.setVisibility(View.VISIBLE);
            secondActionLabel.setText(itemView.getContext().getString(R.string.wp_todo_healthAdvisory_schedule_button_title));
            secondActionLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_button_hm_appointment));

            secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_hm_schedule_appt_accessibility));
        }

        boolean isMarkCompleteActive = false;

        //Mark complete logic
        if (item.getUpdateInformation() != null &&
                item.getUpdateInformation().canUpdate()  &&
                item.getStatus() != HealthAdvisory.Status.PENDING &&
                item.isStatusActionable() &&
                ToDoUtils.canMarkHealthMaintenanceComplete(patientContext) &&
                !item.isScheduled()) {
            // Mark complete needs updatable, not pending, actionable, not scheduled, and allowed
            // for the patient context.
            isMarkCompleteActive = true;
            // The slots are shared. Schedule only puts schedule in the second slot; mark complete
            // only puts mark complete in the second slot; with both, mark complete moves to the
            // first slot and schedule keeps the second. In the single cases the first slot is
            // hidden below.
            if (isSchedButtonActive) {
                styleButton(firstActionButton, TaskInstance.getConfirmIcon(Task.TaskDocType.GENERIC), null, R.color.wp_button_positive);

                // Reached only when both actions are active, and firstActionLabel is used without
                // a check, so that case needs a two-action cell.
                firstActionLabel.setVisibility(View.VISIBLE);
                firstActionLabel.setText(itemView.getContext().getString(R.string.wp_todo_healthAdvisory_mark_as_complete_button_title));
                firstActionLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_button_positive));

                firstActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_generic_confirm_task, ToDoUtils.getItemTitle(item, itemView.getContext(), patientContext)));
            } else {
                styleButton(secondActionButton, TaskInstance.getConfirmIcon(Task.TaskDocType.GENERIC), null, R.color.wp_button_positive);

                secondActionLabel.setVisibility(View.VISIBLE);
                secondActionLabel.setText(itemView.getContext().getString(R.string.wp_todo_healthAdvisory_mark_as_complete_button_title));
                secondActionLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_button_positive));

                secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_generic_confirm_task, ToDoUtils.getItemTitle(item, itemView.getContext(), patientContext)));
            }
        }

        // Handle button / label visibility here
        if (!isSchedButtonActive && !isMarkCompleteActive) {
            // hide second action button, label
            hideView(secondActionButton);
            hideView(secondActionLabel);
        }

        // The first slot is filled only when both actions are active; any other combination hides
        // it.
        if (!isSchedButtonActive || !isMarkCompleteActive) {
            // hide first action button, label
            hideView(firstActionButton);
            hideView(firstActionLabel);
        }
    }

    // endregion

    // region Medication Bucketing

    private void bindMedsBucket(MedsBucketTask item) {
        // The watermark shows the medication state: dark when some entries are open, green when
        // entries exist and none is open, light when there are none.
        setCellBackground(false /*grey*/);
        if ((item.getMarCount() > 0)) {
            if (item.hasOpen()) {
                setWatermark(R.color.wp_todo_watermark_darktintcolor, TaskInstance.getWatermark(Task.TaskDocType.MAR));
            } else {
                setWatermark(R.color.wp_todo_watermark_greentintcolor, TaskInstance.getWatermark(Task.TaskDocType.MAR));
            }
        } else {
            setWatermark(R.color.wp_todo_watermark_lighttintcolor, TaskInstance.getWatermark(Task.TaskDocType.MAR));
        }

        //Get main text
        mainText.setText(ToDoUtils.getItemTitle(item, itemView.getContext(), patientContext));

        //Get second text, notification group
        setSecondLine(ToDoUtils.getNotificationGroupLabel(item.getNotificationGroup(), itemView.getContext()),
                false /*makeOverdue*/,false /*hmIcon*/, false /*darkText*/);
        // The bucket's time-of-day icon goes beside the second line.
        setTimeIcon(item.getNotificationGroup(), false);


        //Get third text, status text
        setThirdLine(item.getStatusText(itemView.getContext()), false /*makeOverdue*/, false /*darkText*/);

        // Set the status bar results if there are mars present
        if ((item.getMarCount() > 0)) {
            // The meds-bucket constructor branch binds only statusContainer and the text views, so
            // these status views are looked up here before setStatus uses them.
            statusImage = itemView.findViewById(R.id.statusImage);
            statusText = itemView.findViewById(R.id.statusText);
            setStatus(item.getMarCount(), R.color.wp_Clear,
                    item.getMarTitle(itemView.getContext()),
                    TaskInstance.getTextColor(item.getStatus()), TaskInstance.getStatusColor(item.getStatus()), false /* spinner */);
            // statusContainer is used without a check, so bucket rows need a cell type that binds
            // it; with no entries the container is hidden instead.
            statusContainer.setVisibility(View.VISIBLE);
        } else {
            // Hide status container
            statusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike buckets, groups get no whole-cell click in bind(); interaction goes through the
     * action buttons set up by bindActions below.
     */
    private void bindMedsGroup(MedsGroupTask item) {
        setCellBackground(false /*grey*/);
        if ((item.getMarCount() > 0)) {
            if (item.hasOpen()) {
                setWatermark(R.color.wp_todo_watermark_darktintcolor, TaskInstance.getWatermark(Task.TaskDocType.MAR));
            } else {
                setWatermark(R.color.wp_todo_watermark_greentintcolor, TaskInstance.getWatermark(Task.TaskDocType.MAR));
            }
        } else {
            setWatermark(R.color.wp_todo_watermark_lighttintcolor, TaskInstance.getWatermark(Task.TaskDocType.MAR));
        }

        //Set main text
        mainText.setText(ToDoUtils.getItemTitle(item, itemView.getContext(), patientContext));

        //Get second text, common medication name
        String commonName = item.getCommonMedicationName(itemView.getContext());
        setSecondLine(commonName, false /*makeOverdue*/, false /*hmIcon*/, false /*darkText*/);
        // Overrides the dark color setSecondLine just applied, so the medication name shows in the
        // tertiary color; the order of the two calls matters.
        secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));

        //Get third text, the common group label, or the common time if there is no group
        String commonGroup = null;
        // Flagged groups and groups with mixed times show no group text, and the icon call with
        // null hides both time icons.
        if (item.getFlagged() || item.hasMixedGroups()) {
            // Mixed group
            setTimeIcon(null, true);
        } else {
            // Common Group
            commonGroup = (item.getNotificationGroup() == null || item.getNotificationGroup().getNumber() == 0) ?
                    DateUtil.formatDate(item.getCommonDate(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES) :
                    ToDoUtils.getNotificationGroupLabel(item.getNotificationGroup(), itemView.getContext());
            if (item.hasOpen()) {
                setTimeIcon(item.getNotificationGroup(), true);
            } else {
                setTimeIcon(null, true);
            }
        }

        // setThirdLine hides the fourth line, so the instruction text must be set after it. A null
        // group text hides the third line.
        setThirdLine(commonGroup, false /*makeOverdue*/, true /*darkText*/);

        //Get Fourth text, description text
        setFourthLine(item.getInstructionText(itemView.getContext()));

        // Set the status bar results if there are mars present
        if ((item.getMarCount() > 0)) {
            // Looked up here for the same reason as in bindMedsBucket, since the layout's status
            // views may not have been bound in the constructor.
            statusImage = itemView.findViewById(R.id.statusImage);
            statusText = itemView.findViewById(R.id.statusText);
            setStatus(item.getMarCount(), R.color.wp_Clear,
                    item.getMarDescription(itemView.getContext()),
                    TaskInstance.getTextColor(item.getStatus()), TaskInstance.getStatusColor(item.getStatus()), false /* spinner */);
            statusContainer.setVisibility(View.VISIBLE);
        }

        // Init a task instance for the sake of actions and styling, since the medication group isn't a task instance
        TaskInstance todo = new TaskInstance();
        todo.setActionable(item.hasOpen());
        todo.setPatientContext(item.getPatientContext());
        todo.setTaskInfo(item.getTaskInfo());
        todo.setTaskStatus(item.getStatus());

        bindActions(todo, ToDoUtils.canPerformTaskAction(todo.getTaskInfo(), patientContext));
        bindStatus(todo);

        // Closed groups grey all four lines. This runs last so that no earlier setter puts the
        // normal colors back.
        if (!item.hasOpen()) {
            int unactionableTextColor = itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text);
            mainText.setTextColor(unactionableTextColor);
            secondText.setTextColor(unactionableTextColor);
            thirdText.setTextColor(unactionableTextColor);
            fourthText.setTextColor(unactionableTextColor);
        }
    }

    // endregion

    // region Task

    private void bindTaskInstance(TaskInstance taskInstance) {
        /*--- Style ---*/
        setCellBackground(false /*grey*/);

        /*--- Bind text data ---*/
        if (taskInstance.getTaskDocType() == Task.TaskDocType.MAR) {
            // Medication tasks have their own layout of lines, flowsheets add a progress readout
            // on top of the basic lines, and everything else uses the basic lines.
            bindMedication(taskInstance);
        } else if (taskInstance.getTaskDocType() == Task.TaskDocType.FLOWSHEET) {
            bindBasicTask(taskInstance);
            // Expects a non-null row list; bindFlowsheet then shows only the first row.
            if (!taskInstance.getTaskInfo().getFlowsheetRows().isEmpty()) {
                // handles binding data for flowsheet instruction view text
                bindFlowsheet(taskInstance);
            }
        } else {
            bindBasicTask(taskInstance);
        }

        /*--- Bind button data ---*/
        boolean canPerformTasksActions = ToDoUtils.canPerformTaskAction(taskInstance.getTaskInfo(), patientContext);
        // Whether the buttons appear depends on the task's own flags and on whether the patient
        // context may act on it.
        bindActions(taskInstance, canPerformTasksActions /* canPerformTaskActions */);
        bindStatus(taskInstance);

        // Skipped tasks get the dark watermark, other resolved tasks green, and unresolved tasks
        // light, each with the watermark of the task's doc type.
        if (taskInstance.isResolved()) {
            if (taskInstance.isSkipped()) {
                setWatermark(R.color.wp_todo_watermark_darktintcolor, TaskInstance.getWatermark(taskInstance.getTaskDocType()));
            } else {
                setWatermark(R.color.wp_todo_watermark_greentintcolor, TaskInstance.getWatermark(taskInstance.getTaskDocType()));
            }
        } else {
            setWatermark(R.color.wp_todo_watermark_lighttintcolor, TaskInstance.getWatermark(taskInstance.getTaskDocType()));
        }
    }

    private void setFourthLine(CharSequence text) {
        // Blank or null text hides the line instead of showing an empty row.
        if (!StringUtils.isBlank(text)) {
            fourthText.setText(text);
            fourthText.setVisibility(View.VISIBLE);
        } else {
            fourthText.setVisibility(View.GONE);
        }
    }

    /**
     * Color priority: darkText first, then the plain dark style when not overdue, then red. In the
     * red case the advisory icon and tinted background are added only when hmIcon is set. The
     * darkText branch leaves whatever background and icon the view already had.
     */
    private void setSecondLine(CharSequence text, boolean makeOverdue, boolean hmIcon, boolean darkText) {
        if (StringUtils.isBlank(text)) {
            secondText.setVisibility(View.GONE);
        } else {
            secondText.setText(text);
            secondText.setVisibility(View.VISIBLE);
            // The padding values are raw pixels, not density-scaled.
            secondText.setPadding(0, 5, 20, 5);
            secondText.setGravity(Gravity.CENTER);
            if (darkText) {
                secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
            } else if (!makeOverdue) {
                secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
                secondText.setBackground(null);
                secondText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Overdue));
                if (hmIcon) {
                    secondText.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Background));
                    Drawable icon = itemView.getContext().getDrawable(R.drawable.wp_icon_todo_healthadvisories);
                    secondText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                } else {
                    secondText.setBackground(null);
                    secondText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        }
    }
    
    /**
     * Resolved tasks get the icon, tint, text and colors for their doc type and status. Unresolved
     * tasks hide the image, spinner and text but leave the container as it was.
     */
    private void bindStatus(TaskInstance taskInstance) {
        if (taskInstance.isResolved()) {
            setStatus(
                    TaskInstance.getStatusIconResource(taskInstance.getTaskDocType(), taskInstance.getTaskStatus(), taskInstance.getEducationStatus()),
                    TaskInstance.getTintColor(taskInstance.getTaskDocType(), taskInstance.getTaskStatus(), taskInstance.getEducationStatus()),
                    TaskInstance.getDescriptionText(itemView.getContext(), taskInstance.getTaskDocType(), taskInstance.getTaskStatus()),
                    TaskInstance.getTextColor(taskInstance.getTaskStatus()),
                    TaskInstance.getStatusColor(taskInstance.getTaskStatus()),
                    false /*spinner*/
            );
        } else {
            hideView(statusImage);
            hideView(statusImageSpinner);
            hideView(statusText);
        }
    }

    private void setThirdLine(CharSequence text, boolean makeOverdue, boolean darkText) {
        // Blank or null text hides the line, but its color is still chosen: red for overdue, else
        // dark, else tertiary.
        if (StringUtils.isBlank(text)) {
            thirdText.setVisibility(View.GONE);
        } else {
            thirdText.setText(text);
            thirdText.setVisibility(View.VISIBLE);
        }
        if (makeOverdue) {
            thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Overdue));
        } else if (darkText) {
            thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        } else {
            thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        }
        // Every call hides the fourth line, so callers that need it must set it after this.
        fourthText.setVisibility(View.GONE);
    }

    /**
     * The flag picks the icon beside the third line or the second. The call returns early if that
     * icon view is absent, and otherwise hides both icons so at most one shows.
     */
    private void setTimeIcon(NotificationGroup group, boolean thirdLineIcon) {
        ImageView imageView;
        if (thirdLineIcon) {
            imageView = thirdTextImage;
        } else {
            imageView = secondTextImage;
        }

        if (imageView == null) {
            return;
        }

        if (secondTextImage != null) {
            secondTextImage.setVisibility(View.GONE);
        }
        if (thirdTextImage != null) {
            thirdTextImage.setVisibility(View.GONE);
        }


        // A null group or group number 0 leaves both icons hidden; the four released groups and
        // ANYTIME each show their own icon.
        if (group == null || group.getNumber() == 0L) {
            //No image status, leave imageView gone
        } else if (NotificationGroup.ReleasedGroups.MORNING.getId() == group.getNumber()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_morning));
        } else if (NotificationGroup.ReleasedGroups.MIDDAY.getId() == group.getNumber()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_midday));
        } else if (NotificationGroup.ReleasedGroups.EVENING.getId() == group.getNumber()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_evening));
        } else if (NotificationGroup.ReleasedGroups.BEDTIME.getId() == group.getNumber()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_bedtime));
        } else if (NotificationGroup.ReleasedGroups.ANYTIME.getId() == group.getNumber()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_byendofday));
        } else {
            // Other groups show the view with its current image
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only progress cell types bind these views, so flowsheet tasks in other cell types show just
     * the basic lines.
     */
    private void bindFlowsheet(TaskInstance taskInstance) {
        if (progressText == null || unitText == null) {
            return;
        }

        List<FlowsheetRow> flowsheetRows = taskInstance.getTaskInfo().getFlowsheetRows();
        if (flowsheetRows == null || flowsheetRows.isEmpty()) {
            return;
        }
        FlowsheetRow flowsheetRow = flowsheetRows.get(0); // Only the first row is shown

        // The progress value and the first row's threshold form the styled ratio, and the matching
        // spoken text replaces it for accessibility.
        progressText.setText(buildProgressSpannable(taskInstance.getProgressValue(), flowsheetRow.getThresholdValue()), TextView.BufferType.SPANNABLE);
        progressText.setContentDescription(accessibilityThresholdText(taskInstance.getProgressValue(), flowsheetRow.getThresholdValue()));

        unitText.setText(flowsheetRow.getUnit());
    }

    /**
     * Medication tasks without a medication document fall back to the basic layout; otherwise the
     * lines hold the title, generic name, group or time, and dosage.
     */
    private void bindMedication(TaskInstance taskInstance) {

        Medication medDocument = taskInstance.getTaskInfo().getMedication();
        if (medDocument == null) {
            // if a task does not have a medication document, treat it as a basic task.
            bindBasicTask(taskInstance);
        } else {
            mainText.setText(ToDoUtils.getItemTitle(taskInstance, itemView.getContext(), patientContext));

            // handles binding data for medication subtitle text
            String commonName = ToDoUtils.MedicationNameUtils.getMedicationGenericName(medDocument, itemView.getContext(), patientContext);

            String commonGroup = null;
            // Mixed-group tasks hide the time icons and leave the third line empty; otherwise the
            // group label, or the due time when there is no group or group 0, is shown.
            if (taskInstance.isMixedGroup()) {
                // Mixed group
                setTimeIcon(null, true);
            } else {
                // Common Group
                commonGroup = (taskInstance.getBucket() == null || taskInstance.getBucket().getNumber() == 0) ?
                        DateUtil.formatDate(taskInstance.getDueTime(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES) :
                        ToDoUtils.getNotificationGroupLabel(taskInstance.getBucket(), itemView.getContext());
                if (taskInstance.isActionableForPatient()) {
                    setTimeIcon(taskInstance.getBucket(), true);
                } else {
                    setTimeIcon(null, true);
                }
            }

            // The tertiary color is applied after setSecondLine, which always sets dark here, and
            // the fourth line follows the third because setThirdLine hides it.
            setSecondLine(commonName, false /*makeOverdue*/, false /*hmIcon*/, false /*darkText*/);
            secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
            setThirdLine(commonGroup, false /*makeOverdue*/, true /*darkText*/);
            // handles binding data for medication dosage text
            String dosage = ToDoUtils.MedicationNameUtils.getMedicationDescription(medDocument, itemView.getContext(), patientContext);
            setFourthLine(dosage);

            // Show the past medication instructions notice
            if (taskInstance.hasPastInstructions()) {
                // The fifth line is only ever shown here; bind() hides it at the start of every
                // bind so it does not carry over.
                fifthText.setVisibility(View.VISIBLE);
                fifthText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_ErrorTextColor));
                fifthText.setText(itemView.getContext().getString(R.string.wp_past_medication_instructions));
            }

            // Greyed text and accessibility text for unactionable medications
            if (!taskInstance.isActionableForPatient()) {
                // Unactionable medications get a prefixed spoken title and grey text on all four
                // lines.
                mainText.setContentDescription(itemView.getContext().getString(R.string.wp_generic_not_actionable_accessibility) + " " + ToDoUtils.getItemTitle(taskInstance, itemView.getContext(), patientContext));
                int unactionabletextcolor = itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text);
                mainText.setTextColor(unactionabletextcolor);
                secondText.setTextColor(unactionabletextcolor);
                thirdText.setTextColor(unactionabletextcolor);
                fourthText.setTextColor(unactionabletextcolor);
            }
        }
    }

    private void bindBasicTask(TaskInstance taskInstance) {
        mainText.setText(ToDoUtils.getItemTitle(taskInstance, itemView.getContext(), patientContext));
        mainText.setVisibility(View.VISIBLE);

        // Uses the bucket's label when there is a bucket with a non-blank label; otherwise the due
        // time in hours and minutes.
        CharSequence time = (taskInstance.getBucket() == null
                || StringUtils.isBlank(ToDoUtils.getNotificationGroupLabel(taskInstance.getBucket(), itemView.getContext())))
                ? DateUtil.formatDate(taskInstance.getDueTime(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES)
                : ToDoUtils.getNotificationGroupLabel(taskInstance.getBucket(), itemView.getContext());

        setSecondLine(time, false /*makeOverdue*/, false /*hmIcon*/, false /*darkText*/);

        setThirdLine(taskInstance.getDisplayText(itemView.getContext()),
                false /*makeOverdue*/, false /*darkText*/);

        // Actionable tasks show their bucket icon beside the second line. Unactionable ones hide
        // it, prefix the spoken title and grey the first three lines.
        if (taskInstance.isActionableForPatient()) {
            // Set the notification group time icon
            setTimeIcon(taskInstance.getBucket(), false);
        } else {
            // Hide the time icon
            setTimeIcon(null, false);
            // Mark item as non-actionable
            mainText.setContentDescription(itemView.getContext().getString(R.string.wp_generic_not_actionable_accessibility) + " " + ToDoUtils.getItemTitle(taskInstance, itemView.getContext(), patientContext));
            int unactionabletextcolor = itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text);
            mainText.setTextColor(unactionabletextcolor);
            secondText.setTextColor(unactionabletextcolor);
            thirdText.setTextColor(unactionabletextcolor);
        }
    }

    // endregion

    // region Watermark

    private void setWatermark(int tintColorRes, int drawableRes) {
        // Cells without a watermark view ignore the call. A zero drawable clears the image;
        // otherwise the drawable is tinted with the given color resource before it is set.
        if (watermarkImageView != null) {
            if (drawableRes == 0) {
                // No drawable
                watermarkImageView.setImageDrawable(null);
            } else {
                // Tint watermark
                Drawable watermarkDrawable = ToDoUtils.DrawableTintUtils.tintDrawable(itemView.getContext().getDrawable(drawableRes), itemView.getContext().getResources().getColor(tintColorRes));
                watermarkImageView.setImageDrawable(watermarkDrawable);
            }
        }
    }

    // endregion

    // endregion

    @Override
    public void bind(Object object, CellConfig config) {

        // A null object leaves whatever the holder showed before.
        if (object == null) {
            return;
        }

        // The whole-cell listener is removed first and attached again only for the types that need
        // it, so a recycled holder does not keep a listener from an earlier row.
        cellView.setOnClickListener(null);
        cellView.setClickable(false);

        // Set the default text color for the text views -- may be overwritten by the bind methods below
        if (mainText != null) {
            // Colors are reset to their defaults because bind routines grey or redden lines and
            // the holder is reused; the routines below may override them.
            mainText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        }
        if (secondText != null) {
            secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        }
        if (thirdText != null) {
            thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        }

        // Clear 5th line status text
        if (fifthText != null) {
            // Hides views that only some routines show, so they start hidden for every row.
            fifthText.setVisibility(View.GONE);
        }
        if (backgroundImage != null) {
            backgroundImage.setVisibility(View.GONE);
        }
        if (secondTextImage != null) {
            secondTextImage.setVisibility(View.GONE);
        }
        if (thirdTextImage != null) {
            thirdTextImage.setVisibility(View.GONE);
        }

        // Appointments, advisories, dated items and meds buckets are always tappable. Task
        // instances are tappable only when actionable and of a listed type, or as flowsheets whose
        // organization supports patient-entered flowsheets. Headers, footers and meds groups are
        // never tappable.
        if (object instanceof Appointment) {
            enableClick(this.cellView);
            bindAppointment((Appointment) object);
        } else if (object instanceof HealthAdvisory) {
            enableClick(this.cellView);
            bindHealthAdvisory((HealthAdvisory) object);
        } else if (object instanceof TaskInstance) {
            TaskInstance instance = (TaskInstance) object;
            bindTaskInstance(instance);
            if (instance.isActionableForPatient() && isActionableDocType(instance.getTaskInfo().getDocType())) {
                enableClick(this.cellView);
            } else if (instance.getTaskInfo().getDocType() == Task.TaskDocType.FLOWSHEET &&
                    instance.isActionableForPatient() && patientContext.getOrganization() != null &&
                    patientContext.getOrganization().supportsFeature(SupportedFeature.PATIENT_ENTERED_FLOWSHEETS)) {
                // Flowsheets are not in isActionableDocType, so they need this separate feature
                // check to open on tap.
                enableClick(this.cellView);
            }
        } else if (object instanceof DatedItem) {
            enableClick(this.cellView);
            bindFutureTask((DatedItem) object);
        } else if (object instanceof DateItem) {
            bindHeader((DateItem) object);
        } else if (object instanceof DateHeaderItem) {
            bindFooter((DateHeaderItem) object);
        } else if (object instanceof MedsBucketTask) {
            enableClick(this.cellView);
            bindMedsBucket((MedsBucketTask) object);
        }  else if (object instanceof MedsGroupTask) {
            // Meds groups bind without a whole-cell listener, which stays removed from the reset
            // above.
            bindMedsGroup((MedsGroupTask) object);
        }
    }

    @Override
    public void onClick(View v) {
        if (actionListener == null) {
            return;
        }

        // The position can be NO_POSITION while the adapter is updating, and such a tap is
        // dropped.
        int position = super.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // The buttons are matched by resource id and the cell by the root view's id, which was
        // saved at construction; taps on any other view are ignored.
        if (v.getId() == R.id.firstActionButton) {
            this.actionListener.onFirstActionClick(position);
        } else if (v.getId() == R.id.secondActionButton) {
            this.actionListener.onSecondActionClick(position);
        } else if (v.getId() == itemViewId) {
            this.actionListener.onItemClick(position);
        }
    }

    /**
     * Implemented by the list's owner; every callback gets the adapter position of the tapped row.
     */
    interface ToDoActionListener {
        void onFirstActionClick(int position);

        void onSecondActionClick(int position);

        void onItemClick(int position);
    }
}
