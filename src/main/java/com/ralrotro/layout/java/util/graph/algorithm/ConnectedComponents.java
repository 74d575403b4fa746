/*
 * Groups nodes with union-find. Each edge joins two sets under the lower root, and find halves its
 * path as it goes. A final pass in node order numbers each root and copies the root's id to the
 * other nodes of its set.
 */
package com.ralrotro.layout.java.util.graph.algorithm;

/**
 * Connected components of a graph given by edge arrays, with edge directions ignored.
 */
public class ConnectedComponents {

    /**
     * Writes the component id (0..count-1, numbered by lowest node) of each node into component
     * and returns the count.
     */
    public static int computeComponents(int n, int m, int[] sources, int[] targets, int[] component) {
        int[] root = new int[n];
        for (int v = 0; v < n; v++) {
            root[v] = v;
        }
        for (int e = 0; e < m; e++) {
            int a = find(root, sources[e]);
            int b = find(root, targets[e]);
            // The lower root always wins, so every set's root is its smallest node. An edge inside
            // one set just writes a root onto itself.
            root[Math.max(a, b)] = Math.min(a, b);
        }
        int count = 0;
        for (int v = 0; v < n; v++) {
            int r = find(root, v);
            // r never exceeds v, so component[r] is already set when r < v. For example, edges 2-0
            // and 3-1 over 4 nodes give ids 0, 1, 0, 1.
            component[v] = r == v ? count++ : component[r];
        }
        return count;
    }

    private static int find(int[] root, int v) {
        while (root[v] != v) {
            root[v] = root[root[v]];
            v = root[v];
        }
        return v;
    }
}
