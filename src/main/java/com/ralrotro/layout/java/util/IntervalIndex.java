/*
 * Finds the stored intervals that overlap a query range without scanning them all. The constructor
 * fixes the sorted distinct centres as split values. insert and remove use findNode to reach an
 * interval's node and findSlot to keep its two lists in order. queryOverlaps bisects the same
 * index ranges as findNode, so each range stands for a subtree. Once the query holds a split, it
 * goes on in queryBelow and queryAbove, which hand whole subtrees to addAll.
 */
package com.ralrotro.layout.java.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A centred interval tree over x-intervals identified by item ids. The tree is fixed at
 * construction from the items' centres, each of which lies inside every interval later inserted
 * for that item. Its nodes are the sorted distinct centres, searched by bisection; an interval is
 * kept at the first node whose centre it contains, in two lists, one ascending by left end and one
 * descending by right end, so a query visits only the intervals it reports and one root-to-leaf
 * path of the tree.
 */
public class IntervalIndex {

    /**
     * Sorted distinct centres; the node of an index range low..high-1 is its midpoint, as in a
     * balanced search tree.
     */
    private final double[] splits;

    /* per node, the intervals kept there ascending by left end */
    private final List[] byLeft;

    /* per node, the intervals kept there descending by right end */
    private final List[] byRight;

    public IntervalIndex(int n, double[] centers) {
        double[] sorted = Arrays.copyOf(centers, n);
        Arrays.sort(sorted);
        int count = 0;
        for (int i = 0; i < n; i++) {
            // Drops repeats in place, so each centre becomes one node.
            if (count == 0 || sorted[i] != sorted[count - 1]) {
                sorted[count++] = sorted[i];
            }
        }
        this.splits = Arrays.copyOf(sorted, count);
        this.byLeft = new List[count];
        this.byRight = new List[count];
        for (int i = 0; i < count; i++) {
            this.byLeft[i] = new ArrayList();
            this.byRight[i] = new ArrayList();
        }
    }

    public void insert(double left, double right, int id) {
        int node = findNode(left, right);
        // The id is stored as a double, which holds any int exactly; queries cast it back.
        double[] interval = new double[] {left, right, id};
        List list = this.byLeft[node];
        // The slot is the first entry whose left end is not below this one, so among equal left
        // ends the newest comes first.
        list.add(findSlot(list, left, 0, 1.0d), interval);
        list = this.byRight[node];
        // The keys are negated right ends, so the list stays descending: right ends 9 and 4 have
        // keys -9 and -4, and a new 6 goes between them.
        list.add(findSlot(list, -right, 1, -1.0d), interval);
    }

    /**
     * Removes the interval inserted with the same bounds and id.
     */
    public void remove(double left, double right, int id) {
        int node = findNode(left, right);
        // The slot search stops at the first entry with an equal end, and removeFrom walks on to
        // the entry with the id, so the interval must be present.
        removeFrom(this.byLeft[node], findSlot(this.byLeft[node], left, 0, 1.0d), id);
        removeFrom(this.byRight[node], findSlot(this.byRight[node], -right, 1, -1.0d), id);
    }

    /**
     * Clears out, then adds the ids (as Integer) of the intervals that overlap [left, right],
     * touching ends included.
     */
    public void queryOverlaps(double left, double right, List out) {
        out.clear();
        // Example: with splits 2, 5 and 9 and the query [6, 7], node 1 (split 5) lies to the left,
        // so its byRight list is read while right ends reach 6. Node 2 (split 9) lies to the
        // right, so its byLeft list is read while left ends stay within 7.
        int low = 0;
        int high = this.splits.length;
        while (low < high) {
            int node = (low + high) >>> 1;
            double split = this.splits[node];
            if (right < split) {
                // Every interval here contains split, so it overlaps iff it starts by right.
                for (Object o : this.byLeft[node]) {
                    double[] interval = (double[]) o;
                    if (interval[0] > right) {
                        break;
                    }
                    out.add(Integer.valueOf((int) interval[2]));
                }
                // Intervals kept above this node start after split, beyond the query's right end,
                // so only the lower range can still overlap.
                high = node;
            } else if (left > split) {
                for (Object o : this.byRight[node]) {
                    double[] interval = (double[]) o;
                    if (interval[1] < left) {
                        break;
                    }
                    out.add(Integer.valueOf((int) interval[2]));
                }
                low = node + 1;
            } else {
                // The query holds split, so it meets every interval here and may reach into both
                // subtrees; the one on the far side of a query end is cut off by that end.
                for (Object o : this.byLeft[node]) {
                    out.add(Integer.valueOf((int) ((double[]) o)[2]));
                }
                queryBelow(low, node, left, out);
                queryAbove(node + 1, high, right, out);
                return;
            }
        }
    }

    /* the subtree of nodes low..high-1, whose intervals all start past the query's left end */
    private void queryAbove(int low, int high, double right, List out) {
        while (low < high) {
            int node = (low + high) >>> 1;
            if (right < this.splits[node]) {
                for (Object o : this.byLeft[node]) {
                    double[] interval = (double[]) o;
                    if (interval[0] > right) {
                        break;
                    }
                    out.add(Integer.valueOf((int) interval[2]));
                }
                // Nodes above start after split, which is past right, so they are skipped.
                high = node;
            } else {
                // The query covers this node and its whole lower subtree.
                addAll(low, node + 1, out);
                low = node + 1;
            }
        }
    }

    /* the subtree of nodes low..high-1, whose intervals all end before the query's right end */
    private void queryBelow(int low, int high, double left, List out) {
        while (low < high) {
            int node = (low + high) >>> 1;
            if (left > this.splits[node]) {
                for (Object o : this.byRight[node]) {
                    double[] interval = (double[]) o;
                    if (interval[1] < left) {
                        break;
                    }
                    out.add(Integer.valueOf((int) interval[2]));
                }
                low = node + 1;
            } else {
                // left is at or below this split. Intervals here contain the split, and those
                // above start past it; all of them end before the query's right end, so this node
                // and its whole upper range overlap.
                addAll(node, high, out);
                high = node;
            }
        }
    }

    private void addAll(int low, int high, List out) {
        // An index range matches a subtree, so a plain loop over node indices covers that whole
        // subtree.
        for (int node = low; node < high; node++) {
            for (Object o : this.byLeft[node]) {
                out.add(Integer.valueOf((int) ((double[]) o)[2]));
            }
        }
    }

    /* the first node on the search path whose centre lies in [left, right] */
    private int findNode(double left, double right) {
        // Example: with splits 2, 5 and 9, [4, 6] stops at node 1 (split 5), while [6, 10] passes
        // node 1 because 6 > 5 and stops at node 2 (split 9).
        int low = 0;
        int high = this.splits.length;
        // Seeded so that an empty range still returns 0. The loop stops at the first split inside
        // [left, right]; the rule that an interval contains its item's centre ensures such a split
        // exists.
        int node = (low + high) >>> 1;
        while (low < high) {
            node = (low + high) >>> 1;
            if (right < this.splits[node]) {
                high = node;
            } else if (left > this.splits[node]) {
                low = node + 1;
            } else {
                break;
            }
        }
        return node;
    }

    /* first position in list whose sign * interval[end] is not below key */
    private int findSlot(List list, double key, int end, double sign) {
        int low = 0;
        int high = list.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (sign * ((double[]) list.get(mid))[end] < key) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private void removeFrom(List list, int slot, int id) {
        while (((double[]) list.get(slot))[2] != id) {
            slot++;
        }
        list.remove(slot);
    }
}
