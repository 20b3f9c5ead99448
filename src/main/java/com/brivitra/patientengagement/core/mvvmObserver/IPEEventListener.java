package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Called with the observer when a {@link PEEventObservable} fires.
 */
public interface IPEEventListener<ObserverType> {
    /**
     * Not called once the observer has been collected, since its binding holds it only weakly.
     */
    void onEvent(ObserverType observer);
}
