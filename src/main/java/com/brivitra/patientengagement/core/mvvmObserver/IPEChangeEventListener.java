package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Called with the observer and the previous and new values when a {@link PEChangeObservable}
 * changes.
 */
public interface IPEChangeEventListener<ObserverType, Value> {
    /**
     * The observer is passed in rather than captured, so the binding can hold it weakly.
     */
    void onChange(ObserverType observer, Value oldValue, Value newValue);
}
