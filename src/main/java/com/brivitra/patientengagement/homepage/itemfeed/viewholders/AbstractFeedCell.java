/*
 * Base for feed cell views. It delays looking up child views until the first bind and keeps a weak
 * link to the view holder that wraps the cell. Subclasses supply initViews, and the ones shown
 * call super.bindItem first so their views exist before use.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;

import java.lang.ref.WeakReference;

public abstract class AbstractFeedCell extends FrameLayout {

    private boolean initialized;
    private WeakReference<FeedCellViewHolder> containerViewHolderRef;

    public abstract void initViews();

    public AbstractFeedCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialized = false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AbstractFeedCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialized = false;
    }

    /**
     * initViews runs once per cell instance, on the first bindItem; later binds skip it.
     */
    public void bindItem(AbstractFeedItem item) {
        if (!initialized) {
            initialized = true;
            initViews();
        }
    }

    @Nullable
    public FeedCellViewHolder getContainerViewHolder() { return containerViewHolderRef.get(); }

    public void setContainerViewHolder(FeedCellViewHolder containerViewHolder) {
        containerViewHolderRef = new WeakReference<>(containerViewHolder);
    }
}
