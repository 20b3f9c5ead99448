/*
 * Shows MessageListData in a RecyclerView, where a null entry stands for a placeholder instead of
 * a message. getItemViewType maps each entry to 0 for a message, 1 for a loading placeholder when
 * more can be loaded, and 2 for a reload placeholder otherwise. onCreateViewHolder builds the
 * matching holder and onBindViewHolder fills only message holders. The folder decides how cells
 * are bound and is passed to every MessageViewHolder.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.GrowableRecyclerView;
import epic.mychart.android.library.utilities.ThemeUiUtil;

public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private final MessageListData messages;
    private MessageService.MessageActionCallback messageListener;
    private MessageService.MessageFolder folder;

    /**
     * Keeps a reference to the data object, so the item count and view types follow later changes
     * made to it.
     */
    MessageListAdapter(Context context, final MessageListData messages, MessageService.MessageFolder folder, MessageService.MessageActionCallback messageListener) {
        this.context = context;
        this.messages = messages;
        this.messageListener = messageListener;
        this.folder = folder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Placeholder holders need no binding. Inbox rows bind as provider messages and sent rows
        // as user messages; rows in any other folder are left unbound.
        if (holder instanceof MessageViewHolder) {
            if(this.folder == MessageService.MessageFolder.INBOX) {
                ((MessageViewHolder) holder).bindProviderMessage(messages.getMessages().get(position));
            } else if (this.folder == MessageService.MessageFolder.SENT) {
                ((MessageViewHolder) holder).bindUserMessage(messages.getMessages().get(position));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dummyView;
        RecyclerView.ViewHolder vh;

        switch (viewType) {
            // Type 0 is a message cell wired to the listener and folder.
            case 0:
                View v1 = inflater.inflate(R.layout.wp_msg_cell, parent, false);
                vh = new MessageViewHolder(context, v1, messageListener, this.folder);
                break;
            // Type 1 is a placeholder whose progress bar is visible while the next page loads.
            case 1:
                dummyView = inflater.inflate(
                        R.layout.wp_msg_dummy_message, parent, false);
                dummyView.findViewById(R.id.wp_ProgressBar).setVisibility(View.VISIBLE);
                vh = new GrowableRecyclerView.PlaceholderViewHolder(dummyView);
                break;
            // Any other type, which getItemViewType only returns as 2, gets a placeholder with no
            // spinner. It is at least as tall as a bottom button and is painted with the theme
            // background when a theme is set.
            default: // Default to the reload placeholder
                dummyView =
                        inflater.inflate(
                                R.layout.wp_msg_dummy_message, parent, false);
                dummyView.setMinimumHeight(ThemeUiUtil.getBottomButtonHeight(context));

                IPETheme theme = ContextProvider.getTheme();
                if (theme != null) {
                    dummyView.setBackgroundColor(theme.getBrandedColor(
                            parent.getContext(),
                            IPETheme.BrandedColor.BACKGROUND_COLOR));
                }
                dummyView.findViewById(R.id.wp_ProgressBar).setVisibility(View.GONE);
                vh = new GrowableRecyclerView.SimpleViewHolder(dummyView);
                break;
        }

        return vh;
    }

    @Override
    public int getItemCount() {
        // Counts the null placeholder entries as well as the messages.
        return messages.getMessages().size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0: message, 1: loading placeholder, 2: reload placeholder
        if(messages.getMessages().get(position) == null) {
            // Example: a null entry with hasLoadMore true gives 1; with hasLoadMore false it gives
            // 2.
            return messages.hasLoadMore() ? 1 : 2;
        } else {
            return 0;
        }
    }
}
