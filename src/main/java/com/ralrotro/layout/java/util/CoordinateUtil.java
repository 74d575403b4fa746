/*
 * Sorts int arrays of item or slot indices by looked-up keys. The indices are boxed into an
 * Integer array because Arrays.sort on objects takes a comparator and is stable, which Arrays.sort
 * on an int array is not. The named variants all lead to the two keyed sorts.
 */
package com.ralrotro.layout.java.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Stable sorts of index arrays. The sorts that take items reorder items[0..n) in place by the key
 * of each item's value (keys[items[i]]), ascending; equal keys keep their order, so that chained
 * sorts make the last key the primary one.
 */
public class CoordinateUtil {

    public void sort(int n, int[] items, double[] keys) {
        sort(n, items, (a, b) -> compare(keys[a], keys[b]));
    }

    public void sort(int n, int[] items, int[] keys) {
        sort(n, items, (a, b) -> Integer.compare(keys[a], keys[b]));
    }

    public void sortByKey(int n, int[] items, double[] keys) {
        sort(n, items, keys);
    }

    public void sortByDoubleKey(int n, int[] items, double[] keys) {
        sort(n, items, keys);
    }

    public void sortByIntKey(int n, int[] items, int[] keys) {
        sort(n, items, keys);
    }

    /**
     * Writes into order the indices 0..n-1 ascending by keys[i].
     */
    public void sortIndices(int n, double[] keys, int[] order) {
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        sort(n, order, keys);
    }

    /**
     * Writes into order the indices 0..n-1 of interval end values, descending by value. Slot 2i
     * holds the bottom and 2i+1 the top of interval i; on equal values the tops (odd slots) come
     * first, so each top is seen before its bottom.
     */
    public void sortEndpoints(int n, double[] values, int[] order) {
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        sort(n, order, (a, b) -> {
            // The arguments are swapped for descending order; on equal values, e.g. 5 in slot 0
            // and 5 in slot 1, slot 1 comes out first.
            int c = compare(values[b], values[a]);
            return c != 0 ? c : Integer.compare(b & 1, a & 1);
        });
    }

    private static int compare(double a, double b) {
        // Written with < and > rather than Double.compare, so -0.0 and 0.0 tie and keep their
        // order.
        return a < b ? -1 : (a > b ? 1 : 0);
    }

    private static void sort(int n, int[] items, Comparator<Integer> order) {
        // Only the first n entries are sorted; the rest of items is left as it is.
        Integer[] boxed = new Integer[n];
        for (int i = 0; i < n; i++) {
            boxed[i] = items[i];
        }
        Arrays.sort(boxed, order);
        for (int i = 0; i < n; i++) {
            items[i] = boxed[i];
        }
    }
}
