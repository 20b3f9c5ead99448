/*
 * Shows a review screen for one appointment slot the user picked earlier and lets them book it.
 * createIntent packs the slot, a reason index, a provider-to-departments map and an origin into
 * extras, and onCreate unpacks them into fields. prepareContent finds the views and shows the
 * loading view; showSignIn posts a review request built from those fields, parses the reply into
 * reviewInfo and calls loadContent, which either fills every section or shows a slot error. The
 * schedule button posts a second request that reuses the same provider, department and slot XML
 * plus the user's comments, then leaves the screen by a route chosen from origin. reviewInfo is
 * the shared state most methods read, and it is handed out and taken back through getActivityData
 * and handleRestoredData.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.PostAppointmentResponse;
import epic.mychart.android.library.appointments.AppointmentsListFragment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.idletimer.IdleTimeoutManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.messages.MaxLengthInputFilter;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity for reviewing a slot before attempting to schedule it.
 */
public class SlotReviewActivity extends TitledMyChartActivity {
    /**
     * Each extra key is prefixed with the package and class name, which keeps it apart from extras
     * that other components put on an intent.
     */
    private static final String EXTRA_ORIGIN =
            "epic.mychart.android.library.scheduling.SlotReviewActivity.EXTRA_ORIGIN";
    private static final String intent_extra_reason_index =
            "epic.mychart.android.library.scheduling.SlotReviewActivity.intent_extra_reason_index";
    private static final String intent_extra_slot =
            "epic.mychart.android.library.scheduling.SlotReviewActivity.intent_extra_slot";
    public static final String intent_extra_provider_ids =
            "epic.mychart.android.library.scheduling.SlotReviewActivity.intent_extra_provider_ids";
    /**
     * Read from the intent in onCreate; appendProviderDepartments writes it at the end of both the
     * review and the post request bodies.
     */
    private Slot slot;
    /**
     * Maps each provider ID to the IDs of its departments; each key becomes one
     * SlotRequestProvider element and each list entry one SlotDepartment element.
     */
    private HashMap<String, ArrayList<String>> providerIds;
    /**
     * Holds -1 when the intent carried no reason extra; it is sent as ReasonForVisitIndex in both
     * requests.
     */
    private long reasonIndex;
    /**
     * Null until the review reply is parsed in showSignIn or handed back through
     * handleRestoredData; loadContent and the bind and update helpers dereference it without a
     * null check.
     */
    private SlotDetails reviewInfo;
    private View contentView;
    private View loadingView;
    private EditText commentsEditText;
    private CustomButton scheduleButton;
    private TextView warningsView;
    private TextView instructionsView;
    private TextView departmentView;
    private TextView phoneTextView;
    private TextView phoneButton;
    private TextView directionsTextView;
    private TextView mapButton;
    private TextView providerNameView;
    private TextView visitTypeView;
    private TextView dateTimeView;
    /**
     * Assigned only in the schedule success callback, from the parsed post reply.
     */
    private PostAppointmentResponse postAppointmentResponse;
    /**
     * Picks the destination in navigateAfterSchedule after a successful booking.
     */
    private ScheduleStartActivity.Origin origin;
    /**
     * Pixel size used for the tinted phone and directions icons.
     */
    private int iconSize;

    /**
     * Creates the intent for this activity.
     *
     * @param context The context from which the intent will be sent.
     * @return An intent that can be used with startActivity or startActivityForResult to begin
     * this activity.
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull Slot slot,
                               long reasonForVisitIndex,
                               HashMap<String, ArrayList<String>> providerIds,
                               ScheduleStartActivity.Origin origin) {
        // The slot travels as a Parcelable, while the provider map and the origin travel as
        // Serializable values, matching how onCreate reads each one back.
        Intent intent = new Intent(context, SlotReviewActivity.class);
        intent.putExtra(intent_extra_slot, slot);
        intent.putExtra(intent_extra_reason_index, reasonForVisitIndex);
        intent.putExtra(intent_extra_provider_ids, providerIds);
        intent.putExtra(EXTRA_ORIGIN, origin);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        slot = intent.getParcelableExtra(intent_extra_slot);
        // getLongExtra falls back to -1 when the extra is absent.
        reasonIndex = intent.getLongExtra(intent_extra_reason_index, -1);
        origin = (ScheduleStartActivity.Origin) intent.getSerializableExtra(EXTRA_ORIGIN);
        // The cast is unchecked, so the extra must be the HashMap of string lists that
        // createIntent stored.
        providerIds = (HashMap<String, ArrayList<String>>) intent.getSerializableExtra(intent_extra_provider_ids);

        // getDimension returns a float pixel value; the cast drops the fraction, e.g. 24.75
        // becomes 24.
        iconSize = (int) getResources().getDimension(R.dimen.wp_textview_icon_size);
    }

    @Override
    protected Object getActivityData() {
        // Gives the parsed review data to the base activity so it can be offered back later
        // through handleRestoredData.
        return reviewInfo;
    }

    @Override
    protected boolean handleRestoredData(@NonNull Object dataObj) {
        // Returns false when no data came back, reporting that nothing usable was restored.
        reviewInfo = (SlotDetails) dataObj;
        return reviewInfo != null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_sch_slot_review;
    }

    @Override
    protected void prepareContent() {
        // Every view field is filled here, so this must run before setUpListeners and loadContent,
        // which both use them.
        contentView = findViewById(R.id.SlotReview_Content);
        loadingView = findViewById(R.id.SlotReview_Loading);
        commentsEditText = findViewById(R.id.SlotReview_Comments);
        scheduleButton = findViewById(R.id.SlotReview_Schedule);
        warningsView = findViewById(R.id.SlotReview_Warnings);
        instructionsView = findViewById(R.id.SlotReview_Instructions);
        departmentView = findViewById(R.id.SlotReview_Department);
        phoneTextView = findViewById(R.id.SlotReview_Phone_Text);
        phoneButton = findViewById(R.id.SlotReview_phoneTextButton);
        providerNameView = findViewById(R.id.SlotReview_Provider);
        directionsTextView = findViewById(R.id.SlotReview_Directions_Text);
        mapButton = findViewById(R.id.SlotReview_MapTextButton);
        visitTypeView = findViewById(R.id.SlotReview_VisitType);
        dateTimeView = findViewById(R.id.SlotReview_DateTime);

        // Hide the content while loading.
        contentView.setVisibility(View.GONE);
        // The loading view stays up until loadContent succeeds; on the error path the content is
        // never shown.
        loadingView.setVisibility(View.VISIBLE);

        // Set title.
        setTitle("");

        // Apply custom icons based on theme.
        IPETheme theme = ContextProvider.getTheme();
        // With no theme the icons keep their default look and the layout keeps its own colors.
        if (theme != null) {
            ThemeUiUtil.applyIconTint(this, phoneButton, R.drawable.wp_icon_call, iconSize,
                    theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            ThemeUiUtil.applyIconTint(this, mapButton, R.drawable.wp_icon_directions, iconSize,
                    theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            View containerView = findViewById(R.id.SlotReview_Container);
            containerView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            visitTypeView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            dateTimeView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        // Listeners are attached only after all the views above have been found.
        setUpListeners();
    }

    @Override
    protected void loadContent() {
        // A blank error code means the slot can be booked and the screen is filled; any other code
        // goes to showSlotError instead.
        if (StringUtils.isBlank(reviewInfo.getErrorCode())) {
            // Replaces the empty title set in prepareContent with the visit reason's name.
            setTitle(reviewInfo.getReasonForVisit().getName());

            loadingView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);

            // When comments are required the button starts disabled and the hint says so; the
            // comment listeners later re-evaluate it through canSchedule.
            if (!reviewInfo.isCommentsRequired()) {
                setScheduleEnabled(true);
                commentsEditText.setHint(R.string.wp_slotreview_comments);
            } else {
                setScheduleEnabled(false);
                commentsEditText.setHint(R.string.wp_slotreview_commentsrequired);
            }

            // Each helper fills or hides one section from reviewInfo.
            updateDateTime();
            bindDepartment();
            updateInstructions();
            updateWarnings();
        } else {
            showSlotError();
        }
    }

    @Override
    protected boolean isSessionRequired() {
        // True only once review data exists; before that the screen has nothing to show.
        return reviewInfo != null;
    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected void showSignIn() {
        // Loads the review data: posts the review request and, on success, parses the reply under
        // the root SlotReviewInformation into reviewInfo, then calls loadContent. A blank reply or
        // a failed parse leaves the loading view showing.
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!StringUtils.isBlank(result)) {
                    reviewInfo = XmlUtils.parseObject(result, "SlotReviewInformation", SlotDetails.class);
                    if (reviewInfo != null) {
                        loadContent();
                    }
                }
            }

            @Override
            public void onFailure(ServerResponse serverResponse) {
                // Passes true here, while the schedule path passes false for the same kind of
                // failure.
                handleErrorResult(serverResponse, true);
            }
        });
        // The task shows no loading UI of its own; the screen's loading view, made visible in
        // prepareContent, covers this wait.
        task.setShowLoading(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
        // The request body comes from buildReviewRequest, so providerIds, reasonIndex and slot
        // must already be set by onCreate.
        task.postWithTimeout("scheduling/slotReview", buildReviewRequest(), Session.getLocalUserIndex());
    }

    /**
     * Nothing extra is restored here; review data comes back through handleRestoredData.
     */
    @Override
    protected void onRestoreState(@NonNull Bundle state) {

    }

    /**
     * Nothing extra is saved here; review data goes out through getActivityData.
     */
    @Override
    protected void saveState(@NonNull Bundle state) {

    }

    // Add all the listeners we need for the activity.
    private void setUpListeners() {
        // Re-evaluates the button on every key event; returning false lets the key still reach the
        // text field.
        commentsEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                setScheduleEnabled(canSchedule());
                return false;
            }
        });

        // The text watcher also catches edits that arrive without key events, such as paste or
        // many on-screen keyboards, and each edit resets the idle timer.
        commentsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                setScheduleEnabled(canSchedule());
                IdleTimeoutManager.resetTimer();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // setFilters replaces any filters set in the layout: comments are capped at 100
        // characters, the cap message is formatted with the same number, and the character set
        // filter is applied as well.
        commentsEditText.setFilters(new InputFilter[]{
                new MaxLengthInputFilter(this, 100, getString(R.string.wp_slotreview_maxcommentslength, String.valueOf(100))),
                new CharacterSetInputFilter(this)
        });

        // The text and its icon button share one handler, so either one places the call.
        phoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                phonePressed(v);
            }
        });
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                phonePressed(v);
            }
        });
        // As with the phone views, the address text and the map button both open directions.
        directionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                directionsPressed(v);
            }
        });
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                directionsPressed(v);
            }
        });

        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                schedulePressed(v);
            }
        });
    }

    // Can we schedule the appointment right now?
    private boolean canSchedule() {
        // False until review data exists; then true when comments are optional, or when they are
        // required and the field is not blank. Example: required with an empty field gives false,
        // required with "Running late" gives true.
        return (reviewInfo != null && (!reviewInfo.isCommentsRequired() || !StringUtils.isBlank(commentsEditText.getText().toString())));
    }

    // set whether the schedule button is enabled.
    private void setScheduleEnabled(boolean canSchedule) {
        // schedulePressed runs canSchedule again on its own, so booking does not rely on this
        // button state.
        scheduleButton.setPseudoEnabled(canSchedule);
    }

    // Schedule button was pressed.
    public void schedulePressed(@NonNull View view) {
        // A press while blocked only shows the comments-required message and sends nothing.
        if (!canSchedule()) {
            showMessage(R.string.wp_slotreview_commentsrequired);
        } else {
            // This task shows the scheduling progress message while the post request runs.
            CustomAsyncTask<String> task = new CustomAsyncTask<>(SlotReviewActivity.this, getString(R.string.wp_slotreview_scheduling),
                    new Callback<String>() {
                        @Override
                        public void onSuccess(String result) throws Throwable {
                            // The reply is parsed under the root PostAppointmentInformation;
                            // success navigates with the new appointment's csn, a timeout and any
                            // other failure each show their own message and leave the user on this
                            // screen.
                            postAppointmentResponse = new PostAppointmentResponse();
                            postAppointmentResponse.readFromXml(XmlUtils.getXmlParser(result), "PostAppointmentInformation");

                            if (postAppointmentResponse.getSuccess()) {
                                navigateAfterSchedule(postAppointmentResponse.getCsn());
                            } else if (postAppointmentResponse.getDidTimeout()) {
                                showMessage(R.string.wp_slotreview_didtimeout);
                            } else {
                                showMessage(R.string.wp_slotreview_schedulefailed);
                            }
                        }

                        @Override
                        public void onFailure(ServerResponse serverResponse) {
                            handleErrorResult(serverResponse, false);
                        }
                    });
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            // Sends the comment text as it stands at the moment of the press.
            task.postWithTimeout("scheduling/post", buildPostRequest(commentsEditText.getText().toString()), Session.getLocalUserIndex());
        }
    }

    // Helper to navigate away from the schedule page after receiving a response.
    private void navigateAfterSchedule(@Nullable String csn) {
        // Show a toast that indicates scheduling has succeeded.
        Toast toast = Toast.makeText(this, getString(R.string.wp_slotreview_scheduled), Toast.LENGTH_LONG);
        // The toast is shown before the intent switch, so it appears whichever way the screen is
        // left.
        toast.show();

        // Set updating to false.
        AppointmentLocationManager.setUpdating(false);

        // Stays null when origin is a value none of the cases below list, which leads to finish().
        Intent newIntent = null;
        switch (origin) {
            case APPOINTMENTS_ACTIVITY:
                // If we came from the Appointments activity, launch an updated version of that activity
                newIntent = AppointmentsListFragment.createIntentWithCsn(this, csn, null);
                break;
            case MAIN_ACTIVITY:
                // If we came from the main activity, launch an updated version of the main activity.
                newIntent = MyChartManager.getMainActivityIntentInternal(this);
                break;
            case LIBRARY:
                // For the library origin, the csn and the origin are passed to the scheduling
                // start screen's completion intent.
                newIntent = ScheduleStartActivity.createCompleteIntent(this, csn, origin);
                break;
        }

        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above the target when the target is
        // already in the task, which removes the scheduling screens from the stack.
        if (newIntent != null) {
            // Replace the entire schedule activity stack with whatever we've created.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
        } else {
            // If our intent is not valid, just finish the current stack.
            finish();
        }
    }

    // Update the date and time fields.
    private void updateDateTime() {
        // When either the date or the time is missing, the whole date-time line is hidden instead
        // of showing half of it.
        if (reviewInfo.getTime() == null || reviewInfo.getDate() == null) {
            dateTimeView.setVisibility(View.GONE);
        } else {
            // The date is formatted in full and the time as a time, then both are combined through
            // one string resource.
            String date = DateUtil.formatDateOfType(null, reviewInfo.getDate(), DateUtil.DateFormatType.FULL);
            String time = DateUtil.formatDateOfType(null, reviewInfo.getTime(), DateUtil.DateFormatType.TIME);
            dateTimeView.setText(getString(R.string.wp_slotreview_datetime, date, time));
        }
    }

    // Build text for any warnings from the scheduling request
    private String getWarningText(final String warning) {
        // Three known warning codes are matched ignoring case and mapped to text; any other code
        // is shown as it stands. Example: "ReferralRequired" gives the referral text, while
        // "other" stays "other".
        if (warning.equalsIgnoreCase("referralrequired")) {
            return getString(R.string.wp_slotreview_referralrequired);
        } else if (warning.equalsIgnoreCase("servicenotcovered")) {
            return getString(R.string.wp_slotreview_servicenotcovered);
        } else if (warning.equalsIgnoreCase("provoutofnetwork")) {
            return getString(R.string.wp_slotreview_provoutofnetwork);
        }
        return warning;
    }

    // Update info about department/provider.
    private void bindDepartment() {
        // Only the first department-provider pair is shown; with no pairs, every detail view
        // except the provider photo is hidden.
        if (reviewInfo.getResources() != null && reviewInfo.getResources().size() > 0) {
            // Only the first resource is shown.
            DepartmentProviderParser pair = reviewInfo.getResources().get(0);
            Department department = pair.getDepartment();
            Provider provider = pair.getProvider();

            // The visit reason heading is set here only, so it shows only when at least one pair
            // exists.
            String reason = reviewInfo.getReasonForVisit().getName();
            SessionUtil.setText(visitTypeView, reason);

            String departmentName = department.getName();
            SessionUtil.setText(departmentView, departmentName);

            // The address's toString value is the directions text; when it is blank both the text
            // and the map button are hidden.
            String directionsText = department.getAddress().toString();
            if (!StringUtils.isBlank(directionsText)) {
                directionsTextView.setText(directionsText);
                directionsTextView.setVisibility(View.VISIBLE);
                mapButton.setVisibility(View.VISIBLE);
            } else {
                // If we have no address, hide directions info.
                directionsTextView.setVisibility(View.GONE);
                mapButton.setVisibility(View.GONE);
            }

            // A blank phone number hides both the number and the call button.
            String phoneText = department.getContactPhone();
            if (!StringUtils.isBlank(phoneText)) {
                phoneTextView.setText(phoneText);
                phoneTextView.setVisibility(View.VISIBLE);
                phoneButton.setVisibility(View.VISIBLE);
            } else {
                // Hide phone info if we have no phone number.
                phoneTextView.setVisibility(View.GONE);
                phoneButton.setVisibility(View.GONE);
            }

            // The photo view is looked up here rather than in prepareContent because only this
            // method and bindProvider use it.
            ProviderImageView providerImageView = findViewById(R.id.SlotReview_Providerphoto);
            if (provider != null) {
                bindProvider(provider, providerImageView);
            } else {
                // Hide provider info if we have no provider.
                providerNameView.setVisibility(View.GONE);
                providerImageView.setVisibility(View.GONE);
            }
        } else {
            visitTypeView.setVisibility(View.GONE);
            departmentView.setVisibility(View.GONE);
            phoneTextView.setVisibility(View.GONE);
            phoneButton.setVisibility(View.GONE);
            directionsTextView.setVisibility(View.GONE);
            mapButton.setVisibility(View.GONE);
            providerNameView.setVisibility(View.GONE);
        }
    }

    // Call this method from directions and map buttons to use platform directions to launch maps.
    public void directionsPressed(final View v) {
        // Plays the pulse animation first, then opens directions to the first pair's address;
        // nothing opens when the list is null or empty.
        ThemeUiUtil.animatePulse(v);

        if (reviewInfo.getResources() != null && !reviewInfo.getResources().isEmpty()) {
            DepartmentProviderParser pair = reviewInfo.getResources().get(0);
            // The same address text that bindDepartment showed is passed on, with a fixed label
            // string.
            SessionUtil.openDirections(this, pair.getDepartment().getAddress().toString(), "for scheduling appointment", v);
        }
    }

    // Bind the provider data.
    private void bindProvider(@NonNull Provider provider, @NonNull ProviderImageView imageView) {
        // The name is always set; the photo depends on whether image data exists.
        SessionUtil.setText(providerNameView, provider.getName());

        // Without image data the photo view is hidden, so no empty frame is left.
        if (ProviderImageView.isImageAvailable(provider)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.loadImage(provider, provider.getName());
        } else {
            // Hide the view if we have no provider photo data.
            imageView.setVisibility(View.GONE);
        }
    }

    // Call this to call the department.
    public void phonePressed(final View v) {
        // The phone views are shown only after bindDepartment found at least one pair, so get(0)
        // has an entry when a press comes from them.
        ThemeUiUtil.animatePulse(v);
        DepartmentProviderParser pair = reviewInfo.getResources().get(0);
        SessionUtil.callPhone(this, pair.getDepartment().getContactPhone());
    }

    // Build the request that will be sent to the server to review the slot.
    private String buildReviewRequest() {
        // The review body is the shared provider, department and slot content wrapped in a
        // SlotReviewRequest element carrying the service namespace.
        StringBuilder result = new StringBuilder();
        result.append(XmlUtils.writeStartTagWithNamespace("SlotReviewRequest", CustomAsyncTask.Namespace.MyChart_2011_Service));
        appendProviderDepartments(result);
        result.append(XmlUtils.writeEndTag("SlotReviewRequest"));
        return result.toString();
    }

    // Appends the list of departments and providers.
    private void appendProviderDepartments(StringBuilder sb) {
        // Writes the content shared by both requests: the reason index, UseTeams as false, one
        // nested block per provider, then the slot's own XML. Example: {"P1": ["D1", "D2"]} gives
        // one SlotRequestProvider with ProviderID P1 and two SlotDepartment elements, each with an
        // empty Name.
        sb.append(XmlUtils.writeElement("ReasonForVisitIndex", Long.toString(reasonIndex)));
        sb.append(XmlUtils.writeElement("UseTeams", "false"));
        sb.append(XmlUtils.writeStartTag("ProviderDepartments"));
        // Providers come out in the HashMap's iteration order, not the order they were added.
        for (String providerId : providerIds.keySet()) {
            sb.append(XmlUtils.writeStartTag("SlotRequestProvider"));
            sb.append(XmlUtils.writeElement("ProviderID",providerId));
            sb.append(XmlUtils.writeStartTag("Departments"));
            // Each department ID in the provider's list becomes its own SlotDepartment element.
            for (String departmentId : providerIds.get(providerId)) {
                sb.append(XmlUtils.writeStartTag("SlotDepartment"));
                sb.append(XmlUtils.writeElement("ID", departmentId));
                sb.append(XmlUtils.writeElement("Name", ""));
                sb.append(XmlUtils.writeEndTag("SlotDepartment"));
            }
            sb.append(XmlUtils.writeEndTag("Departments"));
            sb.append(XmlUtils.writeEndTag("SlotRequestProvider"));
        }
        sb.append(XmlUtils.writeEndTag("ProviderDepartments"));
        // The slot writes its own elements last, after ProviderDepartments closes.
        slot.appendTo(sb);
    }

    // Build the request that will be sent to the server to schedule the slot.
    private String buildPostRequest(String comments) {
        // The post body repeats the review body's content under a PostAppointmentRequest root and
        // adds the user's comments.
        StringBuilder result = new StringBuilder();
        result.append(XmlUtils.writeStartTagWithNamespace("PostAppointmentRequest", CustomAsyncTask.Namespace.MyChart_2011_Service));
        appendProviderDepartments(result);
        // The comments are wrapped in CDATA so markup in user text is sent verbatim; any "]]>"
        // inside would close the section early, so it is rewritten as "]]&gt;" before wrapping.
        result.append(XmlUtils.writeElement("Comments", "<![CDATA[" + comments.replace("]]>", "]]&gt;") + "]]>"));
        result.append(XmlUtils.writeEndTag("PostAppointmentRequest"));
        return result.toString();
    }

    // Helper to show an error with details about a slot.
    private void showSlotError() {
        // Three known error codes are matched ignoring case; any other code leaves the value at
        // -1, which is passed on to showWarningDialog unchanged.
        String errorCode = reviewInfo.getErrorCode();
        int msgResourceId = -1;
        if (errorCode.equalsIgnoreCase("slottaken")) {
            msgResourceId = R.string.wp_slotreview_slottaken;
        } else if (errorCode.equalsIgnoreCase("duplicatevisit")) {
            msgResourceId = R.string.wp_slotreview_duplicatevisit;
        } else if (errorCode.equalsIgnoreCase("anotherappt")) {
            msgResourceId = R.string.wp_slotreview_anotherappt;
        }

        showWarningDialog(msgResourceId);
    }

    // Hide or show the instructions view.
    private void updateInstructions() {
        // A blank instruction text hides the whole instructions card, not only the text view.
        if (StringUtils.isBlank(reviewInfo.getSchedulingInstructions())) {
            findViewById(R.id.SlotReview_InstructionsCard).setVisibility(View.GONE);
        } else {
            instructionsView.setText(reviewInfo.getSchedulingInstructions());
        }
    }

    // Updates the warnings view.
    private void updateWarnings() {
        // Warnings are joined one per line, and trim removes the last newline before the joined
        // text is formatted into the warning string. Example: ["referralrequired", "Note"] gives
        // the referral text, a line break, then "Note".
        if (!reviewInfo.getWarnings().isEmpty()) {
            StringBuilder warnings = new StringBuilder();
            for (String warning : reviewInfo.getWarnings()) {
                warnings.append(getWarningText(warning));
                warnings.append("\n");
            }
            warningsView.setText(String.format(getString(R.string.wp_slotreview_warning), warnings.toString().trim()));
        } else {
            warningsView.setVisibility(View.GONE);
        }
    }

    // Keep the bottom margin of the content in step with the app bar's height and offset.
    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);
        if (contentView != null && appBarLayout != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            // The app bar reports a vertical offset of zero when fully expanded and a negative one
            // while it collapses, so the margin shrinks with it; for example, height 200 and
            // offset -50 give a bottom margin of 150.
            int newBottom = appBarLayout.getMeasuredHeight() + verticalOffset;
            params.setMargins(0, 0, 0, newBottom);
            contentView.requestLayout();
        }
    }
}
