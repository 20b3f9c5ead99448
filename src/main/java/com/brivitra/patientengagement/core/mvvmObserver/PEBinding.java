/*
 * Base for bindings that hold their observer only through a weak reference, so a binding never
 * keeps the observer alive; isAlive turns false once it is collected, and isBoundTo matches by
 * identity.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import java.lang.ref.WeakReference;

abstract class PEBinding {

    private WeakReference<Object> observerRef;

    <ObserverType> PEBinding(ObserverType observer) {
        observerRef = new WeakReference<>(observer);
    }

    final boolean isBoundTo(Object observer) {
        return observer != null && observerRef != null && observerRef.get() == observer;
    }

    final Object getObserver() {
        if (observerRef == null) {
            return null;
        }
        return observerRef.get();
    }

    final boolean isAlive() {
        return observerRef != null && observerRef.get() != null;
    }
}
