package epic.mychart.android.library.messages;

import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;

import java.util.List;

/**
 * The paging state of a message list: the messages loaded so far (the list is shared with the
 * fragment, so it stays current), where the next page starts (position info without Happy
 * Together, loading trackers with it) and whether there is a next page. The fragment pushes the
 * paging values with the setters after each load.
 */
class MessagesState implements MessageListData {

    /**
     * The fragment's own list is held, not copied here, so messages it adds later show up without
     * a setter.
     */
    private final List<Message> messages;
    private String positionInfo;
    private boolean loadMore;
    private List<IncrementalLoadingTracker> loadingTrackers;

    MessagesState(List<Message> messages, String positionInfo, boolean loadMore, List<IncrementalLoadingTracker> loadingTrackers) {
        this.messages = messages;
        this.positionInfo = positionInfo;
        this.loadMore = loadMore;
        this.loadingTrackers = loadingTrackers;
    }

    @Override
    public List<Message> getMessages() {
        return messages;
    }

    @Override
    public boolean hasLoadMore() {
        return loadMore;
    }

    /**
     * The setters only replace values; nothing keeps loadMore, positionInfo and loadingTrackers in
     * step, so the fragment must set the ones its paging mode uses after every load.
     */
    void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    String getPositionInfo() {
        return positionInfo;
    }

    void setPositionInfo(String positionInfo) {
        this.positionInfo = positionInfo;
    }

    List<IncrementalLoadingTracker> getLoadingTrackers() {
        return loadingTrackers;
    }

    void setLoadingTrackers(List<IncrementalLoadingTracker> loadingTrackers) {
        this.loadingTrackers = loadingTrackers;
    }
}
