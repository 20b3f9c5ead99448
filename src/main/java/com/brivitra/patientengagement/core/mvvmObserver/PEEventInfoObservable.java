/*
 * Broadcasts an event carrying one payload to every bound listener whose observer is still alive;
 * no value is stored, so a listener bound after fire never sees that event.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

public final class PEEventInfoObservable<EventInfo> extends PEObservable<PEEventInfoBinding<EventInfo>> {

    public <ObserverType> void subscribe(ObserverType observer, IPEEventInfoListener<ObserverType, EventInfo> listener) {
        addBinding(new PEEventInfoBinding<>(observer, listener));
    }

    public void fire(final EventInfo eventInfo) {
        dispatch(new IAction<PEEventInfoBinding<EventInfo>>() {
            @Override
            public void execute(PEEventInfoBinding<EventInfo> binding) {
                binding.eventHandler.invoke(eventInfo);
            }
        });
    }

    /**
     * bindEvent and bind are both aliases of subscribe; a second subscription for the same
     * observer replaces the first.
     */
    public <ObserverType> void bindEvent(ObserverType observer, IPEEventInfoListener<ObserverType, EventInfo> listener) {
        subscribe(observer, listener);
    }

    public <ObserverType> void bind(ObserverType observer, IPEEventInfoListener<ObserverType, EventInfo> listener) {
        subscribe(observer, listener);
    }
}
