/*
 * Decides, for a forest of tight constraints, which side of each tree every node falls on. Edges
 * are added first and node values are set next; computeSides then walks each tree breadth first.
 * It sums node values up the tree in reverse order, then hands sides down, flipping at each edge
 * whose multiplier is negative. The code relies on half-edges e and e ^ 1 being the two ends of
 * one constraint, with edgeTarget[e ^ 1] the node that e leaves.
 */
package com.ralrotro.layout.java.util;

/**
 * Solves for the multipliers of a forest of tight constraints x[to] - x[from] >= gap. Given the
 * negative gradient of the objective at each node, the multiplier of a tree edge is the sum of
 * the node values on its from side when the edge is cut. A negative multiplier means the
 * constraint pushes its ends apart against the objective and should be released.
 */
class SparseSystemSolver {
    private final AdjacencyGraph forest;
    private double[] nodeValues;

    SparseSystemSolver(int nodeCount, int edgeCapacity) {
        // The capacity is doubled because each constraint is stored as two half-edges.
        forest = new AdjacencyGraph(nodeCount, 2 * edgeCapacity);
    }

    /** Adds the tight constraint x[to] - x[from] >= gap. */
    void addEdge(int from, int to) {
        forest.addEdge(from, to);
    }

    /** Sets the negative gradient of the objective at each node. */
    void setNodeValues(double[] v) {
        // The array itself is kept, not copied. It must be set before computeSides and hold one
        // value per node.
        nodeValues = v;
    }

    /**
     * Splits each tree into sides: the ends of an edge get different sides exactly when its
     * multiplier is negative. Roots and lone nodes get side 0.
     */
    void computeSides(byte[] side) {
        int n = forest.firstEdge.length;
        // order lists each tree root first and every node after its parent; parentEdge is the
        // half-edge at the parent that leads to the node.
        int[] order = new int[n];
        int[] parentEdge = new int[n];
        // subtreeSum is allocated fresh on each call, so repeated calls do not add to old sums.
        double[] subtreeSum = new double[n];
        boolean[] seen = new boolean[n];
        int count = 0;

        for (int root = 0; root < n; root++) {
            if (seen[root]) {
                continue;
            }
            int start = count;
            seen[root] = true;
            parentEdge[root] = -1;
            order[count++] = root;
            for (int k = start; k < count; k++) {
                int u = order[k];
                for (int e = forest.firstEdge[u]; e >= 0; e = forest.nextEdge[e]) {
                    int v = forest.edgeTarget[e];
                    if (!seen[v]) {
                        seen[v] = true;
                        parentEdge[v] = e;
                        order[count++] = v;
                    }
                }
            }

            for (int k = count - 1; k >= start; k--) {
                int u = order[k];
                subtreeSum[u] += nodeValues[u];
                if (parentEdge[u] >= 0) {
                    // The paired half-edge targets the parent. Walking in reverse order adds each
                    // finished subtree into its parent before the parent is read, so
                    // subtreeSum[root] ends as the tree's total.
                    subtreeSum[forest.edgeTarget[parentEdge[u] ^ 1]] += subtreeSum[u];
                }
            }

            side[root] = 0;
            for (int k = start + 1; k < count; k++) {
                int u = order[k];
                int e = parentEdge[u];
                // An even half-edge sits at the from end, so the parent is on the from side and
                // its side holds everything but u's subtree.
                double multiplier = (e & 1) == 0
                        ? subtreeSum[root] - subtreeSum[u] : subtreeSum[u];
                // Example: for one edge 0 to 1 with values -3 and 3, the total is 0 and
                // subtreeSum[1] is 3. The multiplier is 0 - 3 = -3, so node 1 gets side 1. With
                // values 3 and -3 the multiplier is 3 and both nodes stay on side 0.
                side[u] = (byte) (side[forest.edgeTarget[e ^ 1]] ^ (multiplier < 0.0 ? 1 : 0));
            }
        }
    }
}
