/*
 * Runs ConstrainedOrdering.computeOrder on five nodes, three of them in a cycle, with a chain, a
 * distance and a range constraint. It checks that result is a permutation of 0 to 4 that keeps all
 * three constraints.
 */
package com.ralrotro.layout.java.hierarchical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConstrainedOrderingTest {

    @Test
    public void orderKeepsDistanceChainAndRangeConstraints() {
        // a cycle 0 -> 1 -> 2 -> 0 and isolated nodes 3 and 4
        int[] sources = {0, 1, 2};
        int[] targets = {1, 2, 0};
        ChainConstraint chain = new ChainConstraint(0);
        chain.addNode(2);
        chain.addNode(1);
        DistanceConstraint distance = new DistanceConstraint(1);
        distance.addFirstNode(3);
        distance.addSecondNode(0);
        NodeLevelRange range = new NodeLevelRange(2);
        range.setNode(4);
        range.setMinLevel(0);
        range.setMaxLevel(0);
        LayoutConstraint[] constraints = {chain, distance, range};
        int[] result = new int[5];
        new ConstrainedOrdering().computeOrder(5, 3, sources, targets, 3, constraints, result);
        boolean[] used = new boolean[5];
        for (int i = 0; i < 5; i++) {
            used[result[i]] = true;
        }
        assertTrue(used[0] && used[1] && used[2] && used[3] && used[4]);
        // The chain lists 2 before 1, against the cycle's edge 1 -> 2.
        assertTrue(result[2] < result[1]);
        assertTrue(result[3] < result[0]);
        // The range holds node 4 between 0 and 0, so it takes position 0.
        assertEquals(0, result[4]);
    }
}
