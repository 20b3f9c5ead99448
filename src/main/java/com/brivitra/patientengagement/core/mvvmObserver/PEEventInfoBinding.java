/*
 * Wraps an event-info listener in a handler that forwards each event's information to the listener
 * together with the observer, which it looks up again through PEBinding on every call.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Binds an observer (held weakly) to an event listener of a {@link PEEventInfoObservable}.
 */
final class PEEventInfoBinding<EventInfo> extends PEBinding {

    final IHandler<EventInfo> eventHandler;

    <ObserverType> PEEventInfoBinding(ObserverType observer, final IPEEventInfoListener<ObserverType, EventInfo> listener) {
        super(observer);
        this.eventHandler = new IHandler<EventInfo>() {
            @SuppressWarnings("unchecked")
            @Override
            public void invoke(EventInfo eventInfo) {
                Object target = getObserver();
                // When the observer is null the event info is dropped: the listener is not called
                // and nothing is kept for later.
                if (target != null) {
                    listener.onEvent((ObserverType) target, eventInfo);
                }
            }
        };
    }

    interface IHandler<EventInfo> {
        void invoke(EventInfo eventInfo);
    }
}
