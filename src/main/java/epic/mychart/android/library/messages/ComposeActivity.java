/*
 * Builds and sends a patient message of one of three kinds: customer service, medical advice or
 * reply. Static factory methods pack the message type, recipients, organization, subject and reply
 * context into intent extras. prepareContent reads those extras into fields and fills the screen,
 * and loadData then fetches the allowed recipients only for a medical advice request that arrived
 * without any. Sending validates the fields, posts an XML request, and on success broadcasts
 * ACTION_MESSAGE_SENT and finishes with RESULT_OK. The sending flag and the loading view are
 * shared by the send and load callbacks.
 */
package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Composes and sends a message: a medical advice request to a provider, a customer service
 * message, or a reply to a received message. Medical advice requests with no recipient given
 * load the recipients the patient may write to. A sent message is announced with the
 * {@link #ACTION_MESSAGE_SENT} broadcast, so the sent folder reloads.
 */
public class ComposeActivity extends TitledMyChartActivity {

    /**
     * Local broadcast sent by onMessageSent after the server reports success; its action string is
     * the only content, with no extras.
     */
    public static final String ACTION_MESSAGE_SENT = "epic.mychart.android.library.messages.ComposeActivity#MESSAGE_SENT";

    static final String EXTRA_MESSAGE_TYPE = "extras_messagetype";
    static final String EXTRA_BODY = "extras_body";
    static final String EXTRA_PROVIDERS = "extras_providers";
    static final String EXTRA_TO_NAME = "extras_to_name";
    static final String EXTRA_SUBJECT = "extras_subject";
    static final String EXTRA_DATE_SENT = "extras_datesent";
    static final String EXTRA_ORIGINAL = "extras_original";
    static final String EXTRA_ORGANIZATION = "extras_msgOrganization";
    static final String EXTRA_MESSAGE_INFO = "extras_encmsginfo";
    static final String EXTRA_SOURCE = "extras_source";
    static final String EXTRA_ORIGINAL_MESSAGE_TYPE = "extras_original_message_type";
    /**
     * Result extra set to true when the server answers REPLYNOTALLOWED; it is returned with
     * RESULT_CANCELED.
     */
    private static final String EXTRA_SHOULD_DISABLE_REPLY = "epic.mychart.android.library.messages.MessageFragment#ExtraShouldDisableReply";

    /**
     * Applied as an InputFilter.LengthFilter, so typing or pasting past 100 subject characters or
     * 4000 body characters is cut off rather than rejected.
     */
    private static final int MAX_SUBJECT_LENGTH = 100;
    private static final int MAX_BODY_LENGTH = 4000;

    /**
     * Defaults to customer service, which is kept when the type extra is missing or does not match
     * any enum constant name.
     */
    private Message.MessageType messageType = Message.MessageType.kMessageTypeCustomerService;
    private final ArrayList<MessageRecipient> recipients = new ArrayList<>();
    private OrganizationInfo organization;
    private String originalMessageId;
    private String messageInfo;
    /**
     * -1 means no source screen was given; buildSendRequest then omits the Source tag.
     */
    private int source = -1;

    private RecipientPickerField recipientPicker;
    private TextView recipientText;
    private EditText subjectText;
    private EditText bodyText;
    private View loadingView;
    private boolean sending;

    //region Intents

    /**
     * Opens a new message of the given type (medical advice or customer service).
     */
    public static Intent createIntent(Context context, Message.MessageType messageType) {
        Intent intent = new Intent(context, ComposeActivity.class);
        // The enum's toString is stored and prepareContent parses it back with valueOf, so the two
        // must match the constant names.
        intent.putExtra(EXTRA_MESSAGE_TYPE, messageType.toString());
        return intent;
    }

    public static Intent createIntentForType(Context context, Message.MessageType messageType) {
        return createIntent(context, messageType);
    }

    /**
     * Opens a new message of the given type to the given (possibly external) organization.
     */
    public static Intent createIntentForOrganization(Context context, Message.MessageType messageType, OrganizationInfo organizationInfo) {
        Intent intent = createIntent(context, messageType);
        intent.putExtra(EXTRA_ORGANIZATION, organizationInfo);
        return intent;
    }

    /**
     * Opens a customer service message prefilled from the encoded message information of a web
     * page; null when there is none.
     */
    public static Intent createMessageInfoIntent(Context context, String messageInfo) {
        // Returns null for a blank message info, so callers must check for null before starting
        // the activity.
        if (StringUtils.isBlank(messageInfo)) {
            return null;
        }
        Intent intent = createIntent(context, Message.MessageType.kMessageTypeCustomerService);
        intent.putExtra(EXTRA_MESSAGE_INFO, messageInfo);
        return intent;
    }

    /**
     * Opens a medical advice request to the given provider.
     */
    public static Intent createProviderIntent(Context context, IMessagingComponentAPI.IMessageProvider provider) {
        Intent intent = createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice);
        putProviderExtras(intent, provider);
        return intent;
    }

    /**
     * Makes the given provider the only recipient of the message the intent opens.
     */
    public static void putProviderExtras(Intent intent, IMessagingComponentAPI.IMessageProvider provider) {
        // A list of exactly one recipient; showRecipients then selects it and attaches no picker
        // click listener, so the recipient cannot be changed.
        ArrayList<MessageRecipient> providers = new ArrayList<>(1);
        providers.add(new MessageRecipient(provider));
        intent.putParcelableArrayListExtra(EXTRA_PROVIDERS, providers);
    }

    /**
     * Prefills the subject of a medical advice request, and records the screen it came from.
     */
    public static void putMedicalAdviceExtras(Intent intent, String subject, int source) {
        intent.putExtra(EXTRA_SUBJECT, subject);
        intent.putExtra(EXTRA_SOURCE, source);
    }

    /**
     * Opens a medical advice request about a test result, to the result's recipients.
     */
    public static Intent makeIntentForTestResult(Context context, TestResultDetail testDetail) {
        Intent intent = createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice);
        intent.putExtra(EXTRA_SUBJECT, context.getString(R.string.wp_testdetail_composesubject, testDetail.getName()));
        if (testDetail.getRecipients() != null && testDetail.getRecipients().getItems() != null) {
            // The test result's recipients are copied into a new list because the extra needs an
            // ArrayList; they are skipped when the result has no recipient list or no items.
            intent.putParcelableArrayListExtra(EXTRA_PROVIDERS, new ArrayList<>(testDetail.getRecipients().getItems()));
        }
        if (testDetail.getOrganization() != null) {
            intent.putExtra(EXTRA_ORGANIZATION, testDetail.getOrganization());
        }
        return intent;
    }

    /**
     * Whether the current patient may send medical advice requests.
     */
    public static boolean isMedicalAdviceEnabled() {
        // Checks the current session for the MEDICALADVICE access key.
        return Session.hasAccessForCurrent("MEDICALADVICE");
    }

    //endregion

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_msg_compose;
    }

    @Override
    protected void prepareContent() {
        Intent intent = getIntent();
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        if (type != null) {
            try {
                // valueOf throws IllegalArgumentException for a name that matches no constant,
                // which is caught below.
                messageType = Message.MessageType.valueOf(type);
            } catch (IllegalArgumentException ignored) {
                // An unknown type keeps the customer service default.
            }
        }
        ArrayList<MessageRecipient> providers = intent.getParcelableArrayListExtra(EXTRA_PROVIDERS);
        if (providers != null) {
            recipients.addAll(providers);
            // Checks the raw extra and not messageType, because messageType already holds the
            // customer service default at this point.
            if (type == null) {
                // a message to a provider with no type named (the medadvice deep link with a provider) is medical advice
                messageType = Message.MessageType.kMessageTypeMedicalAdvice;
            }
        }
        organization = intent.getParcelableExtra(EXTRA_ORGANIZATION);
        originalMessageId = intent.getStringExtra(EXTRA_ORIGINAL);
        messageInfo = intent.getStringExtra(EXTRA_MESSAGE_INFO);
        source = intent.getIntExtra(EXTRA_SOURCE, -1);

        recipientText = findViewById(R.id.wp_compose_recipient);
        ProviderImageView recipientImage = findViewById(R.id.wp_compose_recipient_image);
        subjectText = findViewById(R.id.wp_compose_subject);
        bodyText = findViewById(R.id.wp_compose_body);
        TextView originalText = findViewById(R.id.wp_compose_original);
        loadingView = findViewById(R.id.wp_loading_dialog);

        // setFilters replaces the whole filter array, so any length filter declared in the layout
        // is overridden by these limits.
        subjectText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_SUBJECT_LENGTH)});
        bodyText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_BODY_LENGTH)});

        recipientPicker = new RecipientPickerField(recipientText, R.string.wp_compose_recipient_title, recipientImage);
        String subject = intent.getStringExtra(EXTRA_SUBJECT);
        if (messageType == Message.MessageType.kMessageTypeReply) {
            setTitle(R.string.wp_compose_reply_title);
            // A reply wraps the original subject in the reply-subject format string; a blank
            // original leaves the subject empty for the user to type.
            subjectText.setText(StringUtils.isBlank(subject) ? "" : getString(R.string.wp_compose_reply_subject, subject));
            String toName = intent.getStringExtra(EXTRA_TO_NAME);
            String dateSent = intent.getStringExtra(EXTRA_DATE_SENT);
            String originalBody = intent.getStringExtra(EXTRA_BODY);
            if (!StringUtils.isBlank(originalBody)) {
                // The quoted original shows the trimmed sender name and date, with blanks trimmed
                // to empty, followed by the original body; it is shown only when that body is not
                // blank.
                originalText.setText(getString(R.string.wp_compose_original_message, StringUtilities.trimOrEmpty(toName),
                        StringUtilities.trimOrEmpty(dateSent), originalBody));
                originalText.setVisibility(View.VISIBLE);
            } else {
                originalText.setVisibility(View.GONE);
            }
        } else {
            setTitle(messageType == Message.MessageType.kMessageTypeMedicalAdvice
                    ? R.string.wp_compose_medical_advice_title : R.string.wp_compose_customer_service_title);
            if (!StringUtils.isBlank(subject)) {
                subjectText.setText(subject);
            }
            originalText.setVisibility(View.GONE);
        }
        // Runs even when recipients is empty, so the recipient field is set up and then filled
        // again by loadRecipients once the fetch returns.
        showRecipients();
    }

    @Override
    protected void loadData() {
        // Medical advice requests with no recipient given pick one of the allowed recipients.
        if (messageType == Message.MessageType.kMessageTypeMedicalAdvice && recipients.isEmpty()) {
            // Replies and customer service messages never fetch recipients; a reply with no
            // recipient extra therefore cannot pass the recipient check in send.
            loadRecipients();
        }
    }

    private void showRecipients() {
        recipientPicker.setItems(recipients);
        // The recipient field is hidden only for customer service, which send also allows without
        // a recipient; medical advice and replies show it.
        boolean needsRecipient = messageType != Message.MessageType.kMessageTypeCustomerService;
        recipientText.setVisibility(needsRecipient ? View.VISIBLE : View.GONE);
        if (!recipients.isEmpty()) {
            // The first recipient is preselected, so with one recipient send can proceed without
            // the user opening the picker.
            recipientPicker.selectItem(0);
        }
        if (recipients.size() > 1) {
            // The picker only opens when there is a real choice; with zero or one recipient the
            // listener is cleared so a stale one from an earlier list cannot fire.
            recipientText.setOnClickListener(new ActivityClickListener(this, recipientPicker));
        } else {
            recipientText.setOnClickListener(null);
        }
    }

    private void loadRecipients() {
        loadingView.setVisibility(View.VISIBLE);
        CustomAsyncTask<SettingsResponse> task = new CustomAsyncTask<>(new Callback<SettingsResponse>() {
            @Override
            public void onTaskCompleted(SettingsResponse result) {
                // The loading view is hidden on every outcome; a null result leaves the current
                // recipients untouched.
                loadingView.setVisibility(View.GONE);
                if (result != null) {
                    // Provider recipients come first, then pool recipients, so index 0, which
                    // showRecipients selects, is the first provider when any exist.
                    recipients.clear();
                    recipients.addAll(result.getSettings().getProviderRecipients());
                    recipients.addAll(result.getSettings().getPoolRecipients());
                    showRecipients();
                }
            }

            @Override
            public void onTaskFailed(ServerResponse response) {
                loadingView.setVisibility(View.GONE);
                handleErrorResult(response, true);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        // Without an organization the settings request carries no parameters; with one it sends a
        // single orgId query parameter.
        String[] params = organization == null ? null : new String[]{"orgId=" + organization.getOrganizationId()};
        task.getObject("MedicalAdvice/Settings", params, SettingsResponse.class, "SettingsResponse");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.wp_compose, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_compose_send) {
            send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private MessageRecipient getSelectedRecipient() {
        int index = recipientPicker.getSelectedIndex();
        // Any out-of-range index gives null instead of throwing; for example -1 when nothing is
        // selected, or a stale index after the list was replaced by a shorter one.
        return index >= 0 && index < recipients.size() ? recipients.get(index) : null;
    }

    private void send() {
        // Ignores repeated taps on Send while a request is pending; the flag is cleared in both
        // callbacks so a failed send can be retried.
        if (sending) {
            return;
        }
        String subject = subjectText.getText().toString().trim();
        String body = bodyText.getText().toString().trim();
        MessageRecipient recipient = getSelectedRecipient();
        // The recipient check comes before the blank-field check, so a message missing both
        // reports the missing recipient first.
        if (messageType != Message.MessageType.kMessageTypeCustomerService && recipient == null) {
            ToastUtil.makeText(this, R.string.wp_compose_no_recipient, Toast.LENGTH_LONG).show();
            return;
        }
        // Subject and body are trimmed first, so whitespace-only input counts as missing and the
        // trimmed text is what gets sent.
        if (StringUtils.isBlank(subject) || StringUtils.isBlank(body)) {
            ToastUtil.makeText(this, R.string.wp_compose_missing_fields, Toast.LENGTH_LONG).show();
            return;
        }
        sending = true;
        loadingView.setVisibility(View.VISIBLE);
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onTaskCompleted(String result) {
                sending = false;
                loadingView.setVisibility(View.GONE);
                // The Status element is upper-cased, so the comparisons below match it regardless
                // of case.
                String status = StringUtilities.toUpperCaseSafe(XmlUtils.getElementValue(result, "Status"));
                if ("SUCCESS".equals(status)) {
                    onMessageSent();
                } else if ("REPLYNOTALLOWED".equals(status)) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_SHOULD_DISABLE_REPLY, true);
                    setResult(Activity.RESULT_CANCELED, data);
                    finish();
                } else {
                    // Any other status keeps the activity open with the typed text, so the user
                    // can try again.
                    ToastUtil.makeText(ComposeActivity.this, R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onTaskFailed(ServerResponse response) {
                sending = false;
                loadingView.setVisibility(View.GONE);
                handleErrorResult(response, true);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        task.postDefault("Messages/Send", buildSendRequest(subject, body, recipient));
    }

    private String buildSendRequest(String subject, String body, MessageRecipient recipient) {
        StringBuilder xml = new StringBuilder();
        xml.append("<SendMessageRequest xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\">");
        // The numeric value of the message type is sent, not its name.
        appendTag(xml, "MessageType", Integer.toString(messageType.getValue()));
        appendTag(xml, "Subject", subject);
        appendTag(xml, "Body", body);
        // Recipient tags are written only when a recipient was selected, which for a valid send
        // happens only for customer service messages without one.
        if (recipient != null) {
            appendTag(xml, "RecipientID", recipient.getProviderId());
            appendTag(xml, "RecipientName", recipient.getDisplayName());
        }
        // Each optional tag is omitted rather than sent empty: the original id for replies, the
        // organization, the web page message info and a source of 0 or more.
        if (!StringUtils.isBlank(originalMessageId)) {
            appendTag(xml, "OriginalMessageID", originalMessageId);
        }
        if (organization != null) {
            appendTag(xml, "OrganizationID", organization.getOrganizationId());
        }
        if (!StringUtils.isBlank(messageInfo)) {
            appendTag(xml, "MessageInfo", messageInfo);
        }
        if (source >= 0) {
            appendTag(xml, "Source", Integer.toString(source));
        }
        xml.append("</SendMessageRequest>");
        return xml.toString();
    }

    private static void appendTag(StringBuilder xml, String tag, String value) {
        // Every value goes through XmlUtils.escapeXml, and null becomes an empty element, for
        // example appendTag with Subject and null writes <Subject></Subject>.
        xml.append('<').append(tag).append('>').append(XmlUtils.escapeXml(value == null ? "" : value, false))
                .append("</").append(tag).append('>');
    }

    private void onMessageSent() {
        // The broadcast is sent before finish so that listeners such as the sent folder reload
        // while this activity is closing.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_MESSAGE_SENT));
        ToastUtil.makeText(this, R.string.wp_compose_message_sent, Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_OK);
        finish();
    }
}
