package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Called with the observer and the event's information when a {@link PEEventInfoObservable}
 * fires.
 */
public interface IPEEventInfoListener<ObserverType, EventInfo> {
    /**
     * Called only while the observer has not been collected; the binding skips the call otherwise.
     */
    void onEvent(ObserverType observer, EventInfo eventInfo);
}
