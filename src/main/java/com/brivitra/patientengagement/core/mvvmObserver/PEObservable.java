/*
 * Keeps the bindings of one observable and runs an action against each of them on dispatch, first
 * pruning bindings whose observer has been collected. Each observer has at most one binding here,
 * and every add or removal is mirrored in PEBindingManager so the observer can later be detached
 * from all observables at once.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.utilities.ListUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class PEObservable<BindingType extends PEBinding> {
    private List<BindingType> observers = new ArrayList<>();

    void dispatch(IAction<BindingType> action) {
        observers = ListUtil.filter(observers, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean test(BindingType binding) {
                return binding.isAlive();
            }
        });
        // Falls back to an empty list if the filter yields null, so the loop and later adds still
        // work.
        observers = observers == null ? new ArrayList<BindingType>() : observers;
        for (BindingType observer : observers) {
            action.execute(observer);
        }
    }

    public void removeObserver(final Object observer) {
        observers = ListUtil.filter(observers, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean test(BindingType binding) {
                return !binding.isBoundTo(observer);
            }
        });
        PEBindingManager.removeBinding(observer, this);
    }

    void addBinding(final BindingType binding) {
        final Object observer = binding.getObserver();
        if (observer == null) {
            return;
        }
        // Drops any earlier binding for this observer and any binding whose observer is gone, so
        // the new binding replaces rather than duplicates.
        observers = ListUtil.filter(observers, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean test(BindingType existing) {
                Object candidate = existing.getObserver();
                return candidate != null && candidate != observer;
            }
        });
        observers = observers == null ? new ArrayList<BindingType>() : observers;
        observers.add(binding);
        PEBindingManager.addBinding(observer, this);
    }

    interface IAction<BindingType> {
        void execute(BindingType binding);
    }
}
