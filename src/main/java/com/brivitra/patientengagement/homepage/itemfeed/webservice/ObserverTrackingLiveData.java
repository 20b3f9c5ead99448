package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import androidx.lifecycle.j;
import androidx.lifecycle.o;
import androidx.lifecycle.p;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * LiveData that also remembers which observers are FeedItemRemovedObservers, and tells a listener
 * when it becomes inactive.
 */
public class ObserverTrackingLiveData<T> extends o<T> {

    /**
     * Weak references so that a tracked observer that is never removed can still be garbage
     * collected.
     */
    private List<WeakReference<ItemFeedManager.FeedItemRemovedObserver>> observers = new ArrayList<>();
    private OnInactiveListener listener;

    public ObserverTrackingLiveData(OnInactiveListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void g(j owner, p observer) {
        super.g(owner, observer);
        if (observer instanceof ItemFeedManager.FeedItemRemovedObserver) {
            observers.add(new WeakReference<>((ItemFeedManager.FeedItemRemovedObserver) observer));
        }
    }

    @Override
    protected void h() {
        super.h();
        if (listener != null) {
            listener.onInactive();
        }
    }

    @Override
    public void k(p observer) {
        super.k(observer);
        if (observer instanceof ItemFeedManager.FeedItemRemovedObserver) {
            // Removing then returning at once avoids a ConcurrentModificationException from
            // changing the list during the for-each loop.
            for (WeakReference<ItemFeedManager.FeedItemRemovedObserver> ref : observers) {
                if (ref.get() == observer) {
                    observers.remove(ref);
                    return;
                }
            }
        }
    }

    /**
     * The live list is returned, so callers see later additions and can change it; entries whose
     * observer was collected stay in it.
     */
    public List<WeakReference<ItemFeedManager.FeedItemRemovedObserver>> getObservers() {
        return observers;
    }

    public interface OnInactiveListener {
        void onInactive();
    }

}
