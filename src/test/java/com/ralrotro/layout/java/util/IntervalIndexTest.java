/*
 * Builds an IntervalIndex over the intervals' midpoints, inserts six intervals under their ids,
 * removes one, and checks that each query returns exactly the ids of stored intervals meeting a
 * closed range, replacing the list's earlier contents.
 */
package com.ralrotro.layout.java.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class IntervalIndexTest {

    @Test
    public void queryFindsOnlyOverlappingInsertedIntervals() {
        double[] left = {0, 4, 9, 20, 2, 14};
        double[] right = {3, 12, 10, 30, 18, 15};
        double[] centers = new double[left.length];
        for (int i = 0; i < left.length; i++) {
            centers[i] = (left[i] + right[i]) / 2.0d;
        }
        IntervalIndex index = new IntervalIndex(centers.length, centers);
        for (int i = 0; i < left.length; i++) {
            index.insert(left[i], right[i], i);
        }
        index.remove(left[2], right[2], 2);
        List out = new ArrayList(Arrays.asList(Integer.valueOf(7)));
        // touching ends count; interval 2 was removed and the stale 7 is cleared
        index.queryOverlaps(10, 14, out);
        Collections.sort(out);
        // 4..12, 2..18 and 14..15 meet 10..14, the last only at 14; 9..10 would too but is gone.
        assertEquals(Arrays.asList(1, 4, 5), out);
        index.queryOverlaps(-5, 1, out);
        assertEquals(Arrays.asList(0), out);
        index.queryOverlaps(18, 25, out);
        Collections.sort(out);
        // 18..25 meets 2..18 only at 18 and overlaps 20..30.
        assertEquals(Arrays.asList(3, 4), out);
    }
}
