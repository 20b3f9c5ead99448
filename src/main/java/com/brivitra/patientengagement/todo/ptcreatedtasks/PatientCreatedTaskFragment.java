/*
 * Runs the screen where a patient enters a task's name, description, start date, due time and
 * repeat cycle, then submits it to the web service. The task being edited lives in
 * PatientCreatedTaskViewModel, so it outlasts view recreation. Text fields are copied into the
 * task on clicks and on focus loss. Each picker callback writes its value into the task and
 * refreshes the matching summary row. Start dates are stored as a calendar day at UTC and
 * converted to and from the task's time zone for display and picking. After a successful submit
 * the screen pops itself, or, if its state is already saved, sets a flag that onResume acts on.
 */
package com.brivitra.patientengagement.todo.ptcreatedtasks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.TodoWebServiceProvider;
import com.brivitra.patientengagement.todo.models.FrequencyInfo;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.ToDoValueCache;
import com.brivitra.patientengagement.todo.models.response.SuccessResponse;
import com.brivitra.patientengagement.todo.shared.DatePickerFragment;
import com.brivitra.patientengagement.todo.shared.MaxLengthToastFilter;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.tasks.ToDoHostResultListener;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The patient created tasks page.
 */
public class PatientCreatedTaskFragment extends Fragment
        implements View.OnClickListener,
        TimePickerFragment.TimePickerListener,
        View.OnFocusChangeListener,
        PatientCreatedTaskRepetitionFragment.PatientCreatedTaskRepetitionListener,
        DatePickerFragment.DatePickerDialogListener {

    /**
     * Key under which the task is read from both the arguments bundle and the saved-instance
     * bundle.
     */
    private static final String PCT_TASK_KEY = "PCT_TASK";
    private static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");
    /**
     * Formats the 256 limit shown in the length messages, using the default locale at class load.
     */
    private final static NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();

    private PatientCreatedTaskViewModel viewModel;
    private TextView nameEditText;
    private TextView descriptionEditText;
    private TextView dateLabel;
    private TextView timeLabel;
    private TextView repeatLabel;
    private TextView dateSummaryText;
    private TextView timeSummaryText;
    private TextView repeatSummaryText;
    private View dateContainer;
    private View timeContainer;
    private View repeatContainer;
    private BottomButton submitButton;
    private View savingStub;
    /**
     * Time zone cached for the patient; it stays null when the cache holds no TimeZoneInfo, and
     * getTaskTimeZone then falls back to the device zone.
     */
    private TimeZoneInfo timeZoneInfo;

    //region ***Fragment Lifecycle***
    public static Fragment newInstance(PatientContext patientContext, PatientCreatedTask taskToEdit) {
        // taskToEdit may be null, in which case onCreate builds a blank task; without the patient
        // context every tap in onClick is ignored.
        Fragment fragment = new PatientCreatedTaskFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(PCT_TASK_KEY, taskToEdit);
        bundle.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(PatientCreatedTaskViewModel.class);
        // The task is resolved in order: the view model (kept across recreation), then the saved
        // state, then the arguments, and finally a new empty task, so an edit in progress wins
        // over the task first passed in.
        if (viewModel.getTask() == null) {
            viewModel.setTask(getTaskFromBundle(savedInstanceState));
        }
        if (viewModel.getTask() == null) {
            viewModel.setTask(getTaskFromBundle(getArguments()));
        }
        if (viewModel.getTask() == null) {
            viewModel.setTask(new PatientCreatedTask(new FrequencyInfo()));
        }

        // Looked up by the patient's identifier; a cached value of any other type is ignored.
        Object timeZone = ToDoValueCache.getValue("ToDo.ToDoDataHolder#KEY_TO_DO_TIMEZONE", getPatientContext().getPatient().getIdentifier());
        if (timeZone instanceof TimeZoneInfo) {
            timeZoneInfo = (TimeZoneInfo) timeZone;
        }
        if (viewModel.getTask().getStartTime() == null) {
            //set default start time.
            Calendar c = Calendar.getInstance(getTaskTimeZone());
            // A new task defaults to today, or to tomorrow once it is noon or later in the task
            // zone, so at 14:30 the start becomes the next day; only the day is kept, stored as
            // that day at UTC.
            if (c.get(Calendar.HOUR_OF_DAY) >= 12) {
                c.add(Calendar.DATE, 1);
            }
            viewModel.getTask().setStartTime(toUtcDate(c.getTime()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.wp_pct_task_details, container, false);
        nameEditText = contentView.findViewById(R.id.pctDetailEnterName);

        descriptionEditText = contentView.findViewById(R.id.pctDetailEnterDescription);
        descriptionEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        descriptionEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);

        dateContainer = contentView.findViewById(R.id.pctDetailDateContainer);
        dateLabel = contentView.findViewById(R.id.pctDetailDate);
        dateSummaryText = contentView.findViewById(R.id.pctDetailDateSummary);

        timeContainer = contentView.findViewById(R.id.pctDetailTimeContainer);
        timeLabel = contentView.findViewById(R.id.pctDetailTime);
        timeSummaryText = contentView.findViewById(R.id.pctDetailTimeSummary);

        repeatContainer = contentView.findViewById(R.id.pctDetailRepeatContainer);
        repeatLabel = contentView.findViewById(R.id.pctDetailRepeat);
        repeatSummaryText = contentView.findViewById(R.id.pctDetailRepeatSummary);

        submitButton = contentView.findViewById(R.id.wp_pctSubmitButton);
        savingStub = contentView.findViewById(R.id.pctDetailSavingStub);

        // Containers respond to both focus and click, so moving focus onto one, for example with a
        // keyboard, opens its picker just as a tap does.
        timeContainer.setOnFocusChangeListener(this);
        timeContainer.setOnClickListener(this);
        dateContainer.setOnFocusChangeListener(this);
        dateContainer.setOnClickListener(this);
        repeatContainer.setOnFocusChangeListener(this);
        repeatContainer.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // Starts disabled; updateSubmitState at the end of this method enables it if the task
        // already has a title.
        submitButton.setEnabled(false);
        descriptionEditText.setOnClickListener(this);
        descriptionEditText.setOnFocusChangeListener(this);
        nameEditText.setOnFocusChangeListener(this);

        // Only a new task, one with no id, gets initial focus on the name field.
        if (StringUtils.isNullOrEmpty(viewModel.getTask().getTaskId())) {
            nameEditText.requestFocus();
        }
        nameEditText.setOnClickListener(this);

        //Update submit button when user enters  name.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Nothing to do here.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submit follows the name text directly: typing the first character enables it and
                // clearing the field disables it.
                if (StringUtils.isNullOrEmpty(s.toString())) {
                    disableSubmit();
                } else {
                    submitButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Nothing to do here.
            }
        });
        // Both fields share the same 256-character filter, which their messages name.
        nameEditText.setFilters(new InputFilter[]{new CharacterSetInputFilter(getContext()),
                new MaxLengthToastFilter(getContext(), 256,
                        getContext().getString(R.string.wp_todo_patientcreatedtask_create_submit_error_name,
                                NUMBER_FORMAT.format(256L)))});
        // Filters run in array order, so the character-set filter sees each edit before the
        // 256-character limit does.
        descriptionEditText.setFilters(new InputFilter[]{new CharacterSetInputFilter(getContext()),
                new MaxLengthToastFilter(getContext(), 256,
                        getContext().getString(R.string.wp_todo_patientcreatedtask_create_submit_error_description,
                                NUMBER_FORMAT.format(256L)))});

        //Apply Theme.
        if (ContextProvider.getInstance().getOrganizationContext() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
            // The theme is applied only when organization context, organization and theme are all
            // present; otherwise the layout's own colors stay.
            IPEOrganization org = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            contentView.setBackgroundColor(org.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            int textColor = org.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            ((TextView) contentView.findViewById(R.id.pctDetailName)).setTextColor(textColor);
            ((TextView) contentView.findViewById(R.id.pctDetailDescription)).setTextColor(textColor);
            ((TextView) contentView.findViewById(R.id.pctDetailWhen)).setTextColor(textColor);
            ((TextView) contentView.findViewById(R.id.pctDetailHowOften)).setTextColor(textColor);

            ((TextView) contentView.findViewById(R.id.pctDetailDateSummary)).setTextColor(textColor);
            ((TextView) contentView.findViewById(R.id.pctDetailTimeSummary)).setTextColor(textColor);
            ((TextView) contentView.findViewById(R.id.pctDetailRepeatSummary)).setTextColor(textColor);
        }
        //On click listener for the line above the description field.
        contentView.findViewById(R.id.pctDetailDescription).setOnClickListener(this);
        //On click listener for the line above the date field.
        contentView.findViewById(R.id.pctDetailWhen).setOnClickListener(this);
        //On click listener for the line above the repeat field.
        contentView.findViewById(R.id.pctDetailHowOften).setOnClickListener(this);
        // This view and the header rows have no branch of their own in onClick, so tapping them
        // only saves the text and hides the keyboard.
        contentView.findViewById(R.id.pctDetailViewChild).setOnClickListener(this);

        // Writing the stored title into the name field fires the text watcher, so submit state
        // already follows the loaded task before updateSubmitState sets it.
        refreshViews();
        updateSubmitState();

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.wp_todo_patientcreatedtask_create_header);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set when a submit succeeded while the fragment could not pop itself; popping here
        // finishes that exit once the fragment is resumed.
        if (viewModel.isSubmitted()) {
            getFragmentManager().popBackStackImmediate();
        } else {
            if (getActivity() != null) {
                getActivity().setTitle(R.string.wp_todo_patientcreatedtask_create_header);
                updateSubmitState();
            }
        }
    }
    //endregion

    private PatientContext getPatientContext() {
        // Returns null when the arguments lack the context, which makes onClick ignore every tap.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    private PatientCreatedTask getTaskFromBundle(Bundle bundle) {
        if (bundle != null && bundle.containsKey(PCT_TASK_KEY)) {
            return bundle.getParcelable(PCT_TASK_KEY);
        }
        return null;
    }

    //region ***Click Handlers***

    @Override
    public void onClick(View view) {
        // Text is saved before any branch, so the submitted task and any picker see the current
        // name and description.
        if (getPatientContext() == null || viewModel.getTask() == null) {
            return;
        }
        saveEnteredText();
        if (view.getId() == R.id.wp_pctSubmitButton) {
            // Submit is disabled and the saving indicator shown before the request starts, which
            // guards against a second submit while it is pending.
            disableSubmit();
            hideKeyboard();
            showSavingIndicator();
            TodoWebServiceProvider.getInstance().submitPatientCreatedTask(getPatientContext(), viewModel.getTask())
                    .setCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                        @Override
                        public void onWebServiceComplete(SuccessResponse response) {
                            hideSavingIndicator();
                            // A response that arrives but reports failure is handled the same way
                            // as a web service error.
                            if (response.isSuccess()) {
                                onSubmitSucceeded();
                            } else {
                                onSubmitFailed();
                            }
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException error) {
                            onSubmitFailed();
                            hideSavingIndicator();
                        }
                    })
                    .run();
        } else if (view.getId() == R.id.pctDetailDateContainer) {
            hideKeyboard();
            showDatePicker();
        } else if (view.getId() == R.id.pctDetailTimeContainer) {
            hideKeyboard();
            showTimePicker();
        } else if (view.getId() == R.id.pctDetailRepeatContainer) {
            hideKeyboard();
            showRepetitionPicker();
        } else if (view.getId() == R.id.pctDetailEnterName || view.getId() == R.id.pctDetailEnterDescription) {
            // Taps on the text fields only refresh submit state from the text already saved above.
            saveEnteredText();
            updateSubmitState();
        } else {
            // Taps anywhere else, such as the header rows, only dismiss the keyboard.
            hideKeyboard();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // A text field gaining focus asks for the keyboard after a delay; leaving the field
        // commits its text, rechecks submit and hides the keyboard.
        if (view.getId() == R.id.pctDetailEnterName || view.getId() == R.id.pctDetailEnterDescription) {
            if (hasFocus) {
                showKeyboardDelayed(view);
            } else {
                saveEnteredText();
                updateSubmitState();
                hideKeyboard();
            }
        }
        // Picker rows open only on gaining focus; losing focus does nothing.
        if (view.getId() == R.id.pctDetailDateContainer && hasFocus) {
            this.showDatePicker();
        } else if (view.getId() == R.id.pctDetailTimeContainer && hasFocus) {
            this.showTimePicker();
        } else if (view.getId() == R.id.pctDetailRepeatContainer && hasFocus) {
            this.showRepetitionPicker();
        }
    }
    //endregion

    //region ***UI logic***

    private void updateSubmitState() {
        // Submit depends only on a non-empty title; description, date and repeat are not checked.
        if (!StringUtils.isNullOrEmpty(viewModel.getTask().getTitle())) {
            submitButton.setEnabled(true);
        } else {
            disableSubmit();
        }
    }

    //Disable submit button and avoid double tapping this.
    private void disableSubmit() {
        // The click listener is removed at once, so a second tap within 200 ms does nothing; the
        // button is disabled and the listener restored only after that delay.
        View disableButton = submitButton;
        if (disableButton != null) {
            disableButton.setOnClickListener(null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitButton.setEnabled(false);
                    submitButton.setOnClickListener(PatientCreatedTaskFragment.this);
                }
            }, 200);
        }
    }

    private void updateTimeText() {
        if (viewModel.getTask().getFrequencyInfo() != null) {
            // Due time is held as seconds after midnight and shown as hours and minutes; the
            // content description joins label and value for screen readers.
            timeSummaryText.setText(DateUtil.formatDate(ToDoUtils.dateFromSecondsOfDay(viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds()), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));
            timeContainer.setContentDescription(timeLabel.getText().toString() + timeSummaryText.getText().toString());
        }
    }

    private void updateDateText() {
        if (viewModel.getTask().getStartTime() != null) {
            // Start time holds the day at UTC; fromUtcDate turns it back into that same day in the
            // task zone before formatting it there.
            dateSummaryText.setText(DateUtil.formatDateInTimeZone(fromUtcDate(viewModel.getTask().getStartTime()), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR, getTaskTimeZone()));
            dateContainer.setContentDescription(dateLabel.getText().toString() + dateSummaryText.getText().toString());
        }
    }

    private void updateRepeatText() {
        repeatSummaryText.setText(ToDoUtils.getRecurrenceDescription(getContext(), viewModel.getTask()));
        repeatContainer.setContentDescription(repeatLabel.getText().toString() + repeatSummaryText.getText().toString());
    }

    private void onSubmitSucceeded() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof ToDoHostResultListener) {
            ((ToDoHostResultListener) targetFragment).onHostResult(ToDoShared.ToDoHostType.PATIENT_CREATED_TASK, ToDoShared.ToDoHostResultType.OK, null);
            if (getActivity() != null) {
                ToastUtil.makeText(getActivity(), R.string.wp_todo_patientcreatedtask_create_success, Toast.LENGTH_SHORT).show();
            }
        }
        // FragmentManager does not allow popping after state is saved, so in that case the exit is
        // deferred to onResume through the view model flag.
        if (isFragmentGone()) {
            viewModel.setSubmitted(true);
        } else {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStackImmediate();
            }
        }
    }

    private void onSubmitFailed() {
        if (getActivity() != null) {
            ToastUtil.makeText(getActivity(), R.string.wp_todo_patientcreatedtask_create_submit_fail, Toast.LENGTH_LONG).show();
        }
        // Re-enables submit for a retry only while the fragment is still added and its state
        // unsaved.
        if (!isFragmentGone()) {
            submitButton.setEnabled(true);
        }
    }

    private boolean isFragmentGone() {
        // True if the fragment is being removed, has saved its state, is detached, or is not
        // added.
        return isRemoving() || isStateSaved() || isDetached() || !isAdded();
    }

    private void showSavingIndicator() {
        // Visibility is checked first, so repeated calls leave the indicator unchanged.
        if (savingStub != null && savingStub.getVisibility() != View.VISIBLE) {
            savingStub.setVisibility(View.VISIBLE);
        }
    }

    private void hideSavingIndicator() {
        if (savingStub != null && savingStub.getVisibility() == View.VISIBLE) {
            savingStub.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }
        // The keyboard is hidden using the window of whichever view holds focus; nothing happens
        // when no view does.
        final View focusView = getActivity().getCurrentFocus();
        if (focusView != null) {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    }

    private void showKeyboardDelayed(final View field) {
        if (field != null) {
            // The keyboard request is posted 500 ms later, and the context check skips it if the
            // fragment has detached in the meantime.
            field.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 500);
        }
    }

    private void refreshViews() {
        if (viewModel.getTask() != null) {
            nameEditText.setText(viewModel.getTask().getTitle());
            descriptionEditText.setText(viewModel.getTask().getDescription());

            updateTimeText();
            updateDateText();
            // The repeat row is filled only when frequency info exists; updateTimeText makes the
            // same check for the time row.
            if (viewModel.getTask().getFrequencyInfo() != null) {
                updateRepeatText();
            }
        }
    }
    //endregion

    //region ***Timezone convert***
    private TimeZone getTaskTimeZone() {
        // Uses the cached patient zone when it is present, otherwise the device's default zone.
        if (timeZoneInfo != null && timeZoneInfo.getTimeZone() != null) {
            return timeZoneInfo.getTimeZone();
        } else {
            return TimeZone.getDefault();
        }
    }

    /**
     * Moves a calendar day between zones rather than an instant. It reads the year, month and day
     * of date in fromTz and returns that same day in toTz, with the time reset by
     * DateUtil.clearTime. For example, 23:00 on day D in a zone five hours behind UTC is 04:00 on
     * D+1 in UTC, yet the result is day D at UTC.
     */
    private Date convertDate(Date date, TimeZone fromTz, TimeZone toTz) {
        Calendar fromTzCalendar = Calendar.getInstance(fromTz);
        fromTzCalendar.setTime(date);
        DateUtil.clearTime(fromTzCalendar);

        Calendar toTzCalendar = Calendar.getInstance(toTz);
        DateUtil.clearTime(toTzCalendar);
        // Only the date fields are copied; the time fields stay as cleared just above.
        toTzCalendar.set(fromTzCalendar.get(Calendar.YEAR), fromTzCalendar.get(Calendar.MONTH), fromTzCalendar.get(Calendar.DAY_OF_MONTH));
        return toTzCalendar.getTime();
    }

    private Date toUtcDate(Date date) {
        // Stores a day picked or computed in the task zone as the same day at UTC.
        return convertDate(date, getTaskTimeZone(), UTC_TIME_ZONE);
    }

    private Date fromUtcDate(Date date) {
        // Reverses toUtcDate so the stored day reads as the same day in the task zone.
        return convertDate(date, UTC_TIME_ZONE, getTaskTimeZone());
    }

    //endregion

    //region ***save entered data***
    private void saveEnteredText() {
        if (viewModel.getTask() != null) {
            // Overwrites the task fields with whatever the views hold, including empty text.
            viewModel.getTask().setTitle(nameEditText.getText().toString());
            viewModel.getTask().setDescription(descriptionEditText.getText().toString());
        }
    }
    //endregion

    //region ***date time picker***

    private void showDatePicker() {
        // The picker opens on the stored start day as seen in the task zone and only allows future
        // dates.
        Calendar calendar = Calendar.getInstance(getTaskTimeZone());
        calendar.setTime(fromUtcDate(viewModel.getTask().getStartTime()));

        //We allow pick date to future.
        DatePickerFragment datePicker = new DatePickerFragment(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                DatePickerFragment.AllowedDateType.Future, getTaskTimeZone());
        datePicker.setRejectButtonText(getString(R.string.wp_generic_cancel));
        // Results come back through onDateSet because this fragment is the picker's target.
        datePicker.setTargetFragment(this, 0);
        datePicker.show(getFragmentManager(), "PtCreatedTask.DatePicker");
    }

    @Override
    public boolean onDateSet(DatePickerFragment datePickerFragment, int year, int month, int day) {
        // All three values at -1 mark a cancelled selection, and the task is left unchanged.
        if (year == -1 && month == -1 && day == -1) {
            // selection canceled
            return true;
        }
        Calendar c = Calendar.getInstance(getTaskTimeZone());
        DateUtil.clearTime(c);
        // Rebuilds the chosen day at the current due time: 30600 seconds gives hour 30600 / 3600 =
        // 8 and minute (30600 % 3600) / 60 = 30, which is 08:30.
        c.set(year, month, day, viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds() / 3600, viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds() % 3600 / 60);
        Calendar calendar = Calendar.getInstance(getTaskTimeZone());
        // If that moment has already passed, as when today is picked after the due time, the due
        // time moves to the current hour plus one at the current minute: at 14:20 it becomes
        // 15:20, or 55200 seconds. After 23:00 the added hour wraps to the early morning, while
        // the start day stays the one picked.
        if (c.getTime().before(calendar.getTime())) {
            //Auto set time to current hour + 1 if we choose today as start time date but due time before current time.
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            viewModel.getTask().getFrequencyInfo().setDueTimeInSeconds(calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60);
        }
        // Stored as the chosen day at UTC; both rows refresh because the due time may have
        // changed.
        viewModel.getTask().setStartTime(toUtcDate(c.getTime()));
        updateDateText();
        updateTimeText();
        return true;
    }

    @Override
    public void onDatePickerCancelled() {
        //Nothing to do here.
    }

    private void showTimePicker() {
        TimePickerFragment.AllowedTimeType allowedTimeType = TimePickerFragment.AllowedTimeType.All;
        Calendar rightNowCalendar = Calendar.getInstance(getTaskTimeZone());
        DateUtil.clearTime(rightNowCalendar);
        // When the start day is today in the task zone, the time picker is limited to future
        // times; any other day allows all times.
        if (fromUtcDate(viewModel.getTask().getStartTime()).equals(rightNowCalendar.getTime())) {
            allowedTimeType = TimePickerFragment.AllowedTimeType.FUTURE;
        }
        // Hour and minute are split from the due time the same way as in onDateSet.
        TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(
                viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds() / 3600,
                (viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds() % 3600) / 60,
                allowedTimeType,
                getTaskTimeZone());
        timePickerFragment.setAcceptButton(getString(R.string.wp_generic_ok));
        timePickerFragment.setRejectButton(getString(R.string.wp_todo_personalize_timepicker_cancel));
        // Unlike the date and repeat pickers, this picker reports through a direct listener rather
        // than a target fragment.
        timePickerFragment.setListener(this);
        timePickerFragment.show(getFragmentManager(), "PtCreatedTask.TimePicker");
    }

    @Override
    public boolean onTimeSet(TimePickerFragment timePickerFragment, int hourOfDay, int minutes) {
        // Negative values mean the picker was rejected, so the due time is kept; the time row is
        // still refreshed.
        if (hourOfDay >= 0 && minutes >= 0) {// the selection was accepted
            viewModel.getTask().getFrequencyInfo().setDueTimeInSeconds(hourOfDay * 3600 + minutes * 60);
        }
        updateTimeText();
        //Do not want picker stay on screen.
        return true;
    }

    @Override
    public void onDismissed(boolean timeSet) {
        //Nothing to do here.
    }
    //endregion

    //region ***frequency picker***

    private void showRepetitionPicker() {
        // Without frequency info, tapping the repeat row does nothing.
        if (viewModel.getTask().getFrequencyInfo() != null) {
            // Seeds the picker with the current cycle length and whether the task is
            // single-occurrence.
            PatientCreatedTaskRepetitionFragment repetitionFragment = PatientCreatedTaskRepetitionFragment.newInstance(viewModel.getTask().getFrequencyInfo().getCycleLength(), viewModel.getTask().isSingleOccurrence());
            repetitionFragment.setTargetFragment(this, 0);
            repetitionFragment.show(getFragmentManager(), "PtCreatedTask.RepetitionPicker");
        }
    }

    @Override
    public void onRepetitionConfirmed(int daysToRepeat, boolean repeatForever) {
        // The task is updated first so the summary text is built from the new values.
        updateRepetition(daysToRepeat, repeatForever);
        updateRepeatText();
    }

    @Override
    public void onRepetitionCancelled(int daysToRepeat, boolean repeatForever) {
        //Nothing to do here.
    }

    private void updateRepetition(int daysToRepeat, boolean repeatForever) {
        // repeatForever maps to 1 occurrence and a limited repeat to 0; the cycle length is
        // written only when frequency info exists.
        if (repeatForever) {
            viewModel.getTask().setOccurrences(1);
        } else {
            viewModel.getTask().setOccurrences(0);
        }
        if (viewModel.getTask().getFrequencyInfo() != null) {
            viewModel.getTask().getFrequencyInfo().setCycleLength(daysToRepeat);
        }
    }
    //endregion
}
