/*
 * Holds one page of messages and a flag saying whether more can be loaded. The list is kept
 * exactly as passed in. The flag is set by whichever constructor is used and can be changed later
 * with setCanLoadMore.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;

import java.util.List;

/**
 * A page of messages, with whether more messages can be loaded.
 */
public class MessagePage {

    private List<Message> messages;

    /**
     * Starts false. Each constructor then overwrites it with its argument.
     */
    private boolean canLoadMore = false;

    public MessagePage(List<Message> messages, String currentSearchQuery, boolean canLoadMore) {
        this.messages = messages;
        this.canLoadMore = canLoadMore;
    }

    public List<Message> getMessages() { return messages; }

    public boolean getCanLoadMore() { return canLoadMore; }

    public void setCanLoadMore(boolean canLoadMore) { this.canLoadMore = canLoadMore; }

    public void setSearchQuery(String query) { }

    /**
     * Delegates to the three-argument constructor, so only the messages and the load-more flag are
     * stored.
     */
    public MessagePage(List<Message> messages, String currentSearchQuery, boolean canLoadMore, List<IncrementalLoadingTracker> loadingTrackers) {
        this(messages, currentSearchQuery, canLoadMore);
    }

    public void setLoadingTrackers(List<IncrementalLoadingTracker> loadingTrackers) { }

}
