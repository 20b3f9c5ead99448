/*
 * Keeps a lazily created global map from each observer, held weakly, to the observables it is
 * bound to, also held weakly, so one call to unregisterObserver can detach an observer from every
 * observable. PEObservable.addBinding and removeObserver call addBinding and removeBinding to keep
 * this map in step with each observable's own binding list. WeakReference keeps Object's identity
 * equality, so two references to the same observer are different keys; every lookup therefore
 * scans entries with a predicate comparing referents by identity instead of using get or
 * containsKey. The instance is dropped once unregistering leaves no entry with a live observer and
 * a live observable.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.MapUtil;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PEBindingManager {
    private static PEBindingManager instance;

    /**
     * Calls removeObserver on each live observable, which in turn calls removeBinding back into
     * this manager, then filters out the observer's own entry.
     */
    public static void unregisterObserver(final Object observer) {
        PEBindingManager manager = getInstance();
        List<WeakReference<PEObservable>> observables = manager.getBindings(observer);

        if (observables == null) {
            return;
        }

        for (WeakReference<PEObservable> observableRef : observables) {
            if (observableRef != null && observableRef.get() != null) {
                PEObservable observable = observableRef.get();
                observable.removeObserver(observer);
            }
        }
        // The filter drops only the entry for this observer, so all other observers' entries are
        // kept here.
        manager.bindings = MapUtil.filter(manager.bindings, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public boolean test(WeakReference<Object> key, List<WeakReference<PEObservable>> value) {
                return !(key != null
                        && key.get() != null
                        && key.get() == observer);
            }
        });

        // Resets the singleton so the next call starts from an empty map; entries with a cleared
        // key or only cleared observables count as empty.
        if (!manager.hasLiveEntries()) {
            instance = null;
        }
    }

    /**
     * Leaves every other observer's entry untouched and drops from this observer's list only
     * references whose referent is this observable by identity; null and cleared references in
     * that list are kept.
     */
    static void removeBinding(final Object observer, final PEObservable observable) {
        PEBindingManager manager = getInstance();
        manager.bindings = MapUtil.transform(manager.bindings, new MapUtil.ITransformPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public AbstractMap.SimpleEntry<WeakReference<Object>, List<WeakReference<PEObservable>>> transform(WeakReference<Object> key, List<WeakReference<PEObservable>> value) {
                if (key == null
                        || key.get() == null
                        || key.get() != observer) {
                    return new AbstractMap.SimpleEntry<>(key, value);
                }

                value = ListUtil.filter(value, new ListUtil.IConditionalPredicate<WeakReference<PEObservable>>() {
                    @Override
                    public boolean test(WeakReference<PEObservable> observableRef) {
                        return !(observableRef != null
                                && observableRef.get() != null
                                && observableRef.get() == observable);
                    }
                });
                return new AbstractMap.SimpleEntry<>(key, value);
            }
        });
    }

    static void addBinding(final Object observer, final PEObservable observable) {
        PEBindingManager manager = getInstance();
        // Pruning first removes entries whose observer or all of whose observables were collected,
        // so cleared keys do not pile up between unregister calls.
        manager.purgeStaleEntries();

        if (manager.bindings == null) {
            manager.bindings = new HashMap<>();
        }

        // Returns the observer's existing list, which is then added to in place, or null for an
        // observer seen for the first time.
        List<WeakReference<PEObservable>> value = manager.getBindings(observer);

        if (value == null) {
            value = new ArrayList<>();
        }

        // Adds the observable only if no live reference to the same instance is present, so
        // repeated subscriptions to one observable keep a single entry.
        if (!ListUtil.anyMatch(value, new ListUtil.IConditionalPredicate<WeakReference<PEObservable>>() {
            @Override
            public boolean test(WeakReference<PEObservable> observableRef) {
                PEObservable candidate = observableRef == null
                        ? null
                        : observableRef.get();
                return candidate != null
                        && candidate == observable;
            }
        })) {
            value.add(new WeakReference<>(observable));
        }

        // When the observer already has an entry, replaceMatching swaps it for one keyed by a new
        // weak reference to the same observer. put is used only for a new observer, since put with
        // a fresh reference could never hit the old key.
        if (MapUtil.containsMatch(manager.bindings, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public boolean test(WeakReference<Object> key, List<WeakReference<PEObservable>> value) {
                Object candidate = key == null
                        ? null
                        : key.get();
                return candidate != null
                        && candidate == observer;
            }
        })) {
            manager.bindings = MapUtil.replaceMatching(manager.bindings,
                    new WeakReference<>(observer),
                    value,
                    new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
                        @Override
                        public boolean test(WeakReference<Object> key, List<WeakReference<PEObservable>> value) {
                            Object candidate = key == null
                                    ? null
                                    : key.get();
                            return candidate != null
                                    && candidate == observer;
                        }
                    });
        } else {
            manager.bindings.put(new WeakReference<>(observer), value);
        }
    }

    /**
     * Keys and list elements are weak references compared by referent identity; a slot may still
     * hold a reference whose referent was collected until a purge or filter removes it.
     */
    private HashMap<WeakReference<Object>, List<WeakReference<PEObservable>>> bindings;

    private PEBindingManager() {
    }

    private static PEBindingManager getInstance() {
        if (instance == null) {
            instance = new PEBindingManager();
        }
        return instance;
    }

    /**
     * Returns null for a null observer or when no entry has this observer as its live referent.
     */
    private List<WeakReference<PEObservable>> getBindings(final Object observer) {
        if (observer == null) {
            return null;
        }
        return MapUtil.findValue(bindings, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public boolean test(WeakReference<Object> key, List<WeakReference<PEObservable>> value) {
                return key != null
                        && key.get() != null
                        && key.get() == observer;
            }
        });
    }

    /**
     * Entries for which hasNoLiveObservers is true map to null; surviving entries keep only
     * references whose observable is still reachable.
     */
    private void purgeStaleEntries() {
        bindings = MapUtil.transform(bindings, new MapUtil.ITransformPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public AbstractMap.SimpleEntry<WeakReference<Object>, List<WeakReference<PEObservable>>> transform(WeakReference<Object> key, List<WeakReference<PEObservable>> value) {
                if (hasNoLiveObservers(key, value)) {
                    return null;
                }

                value = ListUtil.filter(value, new ListUtil.IConditionalPredicate<WeakReference<PEObservable>>() {
                    @Override
                    public boolean test(WeakReference<PEObservable> observableRef) {
                        return observableRef != null && observableRef.get() != null;
                    }
                });
                return new AbstractMap.SimpleEntry<>(key, value);
            }
        });
    }

    /**
     * Requires bindings to be non-null; returns true as soon as one entry has a live observer with
     * at least one live observable.
     */
    private boolean hasLiveEntries() {
        for (Map.Entry<WeakReference<Object>, List<WeakReference<PEObservable>>> entry : bindings.entrySet()) {
            if (!isEmptyEntry(entry)) {
                return true;
            }
        }
        return false;
    }

    private boolean isEmptyEntry(Map.Entry<WeakReference<Object>, List<WeakReference<PEObservable>>> entry) {
        WeakReference<Object> key = entry.getKey();
        List<WeakReference<PEObservable>> value = entry.getValue();
        return hasNoLiveObservers(key, value);
    }

    /**
     * True when the key's observer is gone, or when it is live but every observable reference is
     * null or cleared; an empty list also gives true.
     */
    private boolean hasNoLiveObservers(WeakReference<Object> key, List<WeakReference<PEObservable>> value) {
        if (key != null && key.get() != null) {
            for (WeakReference<PEObservable> observableRef : value) {
                if (observableRef != null && observableRef.get() != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Alias of unregisterObserver.
     */
    public static void unbind(final Object observer) {
        unregisterObserver(observer);
    }
}
