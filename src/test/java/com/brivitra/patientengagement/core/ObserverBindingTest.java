/*
 * Checks that PEBindingManager.unbind stops callbacks only for the observer it is given. The first
 * observer is unbound before the first fire and the second after it, so the first counts 0 events
 * and the second exactly 1.
 */
package com.brivitra.patientengagement.core;

import static org.junit.Assert.assertEquals;

import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventObservable;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Views bound to a view model's observables are unbound when they are recycled or go away.
 */
public class ObserverBindingTest {

    @Test
    public void unbindingOneObserverLeavesTheOthersToBeUnboundLater() {
        PEEventObservable observable = new PEEventObservable();
        Object first = new Object();
        Object second = new Object();
        AtomicInteger firstEvents = new AtomicInteger();
        AtomicInteger secondEvents = new AtomicInteger();
        observable.subscribe(first, observer -> firstEvents.incrementAndGet());
        observable.subscribe(second, observer -> secondEvents.incrementAndGet());

        PEBindingManager.unbind(first);
        observable.fire();
        PEBindingManager.unbind(second);
        // By this fire both observers are unbound, so it must reach neither; the second count of 1
        // can only come from the earlier fire.
        observable.fire();

        assertEquals(0, firstEvents.get());
        assertEquals(1, secondEvents.get());
    }
}
