/*
 * Builds a list view that adds a footer inflated from a layout once and lets any number of scroll
 * listeners receive events. The constructor installs one internal scroll listener on the
 * superclass. That listener forwards each event to the listeners collected through
 * setOnScrollListener. The footer is attached after XML inflation finishes, or earlier if
 * showFooter is called first.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import epic.mychart.android.library.R;

import java.util.ArrayList;

/**
 * A list view with a footer that allows several scroll listeners.
 *
 */
public class GrowableListView extends ListView {
    View footerView;
    /**
     * Stays true until the footer has been added, which guards against adding it twice.
     */
    boolean footerPending = true;
    private ArrayList<OnScrollListener> scrollListeners;

    public GrowableListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Create the custom footer
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the parent with attachToRoot false gives the footer list-view layout
        // params without attaching it yet.
        footerView = inflater.inflate(R.layout.wp_growable_footer, this, false);

        scrollListeners = new ArrayList<>();
        // Calls the superclass directly because this class's own setOnScrollListener only appends
        // to the list.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                for (final OnScrollListener listener : scrollListeners) {
                    // Null entries are skipped, since passing null to setOnScrollListener adds a
                    // null instead of clearing the list.
                    if (listener != null) {
                        listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                for (final OnScrollListener listener : scrollListeners) {
                    if (listener != null) {
                        listener.onScrollStateChanged(view, scrollState);
                    }
                }
            }
        });
    }

    /**
     * Adds the footer at the bottom, once.
     */
    public void showFooter() {
        // The flag is cleared before addFooterView, so later calls to showFooter do nothing.
        if (footerPending) {
            footerPending = false;
            addFooterView(footerView);
        }
    }

    /**
     * Adds the footer once the view is inflated
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showFooter();
    }

    @Override
    public void setOnScrollListener(final OnScrollListener listener) {
        // Listeners accumulate and are called in the order they were added; adding the same
        // listener twice makes it receive each event twice.
        scrollListeners.add(listener);
    }
}
