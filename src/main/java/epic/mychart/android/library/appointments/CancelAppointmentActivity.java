/*
 * Cancels one appointment, or each of its component appointments, by posting
 * Visits/CancelAppointment for each CSN in turn, and reports what happened to the calling screen.
 * prepareContent fills the title, summary, prompt and button, and uses the CSN list only to decide
 * the wording and whether the button is enabled. A click rebuilds the same CSN list and starts a
 * chain that moves from one network callback to the next. Each CSN the server confirms is added to
 * canceledCsns, which createResultData copies into the result Intent. Both the success path and
 * the failure path dismiss the progress dialog and show an alert.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.CancelAppointmentResponse;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cancels an appointment, or sends a request to cancel it, with an optional comment.
 *
 * The screen posts Visits/CancelAppointment once for each CSN (the appointment's own, or those of
 * its component appointments) and answers its caller with result code 101 when it is done. The
 * result carries "isDirCancel" (whether the appointment was cancelled directly) and
 * "extras_canceled_appts" (the CSNs the server cancelled). Closing the screen first gives
 * RESULT_CANCELED with the same extras, the list being empty.
 */
public class CancelAppointmentActivity extends TitledMyChartActivity {

    /**
     * The result code that callers compare against; any run that cancels at least one CSN sets it,
     * even if a later CSN fails.
     */
    public static final int RESULT_APPOINTMENT_CANCELLED = 101;

    /**
     * Keys for the extras that createIntent writes and onCreate reads; the two result keys below
     * are the ones callers read back.
     */
    private static final String EXTRA_APPOINTMENT = "extras_appointment";
    private static final String EXTRA_IS_DIRECT_CANCEL = "extras_is_direct_cancel";
    private static final String RESULT_IS_DIRECT_CANCEL = "isDirCancel";
    private static final String RESULT_CANCELED_APPOINTMENTS = "extras_canceled_appts";

    private Appointment appointment;
    private boolean isDirectCancel;
    private EditText commentField;
    private Button cancelButton;
    /**
     * The CSNs the server confirmed during the current run, in the order they were posted;
     * startCancel clears it before each run.
     */
    private final ArrayList<String> canceledCsns = new ArrayList<>();

    /**
     * @param isDirectCancel true when the appointment can be cancelled directly, false when only a
     *                       cancellation request can be sent.
     */
    public static Intent createIntent(Context context, Appointment appointment, boolean isDirectCancel) {
        Intent intent = new Intent(context, CancelAppointmentActivity.class);
        intent.putExtra(EXTRA_APPOINTMENT, appointment);
        intent.putExtra(EXTRA_IS_DIRECT_CANCEL, isDirectCancel);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, so appointment and isDirectCancel already
        // hold their values for anything the superclass runs during creation.
        Intent intent = getIntent();
        appointment = intent.getParcelableExtra(EXTRA_APPOINTMENT);
        isDirectCancel = intent.getBooleanExtra(EXTRA_IS_DIRECT_CANCEL, false);
        super.onCreate(savedInstanceState);
        // The callers read the result extras whatever the result, so they are always set.
        setResult(RESULT_CANCELED, createResultData());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_apt_cancel_appointment;
    }

    @Override
    protected void prepareContent() {
        super.prepareContent();
        List<String> csns = getCsnsToCancel();
        // At least 1, so an appointment with no usable CSN still gets the singular wording; with
        // three component CSNs the plural form gets 3.
        int count = Math.max(1, csns.size());
        setTitle(getResources().getQuantityString(R.plurals.wp_appointment_cancel_appointment_button_title, count));

        TextView summary = findViewById(R.id.wp_cancel_appointment_summary);
        TextView prompt = findViewById(R.id.wp_cancel_appointment_prompt);
        commentField = findViewById(R.id.wp_cancel_appointment_comment);
        cancelButton = findViewById(R.id.wp_cancel_appointment_button);

        if (appointment != null) {
            // With no start time the date is empty, and the summary below then shows only the
            // display name instead of the name and the date on two lines.
            String date = appointment.getAdjustedStartDateTime() == null ? ""
                    : DateUtil.formatDateOfType(this, appointment.getAdjustedStartDateTime(), DateUtil.DateFormatType.DATETIME);
            summary.setText(StringUtils.isBlank(date) ? appointment.getDisplayName(this)
                    : appointment.getDisplayName(this) + "\n" + date);
        }

        if (isDirectCancel) {
            prompt.setText(R.string.wp_cancel_appointment_direct_prompt);
            cancelButton.setText(getResources().getQuantityString(R.plurals.wp_appointment_cancel_appointment_button_title, count));
        } else {
            prompt.setText(R.string.wp_cancel_appointment_request_prompt);
            cancelButton.setText(R.string.wp_cancel_appointment_request_button);
        }

        // The button stays disabled when there is nothing to post, that is when there is no
        // appointment or no CSN could be found.
        cancelButton.setEnabled(appointment != null && !csns.isEmpty());
        cancelButton.setOnClickListener(view -> startCancel());
    }

    /**
     * The CSN of the appointment itself, or those of its component appointments when it has them.
     */
    private List<String> getCsnsToCancel() {
        // Component appointments with a blank CSN are skipped, and the appointment's own CSN is
        // used only when no component gave one. For example, components with "A" and "" give
        // ["A"], and components that are all blank give the parent's CSN.
        List<String> csns = new ArrayList<>();
        if (appointment == null) {
            return csns;
        }
        if (appointment.hasComponentAppointments()) {
            for (Appointment component : appointment.getComponentAppointments()) {
                if (component != null && !StringUtils.isBlank(component.getVisitName())) {
                    csns.add(component.getVisitName());
                }
            }
        }
        // getVisitName holds the appointment's CSN (see Appointment's parser).
        if (csns.isEmpty() && !StringUtils.isBlank(appointment.getVisitName())) {
            csns.add(appointment.getVisitName());
        }
        return csns;
    }

    private void startCancel() {
        // Disabling the button keeps a second click from starting a second chain while this one
        // runs; onCancelFailed enables it again so the user can retry.
        cancelButton.setEnabled(false);
        canceledCsns.clear();
        showSimpleProgress(getString(R.string.wp_cancel_appointment_in_progress));
        // The comment is trimmed, and a null text becomes "", so buildCancelRequest leaves out the
        // Comments element when it is blank.
        String comment = commentField.getText() == null ? "" : commentField.getText().toString().trim();
        cancelNext(getCsnsToCancel(), 0, comment);
    }

    /**
     * Posts the cancellation of csns[index], then of the next one. The first failure stops the
     * chain and is shown; the appointments already cancelled stay in the result.
     */
    private void cancelNext(final List<String> csns, final int index, final String comment) {
        // The end of the chain is reached only after every CSN has succeeded. With ["A", "B"],
        // index 0 posts A, its success adds A and posts B at index 1, and B's success adds B and
        // calls this with index 2, which ends the chain.
        if (index >= csns.size()) {
            onAllCancelled();
            return;
        }

        final String csn = csns.get(index);
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                CancelAppointmentResponse response = XmlUtils.parseResponse(result, "CancelAppointmentResponse", CancelAppointmentResponse.class);
                // A response that cannot be parsed, or one that reports no success, counts as a
                // failure with no server message, so onCancelFailed shows its generic text.
                if (response != null && response.getSuccess()) {
                    canceledCsns.add(csn);
                    cancelNext(csns, index + 1, comment);
                } else {
                    onCancelFailed(null);
                }
            }

            @Override
            public void onError(ServerResponse error) {
                onCancelFailed(error);
            }
        });
        // This must match the namespace that buildCancelRequest writes into the XML, because both
        // use MyChart_2014_Service.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);

        try {
            task.postDefault("Visits/CancelAppointment", buildCancelRequest(csn, comment));
        } catch (IOException e) {
            // If the request cannot be written, this is handled like a server error, and the chain
            // stops at this CSN.
            onCancelFailed(new ServerResponse(e));
        }
    }

    private String buildCancelRequest(String csn, String comment) throws IOException {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2014_Service);
        writer.startDocument();
        writer.startDefaultTag("CancelAppointmentRequest");
        writer.writeElement("CSN", csn);
        // Sent as the text "true" or "false", taken from the flag passed to createIntent.
        writer.writeElement("IsDirectCancel", Boolean.toString(isDirectCancel));
        if (!StringUtils.isBlank(comment)) {
            writer.writeElement("Comments", comment);
        }
        writer.endDefaultTag("CancelAppointmentRequest");
        writer.endDocument();
        return writer.toString();
    }

    private void onAllCancelled() {
        dismissProgressDialog();
        // The result replaces the RESULT_CANCELED one set in onCreate and now carries every CSN
        // the server confirmed.
        setResult(RESULT_APPOINTMENT_CANCELLED, createResultData());
        String message = isDirectCancel
                ? getResources().getQuantityString(R.plurals.wp_appointment_direct_cancellation_succeeded_alert_message, Math.max(1, canceledCsns.size()))
                : getString(R.string.wp_cancel_appointment_request_sent_message);
        showAlertDialog(message, null, true);
    }

    private void onCancelFailed(ServerResponse error) {
        dismissProgressDialog();
        // When nothing was cancelled, the result set earlier is left unchanged.
        if (!canceledCsns.isEmpty()) {
            // Some were cancelled before the failure: the caller still has to refresh.
            setResult(RESULT_APPOINTMENT_CANCELLED, createResultData());
        }
        cancelButton.setEnabled(true);
        // The server's own message is preferred; a null error, as after an unusable response, or a
        // blank message falls back to the generic text.
        String message = error == null ? null : error.getServerMessage();
        if (StringUtils.isBlank(message)) {
            message = getString(R.string.wp_appointment_error_cancel_alert_message);
        }
        showAlertDialog(message, getString(R.string.wp_appointment_error_cancel_alert_title), false);
    }

    private Intent createResultData() {
        Intent data = new Intent();
        data.putExtra(RESULT_IS_DIRECT_CANCEL, isDirectCancel);
        // The list is copied, so clearing canceledCsns for a retry does not change the data
        // already handed to setResult.
        data.putStringArrayListExtra(RESULT_CANCELED_APPOINTMENTS, new ArrayList<>(canceledCsns));
        return data;
    }
}
