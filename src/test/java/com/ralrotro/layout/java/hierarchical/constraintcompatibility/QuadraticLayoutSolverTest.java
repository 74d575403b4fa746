/*
 * ConstraintOrderer.computeOrder writes into ranks each node's position within its own group,
 * keeping the constraints it accepts.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralrotro.layout.java.hierarchical.ChainConstraint;
import com.ralrotro.layout.java.hierarchical.DistanceConstraint;
import com.ralrotro.layout.java.hierarchical.OrderConstraint;

import java.util.Arrays;

import org.junit.Test;

public class QuadraticLayoutSolverTest {

    @Test
    public void orderKeepsAcceptedConstraints() {
        ChainConstraint twoBeforeZero = new ChainConstraint(0);
        twoBeforeZero.addNode(2);
        twoBeforeZero.addNode(0);
        DistanceConstraint oneBeforeTwo = new DistanceConstraint(1);
        oneBeforeTwo.addLeftNode(1);
        oneBeforeTwo.addRightNode(2);
        ChainConstraint refused = new ChainConstraint(2);
        refused.addNode(0);
        refused.addNode(1);
        OrderConstraint together = new OrderConstraint(3);
        together.addNode(3);
        together.addNode(5);
        int[] ranks = new int[6];
        new ConstraintOrderer(6, new int[][] {{0, 1, 2}, {3, 4, 5}},
            Arrays.asList(twoBeforeZero, oneBeforeTwo, refused, together), new int[] {0, 1, 2, 3, 4, 5},
            ranks).computeOrder();
        // 2 before 0 and 1 left of 2 give the order 1, 2, 0, that is ranks 2, 0 and 1 for nodes 0
        // to 2; refused asks for 0 before 1 and is dropped.
        assertArrayEquals(new int[] {2, 0, 1}, Arrays.copyOf(ranks, 3));
        assertEquals(1, Math.abs(ranks[3] - ranks[5]));
        // Ranks count from 0 in each group, so 3, 4 and 5 share 0, 1 and 2, summing to 3, with 3
        // and 5 adjacent.
        assertEquals(3, ranks[3] + ranks[4] + ranks[5]);
    }
}
