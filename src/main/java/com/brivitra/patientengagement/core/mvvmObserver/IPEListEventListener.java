package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

/**
 * Called with the observer, the old and the new contents when a {@link PEListObservable} changes.
 */
public interface IPEListEventListener<ObserverType, Element> {
    /**
     * The whole list was set; oldItems is null for the first call made on subscribing.
     */
    void onListReset(ObserverType observer, List<Element> oldItems, List<Element> newItems);

    /**
     * insertedRange gives the added items' place in newItems; start 2 and length 3 mean the items
     * at 2, 3 and 4.
     */
    void onItemsInserted(ObserverType observer, List<Element> oldItems, List<Element> newItems, PEIndexRange insertedRange);

    /**
     * oldItems is passed as well, so the listener can still read the items in removedRange.
     */
    void onItemsRemoved(ObserverType observer, List<Element> oldItems, List<Element> newItems, PEIndexRange removedRange);

    /**
     * The items of oldRange in oldItems were replaced by the items of newRange in newItems.
     */
    void onItemsReplaced(ObserverType observer, List<Element> oldItems, List<Element> newItems, PEIndexRange oldRange, PEIndexRange newRange);
}
