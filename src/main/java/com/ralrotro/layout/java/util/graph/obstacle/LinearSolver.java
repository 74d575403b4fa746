/*
 * Serves all three queries with one sweep. Span ends are compressed to sorted distinct values, and
 * items are visited by position. A TreeMap of cell runs records which item last covered each
 * stretch of the span axis. Each new item removes the runs inside its own cells, reports each of
 * their owners once, and takes over the whole stretch. An item is thus hidden exactly where later
 * items have covered it.
 */
package com.ralrotro.layout.java.util.graph.obstacle;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds, among items that each span [min, max] across an axis and sit at a position along it, the
 * pairs that see each other: their spans overlap and no item between them along the position
 * covers the part they share. Pairs are written lower position first (ties by index), so they form
 * an acyclic relation, and there are at most 3n of them. Two spans whose gap is at most tol count
 * as overlapping; closed spans that touch overlap.
 */
public class LinearSolver {

    public static int findOverlaps(int n, double[] pos, double[] min, double[] max, double tol,
                                   int[] first, int[] second) {
        return findPairs(n, pos, min, max, tol, first, second, null, null);
    }

    public static int findOverlapPairs(int n, double[] pos, double[] min, double[] max, double tol,
                                       int[] first, int[] second) {
        return findPairs(n, pos, min, max, tol, first, second, null, null);
    }

    /**
     * Like findOverlaps with no tolerance; when lowOut and highOut are not null they receive the
     * shared part of the two spans of each pair.
     */
    public static int findVisibilityPairs(int n, double[] pos, double[] min, double[] max,
                                          int[] first, int[] second, double[] lowOut,
                                          double[] highOut) {
        return findPairs(n, pos, min, max, 0.0, first, second, lowOut, highOut);
    }

    /**
     * Sweeps the items by position and keeps, for each cell of the span axis, the last item that
     * covered it. The span ends are mapped to cells: even cell 2j is the end value j itself and odd
     * cell 2j+1 the open gap after it. Each item pairs with the owners of the cells it covers,
     * then owns them.
     */
    private static int findPairs(int n, double[] pos, double[] min, double[] max, double tol,
                                 int[] first, int[] second, double[] lowOut, double[] highOut) {
        // Shifting each end outward by half the tolerance joins two spans whose gap is at most
        // tol.
        double[] ends = new double[2 * n];
        for (int i = 0; i < n; i++) {
            ends[2 * i] = min[i] - tol / 2;
            ends[2 * i + 1] = max[i] + tol / 2;
        }
        Arrays.sort(ends);
        int valueCount = 0;
        for (int i = 0; i < 2 * n; i++) {
            // Deduplicating in place leaves valueCount distinct sorted values at the front of
            // ends.
            if (valueCount == 0 || ends[i] != ends[valueCount - 1]) {
                ends[valueCount++] = ends[i];
            }
        }
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Ties in position fall back to the index, so sweep order matches the order in which pairs
        // are written.
        Arrays.sort(order, (a, b) -> pos[a] < pos[b] ? -1 : (pos[a] > pos[b] ? 1 : Integer.compare(a, b)));

        // runs of cells: start cell -> owning item, -1 for none
        TreeMap<Integer, Integer> runs = new TreeMap<>();
        runs.put(0, -1);
        int[] seenBy = new int[n];
        Arrays.fill(seenBy, -1);
        int count = 0;
        for (int k = 0; k < n; k++) {
            int item = order[k];
            // The search repeats the arithmetic used to fill ends, so it finds the exact value;
            // doubling turns the value's index into its even cell. Example: spans [0,1] and [1,2]
            // with no tolerance give values 0, 1, 2 and cells 0..2 and 2..4. They share cell 2, so
            // touching spans pair.
            int from = 2 * Arrays.binarySearch(ends, 0, valueCount, min[item] - tol / 2);
            int to = 2 * Arrays.binarySearch(ends, 0, valueCount, max[item] + tol / 2);
            // from exceeds to only when max lies below min by more than tol. Such an item takes no
            // part in the sweep.
            if (from > to) {
                continue;
            }
            if (!runs.containsKey(to + 1)) {
                // Splitting at to + 1 keeps the cells just past this span under their old owner
                // once the range is removed.
                runs.put(to + 1, runs.floorEntry(to + 1).getValue());
            }
            if (!runs.containsKey(from)) {
                // Splitting at from gives the range a run that starts exactly there.
                runs.put(from, runs.floorEntry(from).getValue());
            }
            for (Iterator<Map.Entry<Integer, Integer>> it =
                     runs.subMap(from, true, to, true).entrySet().iterator(); it.hasNext();) {
                int owner = it.next().getValue();
                it.remove();
                // An owner may hold several runs inside one range. seenBy records the last item it
                // was paired with, so each pair is written only once.
                if (owner >= 0 && seenBy[owner] != item) {
                    seenBy[owner] = item;
                    if (lowOut != null) {
                        // The shared part comes from the original spans, not the tolerance-widened
                        // ones.
                        lowOut[count] = Math.max(min[owner], min[item]);
                        highOut[count] = Math.min(max[owner], max[item]);
                    }
                    first[count] = owner;
                    second[count++] = item;
                }
            }
            // The whole range collapses into a single run owned by this item.
            runs.put(from, item);
        }
        return count;
    }
}
