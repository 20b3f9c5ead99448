/*
 * Holds one current value and notifies bound listeners with the previous and new value on each
 * setValue. Listeners are wrapped in PEChangeBinding and registered through PEObservable, which
 * keeps one binding per observer, so subscribing the same observer again replaces its earlier
 * listener. The subscribing variants differ only in whether the listener is called at once with
 * the current value and null as the old value.
 */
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
        // The immediate call reports null as the previous value, even when a value was set
        // earlier.
        binding.changeHandler.invoke(new PEChangeBinding.PEChangeOutputs<>(null, value));
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        final Value previous = this.value;
        // Assigned before dispatch so handlers that call getValue see the new value; setting an
        // equal value still notifies every listener.
        this.value = value;
        dispatch(new IAction<PEChangeBinding<Value>>() {
            @Override
            public void execute(PEChangeBinding<Value> binding) {
                // Reads the field at call time, so if a handler sets a new value during dispatch,
                // the handlers after it receive that newer value paired with this call's previous
                // value.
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

    /**
     * Same behaviour as bind.
     */
    public <ObserverType> void bindTo(ObserverType observer, IPEChangeEventListener<ObserverType, Value> listener) {
        subscribeWithInitial(observer, listener);
    }

    /**
     * Called only on later changes, not with the current value.
     */
    public <ObserverType> void observeChanges(ObserverType observer, IPEChangeEventListener<ObserverType, Value> listener) {
        subscribe(observer, listener);
    }

    /**
     * Same behaviour as observeChanges.
     */
    public <ObserverType> void addListener(ObserverType observer, IPEChangeEventListener<ObserverType, Value> listener) {
        subscribe(observer, listener);
    }

    /**
     * Like bind, but the listener is not called while the value is null.
     */
    public <ObserverType> void observeNonNull(ObserverType observer, final IPEChangeEventListener<ObserverType, Value> listener) {
        subscribeWithInitial(observer, new IPEChangeEventListener<ObserverType, Value>() {
            @Override
            public void onChange(ObserverType target, Value oldValue, Value newValue) {
                if (newValue != null) {
                    listener.onChange(target, oldValue, newValue);
                }
            }
        });
    }
}
