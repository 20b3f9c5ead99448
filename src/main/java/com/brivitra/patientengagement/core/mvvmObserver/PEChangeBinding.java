package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Binds an observer (held weakly) to a change listener of a {@link PEChangeObservable}.
 */
final class PEChangeBinding<Value> extends PEBinding {

    /**
     * Built once per binding; the observable calls it with the values of each change.
     */
    final IHandler<PEChangeOutputs<Value>> changeHandler;

    <ObserverType> PEChangeBinding(ObserverType observer, final IPEChangeEventListener<ObserverType, Value> listener) {
        super(observer);
        this.changeHandler = new IHandler<PEChangeOutputs<Value>>() {
            // The cast holds because the constructor received the observer as an ObserverType and
            // passed that same object to super.
            @SuppressWarnings("unchecked")
            @Override
            public void invoke(PEChangeOutputs<Value> outputs) {
                Object target = getObserver();
                // The observer may have been collected since the dispatch started.
                if (target != null) {
                    listener.onChange((ObserverType) target, outputs.oldValue, outputs.newValue);
                }
            }
        };
    }

    interface IHandler<Outputs> {
        void invoke(Outputs outputs);
    }

    /**
     * Bundles the old and new value, so a handler interface with a single argument serves every
     * change.
     */
    static final class PEChangeOutputs<Value> {
        final Value oldValue;
        final Value newValue;

        PEChangeOutputs(Value oldValue, Value newValue) {
            this.oldValue = oldValue;
            this.newValue = newValue;
        }
    }
}
