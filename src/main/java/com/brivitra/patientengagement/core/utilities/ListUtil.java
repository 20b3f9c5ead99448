package com.brivitra.patientengagement.core.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to hold generic list manipulation logic
 */

public final class ListUtil {

    private ListUtil() {
    }

    /**
     * Determines if any items in the list matches the given predicate
     * @param items The list to check
     * @param predicate The predicate to check against
     * @param <T> The type of item in the list
     * @return Returns true if any item in the list matches the predicate
     */
    public static <T> boolean anyMatch(List<T> items, IConditionalPredicate<T> predicate) {
        // A null list gives false. The predicate is never called on an empty list.
        if (items == null) {
            return false;
        }
        for (T item : items) {
            if (predicate.test(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filters the given list of items to include only items that match the given predicate
     * @param items The list of items to filter
     * @param predicate The predicate to check items against
     * @param <T> The type of item in the list
     * @return A new list containing the matching items
     */
    public static <T> List<T> filter(List<T> items, IConditionalPredicate<T> predicate) {
        // Always returns a new list, never the input, even when every item matches.
        if (items == null) {
            return new ArrayList<>();
        }

        List<T> filteredList = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                filteredList.add(item);
            }
        }
        return filteredList;
    }

    /**
     * Returns the first item in the list that matches the given predicate
     * @param items The list to check through
     * @param predicate The predicate to check against
     * @param <T> The type of item in the list
     * @return The first item that matched the given predicate, or null if nothing in the list matched the predicate
     */
    public static <T> T findFirst(List<T> items, IConditionalPredicate<T> predicate) {
        if (items == null) {
            // Null means either no match or a matching null item; callers cannot tell these apart.
            return null;
        }

        for(T item : items) {
            if(predicate.test(item)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Applies a mapping function to every item in the list
     * @param items The list of items to operate on
     * @param mapping The mapping function
     * @param <T> The type of item in the input list
     * @param <OutputType> The type of item in the output list
     * @return A List containing the transformed items
     */
    public static <T, OutputType> List<OutputType> mapList(List<T> items, IMapping<T, OutputType> mapping) {
        // The output keeps the input's order and size, including nulls from the mapping.
        if (items == null) {
            return new ArrayList<>();
        }

        List<OutputType> output = new ArrayList<>();
        for (T item : items) {
            OutputType newItem = mapping.map(item);
            output.add(newItem);
        }
        return output;
    }

    /**
     * Removes duplicate items from the list using the given duplicate detector
     * @param items The list of items to operate on
     * @param duplicateDetector The duplicate detector function
     * @param <T> The type of item in the list
     * @return A new list containing the non-duplicate items
     */
    public static <T> List<T> removeDuplicates(List<T> items, final IDuplicateDetector<T> duplicateDetector) {
        // Unlike the other helpers, a null list throws NullPointerException here. The first
        // occurrence is kept and order is preserved. The cost is quadratic: each item is checked
        // against every kept item.
        List<T> result = new ArrayList<>();
        for (final T item : items) {
            if (!ListUtil.anyMatch(result, new IConditionalPredicate<T>() {
                @Override
                public boolean test(T element) {
                    // The candidate is always the first argument and the kept item the second.
                    // This matters for an asymmetric detector.
                    return duplicateDetector.isDuplicate(item, element);
                }
            })) {
                result.add(item);
            }
        }
        return result;
    }


    /**
     * Generic predicate interface
     * @param <T> The type of object to operate on
     */
    public interface IConditionalPredicate<T> {
        /**
         * Whether the item matches this predicate
         * @param t The item to check
         * @return True if it matches the predicate, false otherwise
         */
        boolean test(T t);
    }

    /**
     * Generic mapping function interface
     * @param <T> The type of object to transform from
     * @param <OutputType> The type of object to transform to
     */
    public interface IMapping<T, OutputType> {
        /**
         * Transforms the input item into some output item
         * @param t The item to transform
         * @return The output item
         */
        OutputType map(T t);
    }

    /**
     * Generic duplicate detector interface
     * @param <T> The type of object to compare for equality
     */
    public interface IDuplicateDetector<T> {
        /**
         * Checks whether the given two objects are equivalent
         * @param item1 The first object to check
         * @param item2 The second object to check
         * @return True if they are equivalent, false otherwise
         */
        boolean isDuplicate(T item1, T item2);
    }
}
