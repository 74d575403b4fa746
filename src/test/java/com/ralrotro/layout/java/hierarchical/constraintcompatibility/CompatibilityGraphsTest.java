/*
 * Builds CompatibilityGraphs for six nodes split into the groups 0 to 2 and 3 to 5 and hands it a
 * list of constraints. After applyConstraints, each constraint's isApplied flag tells which ones
 * it accepted. In these cases the later of two clashing constraints is the one refused.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.ralrotro.layout.java.hierarchical.ChainConstraint;
import com.ralrotro.layout.java.hierarchical.DistanceConstraint;
import com.ralrotro.layout.java.hierarchical.LayoutConstraint;
import com.ralrotro.layout.java.hierarchical.OrderConstraint;
import com.ralrotro.layout.java.hierarchical.StraightEdgesConstraint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CompatibilityGraphsTest {

    private static ChainConstraint chain(int... nodes) {
        ChainConstraint c = new ChainConstraint(0);
        for (int node : nodes) {
            c.addNode(node);
        }
        return c;
    }

    private static OrderConstraint cluster(int... nodes) {
        OrderConstraint c = new OrderConstraint(0);
        for (int node : nodes) {
            c.addNode(node);
        }
        return c;
    }

    /**
     * identity maps each node to itself and both key arrays are empty; the flags come back in list
     * order.
     */
    private static boolean[] apply(int[][] groups, List constraints) {
        int[] identity = {0, 1, 2, 3, 4, 5};
        new CompatibilityGraphs(6, groups, new int[0], new int[0], constraints, identity).applyConstraints();
        boolean[] applied = new boolean[constraints.size()];
        for (int i = 0; i < applied.length; i++) {
            applied[i] = ((LayoutConstraint) constraints.get(i)).isApplied();
        }
        return applied;
    }

    @Test
    public void acceptsCompatibleConstraintsAndRefusesOneClosingACycle() {
        DistanceConstraint distance = new DistanceConstraint(0);
        distance.addLeftNode(2);
        distance.addRightNode(0);
        // 0 before 1 and 2 left of 0 give 2, 0, 1, so chain(1, 2) would close the cycle 2, 0, 1,
        // 2. chain(3, 4) lies in the other group and clashes with nothing.
        List constraints = Arrays.asList(chain(0, 1), distance, chain(1, 2), chain(3, 4));
        assertArrayEquals(new boolean[] {true, true, false, true},
            apply(new int[][] {{0, 1, 2}, {3, 4, 5}}, constraints));
    }

    @Test
    public void undoneClusterKeepsEarlierClusterFixed() {
        // {0, 1} stays merged; the cluster {3, 4} is undone because 5 is chained between them,
        // after which a chain between the merged 0 and 1 is still redundant
        List constraints = Arrays.asList(cluster(0, 1), chain(3, 5, 4), cluster(0, 3, 4), chain(0, 1));
        assertArrayEquals(new boolean[] {true, true, false, true},
            apply(new int[][] {{0, 1, 2}, {3, 4, 5}}, constraints));
    }

    /**
     * Builds an alignment over one edge index and the given nodes.
     */
    private static StraightEdgesConstraint straight(int edge, int... nodes) {
        StraightEdgesConstraint c = new StraightEdgesConstraint(0);
        c.addEdge(edge);
        for (int node : nodes) {
            c.addNode(node);
        }
        return c;
    }

    @Test
    public void secondPassKeepsNoKeysOfTheFirst() {
        // edges 0 and 1 share their keys; once the list holds only the edge 1 group, that group fits
        int[] keys = {0, 0};
        List constraints = new ArrayList(Arrays.asList(straight(0, 0, 3)));
        CompatibilityGraphs graphs = new CompatibilityGraphs(6, new int[][] {{0, 1, 2}, {3, 4, 5}}, keys, keys,
            constraints, new int[] {0, 1, 2, 3, 4, 5});
        graphs.applyConstraints();
        constraints.set(0, straight(1, 1, 4));
        // The same object runs again on the changed list; this passes only if nothing from edge 0,
        // which has the same key 0, carries over to the second call.
        graphs.applyConstraints();
        assertTrue(((LayoutConstraint) constraints.get(0)).isApplied());
    }
}
