package epic.mychart.android.library.testresults.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.listeners.TestResultListener;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;

import java.lang.ref.WeakReference;

/**
 * A superclass to be extended whenever interactions specific to a section of a test result are to be defined
 */
public abstract class TestResultDetailSection<T> {
    /**
     * Held weakly so a section never keeps its listener alive; getListener may return null once
     * the listener is collected, so every caller must check.
     */
    private WeakReference<TestResultListener> listener;

    T detail;

    /**
     * Set on the first getView call and returned unchanged after, so the Context of later calls is
     * ignored.
     */
    private View cachedView;
    private TestResultDetailSectionHeader header;

    public TestResultDetailSection(T detail) {
        this(detail, null);
    }

    public TestResultDetailSection(T detail, TestResultListener listener) {
        this.detail = detail;
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
    }

    /**
     * @return The title of this test result section.
     */
    public abstract String getTitle(Context context);

    /**
     * Creates the view presenting the content of this section.
     *
     * @return A View object to be added to a list of Test Result Details
     */
    protected abstract View createContentView(Context context);

    /**
     * Checks if this section should be presented.
     *
     * @return True if the test result detail should be presented, false otherwise.
     */
    public abstract boolean isAvailable();

    /**
     * @return True if this detail should display with a header, false otherwise
     */
    public abstract boolean hasHeader();

    /**
     * @return True if the header text should be drawn with an emphasis, false otherwise
     */
    public boolean isHeaderEmphasized() {
        return false;
    }

    /**
     * @return True if the given header matches the header for this content, false otherwise
     */
    public final boolean isHeader(TestResultDetailSectionHeader header) {
        // Compares by identity, so it matches only the header created inside getView, not a fresh
        // one from createHeader.
        return header == this.header;
    }

    /**
     * @return A TestResultDetailSectionHeader instance properly configured for use with this section
     */
    public TestResultDetailSectionHeader createHeader(Context context) {
        // Each call builds a new header; only the one made in getView is remembered and matched by
        // isHeader.
        TestResultDetailSectionHeader header = new TestResultDetailSectionHeader(context, getListener());
        header.setSectionName(getTitle(context), isHeaderEmphasized());
        return header;
    }

    /**
     * Create or return the already created View instance for this section (including any header)
     */
    public View getView(Context context) {
        // Cached view is reused, so createContentView runs at most once per section and later
        // changes to detail are not shown.
        if(cachedView != null) return cachedView;
        View contentView = createContentView(context);
        // Without a header the content view is cached directly and the header field stays null.
        if (!hasHeader()) {
            cachedView = contentView;
            return cachedView;
        }
        // Stored before layout so isHeader and getHeader can identify this section's header.
        this.header = createHeader(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParamsHeader = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Header is added first so it sits above the content in the vertical layout.
        layout.addView(header, layoutParamsHeader);
        layout.addView(contentView);
        cachedView = layout;
        return cachedView;
    }

    /**
     * @return A preconfigured vertical divided linear layout
     */
    protected final LinearLayout createDividedLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        // Dividers appear only between children, not before the first or after the last.
        layout.setDividerDrawable(context.getDrawable(R.drawable.wp_list_divider));
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final TestResultListener getListener() {
        if (listener == null) {
            return null;
        }
        return listener.get();
    }

    public final TestResultDetailSectionHeader getHeader() {
        return header;
    }

    public final View getCachedView() {
        return cachedView;
    }

    /**
     * The layout holding this section's header and content once its view was created, or null for
     * a section without a header (such sections never show the sticky header).
     */
    public final LinearLayout getContentLayout() {
        if (hasHeader() && cachedView instanceof LinearLayout) {
            return (LinearLayout) cachedView;
        }
        return null;
    }
}
