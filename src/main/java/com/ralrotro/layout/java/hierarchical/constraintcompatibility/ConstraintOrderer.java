/*
 * Everything in computeOrder runs in index space: nodeGroups, slot, groupOf, clusterOf and ranks
 * are all indexed by the values in nodeGroups. Constraint node ids are converted through indexMap
 * only when they are copied. The same constraints list is first filtered in place by
 * CompatibilityGraphs through the applied flag, then copied per group for the solver. The
 * clusterOf array, filled while splitting, decides both the position and the grouping used in the
 * final sort.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.layout.java.hierarchical.ChainConstraint;
import com.ralrotro.layout.java.hierarchical.DistanceConstraint;
import com.ralrotro.layout.java.hierarchical.LayoutConstraint;
import com.ralrotro.layout.java.hierarchical.OrderConstraint;
import com.ralrotro.layout.java.hierarchical.StraightEdgesConstraint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Orders the indices of each node group (a layer) under in-layer constraints. CompatibilityGraphs
 * first keeps the constraints that can hold together (their node ids map to indices through
 * indexMap). The kept ones, cut into one copy per group (straight edges stay whole), go to a
 * QuadraticLayoutSolver that pulls each index towards its current slot in its group. Each group is
 * then ranked by the solved positions, the members of an order constraint kept next to each other
 * and ties broken by the current slot; ranks[index] receives the rank inside its group.
 */
public class ConstraintOrderer {
    private final int nodeCount;
    private final int[][] nodeGroups;
    private final List constraints;
    private final int[] indexMap;
    private final int[] ranks;

    public ConstraintOrderer(int nodeCount, int[][] nodeGroups, List constraints, int[] indexMap,
                             int[] ranks) {
        this.nodeCount = nodeCount;
        this.nodeGroups = nodeGroups;
        this.constraints = constraints;
        this.indexMap = indexMap;
        this.ranks = ranks;
    }

    public void computeOrder() {
        // slot is a node's place in its group and groupOf is the group's number. An index listed
        // in two groups keeps the last one.
        int[] slot = new int[nodeCount];
        int[] groupOf = new int[nodeCount];
        for (int g = 0; g < nodeGroups.length; g++) {
            for (int j = 0; j < nodeGroups[g].length; j++) {
                slot[nodeGroups[g][j]] = j;
                groupOf[nodeGroups[g][j]] = g;
            }
        }
        // Without edge end points each straight edge is its own key, so no two edges clash.
        int keyCount = 0;
        // keyCount is one more than the largest edge index. For example, indices 0 and 3 give four
        // keys, 0..3.
        for (Iterator it = constraints.iterator(); it.hasNext();) {
            Object c = it.next();
            if (c instanceof StraightEdgesConstraint) {
                StraightEdgesConstraint straight = (StraightEdgesConstraint) c;
                for (int k = 0; k < straight.constraintCount(); k++) {
                    keyCount = Math.max(keyCount, straight.constraintIndexAt(k) + 1);
                }
            }
        }
        int[] keys = new int[keyCount];
        for (int k = 0; k < keyCount; k++) {
            keys[k] = k;
        }
        // The key array is passed as both key lists, each key being its own index. The check marks
        // the constraints it keeps as applied, and the loop below reads that flag.
        new CompatibilityGraphs(nodeCount, nodeGroups, keys, keys, constraints, indexMap).applyConstraints();

        List local = new ArrayList();
        // Every index starts as its own cluster. split overwrites the entries of order-constraint
        // members.
        int[] clusterOf = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            clusterOf[i] = i;
        }
        for (Iterator it = constraints.iterator(); it.hasNext();) {
            LayoutConstraint c = (LayoutConstraint) it.next();
            if (c.isApplied()) {
                // Only applied constraints reach the solver; the others are left out of the
                // ordering entirely.
                split(c, groupOf, local, clusterOf);
            }
        }
        // The group slots go in as the solver's third argument, the per-index values it starts
        // from.
        QuadraticLayoutSolver solver = new QuadraticLayoutSolver(nodeCount, local, slot);
        solver.applyLayout();

        for (int g = 0; g < nodeGroups.length; g++) {
            Integer[] order = new Integer[nodeGroups[g].length];
            for (int j = 0; j < order.length; j++) {
                order[j] = nodeGroups[g][j];
            }
            // Members of a cluster are compared by the position of their cluster's first member,
            // so they all sort together. A tie on position is then broken by the cluster id, which
            // keeps clusters apart, and then by the old slot. For example, with clusterOf[3] = 7
            // and clusterOf[7] = 7, indices 3 and 7 both sort at position 7 and stay adjacent.
            Arrays.sort(order, (a, b) -> {
                int c = Double.compare(solver.getPosition(clusterOf[a]), solver.getPosition(clusterOf[b]));
                c = c != 0 ? c : Integer.compare(clusterOf[a], clusterOf[b]);
                return c != 0 ? c : Integer.compare(slot[a], slot[b]);
            });
            for (int j = 0; j < order.length; j++) {
                // Ranks restart at 0 in every group.
                ranks[order[j]] = j;
            }
        }
    }

    /**
     * Adds to local the copies of c in index space, one per group it touches; the members of an
     * order constraint in one group record the first of them in clusterOf.
     */
    private void split(LayoutConstraint c, int[] groupOf, List local, int[] clusterOf) {
        // A straight-edge constraint spans groups by design, so it is copied whole rather than
        // split.
        if (c instanceof StraightEdgesConstraint) {
            StraightEdgesConstraint straight = (StraightEdgesConstraint) c;
            StraightEdgesConstraint copy = new StraightEdgesConstraint(c.getId());
            for (int k = 0; k < straight.groupNodeCount(); k++) {
                copy.addNode(indexMap[straight.groupNodeAt(k)]);
            }
            local.add(copy);
            return;
        }
        // One copy per group, created only when a member falls in that group. Groups the
        // constraint never touches get no copy.
        LayoutConstraint[] copies = new LayoutConstraint[nodeGroups.length];
        if (c instanceof ChainConstraint) {
            ChainConstraint chain = (ChainConstraint) c;
            for (int k = 0; k < chain.chainNodeCount(); k++) {
                int i = indexMap[chain.chainNodeAt(k)];
                ((ChainConstraint) copyIn(copies, groupOf[i], new ChainConstraint(c.getId()), local)).addNode(i);
            }
        } else if (c instanceof DistanceConstraint) {
            DistanceConstraint distance = (DistanceConstraint) c;
            for (int k = 0; k < distance.sourceNodeCount(); k++) {
                int i = indexMap[distance.sourceNodeAt(k)];
                ((DistanceConstraint) copyIn(copies, groupOf[i], new DistanceConstraint(c.getId()), local)).addLeftNode(i);
            }
            for (int k = 0; k < distance.targetNodeCount(); k++) {
                int i = indexMap[distance.targetNodeAt(k)];
                ((DistanceConstraint) copyIn(copies, groupOf[i], new DistanceConstraint(c.getId()), local)).addRightNode(i);
            }
        } else {
            OrderConstraint order = (OrderConstraint) c;
            for (int k = 0; k < order.clusterNodeCount(); k++) {
                int i = indexMap[order.clusterNodeAt(k)];
                OrderConstraint copy = (OrderConstraint) copyIn(copies, groupOf[i], new OrderConstraint(c.getId()), local);
                copy.addNode(i);
                // The first member added to a group's copy becomes the cluster id for every member
                // in that group. It maps to itself.
                clusterOf[i] = copy.clusterNodeAt(0);
            }
        }
    }

    /**
     * The first request for a group registers fresh in local. Later requests return that copy and
     * drop their fresh object unused.
     */
    private static LayoutConstraint copyIn(LayoutConstraint[] copies, int group, LayoutConstraint fresh, List local) {
        if (copies[group] == null) {
            copies[group] = fresh;
            local.add(fresh);
        }
        return copies[group];
    }
}
