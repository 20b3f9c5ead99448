package com.brivitra.patientengagement.core.mvvmObserver;

public final class PEChangeObservable<Value> extends PEObservable<PEChangeBinding<Value>> {
    private Value value;

    public PEChangeObservable(Value initialValue) {
        this.value = initialValue;
    }

    public <ObserverType> void subscribe(ObserverType observer,
                                         IPEChangeEventListener<ObserverType, Value> listener) {
        addBinding(new PEChangeBinding<>(observer, listener));
    }

    public <ObserverType> void subscribeWithInitial(ObserverType observer,
                                                    IPEChangeEventListener<ObserverType, Value> listener) {
        final PEChangeBinding<Value> binding = new PEChangeBinding<>(observer, listener);
        addBinding(binding);
        // The first callback reports null as the previous value and runs synchronously, before
        // subscribeWithInitial returns.
        binding.changeHandler.invoke(new PEChangeBinding.PEChangeOutputs<>(null, value));
    }

    public Value getValue() {
        return value;
    }

    /**
     * Observers are notified on every set, even when the new value equals the old one.
     */
    public void setValue(Value value) {
        final Value previous = this.value;
        this.value = value;
        dispatch(new IAction<PEChangeBinding<Value>>() {
            @Override
            public void execute(PEChangeBinding<Value> binding) {
                // Reads the field at call time, so a listener that sets the value again makes
                // later bindings see the newer value.
                binding.changeHandler.invoke(new PEChangeBinding.PEChangeOutputs<>(previous, PEChangeObservable.this.value));
            }
        });
    }

    /**
     * Other names under which callers bind; the listener is called at once with the current
     * value, then on every change.
     */
    public <ObserverType> void bind(ObserverType observer, IPEChangeEventListener<ObserverType, Value> listener) {
        subscribeWithInitial(observer, listener);
    }

    public <ObserverType> void bindTo(ObserverType observer, IPEChangeEventListener<ObserverType, Value> listener) {
        subscribeWithInitial(observer, listener);
    }
}
