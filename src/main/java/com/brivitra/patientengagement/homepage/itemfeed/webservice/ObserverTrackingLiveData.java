/*
 * A MutableLiveData that also keeps weak references to any FeedItemRemovedObserver subscribed
 * through observe, and drops them again in removeObserver. getObservers exposes that list to other
 * code. It also forwards onInactive, which LiveData calls when it loses its last active observer,
 * to an optional listener.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ObserverTrackingLiveData<T> extends MutableLiveData<T> {

    /**
     * Weak references keep this list from holding observers alive after their owners are gone;
     * entries may therefore return null from get().
     */
    private List<WeakReference<FeedLiveModel.FeedItemRemovedObserver>> observers = new ArrayList<>();
    private OnInactiveListener listener;

    public ObserverTrackingLiveData(OnInactiveListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        super.observe(owner, observer);
        // Only FeedItemRemovedObserver instances are recorded; other observers are handled by the
        // base class alone.
        if (observer instanceof FeedLiveModel.FeedItemRemovedObserver) {
            observers.add(new WeakReference<>((FeedLiveModel.FeedItemRemovedObserver) observer));
        }
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        // The listener may be null, in which case inactivity is ignored.
        if (listener != null) {
            listener.onInactive();
        }
    }

    @Override
    public void removeObserver(Observer<? super T> observer) {
        super.removeObserver(observer);
        if (observer instanceof FeedLiveModel.FeedItemRemovedObserver) {
            // Compares by identity and removes only the first match; returning at once also avoids
            // a ConcurrentModificationException from continuing the loop over a list that was just
            // modified.
            for (WeakReference<FeedLiveModel.FeedItemRemovedObserver> ref : observers) {
                if (ref.get() == observer) {
                    observers.remove(ref);
                    return;
                }
            }
        }
    }

    /**
     * Returns the live internal list, so callers see later additions and removals and must skip
     * cleared references.
     */
    public List<WeakReference<FeedLiveModel.FeedItemRemovedObserver>> getObservers() {
        return observers;
    }

    public interface OnInactiveListener {
        void onInactive();
    }

}
