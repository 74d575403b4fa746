/*
 * Keeps an undirected multigraph in fixed-size arrays. addEdge pushes both half-edges onto the
 * front of their lists, and clear resets only the list heads, so the storage is reused.
 */
package com.ralrotro.layout.java.util;

/**
 * Adjacency lists of paired half-edges kept in arrays. Each added edge gives half-edge e in the
 * list of its first node and e ^ 1 in the list of its second; e is even, so the parity of a
 * half-edge tells which end it belongs to and e >> 1 numbers the edge.
 */
class AdjacencyGraph {
    /** The first half-edge of each node's list, or -1. */
    int[] firstEdge;
    /** The half-edge after each one in its node's list, or -1. */
    int[] nextEdge;
    /** The node each half-edge leads to. */
    int[] edgeTarget;
    /** The number of half-edges used, always even. */
    int edgeCount;

    /**
     * The arrays never grow: halfEdgeCapacity must be at least twice the number of edges added
     * between clears.
     */
    AdjacencyGraph(int nodeCount, int halfEdgeCapacity) {
        firstEdge = new int[nodeCount];
        nextEdge = new int[halfEdgeCapacity];
        edgeTarget = new int[halfEdgeCapacity];
        clear();
    }

    /**
     * Adds the edge a-b: half-edge edgeCount leads from a to b, edgeCount + 1 from b to a. Both
     * are put at the front of their lists, so parallel edges keep the same order at both ends.
     */
    void addEdge(int a, int b) {
        // Example: on an empty graph, addEdge(0, 3) makes half-edge 0 lead from 0 to 3 and
        // half-edge 1 from 3 to 0; both belong to edge 0 >> 1 = 0.
        int e = edgeCount;
        edgeTarget[e] = b;
        nextEdge[e] = firstEdge[a];
        firstEdge[a] = e;
        edgeTarget[e + 1] = a;
        nextEdge[e + 1] = firstEdge[b];
        firstEdge[b] = e + 1;
        edgeCount += 2;
    }

    /** Removes all edges. */
    void clear() {
        edgeCount = 0;
        java.util.Arrays.fill(firstEdge, -1);
    }
}
