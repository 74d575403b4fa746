/*
 * Builds out-edge lists by source, then runs Tarjan's search iteratively, with path and arc
 * standing in for the call stack. stack holds visited nodes that are not yet in a component. A
 * node whose low value equals its own index closes a component by popping nodes down to itself.
 * Ids follow completion order, so an edge between components always leads to a smaller id.
 */
package com.ralrotro.layout.java.util.graph.algorithm;

import java.util.Arrays;

/**
 * Strongly connected components of a directed graph given by edge arrays (Tarjan's algorithm,
 * without recursion).
 */
public class StronglyConnectedComponents {

    /**
     * Writes the component id (0..count-1) of each node into component and returns the count.
     */
    public int computeComponents(int n, int m, int[] sources, int[] targets, int[] component) {
        int[] head = new int[n];
        int[] next = new int[m];
        Arrays.fill(head, -1);
        for (int e = 0; e < m; e++) {
            next[e] = head[sources[e]];
            head[sources[e]] = e;
        }
        int[] index = new int[n];
        int[] low = new int[n];
        int[] arc = new int[n];
        int[] stack = new int[n];
        int[] path = new int[n];
        boolean[] onStack = new boolean[n];
        Arrays.fill(index, -1);
        int counter = 0;
        int stackSize = 0;
        int count = 0;
        for (int root = 0; root < n; root++) {
            if (index[root] != -1) {
                continue;
            }
            int depth = 0;
            path[0] = root;
            index[root] = low[root] = counter++;
            arc[root] = head[root];
            stack[stackSize++] = root;
            onStack[root] = true;
            while (depth >= 0) {
                int v = path[depth];
                int e = arc[v];
                if (e != -1) {
                    arc[v] = next[e];
                    int w = targets[e];
                    if (index[w] == -1) {
                        index[w] = low[w] = counter++;
                        arc[w] = head[w];
                        stack[stackSize++] = w;
                        onStack[w] = true;
                        path[++depth] = w;
                    } else if (onStack[w]) {
                        // Only nodes still on the stack lower low[v]. A node whose component is
                        // already closed is ignored.
                        low[v] = Math.min(low[v], index[w]);
                    }
                    continue;
                }
                if (low[v] == index[v]) {
                    int w;
                    do {
                        w = stack[--stackSize];
                        onStack[w] = false;
                        component[w] = count;
                    } while (w != v);
                    count++;
                }
                if (--depth >= 0) {
                    // After v finishes, its low value passes to its parent on the path, so a cycle
                    // through an ancestor keeps the ancestor's component open.
                    low[path[depth]] = Math.min(low[path[depth]], low[v]);
                }
            }
        }
        return count;
    }
}
