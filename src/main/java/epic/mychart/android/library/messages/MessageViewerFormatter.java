package epic.mychart.android.library.messages;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.general.CustomStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * Formats MessageViewers for lists and single-selection menus.
 */
public final class MessageViewerFormatter {
    /**
     * Gets the names of message viewers, to use in dialogs.
     *
     * @param messageViewers The message participants
     * @return The names of the message viewers, for use in a dialog.
     */
    public static CharSequence[] getViewerNames(List<MessageViewer> messageViewers) {
        // The array matches the input in size and order. Blank names are kept, so an index still
        // points to the same viewer.
        CharSequence [] names = new CharSequence[messageViewers.size()];
        for (int i=0; i<messageViewers.size(); i++) {
            names[i] = messageViewers.get(i).getName();
        }
        return names;
    }

    /**
     * Gets the name of a message recipient, using the recipient's "legal name" if it isn't empty.
     *
     * @param recipient The recipient
     * @return The name of the recipient
     */
    public static String getRecipientDisplayName(MessageRecipient recipient) {
        String viewerName = recipient.getLegalName();
        // A legal name that is null, empty or whitespace falls back to getName, which may itself
        // be blank.
        return (!StringUtils.isNullOrWhiteSpace(viewerName)) ? viewerName : recipient.getName();
    }

    /**
     * Makes a list of viewer's names separated by the list separator.
     *
     * @param context The context to use for getting strings
     * @param viewers The message viewers
     * @return The string representing viewer names
     */
    public static String joinViewerNames(Context context, ArrayList<MessageViewer> viewers) {
        String separator = CustomStrings.lookupString(context, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY);
        StringBuilder names = new StringBuilder();

        boolean isFirst = true;
        for (MessageViewer viewer : viewers) {
            // Blank names are skipped entirely, so no doubled separators appear. For example "A",
            // " ", "B" with ", " gives "A, B", and an empty list gives "".
            if (StringUtils.isNullOrWhiteSpace(viewer.getName())) {
                continue;
            }

            if (!isFirst) {
                names.append(separator);
            }
            names.append(viewer.getName());
            isFirst = false;
        }
        return names.toString();
    }
}
