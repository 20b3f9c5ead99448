/*
 * Broadcasts an event without payload to each listener whose observer is still alive; nothing is
 * stored, and subscribe or bind keeps one binding per observer, replacing any earlier one.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

public final class PEEventObservable extends PEObservable<PEEventBinding> {

    public <ObserverType> void subscribe(ObserverType observer, IPEEventListener<ObserverType> listener) {
        addBinding(new PEEventBinding(observer, listener));
    }

    public void fire() {
        dispatch(new IAction<PEEventBinding>() {
            @Override
            public void execute(PEEventBinding binding) {
                binding.eventHandler.invoke();
            }
        });
    }

    public <ObserverType> void bind(ObserverType observer, IPEEventListener<ObserverType> listener) {
        subscribe(observer, listener);
    }
}
