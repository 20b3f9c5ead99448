package epic.mychart.android.library.healthadvisories;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * An activity to initiate marking a Health Advisory as completed or addressed.
 */
public class HealthAdvisoryMarkCompleteActivity extends TitledMyChartActivity implements DatePicker.OnDateChangedListener {
    // ----------------------------------------------------------
    // Internal Classes
    // ----------------------------------------------------------

    private class DateSubmitListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Disabled before the request goes out so a second tap cannot send a second
            // mark-complete request; the callback turns it back on when the request does not
            // succeed.
            acceptButton.setEnabled(false);
            // The date is kept in a field so that an error message about the date of birth can
            // show the same date that was sent.
            completionDate = getSelectedDate(datePicker);
            // The date goes to the server in the SERVER_DATE format, while error messages format
            // it as DATE for display.
            requestTask = HealthAdvisoryRequests.markComplete(topic, DateUtil.formatDateOfType(getBaseContext(), completionDate, DateUtil.DateFormatType.SERVER_DATE), responseCallback);
        }
    }
    // ----------------------------------------------------------
    // Member Variables
    // ----------------------------------------------------------

    private String title;
    private String status;
    private String lastDone;
    private String topic;

    private DatePicker datePicker;
    private CustomButton acceptButton;

    private CustomAsyncTask<String> requestTask;
    private Date completionDate;
    // ----------------------------------------------------------
    // Public Methods
    // ----------------------------------------------------------

    /**
     * Static intent creator that will bundle the parameters in the bundle.
     * @param context The context to open the activity in.
     * @param topicID The topic id of this advisory.
     * @param status The high level advisory status.
     * @param lastDone The human formatted date for the "last addressed by" string.
     * @param title The advisory title.
     * @return An Intent that will open this activity.
     */
    public static Intent createIntent(Context context, String topicID, String status, String lastDone, String title){
        // The extra keys written here must match the keys read in onSetupActivity, saveState and
        // onRestoreState, or the screen opens with null fields.
        Intent intent = new Intent(context, HealthAdvisoryMarkCompleteActivity.class);
        Bundle bundledExtras = new Bundle();
        bundledExtras.putString("epic.mychart.android.healthadvisories$title", title);
        bundledExtras.putString("epic.mychart.android.healthadvisories$status", status);
        bundledExtras.putString("epic.mychart.android.healthadvisories$lastdone", lastDone);
        bundledExtras.putString("epic.mychart.android.healthadvisories$topic", topicID);

        intent.putExtras(bundledExtras);
        return intent;
    }

    /**
     * Creates an intent that will open this activity, if marking advisories as complete is available.
     * @param context The context to open the activity in.
     * @param title The advisory title.
     * @param status The high level advisory status.
     * @param lastDone The human formatted date for the "last addressed by" string.
     * @param topicID The topic id of this advisory.
     * @return An Intent that will open this activity, or null if it is not available.
     */
    public static Intent createIntentIfAllowed(Context context, String title, String status, String lastDone, String topicID){
        // Returns null unless there is a context, the title is not null or empty, the user has the
        // HMMARKASCOMPLETE access and the MARK_HMTOPIC_COMPLETE feature is on. Callers must check
        // for null before starting the activity.
        if (context != null && !StringUtils.isNullOrEmpty(title) && HealthAdvisoryUtils.isMarkCompleteAllowed() && HealthAdvisoryUtils.isMarkCompleteFeatureEnabled()) {
            // Uses the same four extra keys as createIntent. Note that this method takes the title
            // first and the topic id last, the reverse of createIntent.
            Bundle bundledExtras = new Bundle();
            bundledExtras.putString("epic.mychart.android.healthadvisories$title", title);
            bundledExtras.putString("epic.mychart.android.healthadvisories$status", status);
            bundledExtras.putString("epic.mychart.android.healthadvisories$lastdone", lastDone);
            bundledExtras.putString("epic.mychart.android.healthadvisories$topic", topicID);
            Intent intent = new Intent(context, HealthAdvisoryMarkCompleteActivity.class);
            intent.putExtras(bundledExtras);
            return intent;
        }
        return null;
    }
    // ----------------------------------------------------------
    //region Event Handlers
    /**
     * Handles the callback when the date changes.
     * @param view The date picker whose date was changed.
     * @param year The updated year.
     * @param monthOfYear The updated month of year.
     * @param dayOfMonth The updated day of the month.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Any change to the picker lets the user try again after an error callback set the button
        // to pseudo-disabled.
        acceptButton.setPseudoEnabled(true);
    }
    //endregion
    // ----------------------------------------------------------
    //region Helper Methods
    private Date getSelectedDate(DatePicker datePicker){
        // Only the year, month and day come from the picker. The time of day stays at the current
        // time, and SERVER_DATE formatting uses only the date part.
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

        return calendar.getTime();
    }
    //------------------------------------------------------------------------------------------------------------------------------------
    //endregion

    /**
     *
     * Callback handler for the response from the MarkAsComplete request.
     *
     */
    private HealthAdvisoryRequests.MarkCompleteListener responseCallback = new HealthAdvisoryRequests.MarkCompleteListener() {
        @Override
        public void onSuccess(MarkCompleteResponse result) {
            // On success the activity shows a toast, returns RESULT_OK to the caller and closes.
            // The caller can use the result to refresh its list.
            if (result.isSuccess()){
                Toast.makeText(getBaseContext(), R.string.wp_advisory_toast_marked_complete, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getBaseContext(), HealthAdvisoriesActivity.class);
                setResult(1, intent);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            else
            {
                // Re-enables the button that DateSubmitListener disabled. setPseudoEnabled(false)
                // below then keeps it looking inactive until the date changes.
                acceptButton.setEnabled(true);
                // List of Error Codes.
                if (result.getErrorCodes() != null) {

                    // The selected date cannot be prior to the logged in user's date of birth.
                    // Show up an alert convey to the user about this restriction.
                    if (result.getErrorCodes().contains("DATE_BEFORE_DOB")){
                        showAlertDialog(getBaseContext().getString(R.string.wp_advisory_invalid_date_message, DateUtil.formatDateOfType(getBaseContext(), completionDate, DateUtil.DateFormatType.DATE)), getBaseContext().getString(R.string.wp_advisory_invalid_date_title), false);
                    }
                    else if(result.getErrorCodes().contains("DATE_DUPLICATE")){
                        showAlertDialog(getBaseContext().getString(R.string.wp_advisory_invalid_date_duplicate_message), getBaseContext().getString(R.string.wp_advisory_invalid_date_title), false);
                    }

                    acceptButton.setPseudoEnabled(false);
                }
            }
        }
        @Override
        public void onError(ServerResponse errorResult) {
            // A null server error shows no message. The button is turned back on in either case.
            acceptButton.setEnabled(true);
            if (errorResult != null) {
                handleErrorResult(errorResult, false);
            }
        }
    };

    private void initDatePicker(DatePicker datePicker){
        // Future dates cannot be picked. A date before the date of birth is rejected by the
        // server, not here.
        datePicker.setMaxDate(System.currentTimeMillis());

        datePicker.setEnabled(true);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // The picker starts on today and reports changes to onDateChanged in this activity.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);
        datePicker.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_had_mark_as_complete;
    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected void saveState(Bundle outState) {
        // Saves the same four keys that onRestoreState reads, so the screen keeps its text when
        // the activity is recreated.
        outState.putString("epic.mychart.android.healthadvisories$title", this.title);
        outState.putString("epic.mychart.android.healthadvisories$status", this.status);
        outState.putString("epic.mychart.android.healthadvisories$lastdone", this.lastDone);
        outState.putString("epic.mychart.android.healthadvisories$topic",this.topic);
    }

    @Override
    protected void prepareContent() {
        setTitle(getString(R.string.wp_mark_complete_title));

        TextView advisoryTitleTxt = findViewById(R.id.wp_advisory_title);
        advisoryTitleTxt.setText(title);
        advisoryTitleTxt.setVisibility(View.VISIBLE);

        TextView dueDateTxt = findViewById(R.id.wp_advisory_overdue_status);
        dueDateTxt.setText(status);
        dueDateTxt.setVisibility(View.VISIBLE);

        TextView lastDoneTxt = findViewById(R.id.wp_advisory_last_done_status);
        lastDoneTxt.setText(lastDone);
        lastDoneTxt.setVisibility(View.VISIBLE);

        TextView dateCompletedTxt = findViewById(R.id.wp_advisory_date_completed);
        datePicker = findViewById(R.id.wp_advisory_date_picker);

        acceptButton = findViewById(R.id.wp_advisory_accept_button);
        acceptButton.setVisibility(View.VISIBLE);

        // The accept button is looked up above because initDatePicker registers onDateChanged, and
        // that handler uses acceptButton.
        initDatePicker(datePicker);
        acceptButton.setOnClickListener(new DateSubmitListener());

        //set the text color according to theme.
        IPETheme theme = ContextProvider.getTheme();
        // The theme can be null, in which case the layout's default text colors are used.
        if (theme != null) {
            int headerColor = theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR);
            advisoryTitleTxt.setTextColor(headerColor);
            dueDateTxt.setTextColor(headerColor);
            dateCompletedTxt.setTextColor(headerColor);
        }
    }

    @Override
    protected void loadContent() {

    }

    @Override
    protected void showSignIn() {

    }

    @Override
    protected boolean isSessionRequired() {
        // The screen does not require a session here. The permission checks happen in
        // createIntentIfAllowed before the activity is opened.
        return false;
    }

    @Override
    protected void onRestoreState(Bundle savedState) {
        this.title = savedState.getString("epic.mychart.android.healthadvisories$title");
        this.status = savedState.getString("epic.mychart.android.healthadvisories$status");
        this.lastDone = savedState.getString("epic.mychart.android.healthadvisories$lastdone");
        this.topic = savedState.getString("epic.mychart.android.healthadvisories$topic");
    }

    @Override
    protected boolean handleRestoredData(Object savedData) {
        return false;
    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    public void onSetupActivity(Bundle savedInstanceState) {
        super.onSetupActivity(savedInstanceState);
        // The extras come from createIntent or createIntentIfAllowed. With no extras, all four
        // fields stay null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            title = bundle.getString("epic.mychart.android.healthadvisories$title");
            status = bundle.getString("epic.mychart.android.healthadvisories$status");
            lastDone = bundle.getString("epic.mychart.android.healthadvisories$lastdone");
            topic = bundle.getString("epic.mychart.android.healthadvisories$topic");
        }
    }
}
