/*
 * Binds one message to a single row of a RecyclerView list and forwards taps on that row to a
 * callback. The constructor looks up each child view once, registers the holder as its own click
 * and long-click listener, and colors the unread dot from the global theme. Callers then use
 * bindUserMessage or bindProviderMessage. Each sets the sender name, photo, unread styling and
 * task icon, then calls bindCommon for the subject, body, date and icons. bindCommon also stores
 * the message that the click handlers pass on, and resets the swipe position and delete buttons so
 * a recycled row starts clean.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.images.ProviderPhotoFeature;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.Date;

/**
 * The view holder for a single message cell in a message list.
 */

public class MessageViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Root of the row; it is the view moved sideways on swipe and the shared-element target whose
     * transition name is the message object id.
     */
    private View messageCellRoot;



    /**
     * Message last bound to this row; it stays null until a bind method runs, and the click
     * handlers ignore taps while it is null.
     */
    private Message message;
    private MessageService.MessageActionCallback listener;

    private View unreadView;
    private ProviderImageView providerImage;
    private ImageView taskIconView;
    private ImageView attachmentIconView;
    private TextView fromView;
    private TextView subjectView;
    private TextView bodyView;
    private TextView dateView;
    private ImageView externalDataIcon;
    private View providerUnreadView;
    private ImageView providerUnreadImage;

    /**
     * True means the right delete button is visible and the left one invisible; false means the
     * reverse. setSwipeRevealed compares against it to skip repeat changes.
     */
    private boolean swipeRevealed;

    //Delete buttons on left and right
    private TextView deleteLeftView;
    private TextView deleteRightView;

    private Context context;

    MessageViewHolder(
            Context context,
            View itemView, MessageService.MessageActionCallback listener,
            MessageService.MessageFolder currentFolder) {

        super(itemView);

        this.context = context;
        this.listener = listener;

        messageCellRoot = itemView.findViewById(R.id.wp_message_cell_root);
        unreadView = itemView.findViewById(R.id.wp_unread_view);
        providerImage = itemView.findViewById(R.id.wp_provider_image);
        taskIconView = itemView.findViewById(R.id.wp_task_icon_view);
        attachmentIconView = itemView.findViewById(R.id.wp_attachment_icon_view);
        fromView = itemView.findViewById(R.id.wp_from_view);
        subjectView = itemView.findViewById(R.id.wp_subject_view);
        bodyView = itemView.findViewById(R.id.wp_body_view);
        dateView = itemView.findViewById(R.id.wp_date_view);
        externalDataIcon = itemView.findViewById(R.id.wp_external_data_icon);
        providerUnreadView = itemView.findViewById(R.id.wp_provider_unread_view);
        providerUnreadImage = itemView.findViewById(R.id.wp_provider_unread_imageview);
        deleteLeftView = itemView.findViewById(R.id.wp_message_delete_cell_left);
        deleteRightView = itemView.findViewById(R.id.wp_message_delete_cell_right);

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        // The global theme gives the starting unread color; bindUserMessage may replace it with
        // the current organization's theme color.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            unreadView.setBackgroundColor(theme.getBrandedColor(context, IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR));
        }
    }


    /**
     * Formats the date relative to now and capitalizes the result so it reads correctly at the
     * start of the date label.
     */
    private String formatDate(Date date) {
        DateUtil.DateFormatType format = DateUtil.DateFormatType.RELATIVE;
        Date dateSent = date;
        return StringUtilities.capitalize(DateUtil.formatDateOfType(context, dateSent, format));

    }

    private void bindCommon(Message message) {
        this.message = message;

        String subject = null;
        String body = null;
        String date = null;

        subject = message.getSubject();
        // Only the characters of the linked text are kept by toString, so any styling spans it
        // carries are not shown in the preview.
        body = MessageService.createLinkedText(context, message.getBody(), null).toString();
        date = formatDate(message.getDate());

        // An empty subject falls back to a localized placeholder instead of leaving the line
        // blank.
        if (!StringUtilities.isEmpty(subject)) {
            subjectView.setText(subject);
        } else {
            subjectView.setText(R.string.wp_messages_no_subject);
        }

        // A blank body, such as only spaces, clears the text; the view is hidden only when the
        // provider-photo feature is absent, otherwise it keeps its current visibility.
        if (!StringUtils.isBlank(body)) {
            bodyView.setText(body);
            bodyView.setVisibility(View.VISIBLE);
        } else {
            bodyView.setText("");

            if (!Session.hasFeature2016(AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS)) {
                bodyView.setVisibility(View.GONE);
            }
        }
        // The external-data icon needs both the feature flag and an external organization; its
        // content description names that organization for accessibility.
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) &&
                message.getOrganization().isExternal()) {
            externalDataIcon.setVisibility(View.VISIBLE);
            externalDataIcon.setContentDescription(context.getString(R.string.wp_h2g_received_from,
                    message.getOrganization().getName()));
        } else {
            externalDataIcon.setVisibility(View.GONE);
        }

        if (message.getHasAttachments()) {
            attachmentIconView.setImageResource(R.drawable.wp_attachments_paperclip);
            UiUtil.tintDrawableWithTheme(context, attachmentIconView.getDrawable());
            attachmentIconView.setVisibility(View.VISIBLE);
        } else {
            attachmentIconView.setVisibility(View.GONE);
        }

        dateView.setText(date);
        // The transition name is unique per message, so the view passed to onView can be matched
        // for a shared-element transition.
        messageCellRoot.setTransitionName(message.getObjectId());
        // Cell starts with the right delete button shown
        deleteLeftView.setVisibility(View.INVISIBLE);
        deleteRightView.setVisibility(View.VISIBLE);
        // The flag and both visibilities are written directly, so a recycled row always starts in
        // the same state; resetCellPosition then undoes any leftover swipe offset.
        swipeRevealed = true;
        resetCellPosition();
    }

    /**
     * Moves the row back to x = 0, undoing any horizontal swipe offset, and requests a redraw.
     */
    public void resetCellPosition() {
        messageCellRoot.setX(0);
        messageCellRoot.invalidate();
    }

    public View getMessageCellRoot() {
        return messageCellRoot;
    }

    /**
     * Calling this with the value already in effect returns early. true shows the right delete
     * button, and false shows the left one.
     */
    public void setSwipeRevealed(boolean revealed) {
        if (revealed) {
            if (this.swipeRevealed) {
                return; //no need to do anything if it's already revealed.
            }
            swipeRevealed = true;
            deleteLeftView.setVisibility(View.INVISIBLE);
            deleteRightView.setVisibility(View.VISIBLE);
        } else {
            if (!this.swipeRevealed) {
                return; // no need to do anything if it's already hidden.
            }
            swipeRevealed = false;
            deleteLeftView.setVisibility(View.VISIBLE);
            deleteRightView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds a message the user sent: the header shows the "to" recipient, the user-side unread dot
     * is used and the provider unread badge is hidden.
     */
    void bindUserMessage(Message message) {

        providerUnreadView.setVisibility(View.GONE);
        fromView.setText(message.getToRecipient().formatName(context));

        // When an organization is in context, its theme replaces the global unread color set in
        // the constructor.
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        if (organizationContext != null && organizationContext.getOrganization() != null) {
            IPETheme orgTheme = organizationContext.getOrganization().getTheme();
            unreadView.setBackgroundColor(orgTheme.getBrandedColor(context, IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR));
        }

        if (ProviderPhotoFeature.isProviderPhotoEnabled()) {
            providerImage.loadImage(message, message.getToRecipient().formatName(context));
            providerImage.setVisibility(View.VISIBLE);
        } else {
            // Hide profile image
            providerImage.setVisibility(View.GONE);
        }

        // Unread uses headline text and shows the dot; read uses body text and INVISIBLE, which
        // keeps the dot's space in the layout, unlike GONE.
        if (!message.isRead()) {
            AndroidCompat.setTextAppearanceCompat(context, fromView, R.style.WP_Text_Headline);
            unreadView.setVisibility(View.VISIBLE);
        } else {
            AndroidCompat.setTextAppearanceCompat(context, fromView, R.style.WP_Text_Body);
            unreadView.setVisibility(View.INVISIBLE);
        }

        if (message.getHasIncompleteTask()) {
            taskIconView.setImageResource(R.drawable.wp_task_icon);
            UiUtil.tintDrawableWithTheme(context, taskIconView.getDrawable());
            taskIconView.setVisibility(View.VISIBLE);
        } else {
            taskIconView.setVisibility(View.GONE);
        }

        // bindCommon runs last so the stored message and the reset swipe state apply after the
        // user-specific fields.
        bindCommon(message);
    }

    /**
     * Binds a message from a provider: the header shows the sender, unread state uses a separate
     * badge tinted white, and the user unread dot and the task icon are always hidden.
     */
    void bindProviderMessage(Message message) {
        unreadView.setVisibility(View.GONE);
        fromView.setText(message.getFromRecipient().formatName(context));

        if (ProviderPhotoFeature.isProviderPhotoEnabled()) {
            // The photo lookup here uses the sender's raw name, while bindUserMessage passes the
            // recipient's formatted name.
            providerImage.loadImage(message, message.getFromRecipient().getName());
            providerImage.setVisibility(View.VISIBLE);
        } else {
            providerImage.setVisibility(View.GONE);
        }

        if (!message.isRead()) {
            AndroidCompat.setTextAppearanceCompat(context, fromView, R.style.WP_Text_Headline);
            providerUnreadView.setVisibility(View.VISIBLE);
            providerUnreadImage.setColorFilter(ContextCompat.getColor(context, R.color.wp_White));
        } else {
            AndroidCompat.setTextAppearanceCompat(context, fromView, R.style.WP_Text_Body);
            providerUnreadView.setVisibility(View.GONE);
        }

        taskIconView.setVisibility(View.GONE);

        bindCommon(message);
    }

    @Override
    public void onClick(View v) {
        // Taps before the first bind, or with no callback, do nothing.
        if (message != null && listener != null) {
            listener.onView(message, messageCellRoot);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true to consume the long press only when the callback was called; otherwise
        // false lets the system handle it.
        if (message != null && listener != null) {
            listener.onConfirm(message, this);
            return true;
        }
        return false;
    }

}
