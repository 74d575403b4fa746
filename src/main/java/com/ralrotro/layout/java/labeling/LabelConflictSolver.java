/*
 * Minimizes that sum by local search: findOverlaps builds once a symmetric table of overlap
 * penalties between candidates of different labels, and solve keeps each candidate's load in step
 * through addLoad as labels change places. A move changes the total by exactly the moving label's
 * gain, so every accepted move lowers it and the sweeps end. The result goes into the label
 * objects and the placed flags.
 */
package com.ralrotro.layout.java.labeling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses one place per label among its candidates. It looks for the least sum of the chosen
 * candidates' costs plus a penalty for each pair of chosen candidates of different labels that
 * overlap: like an obstacle's, the penalty is the covered fraction of each of the two boxes times
 * 100. Each label first takes its best place given the labels before it, and then labels move,
 * one at a time, to their best place given all others while that lowers the sum.
 */
class LabelConflictSolver {

    private static final double OVERLAP_WEIGHT = 100.0d;

    /* a move must gain this much, so rounding cannot make two labels swap forever */
    private static final double MIN_GAIN = 1.0e-9d;

    /**
     * Candidates 0..candidateCount-1 are live; each label's candidates are contiguous. Every label
     * given a place is moved there and marked in placed.
     */
    void solve(int labelCount, int candidateCount, LabelCandidate[] candidates, boolean[] placed) {
        List[] overlaps = findOverlaps(candidateCount, candidates);
        // load[c] is the penalty candidate c would pay against the places chosen so far
        double[] load = new double[candidateCount];
        int[] chosen = new int[labelCount];
        // -1 marks a label with no place yet, which the first sweep always fills; a label without
        // candidates keeps -1 and stays unplaced.
        Arrays.fill(chosen, -1);
        boolean moved = true;
        while (moved) {
            moved = false;
            int start = 0;
            while (start < candidateCount) {
                // labelIndex must lie below labelCount, as it indexes chosen.
                int label = candidates[start].labelIndex;
                int end = start;
                int best = start;
                while (end < candidateCount && candidates[end].labelIndex == label) {
                    // Ties keep the earliest candidate. Overlaps never link a label's own
                    // candidates, so best and current both carry load only from other labels'
                    // choices.
                    if (candidates[end].cost + load[end] < candidates[best].cost + load[best]) {
                        best = end;
                    }
                    end++;
                }
                int current = chosen[label];
                if (current < 0 || candidates[best].cost + load[best] < candidates[current].cost + load[current] - MIN_GAIN) {
                    // The old place's penalties come off before the new one's go on, so load
                    // always matches the current choices.
                    if (current >= 0) {
                        addLoad(overlaps[current], load, -1.0d);
                    }
                    addLoad(overlaps[best], load, 1.0d);
                    chosen[label] = best;
                    moved = true;
                }
                start = end;
            }
        }
        for (int i = 0; i < labelCount; i++) {
            if (chosen[i] >= 0) {
                LabelCandidate candidate = candidates[chosen[i]];
                candidate.labelObject.setCenter(candidate.getCenterX(), candidate.getCenterY());
                placed[i] = true;
            }
        }
    }

    private void addLoad(List overlaps, double[] load, double sign) {
        if (overlaps != null) {
            for (Object o : overlaps) {
                double[] pair = (double[]) o;
                // The index was stored as a double; the cast back is exact for any array index.
                load[(int) pair[0]] += sign * pair[1];
            }
        }
    }

    /* per candidate, the overlapping candidates of other labels as {index, penalty}, or null */
    private List[] findOverlaps(int candidateCount, LabelCandidate[] candidates) {
        Integer[] order = new Integer[candidateCount];
        for (int i = 0; i < candidateCount; i++) {
            order[i] = Integer.valueOf(i);
        }
        // With candidates sorted by left edge, the inner loop stops at the first one starting at
        // or past a's right edge, and b's left edge is never left of a's.
        Arrays.sort(order, (a, b) -> Double.compare(candidates[a].getLeft(), candidates[b].getLeft()));
        List[] overlaps = new List[candidateCount];
        for (int i = 0; i < candidateCount; i++) {
            LabelCandidate a = candidates[order[i]];
            for (int j = i + 1; j < candidateCount && candidates[order[j]].getLeft() < a.getRight(); j++) {
                LabelCandidate b = candidates[order[j]];
                double width = Math.min(a.getRight(), b.getRight()) - b.getLeft();
                double height = Math.min(a.getTop(), b.getTop()) - Math.max(a.getBottom(), b.getBottom());
                if (a.labelIndex != b.labelIndex && width > 0.0d && height > 0.0d) {
                    // Example: two 10 by 10 boxes sharing a 5 by 10 strip give 50 times (1/100 +
                    // 1/100) times 100 = 100; boxes that only touch give nothing.
                    double penalty = width * height * (1.0d / a.getArea() + 1.0d / b.getArea()) * OVERLAP_WEIGHT;
                    addOverlap(overlaps, order[i], order[j], penalty);
                    addOverlap(overlaps, order[j], order[i], penalty);
                }
            }
        }
        return overlaps;
    }

    private void addOverlap(List[] overlaps, int from, int to, double penalty) {
        if (overlaps[from] == null) {
            overlaps[from] = new ArrayList();
        }
        overlaps[from].add(new double[] {to, penalty});
    }
}
