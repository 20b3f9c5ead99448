package epic.mychart.android.library.messages;

/**
 * A link found in a message body: where its display text lies in the shown text, where it goes,
 * and whether it is an Epic link (handled by the app) rather than a web link (opened in the
 * browser).
 */
class LinkSpec {

    private final int start;
    private final int end;
    private final String url;
    private final boolean epicLink;

    /**
     * Nothing is checked here: start, end and url are kept exactly as given, so the range is only
     * as sound as the caller makes it.
     */
    LinkSpec(int start, int end, String url, boolean epicLink) {
        this.start = start;
        this.end = end;
        this.url = url;
        this.epicLink = epicLink;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }

    String getUrl() {
        return url;
    }

    boolean isEpicLink() {
        return epicLink;
    }
}
