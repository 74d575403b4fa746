/*
 * Keeps one static counter per message key, shared by every caller until reset() zeroes them all.
 * The constants below are the array indices.
 */
package com.ralrotro.util;

import java.util.Arrays;

/**
 * Counts what the layouts did since the last reset, one counter per message key: a large graph,
 * an incremental or global layout, constraints, and the styles that ran.
 */
public final class LayoutMessages {
    public static final int LARGE_GRAPH = 0;
    public static final int INCREMENTAL_LAYOUT = 1;
    public static final int GLOBAL_LAYOUT = 2;
    public static final int CONSTRAINTS = 3;
    public static final int HIERARCHICAL_ORTHOGONAL = 4;
    public static final int HIERARCHICAL_POLYLINE = 5;
    public static final int SYMMETRIC = 6;
    public static final int EDGE_ROUTING = 7;
    public static final int LABELING = 8;

    /**
     * Sized from the largest key, so keys must stay dense from 0 and a new key must become the
     * largest. Any other int throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] counts = new int[LABELING + 1];

    private LayoutMessages() {
    }

    public static void add(int key) {
        counts[key]++;
    }

    /**
     * Returns how often the message was added since the last reset.
     */
    public static int get(int key) {
        return counts[key];
    }

    public static void reset() {
        Arrays.fill(counts, 0);
    }
}
