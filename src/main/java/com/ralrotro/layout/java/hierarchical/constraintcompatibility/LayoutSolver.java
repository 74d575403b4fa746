/*
 * Turns constraints already given in variable indices into a list of difference relations,
 * mirrored as edges in a graph that subclasses reach through solverGraph. A union-find over sameAs
 * records which variables must coincide. setUp must run before solve or getPosition, since it
 * allocates x and the edge arrays. All joins are made before any separation, so a separation
 * between variables that end up tied is dropped instead of forming an unsatisfiable gap-1 cycle.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphManager;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.hierarchical.ChainConstraint;
import com.ralrotro.layout.java.hierarchical.DistanceConstraint;
import com.ralrotro.layout.java.hierarchical.LayoutConstraint;
import com.ralrotro.layout.java.hierarchical.OrderConstraint;
import com.ralrotro.layout.java.hierarchical.StraightEdgesConstraint;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the solvers that place variables 0..nodeCount-1 along one axis under constraints whose
 * node ids are variable indices. setUp builds the solver graph: one node per variable, then an
 * auxiliary node tagged with its index, and one edge per relation x[target] - x[source] >= gap.
 * Chains and distance constraints give gaps of 1 (chain order, every source before every target);
 * order and straight-edge constraints make their nodes share one position (two edges of gap 0),
 * and a separation between two nodes that share a position is left out. Positions start at
 * 10 * weight, pushed until every relation holds; solve hands them to buildQuadraticProblem and
 * refine pushes them back into the feasible region.
 */
public abstract class LayoutSolver {
    private final int nodeCount;
    private final List constraints;
    private final int[] weights;
    private TSGraph graph;
    private TSNode auxNode;
    private TSNode[] nodes;
    /**
     * sameAs is a union-find parent array. A variable whose entry is itself is the representative
     * of its tied set.
     */
    private int[] sameAs;
    private int edgeCount;
    private int[] sources;
    private int[] targets;
    private double[] gaps;
    private double[] x;

    protected LayoutSolver(int nodeCount, List constraints, int[] weights) {
        this.nodeCount = nodeCount;
        this.constraints = constraints;
        this.weights = weights;
    }

    protected abstract void buildQuadraticProblem(double[] x, int[] edgeSrcIndex, int[] edgeTarIndex,
                                                  double[] edgeWeight);

    protected void setUp() {
        graph = new TSGraphManager().addGraph();
        nodes = new TSNode[nodeCount];
        sameAs = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            nodes[i] = graph.addNode();
            sameAs[i] = i;
        }
        // The auxiliary node has no slot in nodes. Its tag, nodeCount, equals the one extra entry
        // of x.
        auxNode = graph.addNode();
        auxNode.setTag(Integer.valueOf(nodeCount));
        edgeCount = 0;
        sources = new int[8];
        targets = new int[8];
        gaps = new double[8];
        // Joins come first so that separate can see every tie before deciding to skip a pair.
        for (Iterator it = constraints.iterator(); it.hasNext();) {
            Object c = it.next();
            if (c instanceof OrderConstraint) {
                OrderConstraint order = (OrderConstraint) c;
                for (int k = 1; k < order.clusterNodeCount(); k++) {
                    join(order.clusterNodeAt(k - 1), order.clusterNodeAt(k));
                }
            } else if (c instanceof StraightEdgesConstraint) {
                StraightEdgesConstraint straight = (StraightEdgesConstraint) c;
                for (int k = 1; k < straight.groupNodeCount(); k++) {
                    join(straight.groupNodeAt(k - 1), straight.groupNodeAt(k));
                }
            }
        }
        for (Iterator it = constraints.iterator(); it.hasNext();) {
            LayoutConstraint c = (LayoutConstraint) it.next();
            if (c instanceof ChainConstraint) {
                ChainConstraint chain = (ChainConstraint) c;
                for (int k = 1; k < chain.chainNodeCount(); k++) {
                    separate(chain.chainNodeAt(k - 1), chain.chainNodeAt(k));
                }
            } else if (c instanceof DistanceConstraint) {
                DistanceConstraint distance = (DistanceConstraint) c;
                for (int s = 0; s < distance.sourceNodeCount(); s++) {
                    for (int t = 0; t < distance.targetNodeCount(); t++) {
                        separate(distance.sourceNodeAt(s), distance.targetNodeAt(t));
                    }
                }
            }
        }
        // x has one entry beyond the variables, matching the auxiliary node's tag. Nothing here
        // writes it, so it stays 0.
        x = new double[nodeCount + 1];
        for (int i = 0; i < nodeCount; i++) {
            x[i] = 10 * weights[i];
        }
        // Starting from the weighted seeds, refine raises targets until every relation holds.
        refine();
    }

    protected void solve() {
        buildQuadraticProblem(x, sources, targets, gaps);
    }

    /**
     * Pushes targets forward until every relation holds again (longest paths; the shared positions
     * are cycles of gap 0, which settle).
     */
    protected void refine() {
        boolean changed = true;
        // The pass cap, one more than nodeCount, bounds the work: a positive cycle would keep
        // raising values, and the cap stops it. For example, a chain a, b, c starting at 0, 0, 0
        // settles to 0, 1, 2 in one pass, and the second pass finds no change.
        for (int pass = 0; changed && pass <= nodeCount; pass++) {
            changed = false;
            for (int e = 0; e < edgeCount; e++) {
                if (x[targets[e]] < x[sources[e]] + gaps[e]) {
                    x[targets[e]] = x[sources[e]] + gaps[e];
                    changed = true;
                }
            }
        }
    }

    protected int variableCount() {
        return nodeCount;
    }

    protected TSGraph solverGraph() {
        return graph;
    }

    protected TSNode auxiliaryNode() {
        return auxNode;
    }

    /**
     * The position of variable i after the last solve.
     */
    public double getPosition(int i) {
        return x[i];
    }

    private int find(int i) {
        while (sameAs[i] != i) {
            // Path halving: each step links i to its grandparent and moves there, flattening the
            // tree for later finds.
            i = sameAs[i] = sameAs[sameAs[i]];
        }
        return i;
    }

    private void join(int a, int b) {
        if (find(a) != find(b)) {
            // The root of a's set is linked under b's root, and a pair of zero-gap edges forces
            // equal positions. When a and b are already tied, no edge is added, so a cluster of n
            // nodes gets exactly n - 1 pairs.
            sameAs[find(a)] = find(b);
            addEdge(a, b, 0.0);
            addEdge(b, a, 0.0);
        }
    }

    private void separate(int a, int b) {
        // Nodes already tied get no gap, since x[b] - x[a] >= 1 could not hold together with x[a]
        // = x[b].
        if (find(a) != find(b)) {
            addEdge(a, b, 1.0);
        }
    }

    private void addEdge(int from, int to, double gap) {
        graph.addEdge(nodes[from], nodes[to]);
        if (edgeCount == sources.length) {
            // Capacity starts at 8, so doubling never starts from zero. All three arrays grow
            // together to keep matching indices.
            sources = Arrays.copyOf(sources, 2 * edgeCount);
            targets = Arrays.copyOf(targets, 2 * edgeCount);
            gaps = Arrays.copyOf(gaps, 2 * edgeCount);
        }
        sources[edgeCount] = from;
        targets[edgeCount] = to;
        gaps[edgeCount++] = gap;
    }
}
