package com.brivitra.patientengagement.core.utilities;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

/**
 * A collection of utilities related to maps.
 */
public final class MapUtil {

    private MapUtil(){}

    /**
     * Chooses which items in a map are included in some other collection.
     *
     * @param <K> Key type
     * @param <V> Value type
     */
    public interface IConditionalPredicate<K, V> {
        /**
         * @return true if the item should be collected by {@link MapUtil#filter(HashMap, IConditionalPredicate)}, false if it
         *         should not be collected
         */
        boolean test(K key, V value);
    }

    /**
     * Checks if there is at least one key-value pair the given map that satisfies the given predicate.
     *
     * @param map The map to be searched.
     * @param predicate The predicate to satisfy.
     *
     * @return {@code true} if there is at least one key-value pair whose key is not null and that satisfies the given
     *  predicate. {@code false} otherwise.
     */
    public static <K, V> boolean containsMatch(Map<K, V> map, IConditionalPredicate<K, V> predicate) {
        // A key that is null counts as no match, even when the predicate accepts it, because
        // findKey returns null both for that key and for no match.
        return findKey(map, predicate) != null;
    }

    /**
     * Creates a new hash map containing the items that satisfy the given predicate.
     * @param map The map to be filtered.
     * @param predicate The predicate to satisfy.
     * @return Returns a new hash map containing the items that satisfy the given predicate. If map is null, returns
     *  null.
     */
    public static <K, V> HashMap<K, V> filter(HashMap<K, V> map, IConditionalPredicate<K, V> predicate) {
        if (map == null) {
            return null;
        }
        // The result is always a new map, so callers can change it without touching the input; an
        // empty input gives an empty map.
        HashMap<K, V> newMap = new HashMap<>();
        for (Map.Entry<K,V> entry : map.entrySet()) {
            // The predicate is called once per entry in the map's iteration order, and a null
            // predicate throws here only when the map is not empty.
            if (predicate.test(entry.getKey(), entry.getValue())) {
                newMap.put(entry.getKey(), entry.getValue());
            }
        }
        return newMap;
    }

    /**
     * Finds the key of the first entry in a map that satisfies the given predicate.
     * @param map The map to search.
     * @param predicate The predicate to satisfy.
     * @return Returns the key of the first map entry that satisfies the given predicate, or null if none match.
     */
    public static <K, V> K findKey(Map<K,V> map, IConditionalPredicate<K,V> predicate) {
        if (map == null) {
            return null;
        }
        // "First" means first in the map's iteration order, which for a HashMap has no fixed
        // relation to insertion order.
        for (Map.Entry<K,V> entry : map.entrySet()) {
            if (predicate.test(entry.getKey(), entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Finds the value of the first entry in a map that satisfies the given predicate.
     * @param map The map to search.
     * @param predicate The predicate to satisfy.
     * @return Returns the value of the first map entry that satisfies the given predicate, or null if none match.
     */
    public static <K, V> V findValue(Map<K,V> map, IConditionalPredicate<K,V> predicate) {
        if (map == null) {
            return null;
        }
        // A null return is ambiguous: it also comes back when the matching entry itself holds a
        // null value.
        for (Map.Entry<K,V> entry : map.entrySet()) {
            if (predicate.test(entry.getKey(), entry.getValue())) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Returns a new dictionary in which matching key-value pairs are replaced with a new key and value.
     * @param predicate A predicate to determine if a key-value pair is replaced.
     * @param <K> Key type
     * @param <V> Value type
     * @return A new map with the matched pairs replaced, or null if map is null
     */
    public static <K, V> HashMap<K, V> replaceMatching(HashMap<K, V> map, K replacementKey, V replacementValue, IConditionalPredicate<K,V> predicate) {
        if (map == null) {
            return null;
        }
        HashMap<K, V> newMap = new HashMap<>();
        for (Map.Entry<K,V> entry : map.entrySet()) {
            K key = entry.getKey();
            V value = entry.getValue();
            if (predicate.test(key, value)) {
                // Every match writes the same replacement key, so several matches collapse into
                // one entry, and a later unmatched entry with that key can overwrite it depending
                // on iteration order.
                newMap.put(replacementKey, replacementValue);
            } else {
                newMap.put(key, value);
            }
        }
        return newMap;
    }

    /**
     * Transforms a key-value pair into another key-value pair.
     *
     * @param <K> Key type
     * @param <V> Value type
     */
    public interface ITransformPredicate<K, V> {
        /**
         * @return A key-value pair to be collected, or null to exclude this key-value pair
         */
        AbstractMap.SimpleEntry<K, V> transform(K key, V value);
    }

    /**
     * Maps keys and values independently from each other.
     * @param predicate A mapping predicate to transform a key-value pair
     * @param <K> Key type
     * @param <V> Value type
     * @return A map of the keys and values independently mapped, or null if map is null
     */
    public static <K, V> HashMap<K, V> transform(HashMap<K, V> map, ITransformPredicate<K, V> predicate) {
        if (map == null) {
            return null;
        }
        HashMap<K, V> newMap = new HashMap<>();
        for (Map.Entry<K,V> entry : map.entrySet()) {
            K key = entry.getKey();
            V value = entry.getValue();
            AbstractMap.SimpleEntry<K, V> newPair = predicate.transform(key, value);
            // A null pair drops the entry; two pairs with the same new key keep only the one put
            // last.
            if (newPair != null) {
                newMap.put(newPair.getKey(), newPair.getValue());
            }
        }
        return newMap;
    }
}
