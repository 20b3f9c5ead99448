package epic.mychart.android.library.messages;

import java.util.List;

/**
 * What the message list shows: the loaded messages (a trailing null entry stands for the
 * load-more or reload row) and whether more can be loaded.
 */
interface MessageListData {

    /**
     * Callers must allow a null last entry; it is a row, not a message.
     */
    List<Message> getMessages();

    boolean hasLoadMore();
}
