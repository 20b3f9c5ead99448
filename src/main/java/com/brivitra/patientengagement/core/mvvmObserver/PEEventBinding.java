/*
 * Wraps a no-argument event listener in a handler that, on each call, looks up the observer
 * through PEBinding and passes it to the listener only when it is not null.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Binds an observer (held weakly) to an event listener of a {@link PEEventObservable}.
 */
final class PEEventBinding extends PEBinding {

    final IHandler eventHandler;

    <ObserverType> PEEventBinding(ObserverType observer, final IPEEventListener<ObserverType> listener) {
        super(observer);
        this.eventHandler = new IHandler() {
            // The observer comes back untyped, so the cast to ObserverType cannot be checked at
            // run time.
            @SuppressWarnings("unchecked")
            @Override
            public void invoke() {
                Object target = getObserver();
                if (target != null) {
                    listener.onEvent((ObserverType) target);
                }
            }
        };
    }

    interface IHandler {
        void invoke();
    }
}
